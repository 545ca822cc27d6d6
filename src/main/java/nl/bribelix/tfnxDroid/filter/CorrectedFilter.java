/*
 * Filters on the HasCorrected column using a two-bit mask that getWhereClause maps to SQL. The
 * mask comes from preferences, defaulting to 3 (both bits set), or from the instance bundle. While
 * the two checkboxes exist, readMask rebuilds the mask from them, so the boxes are the live
 * source. saveCheckState writes the mask to preferences, and saveState writes it to the bundle.
 */
package nl.bribelix.tfnxDroid.filter;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.R;

public class CorrectedFilter extends Filter {

	private CheckBox correctedBox = null;
	private CheckBox notCorrectedBox = null;
	//1 = corrected
	//2 = not corrected
	private int mask;

	public CorrectedFilter() {
		loadMask();
	}

	private void loadMask() {
		mask = AppPrefs.getInt("PREF2" + getTitle() + "Value", 3);
	}

	private void readMask() {
		mask = 0;
		if (correctedBox.isChecked())
			++mask;
		if (notCorrectedBox.isChecked())
			mask += 2;
	}

	@Override
	protected String getTitle() {
		return "Corrected caches";
	}

	@Override
	public String getWhereClause(Location location) {
		// Without a view the stored mask is reread. For example, mask 2 gives "HasCorrected = 0",
		// and 3 falls to "1=1", which matches every row.
		if (correctedBox == null)
			loadMask();
		else
			readMask();

		String result;
		switch (mask) {
		case 0:
			result = "1=0";
			break;
		case 1:
			result = "HasCorrected = 1";
			break;
		case 2:
			result = "HasCorrected = 0";
			break;
		default:
			result = "1=1";
		}
		return result;
	}

    @Override
    public void saveState(Bundle applicationState) {
        // Writes the mask field as it stands, which is the last loaded or read value and not
        // necessarily the current box states.
        applicationState.putInt("PREF2" + getTitle() + "Value", mask);
        super.saveState(applicationState);
    }

    @Override
    protected void fillView(LinearLayout layout, Bundle applicationState) {
        LayoutInflater.from(layout.getContext()).inflate(R.layout.filter_corrected, layout);
        correctedBox = layout
                .findViewById(R.id.filterCorrected);
        notCorrectedBox = layout
                .findViewById(R.id.filterNotCorrected);

        // Bundle.getInt returns 0 for a missing key, so a bundle without this key leaves both
        // boxes unchecked.
        if (applicationState != null)
            mask = applicationState.getInt("PREF2" + getTitle() + "Value");
        correctedBox.setChecked((mask & 1) > 0);
        notCorrectedBox.setChecked((mask & 2) > 0);
    }

    @Override
	public int getKind() {
		return 2;
	}

	@Override
	public void saveCheckState(Location location) {
		// readMask dereferences both boxes, so this needs fillView to have run first.
		readMask();
		AppPrefs.putInt("PREF2" + getTitle() + "Value", mask);
		super.saveCheckState(location);
	}
}
