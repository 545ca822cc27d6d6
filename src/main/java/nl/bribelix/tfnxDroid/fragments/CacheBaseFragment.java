/*
 * Base for fragments that query the cache URI, which getCacheUri reads from a CacheViewerBase
 * host, through the LoaderManager. Once the activity is created, initLoader starts the subclass's
 * loader under getLoaderId. If a loader with that id already exists, it is restarted instead, so
 * the query runs again. Nothing is started while the URI is null. Attach and detach are reported
 * to a FragmentEventListener host, and the options menu is refreshed and enabled when the fragment
 * is visible.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuInflater;

import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.listeners.FragmentEventListener;

public abstract class CacheBaseFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private FragmentEventListener listener = null;

	public abstract int getLoaderId();
	
	public void initLoader() {
		if (getCacheUri() != null) {
			LoaderManager lm = getLoaderManager();
			// initLoader would reuse an existing loader and its old result; restartLoader drops
			// that result and queries again.
			if (lm.getLoader(getLoaderId()) == null)
				lm.initLoader(getLoaderId(), null, this);
			else
				lm.restartLoader(getLoaderId(), null, this);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof FragmentEventListener) {
			listener = (FragmentEventListener) context;
			listener.onFragmentAdded(this);
		}
		if (getUserVisibleHint() && context instanceof CacheViewerBase) {
			((android.support.v4.app.FragmentActivity) context).supportInvalidateOptionsMenu();
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (getActivity() instanceof CacheViewerBase) {
			((CacheViewerBase) getActivity()).setOptionsEnabled(true);
		}
	}

	public Uri getCacheUri() {
		// The cast fails unless getActivity() yields a CacheViewerBase.
		return ((CacheViewerBase) getActivity()).getCacheUri();
	}
	
	@Override
	public void onDetach() {
		if (listener != null)
			listener.onFragmentRemoved(this);
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader starts only here, because getCacheUri needs getActivity() to return the host
		// activity.
		initLoader();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			if (getActivity() != null) {
				if (getActivity() instanceof CacheViewerBase) {
					getActivity().supportInvalidateOptionsMenu();
				}

			}
		}
	}
}
