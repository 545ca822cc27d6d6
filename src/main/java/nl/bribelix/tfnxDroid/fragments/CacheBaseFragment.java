package nl.bribelix.tfnxDroid.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.b.ab;
import android.view.Menu;
import android.view.MenuInflater;

import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.listeners.FragmentEventListener;

/**
 * Base for fragments that show one cache through a Cursor loader keyed by getLoaderId(). The same
 * listener registration is done as in BaseFragment.
 */
public abstract class CacheBaseFragment extends android.support.v4.b.m implements ab.a_2<Cursor> {

	private FragmentEventListener listener = null;

	public abstract int getLoaderId();
	
	/**
	 * Does nothing while there is no cache Uri. A loader already registered under getLoaderId()
	 * goes through a different call than a new one.
	 */
	public void initLoader() {
		if (getCacheUri() != null) {
			ab lm = p();
			if (lm.b(getLoaderId()) == null)
				lm.a(getLoaderId(), null, this);
			else
				lm.b(getLoaderId(), null, this);
		}
	}

	@Override
	public void a(Context context) {
		super.a(context);

		if (context instanceof FragmentEventListener) {
			listener = (FragmentEventListener) context;
			listener.onFragmentAdded(this);
		}
		if (o() && context instanceof CacheViewerBase) {
			((android.support.v4.b.n) context).c();
		}

	}

	@Override
	public void a(Menu menu, MenuInflater inflater) {
		super.a(menu, inflater);
		// Options are always enabled here, unlike BaseFragment, which turns them off for
		// MapFragment.
		if (h() instanceof CacheViewerBase) {
			((CacheViewerBase) h()).setOptionsEnabled(true);
		}
	}

	public Uri getCacheUri() {
		// The cast fails unless h() yields a CacheViewerBase.
		return ((CacheViewerBase) h()).getCacheUri();
	}
	
	@Override
	public void b() {
		if (listener != null)
			listener.onFragmentRemoved(this);
		super.b();
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		initLoader();
	}

	@Override
	public void e(boolean isVisibleToUser) {
		super.e(isVisibleToUser);

		if (isVisibleToUser) {
			if (h() != null) {
				if (h() instanceof CacheViewerBase) {
					h().c();
				}

			}
		}
	}
}
