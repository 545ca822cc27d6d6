/*
 * Targets the radar action, and the navigate intent adds latitude and longitude as float extras
 * and ignores the description.
 */
package nl.bribelix.tfnxDroid.navigation;

import android.content.Intent;

public class RadarNavigation implements NavigationApp {
	
	@Override
	public Intent getLaunchIntent() {
		return new Intent("com.google.android.radar.SHOW_RADAR");
	}

	@Override
	public Intent getNavigateIntent(double latitude, double longitude,
			String description) {
		Intent intent = new Intent("com.google.android.radar.SHOW_RADAR");
		intent.putExtra("latitude", (float) latitude );
		intent.putExtra("longitude", (float) longitude );
		return intent;
	}

	@Override
	public String getName() {
		return "Radar";
	}

}
