/*
 * Keeps rows inside, or with the ">" operator outside, an approximate latitude/longitude box
 * around a location. The distance, in units chosen by distance_unit_preference, is converted to
 * meters; boundingBox turns it into angular limits, and getWhereClause writes those as SQL
 * comparisons. While the view exists, the operator and distance come from a spinner and a text
 * field; otherwise they come from values loaded from preferences at construction. saveCheckState
 * stores them together with the reference location, and matches uses that location to test whether
 * a new position has moved far enough away. clearViews drops the widgets, so later calls fall back
 * to the saved values.
 */
package nl.bribelix.tfnxDroid.filter;

import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;

import nl.bribelix.tfnxDroid.AppPrefs;

public class DistanceFilter extends Filter implements LocationMatcher {

	/**
	 * Latitude and longitude limits in radians. boundingBox uses them to detect pole and
	 * antimeridian crossings and to clamp or wrap the box.
	 */
	private static final double minLatRad = Math.toRadians(-90), maxLatRad = Math.toRadians(90);
    private static final double minLonRad = Math.toRadians(-180), maxLonRad = Math.toRadians(180);

    private Spinner operatorSpinner;
	private EditText distanceInput;
	private String savedValue;
	private String savedOperator;
	/**
	 * Meters per unit: 1000 when the preference equals "km__m", otherwise 1609.344. It is fixed at
	 * construction, while getWhereClause rereads the preference on each call.
	 */
	private final double unitFactor;
    private Location location;

	public DistanceFilter() {
        unitFactor = AppPrefs.getString("distance_unit_preference", "km__m").equals("km__m") ? 1000 : 1609.344;
		location = AppPrefs.getDistanceFilterLocation();
		loadValue();
		loadOperator();
	}

    /**
     * Converts radians back to degrees. The provider string is only the Location's label.
     */
    private Location toLocation(double latitude, double longitude) {
        Location result = new Location("GDAK");
        result.setLatitude(Math.toDegrees(latitude));
        result.setLongitude(Math.toDegrees(longitude));
        return result;
    }

    /**
     * @return [0]: min, [1]: max
     */
    private Location[] boundingBox(double distance, double degreeLatitude, double degreeLongitude) {
        // distance = distance on the Earth surface
        if (distance < 0)
            throw new IllegalArgumentException();

        double radLatitude = Math.toRadians(degreeLatitude);
        double radLongitude = Math.toRadians(degreeLongitude);

        // The arc length divided by the radius gives the angle. For example, 10 km gives 10000 /
        // 6378137 ≈ 0.001568 rad, about 0.09 degrees of latitude.
        double radDistance = distance / 6378137.0; // earth radius is about 6.378137 * 10^6 meters
        double minLat = radLatitude - radDistance;
        double maxLat = radLatitude + radDistance;

        double minLon;
        double maxLon;
        if (minLat > minLatRad && maxLat < maxLatRad) {
            // no pole crossing
            double deltaLongitude = Math.asin(Math.sin(radDistance) / Math.cos(radLatitude));
            minLon = radLongitude - deltaLongitude;
            // Wrapping past -180 leaves minLon greater than maxLon, which getWhereClause treats as
            // an antimeridian crossing.
            if (minLon < minLonRad)
                minLon += 2 * Math.PI;

            maxLon = radLongitude + deltaLongitude;
            if (maxLon > maxLonRad)
                maxLon -= 2 * Math.PI;
        } else {
            // pole crossing --> Min/Max Lat will work, Longitude must be treated as -180..+180 because lines of longitude cross
            minLat = Math.max(minLat, minLatRad);
            maxLat = Math.min(maxLat, maxLatRad);

            // longitude cannot be estimated accurately --> must be left -180..+180
            minLon = minLonRad;
            maxLon = maxLonRad;
        }

        return new Location[] { toLocation(minLat, minLon), toLocation(maxLat, maxLon) };
    }

	private String loadValue() {
		savedValue = AppPrefs.getString("PREF2" + getTitle() + "Value", "10");
		return savedValue;
	}

	private String loadOperator() {
		savedOperator = AppPrefs.getString("PREF2" + getTitle() + "Type", "<");
		return savedOperator;
	}

	@Override
	protected String getTitle() {
		return "Distance";
	}

