package nl.bribelix.tfnxDroid.listeners;

/**
 * Load-time callbacks of the fragments: the same count/time ticks as a sync, so that a host that
 * ticks its SyncCallback fragments reaches these too.
 */
public interface LoadTimeListener extends SyncCallback {
}
