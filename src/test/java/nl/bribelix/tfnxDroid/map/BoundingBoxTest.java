/*
 * Builds boxes from north, west, south and east values and checks containment, intersection and
 * growth against them.
 */
package nl.bribelix.tfnxDroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;

/**
 * The box arithmetic behind the map's hit tests and clusters: corners are north-west and
 * south-east.
 */
public class BoundingBoxTest {

	private static BoundingBox box(double north, double west, double south, double east) {
		return new BoundingBox(new GeoPoint(north, west), new GeoPoint(south, east));
	}

	@Test
	public void containsItsEdgesButBoxesThatOnlyTouchDoNotIntersect() {
		BoundingBox box = box(52.02, 4.34, 52.00, 4.36);
		assertTrue(box.contains(new GeoPoint(52.02, 4.34)));
		assertTrue(box.contains(new GeoPoint(52.00, 4.36)));
		assertFalse(box.contains(new GeoPoint(52.03, 4.35)));
		assertFalse(box.contains(new GeoPoint(52.01, 4.37)));
		assertFalse(box.contains(null));

		assertTrue(box.intersects(box(52.03, 4.35, 52.01, 4.37)));
		// This box shares only the 4.36 meridian with the first, and the next box lies wholly
		// north of it.
		assertFalse(box.intersects(box(52.02, 4.36, 52.00, 4.38)));
		assertFalse(box.intersects(box(52.05, 4.30, 52.03, 4.40)));
	}

	@Test
	public void extendingMovesOnlyTheCornersBeyondThePoint() {
		BoundingBox box = box(52.02, 4.34, 52.00, 4.36);
		// The point lies north of the box, so only the north edge moves, to 52.05.
		box.extendToPoint(new GeoPoint(52.05, 4.35));
		assertTrue(box.matches(box(52.05, 4.34, 52.00, 4.36)));
		// The second box lies to the south-east, so south goes to 51.80 and east to 4.50 while
		// north and west stay.
		box.extendTo(box(51.90, 4.40, 51.80, 4.50));
		assertTrue(box.matches(box(52.05, 4.34, 51.80, 4.50)));
		// The centre is the midpoint of the grown box: (52.05 + 51.80) / 2 = 51.925 and (4.34 +
		// 4.50) / 2 = 4.42.
		assertEquals(51.925, box.getCenter().getLatitude(), 1e-9);
		assertEquals(4.42, box.getCenter().getLongitude(), 1e-9);
	}
}
