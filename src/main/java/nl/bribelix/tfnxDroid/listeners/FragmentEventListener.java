/*
 * Callback pair for being told of fragments added or removed.
 */
package nl.bribelix.tfnxDroid.listeners;

import android.support.v4.app.Fragment;

public interface FragmentEventListener {
    void onFragmentAdded(Fragment fragment);

    void onFragmentRemoved(Fragment fragment);
}
