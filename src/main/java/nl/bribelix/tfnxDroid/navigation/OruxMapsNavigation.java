/*
 * Targets Orux maps through a custom action, and the navigate intent adds the coordinates as
 * double extras, unlike Navigon and Radar, and drops the description.
 */
package nl.bribelix.tfnxDroid.navigation;

import android.content.Intent;

public class OruxMapsNavigation implements NavigationApp {

	@Override
	public Intent getLaunchIntent() {
		return new Intent("com.oruxmaps.VIEW_MAP_ONLINE");
	}

	@Override
	public Intent getNavigateIntent(double latitude, double longitude,
			String description) {
		Intent intent = new Intent("com.oruxmaps.VIEW_MAP_ONLINE");
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		return intent;
	}

	@Override
	public String getName() {
		return "Orux maps";
	}

}
