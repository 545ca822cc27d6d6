/*
 * Each navigation target supplies a launch intent, a coordinate navigation intent and a display
 * name.
 */
package nl.bribelix.tfnxDroid.navigation;

import android.content.Intent;

public interface NavigationApp {
	
	Intent getLaunchIntent();
	
	Intent getNavigateIntent( double latitude, double longitude, String description );
	
	String getName();
}
