/*
 * A filter with no options that adds the condition HasCorrected = 1. It leaves its option row
 * empty and reports kind 0 and section 0 instead of the base section 2.
 */
package nl.bribelix.tfnxDroid.filter;

import android.location.Location;
import android.os.Bundle;
import android.widget.LinearLayout;

public class AlwaysCorrectedFilter extends Filter {


    @Override
    protected String getTitle() {
        return "Always show Corrected";
    }

    @Override
    protected void fillView(LinearLayout layout, Bundle applicationState) {

    }

    @Override
    public String getWhereClause(Location location) {
        return "HasCorrected = 1";
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public int getSection() {
        return 0;
    }
}
