/*
 * Combines three checkboxes into a bit mask and maps each of its eight values to a condition on
 * the Found and IsOwner columns. The mask is loaded from preferences, defaulting to 7 (all bits
 * set), and rebuilt from the boxes by readMask while they exist. saveCheckState stores it in
 * preferences and saveState in the instance bundle. It is placed in section 1 instead of the base
 * section 2.
 */
package nl.bribelix.tfnxDroid.filter;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.R;

public class FoundFilter extends Filter {

    private CheckBox foundBox = null;
    private CheckBox notFoundBox = null;
    private CheckBox ownedBox = null;
    //1 = found
    //2 = not found
    //4 = owned
    private int mask;

    public FoundFilter() {
        loadMask();
    }

    private void loadMask() {
        mask = AppPrefs.getInt("PREF2" + getTitle() + "Value", 7);
    }

    /**
     * This dereferences all three boxes, so fillView must have run first.
     */
    private void readMask() {
        mask = 0;
        if (foundBox.isChecked())
            ++mask;
        if (notFoundBox.isChecked())
            mask += 2;
        if (ownedBox.isChecked())
            mask += 4;
    }

    @Override
    protected String getTitle() {
        return "Found status";
    }

    @Override
    public String getWhereClause(Location location) {
        if (foundBox == null)
            loadMask();
        else
            readMask();

        String result;
        // Non-owned rows are selected by the found bits, and owned rows are added by bit 4
        // whatever their found status. For example, mask 5 gives "Found = 1 or IsOwner = 1", and
        // mask 7 falls to the default "1=1".
        switch (mask) {
            case 0:
                result = "1=0";
                break;
            case 1:
                result = "Found = 1 and IsOwner = 0";
                break;
            case 2:
                result = "Found = 0 and IsOwner = 0";
                break;
            case 3:
                result = "IsOwner = 0";
                break;
            case 4:
                result = "IsOwner = 1";
                break;
            case 5:
                result = "Found = 1 or IsOwner = 1";
                break;
            case 6:
                result = "Found = 0 or IsOwner = 1";
                break;
            default:
                result = "1=1";
        }
        return result;
    }

    @Override
    public void saveState(Bundle applicationState) {
        // Writes the mask field without rereading the boxes, so it holds the last loaded or read
        // value.
        applicationState.putInt("PREF2" + getTitle() + "Value", mask);
        super.saveState(applicationState);
    }

    @Override
    protected void fillView(LinearLayout layout, Bundle applicationState) {
        LayoutInflater.from(layout.getContext()).inflate(R.layout.filter_found, layout);
        foundBox = layout
                .findViewById(R.id.filterFound);
        notFoundBox = layout
                .findViewById(R.id.filterNotFound);
        ownedBox = layout
                .findViewById(R.id.filterOwned);

        // Bundle.getInt returns 0 for a missing key, which would uncheck all three boxes.
        if (applicationState != null)
            mask = applicationState.getInt("PREF2" + getTitle() + "Value");
        foundBox.setChecked((mask & 1) > 0);
        notFoundBox.setChecked((mask & 2) > 0);
        ownedBox.setChecked((mask & 4) > 0);
    }

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public void saveCheckState(Location location) {
        readMask();
        AppPrefs.putInt("PREF2" + getTitle() + "Value", mask);
        super.saveCheckState(location);
    }

    @Override
    public int getSection() {
        return 1;
    }
}
