/*
 * Base list fragment for screens driven by sync load times. It registers with an activity that
 * implements FragmentEventListener on attach and unregisters on detach. lastLoadTime survives
 * recreation through the saved state bundle. Inside a CacheViewerBase it replays the activity's
 * recorded load times through onTick, then raises lastLoadTime to the newest one, and it refreshes
 * that activity's options menu whenever it becomes visible.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;

import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.listeners.FragmentEventListener;
import nl.bribelix.tfnxDroid.listeners.SyncCallback;

public abstract class LoadTimeFragment extends ListFragment implements SyncCallback {
    private FragmentEventListener listener;
    /**
     * 0 means no load seen yet; the value is restored from saved state and raised to the largest
     * time the activity holds.
     */
    long lastLoadTime = 0;

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // Without the listener interface nothing registers, and onDetach then sends no removal
        // because listener stays null.
        if (c instanceof FragmentEventListener) {
            listener = (FragmentEventListener) c;
            listener.onFragmentAdded(this);
        }
        // The menu is refreshed only for a fragment that is currently visible inside a
        // CacheViewerBase.
        if (getUserVisibleHint() && c instanceof CacheViewerBase)
            ((android.support.v4.app.FragmentActivity) c).supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getActivity() instanceof CacheViewerBase) {
            ((CacheViewerBase) getActivity()).setOptionsEnabled(true);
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
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState so the restored value survives
            // recreation.
            lastLoadTime = savedInstanceState.getLong("mLastLoadTime");
        }
        if (getActivity() instanceof CacheViewerBase) {
            // catch up with the load times recorded by the activity
            long newLast = lastLoadTime; // hold the update of lastLoadTime until we have been through
            // the loop
            for (int i = 0; i < 5; i++) {
                // Indices 0 to 4 are read, so getLastLoadTimes must return at least five entries.
                onTick(i, ((CacheViewerBase) getActivity()).getLastLoadTimes()[i]);
                newLast = Math.max(newLast, ((CacheViewerBase) getActivity()).getLastLoadTimes()[i]);
            }
            lastLoadTime = newLast;
        }

        // The superclass runs only after the saved time is restored and the replay is done.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putLong("mLastLoadTime", lastLoadTime);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming hidden does nothing, and before attach getActivity is null, so no menu refresh
        // is attempted.
        if (isVisibleToUser) {
            if (getActivity() != null && getActivity() instanceof CacheViewerBase) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }



}
