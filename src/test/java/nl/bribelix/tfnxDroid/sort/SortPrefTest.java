/*
 * Checks that each sort choice gives an order clause that puts three caches in the expected order,
 * both ways round. It also checks that a stored sort index past the end of SortType reads back as
 * the distance sort. TestDb builds a throwaway caches table and returns the codes in query order.
 * The preferences are reset first, so a sort left by another test cannot leak in.
 */
package nl.bribelix.tfnxDroid.sort;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.ui.GPSSortImage.SortType;

import static org.junit.Assert.assertEquals;

/**
 * The order clause of each sort on a small caches table, and the bound of the stored choice.
 */
@RunWith(RobolectricTestRunner.class)
public class SortPrefTest {

	@Test
	public void eachSortOrdersTheCaches() throws Exception {
		TestDb.resetPrefs();
		SQLiteDatabase db = TestDb.create();
		TestDb.add(db, "GC1", "Name", "Bravo", "FavPoints", 5, "Latitude", "52.3", "Longitude", "4.0", "Created", "2020-01-03", "LastGPXDate", "2021-05-01");
		TestDb.add(db, "GC2", "Name", "Alpha", "FavPoints", 9, "Latitude", "52.0", "Longitude", "4.2", "Created", "2020-01-01", "LastGPXDate", "2021-05-03");
		TestDb.add(db, "GC3", "Name", "Charlie", "FavPoints", 1, "Latitude", "52.0", "Longitude", "4.01", "Created", "2020-01-02", "LastGPXDate", "2021-05-02");
		Location here = new Location("test");
		here.setLatitude(52.0);
		here.setLongitude(4.0);
		// From 52.0/4.0, GC3 lies 0.01 degrees east, GC2 0.2 east and GC1 0.3 north, giving GC3,
		// GC2, GC1. Names Alpha, Bravo, Charlie give GC2, GC1, GC3, and favourites 9, 5, 1 give
		// the same order. Creation days 1, 2, 3 give GC2, GC3, GC1; update days 1, 2, 3 give GC1,
		// GC3, GC2.
		SortType[] types = { SortType.GPS, SortType.NAME_ASC, SortType.FAV_DESC, SortType.CREATE_ASC, SortType.UPDATE_ASC };
		String[][] orders = { { "GC3", "GC2", "GC1" }, { "GC2", "GC1", "GC3" }, { "GC2", "GC1", "GC3" }, { "GC2", "GC3", "GC1" }, { "GC1", "GC3", "GC2" } };
		for (int i = 0; i < types.length; i++) {
			SortPref.setSortOrder(types[i]);
			assertEquals(Arrays.asList(orders[i]), TestDb.codes(db, null, SortPref.getOrderClause(here)));
			// and the other way round (distance has no other way)
			SortPref.setSortOrder(SortType.values()[types[i].ordinal() + 1]);
			// The opposite sort is the next enum constant, so each listed type must be directly
			// followed by its reverse. The reversed list is checked for every type but the first.
			if (i > 0)
				assertEquals(Arrays.asList(orders[i][2], orders[i][1], orders[i][0]), TestDb.codes(db, null, SortPref.getOrderClause(here)));
		}
		db.close();
	}

	@Test
	public void aStoredIndexOutOfRangeFallsBackToDistance() throws Exception {
		TestDb.resetPrefs();
		// Storing values().length, one past the last ordinal, must yield GPS rather than fail.
		AppPrefs.putInt("ListSortMethod2", SortType.values().length);
		assertEquals(SortType.GPS, AppPrefs.getListSortMethod());
	}
}
