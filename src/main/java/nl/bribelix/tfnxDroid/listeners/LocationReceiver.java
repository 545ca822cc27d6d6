/*
 * Single-method callback through which a Location fix is delivered.
 */
package nl.bribelix.tfnxDroid.listeners;

import android.location.Location;

public interface LocationReceiver {
    void onLocation(Location location);
}
