package nl.bribelix.tfnxDroid.listeners;

/**
 * Progress callbacks for a sync, each with a count and a time.
 */
public interface SyncCallback {
    public void onUpdate(int count, long time);

    void onTick(int count, long time);

    void onRefresh();

}
