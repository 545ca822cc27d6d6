/*
 * Targets Navigon through a custom action string, and the navigate intent is the same action with
 * the coordinates added as extras.
 */
package nl.bribelix.tfnxDroid.navigation;

import android.content.Intent;

public class NavigonNavigation implements NavigationApp {
	
	@Override
	public Intent getLaunchIntent() {
		return new Intent("android.intent.action.navigon.START_PUBLIC");
	}

	@Override
	public Intent getNavigateIntent(double latitude, double longitude,String description) {
		Intent intent = new Intent("android.intent.action.navigon.START_PUBLIC");
		// Coordinates are narrowed to float extras, and the description is not passed.
		intent.putExtra("latitude", (float)latitude);
		intent.putExtra("longitude", (float)longitude);
		return intent;
	}

	@Override
	public String getName() {
		return "Navigon";
	}

}
