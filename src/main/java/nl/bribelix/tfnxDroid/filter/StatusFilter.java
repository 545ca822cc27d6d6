/*
 * Filters caches by status using a three-bit mask: 1 is archived, 2 is temporarily unavailable and
 * 4 is available. The constructor loads the mask from AppPrefs. getWhereClause rebuilds the mask
 * from the checkboxes while a view exists, and otherwise from preferences, then turns it into an
 * SQL condition. saveCheckState writes the mask back to preferences. saveState and fillView carry
 * it through a Bundle under the same key.
 */
package nl.bribelix.tfnxDroid.filter;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.AppPrefs;

public class StatusFilter extends Filter {
	private CheckBox archivedBox = null;
	private CheckBox tempUnavailableBox = null;
	private CheckBox availableBox = null;

	/**
	 * Holds the mask last computed by loadStatus or readChecks, which may lag behind the
	 * checkboxes.
	 */
	private int status;

	public StatusFilter() {
		loadStatus();
	}

	/**
	 * Load the status from AppPrefs (may differ from UI)
	 */
	private void loadStatus() {
		String val = AppPrefs.getString("PREF2" + getTitle() + "Value", "7");

		// Stored values that start with X, T or A become masks 4, 6 and 7. Any other string must
		// parse as an integer, such as the default "7".
		switch (val.charAt(0)) {
		case 'X':
			val = "4"; // Archived
			break;
		case 'T':
			val = "6"; // Temp Unavailable
			break;
		case 'A':
			val = "7";
			break;
		}

		status = Integer.parseInt(val);
	}

	/**
	 * Read out UI checks
	 */
	private void readChecks() {
		// The mask is rebuilt from scratch; for example archived plus available gives 1 + 4 = 5.
		// The boxes must exist, so fillView has to run first.
		status = 0;

		if (archivedBox.isChecked())
			status += 1;

		if (tempUnavailableBox.isChecked())
			status += 2;

		if (availableBox.isChecked())
			status += 4;
	}

	@Override
	protected String getTitle() {
		return "Status";
	}

	@Override
	public String getWhereClause(final Location l) {
		String value;

		// Without a view, the mask reflects the last saveCheckState rather than the current boxes.
		if (archivedBox == null) {
			loadStatus();
		} else
			readChecks();

		// For example, mask 5 matches archived or available rows. Mask 0 matches no rows, and 7 or
		// any unlisted value matches every row.
		switch (status) {
		case 1:
			value = "status = 'X'";
			break;

		case 2:
			value = "Status = 'T'";
			break;

		case 3:
			value = "status = 'X' Or Status = 'T'";
			break;

		case 4:
			value = "status = 'A'";
			break;

		case 5:
			value = "status = 'X' Or Status = 'A'";
			break;

		case 6:
			value = "status = 'A' Or Status = 'T'";
			break;

		case 0:
			value = "1=0";
			break;

		default:
			value = "1=1";
			break;
		}

		return value;
	}

	@Override
	public void saveState(final Bundle b) {
		// This writes the field as last computed; it does not read the checkboxes again.
		b.putString("PREF2" + getTitle() + "Value", status + "");

		super.saveState(b);
	}

	@Override
	protected void fillView(final LinearLayout container, final Bundle savedState) {
		LayoutInflater.from(container.getContext()).inflate(R.layout.filter_status, container);

		archivedBox = container.findViewById(R.id.filterArchived);
		tempUnavailableBox = container.findViewById(R.id.filterTempUnavailble);
		availableBox = container.findViewById(R.id.filterAvailable);

		final String oldSt;
		// Without saved state, the boxes show the mask loaded in the constructor or updated since
		// then.
		if (savedState == null)
			oldSt = status + "";
		else
			oldSt = savedState.getString("PREF2" + getTitle() + "Value");

		String val = oldSt;
		switch (val.charAt(0)) {
		case 'X':
			val = "4"; // Archived
			break;

		case 'T':
			val = "6"; // Temp Unavail
			break;

		case 'A':
			val = "7";
			break;

		}

		// This local shadows the field, so filling the view leaves the stored mask untouched.
		final int status = Integer.parseInt(val);
		archivedBox.setChecked((status & 1) > 0);
		tempUnavailableBox.setChecked((status & 2) > 0);
		availableBox.setChecked((status & 4) > 0);
	}

	@Override
	public int getKind() {
		return 2;
	}

	@Override
	public void saveCheckState(final Location l) {
		// Needs the view to be filled; the mask is then stored under the key that loadStatus
		// reads.
		readChecks();
		AppPrefs.putString("PREF2" + getTitle() + "Value", status + "");
		super.saveCheckState(l);
	}

}
