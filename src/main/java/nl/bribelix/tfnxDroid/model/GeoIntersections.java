package nl.bribelix.tfnxDroid.model;

import android.location.Location;

/**
 * Great-circle geometry on a sphere with the mean earth radius.
 */
public class GeoIntersections {
	private static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * The point reached from start along the great circle with the given initial bearing (degrees
	 * from north) after distanceKm kilometres.
	 */
	public static Location destinationPoint(Location start, double bearing, double distanceKm) {
		double lat1 = Math.toRadians(start.getLatitude());
		double lon1 = Math.toRadians(start.getLongitude());
		double angle = distanceKm / EARTH_RADIUS_KM;
		double course = Math.toRadians(bearing);

		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angle)
				+ Math.cos(lat1) * Math.sin(angle) * Math.cos(course));
		double lon2 = lon1 + Math.atan2(Math.sin(course) * Math.sin(angle) * Math.cos(lat1),
				Math.cos(angle) - Math.sin(lat1) * Math.sin(lat2));

		Location result = new Location("GDAK");
		result.setLatitude(Math.toDegrees(lat2));
		// back into -180..180
		result.setLongitude((Math.toDegrees(lon2) + 540) % 360 - 180);
		return result;
	}

	/**
	 * The crossing of the great circle through from1 and to1 with the one through from2 and to2;
	 * of the two antipodal crossings, the one on the side of the four points.
	 *
	 * @throws IllegalArgumentException when a line has two equal points or the lines coincide
	 */
	public static Location intersect(Location from1, Location to1, Location from2, Location to2) {
		double[] a1 = toVector(from1), b1 = toVector(to1), a2 = toVector(from2), b2 = toVector(to2);
		double[] crossing = cross(cross(a1, b1), cross(a2, b2));
		double length = Math.sqrt(dot(crossing, crossing));
		if (length < 1e-12) {
			throw new IllegalArgumentException("The lines do not cross in one point");
		}
		double[] middle = new double[3];
		for (int i = 0; i < 3; i++) {
			middle[i] = a1[i] + b1[i] + a2[i] + b2[i];
		}
		if (dot(crossing, middle) < 0) {
			length = -length;
		}
		Location result = new Location("GDAK");
		result.setLatitude(Math.toDegrees(Math.asin(crossing[2] / length)));
		result.setLongitude(Math.toDegrees(Math.atan2(crossing[1] / length, crossing[0] / length)));
		return result;
	}

	private static double[] toVector(Location location) {
		double lat = Math.toRadians(location.getLatitude());
		double lon = Math.toRadians(location.getLongitude());
		return new double[] { Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat) };
	}

	private static double[] cross(double[] u, double[] v) {
		return new double[] { u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0] };
	}

	private static double dot(double[] u, double[] v) {
		return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
	}
}
