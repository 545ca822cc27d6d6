package nl.bribelix.tfnxDroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.listeners.FragmentEventListener;
import nl.bribelix.tfnxDroid.listeners.LoadTimeListener;

/**
 * Registers itself with a context that implements FragmentEventListener and later calls
 * onFragmentRemoved on the same listener. When hosted by a CacheViewerBase it also persists
 * lastLoadTime.
 */
public abstract class BaseFragment extends android.support.v4.b.m implements LoadTimeListener {

	private FragmentEventListener listener = null;
	long lastLoadTime = 0;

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
		if (h() instanceof CacheViewerBase) {
			// MapFragment turns the options off; every other subclass turns them on.
			boolean enabled = !(this instanceof MapFragment);
			((CacheViewerBase) h()).setOptionsEnabled(enabled);
		}
	}

	@Override
	public void b() {
		if (listener != null)
			listener.onFragmentRemoved(this);
		super.b();
	}

	@Override
	public void d(Bundle savedInstanceState) {
		// Each of the five host load times is passed to onTick with its slot index. lastLoadTime
		// becomes the largest of the saved value and those five. For example, saved 100 with times
		// {50, 200, 0, 0, 0} gives 200. The host array must have at least five entries.
		if (h() instanceof CacheViewerBase) {
			if (savedInstanceState != null)
				lastLoadTime = savedInstanceState.getLong("mLastLoadTime");
			long lt = lastLoadTime;
			for (int i = 0; i < 5; i++) {
				onTick(i, ((CacheViewerBase) h()).getLastLoadTimes()[i]);
				lt = Math.max(lt, ((CacheViewerBase) h()).getLastLoadTimes()[i]);
			}
			lastLoadTime = lt;
		}
		super.d(savedInstanceState);
	}

	@Override
	public void e(Bundle outState) {
		super.e(outState);
		// Saved under the same condition as the restore, so the key only exists for
		// CacheViewerBase hosts.
		if (h() instanceof CacheViewerBase) {
			outState.putLong("mLastLoadTime", lastLoadTime);
		}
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
