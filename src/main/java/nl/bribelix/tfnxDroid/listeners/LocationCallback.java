package nl.bribelix.tfnxDroid.listeners;

import android.location.Location;

/**
 * Receives location changes, GPS events and loss of location.
 */
public interface LocationCallback {
    void onLocationChanged(Location location);

    void onGpsEvent(int event);

    void onLocationLost();

    /**
     * Called through GDAKApp.notifyListenerUpdate; a screen that shows app state overrides it.
     */
    default void onUpdate() {
    }
}