	@Override
	public String getWhereClause(Location location) {
        double factor = AppPrefs.getString("distance_unit_preference", "km__m").equals("km__m") ? 1000 : 1609.344;

        Location[] box;
        boolean less;
		if (distanceInput != null) {
            try {
                // Non-numeric or empty text falls back to a zero-size box at the given location,
                // so "<" keeps only that exact point.
                box = boundingBox(Integer.parseInt(distanceInput.getText().toString()) * factor, location.getLatitude(), location.getLongitude());
            } catch (NumberFormatException parseError) {
                box = boundingBox(0, location.getLatitude(), location.getLongitude());
            }
			less = operatorSpinner.getSelectedItem().toString().equals("<");
		} else {
            try {
                box = boundingBox(Integer.parseInt(savedValue) * factor, location.getLatitude(), location.getLongitude());
            } catch (NumberFormatException parseError) {
                box = boundingBox(0, location.getLatitude(), location.getLongitude());
            }
			less = savedOperator.equals("<"); 
		}

        // The 1* multiplication makes each comparison numeric rather than depending on how the
        // column value is stored.
        String result = "(" + "1*Latitude >= " + box[0].getLatitude() + " AND 1*Latitude <= " + box[1].getLatitude() + ")";
        // A box centred at 179.95° with a spread of 0.1° yields a minimum of 179.85 and a maximum
        // of -179.95. The longitude test is then split into two intervals joined by OR.
        if (box[0].getLongitude() > box[1].getLongitude())
            result += "and ((1*Longitude >= " + box[0].getLongitude() + " and 1*Longitude <= 180) OR (1*Longitude >=-180 and 1*Longitude <= " + box[1].getLongitude() + " ))";
		else
			result += " AND (1*Longitude >= " + box[0].getLongitude() + " AND 1*Longitude <= " + box[1].getLongitude() + ")";
		// For ">" the whole box is negated, so rows outside the square pass. The corners make this
		// an approximation of a circle.
		return !less ? "(not ( " + result + "))" : result;
	}

	/**
	 * Skipped when no view has been created.
	 */
	@Override
	public void saveState(Bundle applicationState) {
		// The spinner and the input are created together in fillView, so testing one covers both.
		if (operatorSpinner != null) {
			applicationState.putString("PREF2" + getTitle() + "Type", operatorSpinner
					.getSelectedItem().toString());
			applicationState.putString("PREF2" + getTitle() + "Value",
					distanceInput.getText().toString());
		}
		super.saveState(applicationState);
	}

	@Override
	protected void fillView(LinearLayout layout, Bundle applicationState) {
		LayoutParams widthContent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams weightParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		operatorSpinner = new Spinner(layout.getContext());
		String[] items = { "<", ">" };
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(layout.getContext(),
				android.R.layout.simple_spinner_item, items);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operatorSpinner.setAdapter(spinnerArrayAdapter);
		layout.addView(operatorSpinner, widthContent);

		distanceInput = new EditText(layout.getContext());
		weightParams.weight = 1;
		distanceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout.addView(distanceInput, weightParams);

		String operator, distance;
		// A restored bundle with this filter's keys overrides the saved operator and distance.
		if (applicationState == null || !applicationState.containsKey("PREF2" + getTitle() + "Type")) {
			operator = savedOperator;
			distance = savedValue;
		} else {
			operator = applicationState.getString("PREF2" + getTitle() + "Type");
			distance = applicationState.getString("PREF2" + getTitle() + "Value");
        }
        operatorSpinner.setSelection(spinnerArrayAdapter.getPosition(operator));
        distanceInput.setText(distance);
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public void saveCheckState(Location location) {
        // The reference location is replaced even when no view exists.
        this.location = location;
		if (operatorSpinner != null) {
			savedOperator = operatorSpinner.getSelectedItem().toString();
			savedValue = distanceInput.getText().toString();
            // An empty field is saved as "0" so that getWhereClause and matches can parse it
            // later.
            if (TextUtils.isEmpty(savedValue))
                savedValue = "0";
			AppPrefs.putString("PREF2" + getTitle() + "Type", savedOperator);
			AppPrefs.putString("PREF2" + getTitle() + "Value", savedValue);
		}
		AppPrefs.setDistanceFilterLocation(location);
		super.saveCheckState(location);
	}

	@Override
	public boolean matches(Location location) {
		// The threshold is half the saved radius in meters. For example, "10" in kilometers gives
		// 0.5 * 10 * 1000 = 5000, so the result is true once the new location is more than 5 km
		// from the reference.
		return this.location.distanceTo(location) > 0.5 * Long.parseLong(savedValue) * unitFactor;
	}

    @Override
    public void clearViews() {
        operatorSpinner = null;
        distanceInput = null;
        super.clearViews();
    }
}
