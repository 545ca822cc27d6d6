package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.location.Location;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import nl.bribelix.tfnxDroid.CoordinateUtils;

/**
 * Shows a coordinate as latitude and longitude lines ("N 52° 12.345'"), or in edit mode two
 * fields that take the notations of CoordinateUtils.CoordinateParser: "52.2057", "52:12.345" or
 * "52:12:20.7" (spaces may stand for the colons, '-' for south and west). While the view is
 * clickable, a tap switches the shown notation between degrees and minutes, decimal degrees, and
 * degrees, minutes and seconds.
 */
public class LocationView extends LinearLayout {
	private static final int NOTATION_MINUTES = 0;
	private static final int NOTATION_DEGREES = 1;
	private static final int NOTATION_SECONDS = 2;

	private final TextView latitudeText;
	private final TextView longitudeText;
	private final EditText latitudeEdit;
	private final EditText longitudeEdit;

	private Location location;
	private boolean editMode = false;
	private int notation = NOTATION_MINUTES;

	public LocationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		latitudeText = new TextView(context);
		longitudeText = new TextView(context);
		latitudeEdit = newEdit(context);
		longitudeEdit = newEdit(context);
		addView(latitudeText);
		addView(longitudeText);
		addView(latitudeEdit);
		addView(longitudeEdit);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!editMode) {
					notation = (notation + 1) % 3;
					showLocation();
				}
			}
		});
		// setOnClickListener makes the view clickable; the callers switch it on where wanted
		setClickable(false);
		showLocation();
	}

	private static EditText newEdit(Context context) {
		EditText edit = new EditText(context);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edit.setSingleLine(true);
		edit.setHint("dd:mm.mmm");
		edit.setVisibility(GONE);
		return edit;
	}

	/**
	 * Shows a copy of the given location; null shows nothing.
	 */
	public void setLocation(Location location) {
		this.location = location == null ? null : new Location(location);
		showLocation();
	}

	/**
	 * In edit mode the typed coordinates when they are valid; otherwise the location last set,
	 * which may be null.
	 */
	public Location getLocation() {
		if (editMode && !hasInvalidCoordinates()) {
			Location typed = new Location("GDAK");
			typed.setLatitude(parse(latitudeEdit));
			typed.setLongitude(parse(longitudeEdit));
			return typed;
		}
		return location;
	}

	/**
	 * Switches between the text lines and the edit fields. Valid typed coordinates are kept when
	 * edit mode ends.
	 */
	public void setEditMode(boolean editMode) {
		if (this.editMode && !editMode) {
			location = getLocation();
		}
		this.editMode = editMode;
		showLocation();
	}

	public void setCoordsClickable(boolean clickable) {
		setClickable(clickable);
	}

	/**
	 * True when there is no location, or in edit mode when a typed coordinate does not parse or
	 * lies out of range (latitude beyond 90, longitude beyond 180).
	 */
	public boolean hasInvalidCoordinates() {
		if (!editMode) {
			return location == null;
		}
		try {
			return Math.abs(parse(latitudeEdit)) > 90 || Math.abs(parse(longitudeEdit)) > 180;
		} catch (RuntimeException e) {
			return true;
		}
	}

	private static double parse(EditText edit) {
		return CoordinateUtils.CoordinateParser.parse(edit.getText().toString().trim().replaceAll("\\s+", ":"));
	}

	private void showLocation() {
		int textVisibility = editMode ? GONE : VISIBLE;
		latitudeText.setVisibility(textVisibility);
		longitudeText.setVisibility(textVisibility);
		latitudeEdit.setVisibility(editMode ? VISIBLE : GONE);
		longitudeEdit.setVisibility(editMode ? VISIBLE : GONE);
		if (location == null) {
			latitudeText.setText("");
			longitudeText.setText("");
			latitudeEdit.setText("");
			longitudeEdit.setText("");
		} else {
			latitudeText.setText(format(location.getLatitude(), 'N', 'S', 2));
			longitudeText.setText(format(location.getLongitude(), 'E', 'W', 3));
			latitudeEdit.setText(editText(location.getLatitude()));
			longitudeEdit.setText(editText(location.getLongitude()));
		}
	}

	/**
	 * One coordinate in the current notation, e.g. "N 52° 12.345'", "N 52.20575°" or
	 * "N 52° 12' 20.7\"".
	 */
	private String format(double value, char positive, char negative, int degreeDigits) {
		char hemisphere = value < 0 ? negative : positive;
		double abs = Math.abs(value);
		switch (notation) {
		case NOTATION_DEGREES:
			return String.format(Locale.US, "%c %.5f°", hemisphere, abs);
		case NOTATION_SECONDS:
			long tenths = Math.round(abs * 36000);
			return String.format(Locale.US, "%c %0" + degreeDigits + "d° %02d' %04.1f\"", hemisphere,
					tenths / 36000, tenths / 600 % 60, tenths % 600 / 10.0);
		default:
			long thousandths = Math.round(abs * 60000);
			return String.format(Locale.US, "%c %0" + degreeDigits + "d° %06.3f'", hemisphere,
					thousandths / 60000, thousandths % 60000 / 1000.0);
		}
	}

	/**
	 * Degrees and minutes as the edit fields take them: -4.5 gives "-4:30.000".
	 */
	private static String editText(double value) {
		long thousandths = Math.round(Math.abs(value) * 60000);
		return String.format(Locale.US, "%s%d:%06.3f", value < 0 ? "-" : "", thousandths / 60000,
				thousandths % 60000 / 1000.0);
	}
}
