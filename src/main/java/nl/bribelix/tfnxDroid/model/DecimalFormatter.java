package nl.bribelix.tfnxDroid.model;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Evaluates the arithmetic of coordinate formulas and writes numbers as plain decimal text: no
 * exponent, no trailing zeros, and a '.' as decimal separator whatever the locale.
 */
public class DecimalFormatter {

	/**
	 * Writes a value the same way evaluate writes its results: 2.0 gives "2", 1.5 gives "1.5".
	 */
	public static String format(double value) {
		return toText(BigDecimal.valueOf(value));
	}

	/**
	 * Evaluates numbers with + - * /, unary signs and parentheses. Operands that follow each other
	 * without an operator are separate groups (degrees, minutes): each group is evaluated on its own
	 * and the results are joined by one space, so "52 12+ (345)/1000" gives "52 12.345". In the form
	 * "W.(F)" the value of F, a whole number, gives the decimals of W: "52.(13)" is 52.13.
	 * Any other text, such as a value that still holds a variable name, or a division by zero,
	 * comes back unchanged, so values that refer to other values can be resolved step by step.
	 */
	public String evaluate(String expression) {
		try {
			return new Parser(expression).groups();
		} catch (NumberFormatException e) {
			return expression;
		}
	}

	private static String toText(BigDecimal value) {
		if (value.signum() == 0) {
			return "0";
		}
		return value.stripTrailingZeros().toPlainString();
	}

	private static class Parser {
		private final String text;
		private int pos = 0;

		Parser(String text) {
			this.text = text;
		}

		String groups() {
			StringBuilder result = new StringBuilder();
			skipSpaces();
			do {
				if (result.length() > 0) {
					result.append(' ');
				}
				// rounded to the precision of the divisions, so that 2/3*3 gives 2
				result.append(toText(expression().round(MathContext.DECIMAL64)));
				skipSpaces();
			} while (pos < text.length() && startsOperand(text.charAt(pos)));
			if (pos < text.length()) {
				throw new NumberFormatException("Unexpected '" + text.charAt(pos) + "' in: " + text);
			}
			return result.toString();
		}

		private BigDecimal expression() {
			BigDecimal value = term();
			while (true) {
				skipSpaces();
				if (accept('+')) {
					value = value.add(term());
				} else if (accept('-')) {
					value = value.subtract(term());
				} else {
					return value;
				}
			}
		}

		private BigDecimal term() {
			BigDecimal value = unary();
			while (true) {
				skipSpaces();
				if (accept('*')) {
					value = value.multiply(unary());
				} else if (accept('/')) {
					BigDecimal divisor = unary();
					if (divisor.signum() == 0) {
						throw new NumberFormatException("Division by zero in: " + text);
					}
					value = value.divide(divisor, MathContext.DECIMAL64);
				} else {
					return value;
				}
			}
		}

		private BigDecimal unary() {
			skipSpaces();
			if (accept('-')) {
				return unary().negate();
			}
			if (accept('+')) {
				return unary();
			}
			return primary();
		}

		private BigDecimal primary() {
			if (accept('(')) {
				BigDecimal value = expression();
				skipSpaces();
				if (!accept(')')) {
					throw new NumberFormatException("Missing ')' in: " + text);
				}
				return value;
			}
			int start = pos;
			skipDigits();
			String whole = text.substring(start, pos);
			String fraction = "";
			if (accept('.')) {
				if (accept('(')) {
					// "W.(F)": the whole number F is written after the decimal point
					BigDecimal digits = expression();
					skipSpaces();
					if (!accept(')') || digits.signum() < 0 || digits.stripTrailingZeros().scale() > 0) {
						throw new NumberFormatException("Bad decimals in: " + text);
					}
					fraction = toText(digits);
				} else {
					int fractionStart = pos;
					skipDigits();
					fraction = text.substring(fractionStart, pos);
				}
			}
			if (whole.isEmpty() && fraction.isEmpty()) {
				throw new NumberFormatException("Number expected at " + start + " in: " + text);
			}
			return new BigDecimal((whole.isEmpty() ? "0" : whole) + (fraction.isEmpty() ? "" : "." + fraction));
		}

		private boolean startsOperand(char c) {
			return (c >= '0' && c <= '9') || c == '.' || c == '(';
		}

		private boolean accept(char c) {
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void skipDigits() {
			while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
				pos++;
			}
		}

		private void skipSpaces() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}
	}
}
