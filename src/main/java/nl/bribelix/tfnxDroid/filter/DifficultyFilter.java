/*
 * Turns the inherited min and max into an inclusive condition on the Difficulty column, bounded at
 * both ends.
 */
package nl.bribelix.tfnxDroid.filter;

import android.location.Location;

public class DifficultyFilter extends RangeFilter {

	@Override
	protected String getTitle() {
		return "Difficulty";
	}

	@Override
	public String getWhereClause(Location location) {
		return "Difficulty >= " + getMin() + " and Difficulty <= " + getMax();
	}
}
