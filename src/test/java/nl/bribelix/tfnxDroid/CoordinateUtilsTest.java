/*
 * Checks that CoordinateParser reads decimal, degrees:minutes and degrees:minutes:seconds
 * notation, so 52:30:36 is 52 + 30/60 + 36/3600 = 52.51. It must throw IllegalArgumentException
 * for minutes or seconds of 60 and over, for degrees over 180, and for letters or empty parts.
 */
package nl.bribelix.tfnxDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CoordinateUtilsTest {

	@Test
	public void threeNotations() {
		assertEquals(52.5, CoordinateUtils.CoordinateParser.parse("52.5"), 1e-9);
		assertEquals(52.20575, CoordinateUtils.CoordinateParser.parse("52:12.345"), 1e-9);
		assertEquals(52.51, CoordinateUtils.CoordinateParser.parse("52:30:36"), 1e-9);
		assertEquals(-4.5, CoordinateUtils.CoordinateParser.parse("-4:30"), 1e-9);
	}

	@Test
	public void rejectsOutOfRangeAndText() {
		for (String bad : new String[] { "52:61", "52:30:60", "181:00", "N52", ":", "" }) {
			try {
				CoordinateUtils.CoordinateParser.parse(bad);
				fail("accepted \"" + bad + "\"");
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
