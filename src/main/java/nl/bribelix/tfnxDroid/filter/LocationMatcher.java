package nl.bribelix.tfnxDroid.filter;

import android.location.Location;

/**
 * DistanceFilter and FavoritesFilter implement this; the latter always answers false.
 */
public interface LocationMatcher {

	/**
	 * @return true if this filter will filter additional results
	 */
	boolean matches(Location location);
}
