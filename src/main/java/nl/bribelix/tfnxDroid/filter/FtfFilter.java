/*
 * Keeps rows that no log of type 'Found it' or 'Webcam Photo Taken' points to through lParent, and
 * whose cachetype is not one of the listed codes. It adds no option widgets.
 */
package nl.bribelix.tfnxDroid.filter;

import android.location.Location;
import android.os.Bundle;
import android.widget.LinearLayout;

public class FtfFilter extends Filter {

	@Override
	protected String getTitle() {
		return "FTF";
	}

	@Override
	public String getWhereClause(Location location) {
		return "not exists(select * from logs where lType in ('Found it', 'Webcam Photo Taken') and lParent = code) and cachetype not in ('E', 'C', 'Z', 'G', 'J')";
	}

	@Override
	protected void fillView(LinearLayout layout, Bundle applicationState) {
		//Nothing to add
	}

	@Override
	public int getKind() {
		return 1;
	}
}
