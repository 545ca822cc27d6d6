/*
 * Limits caches to a Terrain column value between the range filter's minimum and maximum, both
 * ends included.
 */
package nl.bribelix.tfnxDroid.filter;

import android.location.Location;

public class TerrainFilter extends RangeFilter {

	@Override
	protected String getTitle() {
		return "Terrain";
	}

	@Override
	public String getWhereClause(final Location l) {
		return "Terrain >= " + getMin() + " and Terrain <= " + getMax();
	}

}
