/*
 * Shows a compass screen that points to the waypoint selected in the hosting CacheViewerBase,
 * along with the distance and location readings. Location fixes update lastLocation and then
 * recompute the waypoint bearing and the distance on the UI thread. Heading callbacks turn the
 * rose, and they turn the arrow relative to that stored bearing. Loader ticks chain together: a
 * tick on loader 0 asks for a reload of loader 2, and a tick on loader 2 refreshes the waypoint
 * views. The layout sits inside a FrameLayout container so it can be inflated again on a
 * configuration change, and a smoothed accuracy value picks the colour of the underlay image.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.HelpActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.SatelliteActivity;
import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.model.GeocacheEntry;
import nl.bribelix.tfnxDroid.listeners.SyncCallback;
import nl.bribelix.tfnxDroid.ui.LocationView;
import nl.bribelix.tfnxDroid.ui.Rose;

public class WaypointCompassFragment extends CompassFragment implements SyncCallback {
	private Rose rose;
	private Rose arrow;
    private Location lastLocation;
    /**
     * Bearing in degrees from the last fix to the destination, set by updateReadings. onBearing
     * uses it to turn the arrow.
     */
    private float bearing = 0;
    private Location destination;
	private TextView waypointNameText;
	private TextView distanceText, accuracyText;
	private LocationView locationText;
	private LocationView destinationText;
	private FrameLayout container;
    /**
     * Running average of the reported sensor accuracy. It starts at 3, which maps to the green
     * underlay.
     */
    private float smoothedAccuracy = 3;
    /**
     * elapsedRealtime of the last underlay swap, which allows at most one swap per second.
     */
    private long lastUnderlayChange = 0;

    private void showHelp() {
    	Intent i = new Intent().setClass(getActivity(), HelpActivity.class);

    	i.putExtra("page", "compass");
    	startActivity(i);
    }

	private void refreshWaypoint() {
		 // Nothing is shown until getLoadedCursor(2) returns a cursor; the views keep their previous
		 // contents.
		 if (((CacheViewerBase) getActivity()).getLoadedCursor(2) == null)
            return;

		GeocacheEntry wp = ((CacheViewerBase) getActivity()).getSelectedWaypoint();

        if (wp == null)
            return;

        waypointNameText.setText(wp.getName());
        destination = wp.getLocation();
        destinationText.setLocation(destination);
        // Before any fix arrives here, the activity's last known location is used so the readings
        // are not blank.
        if (lastLocation == null) {
        	lastLocation = ((BaseActivity) getActivity()).getLastLocation();	
        }
        if (lastLocation != null) {
			updateReadings(lastLocation);        	
        }
	}

    private void updateReadings(Location loc) {
    	if (loc == null || destination == null)
    		return;

    	bearing = loc.bearingTo(destination);
    	float distance = loc.distanceTo(destination);

    	distanceText.setText(ContentCache.formatDistance(distance));
    	if (loc.hasAccuracy()) {
    		accuracyText.setText(ContentCache.formatDistance(loc.getAccuracy()));
    	} else {
    		accuracyText.setText("-");
    	}

    	locationText.setLocation(loc);
    }

    private void bindViews(View root) {
    	distanceText = root.findViewById(R.id.compass_distance);
		accuracyText = root.findViewById(R.id.compass_accuray);

        locationText = root.findViewById(R.id.compass_location_text);
		waypointNameText = root.findViewById(R.id.compass_wp_name_text);
    	destinationText = root.findViewById(R.id.compass_destination_text);

    	rose = root.findViewById(R.id.compass_rose);
    	arrow = root.findViewById(R.id.compass_arrow);
    	
    	View prevbtn = root.findViewById(R.id.btn_gc_prev);
    	prevbtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				((CacheViewerBase) getActivity()).selectPreviousWaypoint();
				// The views are refreshed straight after the selection changes so they show the
				// new waypoint.
				refreshWaypoint();
			} });
    	View nextbtn = root.findViewById(R.id.btn_gc_next);
    	nextbtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				((CacheViewerBase) getActivity()).selectNextWaypoint();
				refreshWaypoint();
			} });
    }

    @Override
    public void onRefresh() {
		// Only the displayed fields are cleared. The destination and lastLocation are kept, so a
		// later fix still computes readings against the old destination.
		waypointNameText.setText("");
		destinationText.setLocation(null);
		distanceText.setText("-");
    }
    
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The inflated layout is wrapped in this container, which lets onConfigurationChanged swap
		// the child without replacing the fragment's view.
		this.container = new FrameLayout(getActivity());
		
		View root = inflater.inflate(R.layout.compass_view, null);
		
		
		this.container.addView(root);
		bindViews(root);
		
		return this.container;
	}

	@Override void onBearing(final float bearing) {
		rose.setDirection(bearing);
		// The arrow gets the heading minus the waypoint bearing. For example, a heading of 90 with
		// a waypoint bearing of 30 turns the arrow by 60.
		arrow.setDirection(bearing - this.bearing);
	}
	
	@Override public void onTick(final int loaderId, long loadTime) {
		// A tick on loader 0 asks the activity to reload loader 2 if it is stale. That reload's
		// tick then reaches refreshWaypoint.
		if (loaderId == 0) {
			((CacheViewerBase) getActivity()).reloadIfStale(2);
	    }
		if (loaderId == 2) {
			refreshWaypoint();
		}
	}
	
	@Override public void onLocation(final Location loc) {
		super.onLocation(loc);
		this.lastLocation = loc;
		// updateReadings touches views, so it is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() { @Override public void run() { updateReadings(loc); }});
    }

	@Override public void onPrepareOptionsMenu(Menu menu) {
		MenuItem itemNavigateWp = menu.findItem(R.id.navigate_wp);
		if (AppPrefs.getDefaultNav().equals("<none>")) itemNavigateWp.setVisible(false);
		else itemNavigateWp.setVisible(((CacheViewerBase) getActivity()).getSelectedWaypoint() != null);

		menu.findItem(R.id.show_sats).setVisible(GDAKApp.getInstance().isLocationPermitted());

		super.onPrepareOptionsMenu(menu);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.compass_options, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

    @Override
    protected boolean isCompassEnabled() {
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
    	GeocacheEntry wp;
		switch (item.getItemId()) {
		case R.id.show_sats:
			startActivity(new Intent(getActivity(), SatelliteActivity.class));
			return true;

		case R.id.navigate_wp:
			wp = ((CacheViewerBase) getActivity()).getSelectedWaypoint();
			if (wp != null) ContentCache.openNavigation(getActivity(), wp.getLocation(), wp.getName());
			return true;
		}
		return false;
	}

	@Override public void onUpdate(int loaderId, long loadTime) {
		if (loaderId == 2)
			onRefresh();
	}
	
	
	@Override
	void onAccuracy(int accuracy) {
		if (getActivity() != null) {
			int oldUnderlay = Math.round(smoothedAccuracy);
			// Exponential smoothing with weight 0.1 on the new value. From 3 with accuracy 1, the
			// value becomes 2.8, which still rounds to 3, so nothing changes. From 2.6 with
			// accuracy 0, it becomes 2.34, which rounds to 2 and triggers a change.
			smoothedAccuracy = (smoothedAccuracy * 9 + accuracy) / 10;
			int newUnderlay = Math.round(smoothedAccuracy);
			if (oldUnderlay != newUnderlay) {
				if (SystemClock.elapsedRealtime()-lastUnderlayChange < 1000) {
					// A change within one second of the last swap is undone: the average snaps
					// back to the old rounded value, so the underlay stays as it is.
					smoothedAccuracy = oldUnderlay;
				} else {
					lastUnderlayChange = SystemClock.elapsedRealtime();
					// different underlay...
					ImageView underlay = getActivity().findViewById(R.id.compass_underlay);
					if (underlay != null) {
						// A level of 2 shows yellow and 3 shows green. Every other rounded value,
						// such as 0 or 1, shows red.
						switch (newUnderlay) {
						case 2:
							underlay.setImageResource(R.drawable.compass_underlay_yellow);
							break;
						case 3:
							underlay.setImageResource(R.drawable.compass_underlay_green);
							break;
						default:
							underlay.setImageResource(R.drawable.compass_underlay_red);
							break;
						}
					}
				}
			}
		}
	}
	
	@Override public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
        // refreshWaypoint casts getActivity() to CacheViewerBase, so it only runs for that type.
        if (isVisibleToUser && getActivity() instanceof CacheViewerBase) {
            refreshWaypoint();
            if (HelpActivity.shouldShowHelp(getActivity(), "compass"))
                showHelp();
        }
	}

	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// A change in sensor accuracy recomputes the readings from the stored fix. updateReadings
		// returns early if there is no fix or no destination yet.
		updateReadings(lastLocation);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// rebuild views
		container.removeAllViews();
        // Inflate the layout for this fragment
		android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        assert (ab != null);
		LayoutInflater inflater = (LayoutInflater) ab.getThemedContext().getSystemService(android.app.Activity.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.compass_view, null);
        container.addView(root);
        bindViews(root);

	}
}
