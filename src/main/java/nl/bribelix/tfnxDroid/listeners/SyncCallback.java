package nl.bribelix.tfnxDroid.listeners;

/**
 * Callbacks for a host's loaders, each with a loader id and its load time.
 */
public interface SyncCallback {
    public void onUpdate(int loaderId, long loadTime);

    void onTick(int loaderId, long loadTime);

    void onRefresh();

}
