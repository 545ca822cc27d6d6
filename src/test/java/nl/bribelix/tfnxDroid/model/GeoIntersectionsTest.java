package nl.bribelix.tfnxDroid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.location.Location;

import org.junit.Test;

/**
 * Plain JUnit: android.location.Location of the android-all jar computes distances and bearings
 * without Robolectric.
 */
public class GeoIntersectionsTest {

	private static Location at(double latitude, double longitude) {
		Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void projection() {
		// one degree of a great circle is 111.195 km on the sphere of radius 6371 km
		Location north = GeoIntersections.destinationPoint(at(52, 4), 0, 111.195);
		assertEquals(53.0, north.getLatitude(), 1e-4);
		assertEquals(4.0, north.getLongitude(), 1e-9);
		Location east = GeoIntersections.destinationPoint(at(0, 179.9), 90, 22.239);
		assertEquals(-179.9, east.getLongitude(), 1e-4);
		Location start = at(52.1, 5.1);
		Location end = GeoIntersections.destinationPoint(start, 45, 0.5);
		assertEquals(500, start.distanceTo(end), 2);
		assertEquals(45, start.bearingTo(end), 0.5);
	}

	@Test
	public void intersection() {
		Location cross = GeoIntersections.intersect(at(0, -10), at(0, 10), at(-10, 3), at(10, 3));
		assertEquals(0.0, cross.getLatitude(), 1e-9);
		assertEquals(3.0, cross.getLongitude(), 1e-9);
		// the crossing on the side of the points, not its antipode
		cross = GeoIntersections.intersect(at(0, -10), at(0, 10), at(-10, -170), at(10, -170));
		assertEquals(-170.0, cross.getLongitude(), 1e-9);
		try {
			GeoIntersections.intersect(at(1, 1), at(1, 1), at(1, 2), at(2, 1));
			fail("a line without direction");
		} catch (IllegalArgumentException expected) {
		}
	}
}
