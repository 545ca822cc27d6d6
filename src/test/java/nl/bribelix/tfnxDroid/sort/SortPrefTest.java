package nl.bribelix.tfnxDroid.sort;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.ui.GPSSortImage.SortType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The order clause of each sort, checked on a small caches table, and the bound of the stored
 * choice.
 */
@RunWith(RobolectricTestRunner.class)
public class SortPrefTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		TestDb.resetPrefs();
		db = TestDb.create();
		TestDb.add(db, "GC1", "Name", "Bravo", "FavPoints", 5, "Latitude", "52.3", "Longitude", "4.0",
				"Created", "2020-01-03", "LastGPXDate", "2021-05-01");
		TestDb.add(db, "GC2", "Name", "Alpha", "FavPoints", 9, "Latitude", "52.0", "Longitude", "4.2",
				"Created", "2020-01-01", "LastGPXDate", "2021-05-03");
		TestDb.add(db, "GC3", "Name", "Charlie", "FavPoints", 1, "Latitude", "52.0", "Longitude", "4.01",
				"Created", "2020-01-02", "LastGPXDate", "2021-05-02");
	}

	@After
	public void tearDown() {
		db.close();
	}

	private String order(final SortType type, final Location location) {
		SortPref.setSortOrder(type);
		return SortPref.getOrderClause(location);
	}

	@Test
	public void eachSortOrdersTheCaches() {
		assertEquals(Arrays.asList("GC2", "GC1", "GC3"), TestDb.codes(db, null, order(SortType.NAME_ASC, null)));
		assertEquals(Arrays.asList("GC3", "GC1", "GC2"), TestDb.codes(db, null, order(SortType.NAME_DESC, null)));
		assertEquals(Arrays.asList("GC2", "GC1", "GC3"), TestDb.codes(db, null, order(SortType.FAV_DESC, null)));
		assertEquals(Arrays.asList("GC3", "GC1", "GC2"), TestDb.codes(db, null, order(SortType.FAV_ASC, null)));
		assertEquals(Arrays.asList("GC2", "GC3", "GC1"), TestDb.codes(db, null, order(SortType.CREATE_ASC, null)));
		assertEquals(Arrays.asList("GC1", "GC3", "GC2"), TestDb.codes(db, null, order(SortType.CREATE_DESC, null)));
		assertEquals(Arrays.asList("GC1", "GC3", "GC2"), TestDb.codes(db, null, order(SortType.UPDATE_ASC, null)));
		assertEquals(Arrays.asList("GC2", "GC3", "GC1"), TestDb.codes(db, null, order(SortType.UPDATE_DESC, null)));
	}

	@Test
	public void gpsSortsByDistanceAndNeedsALocation() {
		final Location here = new Location("test");
		here.setLatitude(52.0);
		here.setLongitude(4.0);
		assertEquals(Arrays.asList("GC3", "GC2", "GC1"), TestDb.codes(db, null, order(SortType.GPS, here)));
		assertTrue(SortPref.isSortedByGps());
		assertNull(order(SortType.GPS, null));
	}

	@Test
	public void aStoredIndexOutOfRangeFallsBackToDistance() {
		AppPrefs.putInt("ListSortMethod2", SortType.values().length);
		assertEquals(SortType.GPS, AppPrefs.getListSortMethod());
	}
}
