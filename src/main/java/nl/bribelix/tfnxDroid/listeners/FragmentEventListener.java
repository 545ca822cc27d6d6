package nl.bribelix.tfnxDroid.listeners;

import android.support.v4.b.m;

/**
 * Callbacks for fragments being added and removed.
 */
public interface FragmentEventListener {
    void onFragmentAdded(m fragment);

    void onFragmentRemoved(m fragment);
}
