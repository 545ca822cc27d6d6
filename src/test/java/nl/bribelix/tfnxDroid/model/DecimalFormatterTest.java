/*
 * Checks that DecimalFormatter.evaluate works out arithmetic and coordinate-style formulas, always
 * writes a decimal point, and returns bad input unchanged.
 */
package nl.bribelix.tfnxDroid.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class DecimalFormatterTest {
	private final DecimalFormatter formatter = new DecimalFormatter();

	@Test
	public void arithmetic() {
		assertEquals("7", formatter.evaluate("1+2*3"));
		assertEquals("9", formatter.evaluate("(1+2)*3"));
		assertEquals("2", formatter.evaluate("2/3*3"));
		assertEquals("-500", formatter.evaluate("0-500"));
		assertEquals("25", formatter.evaluate(" 12.5 * 2 "));
	}

	@Test
	public void coordinateFormsOfTheFormulas() {
		// degree and minute groups stay apart
		assertEquals("52 12.345", formatter.evaluate("52 12+ (345)/1000"));
		// Space-separated groups are evaluated apart: 2*2 gives 4, and 50+6+789/1000 gives 56.789,
		// so the result is "4 56.789".
		assertEquals("4 56.789", formatter.evaluate("2*2 50+6+ (789)/1000"));
		// "W.(F)": F gives the decimals
		assertEquals("52.3", formatter.evaluate("52.(1+2)"));
	}

	@Test
	public void decimalPointInEveryLocale() {
		Locale saved = Locale.getDefault();
		// The German locale uses a comma as its decimal separator, so a point here shows that the
		// output does not follow the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("0.5", formatter.evaluate("1/2"));
			assertEquals("1.5", DecimalFormatter.format(1.5f));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void badInputComesBackUnchanged() {
		for (String bad : new String[] { "N 52 12.345", "1+", "(1", "5/0", "52.(-1)", "A+1" }) {
			assertEquals(bad, formatter.evaluate(bad));
		}
	}
}
