package nl.bribelix.tfnxDroid.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Locale;

public class DecimalFormatterTest {
	private final DecimalFormatter formatter = new DecimalFormatter();

	@Test
	public void arithmetic() {
		assertEquals("7", formatter.evaluate("1+2*3"));
		assertEquals("9", formatter.evaluate("(1+2)*3"));
		assertEquals("2.5", formatter.evaluate("10/4"));
		assertEquals("2", formatter.evaluate("2/3*3"));
		assertEquals("-500", formatter.evaluate("0-500"));
		assertEquals("250", formatter.evaluate("0+250"));
		assertEquals("-3", formatter.evaluate("-3"));
		assertEquals("25", formatter.evaluate(" 12.5 * 2 "));
	}

	@Test
	public void degreeAndMinuteGroupsStayApart() {
		assertEquals("52 12", formatter.evaluate("052 12"));
		assertEquals("52 12.345", formatter.evaluate("52 12+ (345)/1000"));
		assertEquals("4 56.789", formatter.evaluate("2*2 50+6+ (789)/1000"));
	}

	@Test
	public void decimalsInParentheses() {
		assertEquals("52.13", formatter.evaluate("52.(13)"));
		assertEquals("52.3", formatter.evaluate("52.(1+2)"));
	}

	@Test
	public void decimalPointInEveryLocale() {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("0.5", formatter.evaluate("1/2"));
			assertEquals("1.5", DecimalFormatter.format(1.5f));
		} finally {
			Locale.setDefault(saved);
		}
		assertEquals("2", DecimalFormatter.format(2.0));
	}

	@Test
	public void badInputThrowsNumberFormatException() {
		for (String bad : new String[] { "", "N 52 12.345", "1+", "(1", "5/0", "#2+500", "52.(-1)", "A+1" }) {
			try {
				formatter.evaluate(bad);
				fail("no exception for \"" + bad + "\"");
			} catch (NumberFormatException expected) {
			}
		}
	}
}
