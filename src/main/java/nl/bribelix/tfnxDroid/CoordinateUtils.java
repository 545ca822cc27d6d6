package nl.bribelix.tfnxDroid;

/**
 * CoordinateUtils
 * Parses the entered waypoint coordinates
 * 
 */
public class CoordinateUtils {

	/**
	 * Magnitude limit for decimal-degree input; the degree forms are already held to 180 by their
	 * own checks.
	 */
	static final double MAX_DEGREES = 360.0;
	
	/**
	 * CoordinateParser
	 * parse a decimal fraction value, a degree minutes or a degree minutes second coordinate
	 * And return a value between -MAX_DEGREES and MAX_DEGREES
	 */
    public static class CoordinateParser {
		/**
		 * Accepts "52.5", "52:30.5" (decimal minutes) or "52:30:15.5", each with an optional
		 * leading '-'. Any other form, including a number-format error, throws
		 * IllegalArgumentException; null throws NullPointerException.
		 */
		public static double parse(String coordinate) {
            if (coordinate == null) {
                throw new NullPointerException("coordinate");
            }

            boolean negative = false;
            if (coordinate.startsWith("-")) {
                coordinate = coordinate.substring(1);
                negative = true;
            }

            /* let the java.util.StringTokenizer determine
             * validity of the Coordinate string
             */
            java.util.StringTokenizer st = new java.util.StringTokenizer(coordinate, ":");
            // Empty tokens are skipped, so "52::30" reads as two tokens and ":" alone as none.
            int cnt = st.countTokens();
            // zero length not allowed
            if(cnt < 1) {
                throw new IllegalArgumentException("coordinate=" + coordinate);
            }

            double result=0;
            try
            {
                String s = st.nextToken();
                // result is in decimal degrees
                if(cnt == 1) {
                    double coord = Double.parseDouble(s);

                    // check for maximal values
                    if (Math.abs(coord) > MAX_DEGREES)
                        throw new IllegalArgumentException("coordinate=" + coordinate);

                    result = coord;
                }
                else {
                    String s2 = st.nextToken();
                    int deg;
                    double min,sec;
                    boolean minIsDouble = false;
                    // result is in degrees and decimal minutes
                    deg = Integer.parseInt(s);

                    // third token is optional; in case there are only two tokens, second token is in decimal minutes
                    if (st.hasMoreTokens()) {
                        min = Integer.parseInt(s2);
                        sec = Double.parseDouble(st.nextToken());
                    }
                    else {
                        minIsDouble = true;
                        min = Double.parseDouble(s2);
                        sec = 0;
                    }

                    // Degrees run from 0 to 179; 180 is accepted only as exactly -180 with zero
                    // minutes and seconds.
                    if (deg < 0 || deg > 179
                            && !(negative && deg == 180 && min == 0 && sec == 0))
                        throw new IllegalArgumentException("coordinate=" + coordinate);

                    // Decimal minutes may reach 60, whole minutes only 59; seconds must be within
                    // 0 to 59.
                    if (min < 0 || (min > (minIsDouble ? 60 : 59) ))
                        throw new IllegalArgumentException("coordinate=" + coordinate);

                    if (sec < 0 || sec > 59)
                        throw new IllegalArgumentException("coordinate=" + coordinate);

                    // E.g. 52:30:36 gives (187200 + 1800 + 36) / 3600 = 52.51.
                    double coord = (deg * 60 * 60 + min * 60 + sec) / 3600;

                    // check for maximal values (shouldn't occur, but check anyway)
                    if (Math.abs(coord) > MAX_DEGREES)
                        throw new IllegalArgumentException("coordinate=" + coordinate);

                    result = coord;                }

                // The sign is applied last, so "-4:30" gives -4.5.
                if (negative)
                    result = -result;
            }
            catch (NumberFormatException ex)  {
                throw new IllegalArgumentException("coordinate=" + coordinate);
            }
            return result;

       }
    }

}
