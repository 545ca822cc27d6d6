/*
 * Maps the current sort type to an SQL ORDER BY expression. The sort type is cached in a static
 * field after the first read from preferences, and setSortOrder updates both the cache and
 * preferences. Distance ordering uses a flat squared-distance formula around the user location.
 */
package nl.bribelix.tfnxDroid.sort;

import android.location.Location;

import java.util.Locale;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.ui.GPSSortImage.SortType;

public class SortPref {

	/**
	 * @return order query, ex. update date desc
	 */
	public static String getOrderClause(Location userLocation) {
		String orderBy;
		switch (getSortOrder()) {
		case CREATE_ASC:
			orderBy = "Created";
			break;
		case NAME_ASC:
			orderBy = "Name";
			break;
		case CREATE_DESC:
			orderBy = "Created desc";
			break;
		case NAME_DESC:
			orderBy = "Name desc";
			break;
		case FAV_DESC:
			orderBy = "FavPoints desc";
			break;
		case FAV_ASC:
			orderBy = "FavPoints";
			break;
		case UPDATE_DESC:
			orderBy = "LastGPXDate desc";
			break;
		case UPDATE_ASC:
			orderBy = "LastGPXDate";
			break;
		default:
			// distance
			orderBy = getDistanceOrder(userLocation);
			break;
		}
		return orderBy;
	}

	private static SortType sortOrder = SortType.UNDEFINED;

	public static SortType getSortOrder() {
		// UNDEFINED doubles as the marker for a value that has not been loaded yet.
		if (sortOrder == SortType.UNDEFINED)
			sortOrder = (AppPrefs.getListSortMethod());
		return sortOrder;
	}

	public static void setSortOrder(SortType sortOrder) {
		AppPrefs.setListSortMethod(sortOrder);
		SortPref.sortOrder = sortOrder;
	}

	private static String getDistanceOrder(Location location) {
		if (location != null) {
			// The cosine factor scales longitude differences by the user's latitude. The result is
			// left squared because that does not change the order. Locale.US keeps a decimal point
			// in the formatted numbers.
			return String
					.format(Locale.US,
							"(69.1 * (latitude - %f)) * (69.1 * (latitude - %f)) +"
									+ "(69.1 * (%f - longitude) * %f ) * (69.1 * (%f - longitude) * %f )",
							location.getLatitude(), location.getLatitude(),
							location.getLongitude(),
							Math.cos(location.getLatitude() / 57.3),
							location.getLongitude(),
							Math.cos(location.getLatitude() / 57.3));

		} else return null;
	}

	public static boolean isSortedByGps() {
		// This reads the field directly, so it stays false until getSortOrder or setSortOrder has
		// loaded GPS.
		return sortOrder == SortType.GPS;
	}
}
