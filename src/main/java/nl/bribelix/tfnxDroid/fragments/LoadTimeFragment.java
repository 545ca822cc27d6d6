package nl.bribelix.tfnxDroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.b.aa;
import android.view.Menu;
import android.view.MenuInflater;

import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.listeners.FragmentEventListener;
import nl.bribelix.tfnxDroid.listeners.SyncCallback;

/**
 * Registers itself with the attaching context only when that context implements
 * FragmentEventListener; the same listener is told on removal.
 */
public abstract class LoadTimeFragment extends aa implements SyncCallback {
    private FragmentEventListener listener;
    long lastLoadTime = 0;

    @Override
    public void a(Context c) {
        super.a(c);
        if (c instanceof FragmentEventListener) {
            listener = (FragmentEventListener) c;
            listener.onFragmentAdded(this);
        }
        if (o() && c instanceof CacheViewerBase)
            ((android.support.v4.b.n) c).c();
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
        if (h() instanceof CacheViewerBase) {
            ((CacheViewerBase) h()).b(true);
        }
    }

    @Override
    public void b() {
        listener.onFragmentRemoved(this);
        super.b();
    }


    @Override
    public void d(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The key must match the one written in e(Bundle) so the restored value survives
            // recreation.
            lastLoadTime = savedInstanceState.getLong("mLastLoadTime");
        }
        if (h() instanceof CacheViewerBase) {
            // catch up with the load times recorded by the activity
            long newLast = lastLoadTime; // hold the update of lastLoadTime until we have been through
            // the loop
            for (int i = 0; i < 5; i++) {
                // onTick runs for every slot while lastLoadTime still holds the old value, so each
                // tick is judged against the same baseline.
                onTick(i, ((CacheViewerBase) h()).getLastLoadTimes()[i]);
                newLast = Math.max(newLast, ((CacheViewerBase) h()).getLastLoadTimes()[i]);
            }
            // Example: saved 100 and recorded times {50, 200, 0, 0, 0} leave lastLoadTime at 200.
            lastLoadTime = newLast;
        }

        super.d(savedInstanceState);
    }

    @Override
    public void e(Bundle outstate) {
        super.e(outstate);
        outstate.putLong("mLastLoadTime", lastLoadTime);
    }


    @Override
    public void e(boolean isVisibleToUser) {
        super.e(isVisibleToUser);
        if (isVisibleToUser) {
            if (h() != null && h() instanceof CacheViewerBase) {
                h().c();
            }
        }
    }



}
