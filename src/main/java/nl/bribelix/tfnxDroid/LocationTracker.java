/*
 * Holds the last known location in one process-wide instance. Reads fall back to the application's
 * last location while none has been set. Setting a location can also refresh a given list
 * fragment, which happens outside the lock.
 */
package nl.bribelix.tfnxDroid;

import android.location.Location;

import nl.bribelix.tfnxDroid.fragments.CacheListFragment;

public class LocationTracker {

    private static final LocationTracker instance = new LocationTracker();
    private Location location;

    private LocationTracker(){}

    public static LocationTracker getInstance(){
        return instance;
    }

    public void setLocation(Location location, CacheListFragment listFragment) {
        synchronized(instance){
            this.location = location;
        }
        if (listFragment != null) {
            listFragment.refresh(true);
        }
    }

    public Location getLocation(){
        synchronized(instance){
            if (this.location == null){
                this.location = GDAKApp.getInstance().getLastLocation();
            }
            return location;
        }

    }

}
