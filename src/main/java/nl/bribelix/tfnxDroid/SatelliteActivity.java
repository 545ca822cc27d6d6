/*
 * Hosts the satellite fragment and passes on the GPS events and location updates that BaseActivity
 * delivers to it. Each callback first lets the base class handle the event, then looks up the
 * fragment again. The event is dropped when no fragment is found.
 */
package nl.bribelix.tfnxDroid;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.fragments.SatellitesFragment;

public class SatelliteActivity extends BaseActivity {

    @Override
    public void onGpsEvent(int event) {
        super.onGpsEvent(event);
        SatellitesFragment satelliteFragment = findFragment();
        if (satelliteFragment != null)
            satelliteFragment.onGpsEvent(event);
    }
    /**
     * The fragment is looked up by R.id.fragment on every call and is not cached; the result is
     * null when there is no manager or no fragment with that id.
     */
    private SatellitesFragment findFragment() {
        FragmentManager manager = getSupportFragmentManager();
        SatellitesFragment satelliteFragment = null;
        if (manager != null) {
            satelliteFragment = (SatellitesFragment) manager
                    .findFragmentById(R.id.fragment);
        }
        return satelliteFragment;
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        SatellitesFragment satelliteFragment = findFragment();
        if (satelliteFragment != null)
            satelliteFragment.onLocation(location);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satellites);
    }
}
