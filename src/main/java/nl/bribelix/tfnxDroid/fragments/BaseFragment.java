/*
 * Fragment base that tells a FragmentEventListener host when it is attached and detached, and
 * refreshes the options menu when it is visible inside a CacheViewerBase host. It also keeps the
 * newest load time it has seen. That value is restored from the saved bundle, raised to the
 * highest of the activity's five load-time slots, and saved again.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.listeners.FragmentEventListener;
import nl.bribelix.tfnxDroid.listeners.LoadTimeListener;

public abstract class BaseFragment extends android.support.v4.app.Fragment implements LoadTimeListener {

	private FragmentEventListener listener = null;
	/**
	 * Newest load time known to this fragment. It is restored under "mLastLoadTime" in
	 * onActivityCreated, raised by the slot loop, and written back in onSaveInstanceState.
	 */
	long lastLoadTime = 0;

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
			// Only MapFragment subclasses turn the host's options off; every other subclass turns
			// them on.
			boolean enabled = !(this instanceof MapFragment);
			((CacheViewerBase) getActivity()).setOptionsEnabled(enabled);
		}
	}

	@Override
	public void onDetach() {
		if (listener != null)
			listener.onFragmentRemoved(this);
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (getActivity() instanceof CacheViewerBase) {
			if (savedInstanceState != null)
				lastLoadTime = savedInstanceState.getLong("mLastLoadTime");
			long lt = lastLoadTime;
			// Each of the five slots is passed to onTick with its index, and the largest value
			// wins. For example, a restored 100 with slots {50, 200, 0, 0, 0} leaves lastLoadTime
			// at 200.
			for (int i = 0; i < 5; i++) {
				onTick(i, ((CacheViewerBase) getActivity()).getLastLoadTimes()[i]);
				lt = Math.max(lt, ((CacheViewerBase) getActivity()).getLastLoadTimes()[i]);
			}
			lastLoadTime = lt;
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getActivity() instanceof CacheViewerBase) {
			outState.putLong("mLastLoadTime", lastLoadTime);
		}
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
