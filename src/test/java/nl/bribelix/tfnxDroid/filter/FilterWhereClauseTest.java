/*
 * Each test fills a fresh in-memory caches table through TestDb. It then either sets the stored
 * preferences with AppPrefs or works a filter's controls built by show. Finally it compares the
 * codes that a where clause keeps, in code order. A choice made on screen reaches a new filter
 * instance only after saveCheckState, so the tests call it before they build a second instance.
 * setUp clears what the previous test left and tearDown closes the table, so no test sees another
 * test's rows or preferences.
 */
package nl.bribelix.tfnxDroid.filter;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.FilterActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.ui.RangeSeekBar;
import nl.bribelix.tfnxDroid.ui.TypeCheckBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The where clause of each filter kind, from the stored settings (no filter screen open, as when
 * the list rebuilds it after a move) and from the filter's controls, run on a small caches table;
 * and how FilterActivity joins the kinds with the type filter.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterWhereClauseTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// Statics survive between Robolectric tests, so the stored preferences are cleared before
		// each test's table is built.
		TestDb.resetPrefs();
		db = TestDb.create();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Passing null as the order makes TestDb sort by Code, so the expected codes are listed in
	 * code order; no codes at all means the clause keeps no cache.
	 */
	private void assertKept(Filter filter, Location location, String... codes) {
		assertEquals(Arrays.asList(codes), TestDb.codes(db, filter.getWhereClause(location), null));
	}

	private static LinearLayout show(Filter filter) {
		return show(filter, null);
	}

	private static LinearLayout show(Filter filter, Bundle state) {
		// The controls are inflated in the application wrapped in the app's LightTheme; a null
		// state builds them from the stored settings.
		LinearLayout layout = new LinearLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.LightTheme));
		filter.createView(layout, state);
		return layout;
	}

	@Test
	public void rangeCountsHalfStepsOnScreenAndAfterTheScreenClosed() {
		TestDb.add(db, "GC1", "Difficulty", 1.0, "Terrain", 5.0);
		TestDb.add(db, "GC2", "Difficulty", 2.0, "Terrain", 2.5);
		TestDb.add(db, "GC3", "Difficulty", 4.5, "Terrain", 1.5);
		// nothing stored: the whole range 1..5, not 0..0
		assertKept(new DifficultyFilter(), null, "GC1", "GC2", "GC3");

		// a finger drags the nearer thumb; the track runs from 10 to 830 px for positions 2..10
		TerrainFilter terrain = new TerrainFilter();
		RangeSeekBar bar = (RangeSeekBar) show(terrain).findViewById(R.id.range);
		// An exact 840 px width gives the track the pixel span that the drag coordinates below
		// rest on.
		bar.measure(MeasureSpec.makeMeasureSpec(840, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 840, bar.getMeasuredHeight());
		// Each of the 8 steps spans (830 - 10) / 8 = 102.5 px, and a position counts half a point.
		// So the upper thumb dragged from 830 px (position 10, 5.0) to 317.5 px lands on position
		// 5, a maximum of 2.5.
		drag(bar, 830, 10 + 3 * 102.5f);
		// The lower thumb moves from 10 px (position 2, 1.0) to 112.5 px (position 3). The range
		// is then 1.5..2.5, which keeps GC2 at 2.5 and GC3 at 1.5 and drops GC1 at 5.0.
		drag(bar, 10, 10 + 102.5f);
		assertEquals("1.5", ((TextView) ((View) bar.getParent()).findViewById(R.id.rangeMin)).getText().toString());
		assertKept(terrain, null, "GC2", "GC3");
		// Stores the on-screen range; clearing the views afterwards shows that a new instance gets
		// it from the stored settings alone.
		terrain.saveCheckState(null);
		terrain.clearViews();
		assertKept(new TerrainFilter(), null, "GC2", "GC3");
	}

	private static void drag(View bar, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		// The down event lands on a thumb and the move carries it along; no ACTION_UP follows, so
		// the value checked is the one set by the move.
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, y, 0));
	}

	@Test
	public void foundStatusAndCorrectedMasks() {
		TestDb.add(db, "GC1", "Found", 1, "Status", "X", "HasCorrected", 1);
		TestDb.add(db, "GC2", "Status", "T");
		TestDb.add(db, "GC3", "IsOwner", 1, "UserFlag", 1);
		assertKept(new FoundFilter(), null, "GC1", "GC2", "GC3");
		// With 1 only the found cache GC1 stays; with 6 the unfound GC2 and the owned GC3 stay.
		AppPrefs.putInt("PREF2Found statusValue", 1);
		assertKept(new FoundFilter(), null, "GC1");
		AppPrefs.putInt("PREF2Found statusValue", 6);
		assertKept(new FoundFilter(), null, "GC2", "GC3");

		assertKept(new StatusFilter(), null, "GC1", "GC2", "GC3");
		// Value "3" keeps GC1 (status X) and GC2 (status T) and drops GC3 with the default status
		// A; "4" keeps only GC3.
		AppPrefs.putString("PREF2StatusValue", "3");
		assertKept(new StatusFilter(), null, "GC1", "GC2");
		AppPrefs.putString("PREF2StatusValue", "4");
		assertKept(new StatusFilter(), null, "GC3");

		// With value 2 the caches with HasCorrected 0 stay. The two Always filters keep the
		// corrected GC1 and the flagged GC3, each on its own.
		AppPrefs.putInt("PREF2Corrected cachesValue", 2);
		assertKept(new CorrectedFilter(), null, "GC2", "GC3");
		assertKept(new AlwaysCorrectedFilter(), null, "GC1");
		assertKept(new AlwaysFlaggedFilter(), null, "GC3");
	}

	@Test
	public void favoritesFirstToFindAndDistance() {
		TestDb.add(db, "GC1", "FavPoints", 3, "Latitude", "52.05", "Longitude", "4.0");
		TestDb.add(db, "GC2", "FavPoints", 10, "Latitude", "52.2", "Longitude", "4.0");
		TestDb.add(db, "GC3", "FavPoints", 25, "Latitude", "52.0", "Longitude", "4.1", "CacheType", "E");
		// With this found log on GC1 and GC3 being of type E, the first-to-find filter keeps only
		// GC2.
		db.execSQL("INSERT INTO Logs (lParent, lLogId, lType) VALUES ('GC1', 1, 'Found it')");
		// With nothing stored, GC1 with 3 points is dropped and the caches with 10 and 25 points
		// stay.
		assertKept(new FavoritesFilter(), null, "GC2", "GC3");
		AppPrefs.putString("PREF2FavoritesType", "<=");
		AppPrefs.putString("PREF2FavoritesValue", "5");
		assertKept(new FavoritesFilter(), null, "GC1");
		assertKept(new FtfFilter(), null, "GC2");

		// default: closer than 10 km
		assertKept(new DistanceFilter(), at(52.0), "GC1", "GC3");
		AppPrefs.putString("PREF2DistanceType", ">");
		assertKept(new DistanceFilter(), at(52.0), "GC2");
		// the box moves along once the position is more than half the distance away
		DistanceFilter filter = new DistanceFilter();
		filter.saveCheckState(at(52.0));
		// 0.04° of latitude is about 4.4 km, under half of the 10 km, so matches is false; 0.05°
		// is about 5.6 km, over it, so matches turns true.
		assertFalse(filter.matches(at(52.04)));
		assertTrue(filter.matches(at(52.05)));
	}

	@Test
	public void stateSavedWhileTheViewsAreClearedRestoresTheStoredSettings() {
		TestDb.add(db, "GC1", "FavPoints", 3, "Difficulty", 1.0, "Latitude", "52.05", "Longitude", "4.0");
		TestDb.add(db, "GC2", "FavPoints", 10, "Difficulty", 5.0, "Latitude", "52.2", "Longitude", "4.0");
		// a second filter screen cleared the views of the first, whose state is saved then
		Filter[] filters = { new FavoritesFilter(), new DifficultyFilter(), new DistanceFilter() };
		Bundle state = new Bundle();
		for (Filter filter : filters) {
			show(filter);
			filter.clearViews();
			// Each filter saves into one shared Bundle after its views are gone; show then
			// rebuilds all three from that Bundle.
			filter.saveState(state);
		}
		for (Filter filter : filters)
			show(filter, state);
		// Restored with the stored defaults: favorites keeps GC2's 10 points, difficulty keeps
		// both 1.0 and 5.0, and distance from 52.0 keeps GC1 at about 5.6 km.
		assertKept(filters[0], null, "GC2");
		assertKept(filters[1], null, "GC1", "GC2");
		assertKept(filters[2], at(52.0), "GC1");
	}

	private static Location at(double latitude) {
		Location l = new Location("test");
		l.setLatitude(latitude);
		l.setLongitude(4.0);
		return l;
	}

	@Test
	public void containersStoredAndOnScreen() {
		TestDb.add(db, "GC1", "Container", "Micro");
		TestDb.add(db, "GC2", "Container", "Small");
		TestDb.add(db, "GC3", "Container", "Not chosen");
		// nothing stored yet: the layout's boxes, none checked
		assertKept(new ContainerFilter(), null);
		// Each entry reads id|container|checked, so Micro and Not chosen are kept and Small is
		// not.
		AppPrefs.putString("PREF2ContainerValues", "[1|Micro|true, 2|Small|false, 3|Not chosen|true]");
		assertKept(new ContainerFilter(), null, "GC1", "GC3");

		// on screen the stored states go onto the boxes by type
		ContainerFilter filter = new ContainerFilter();
		LinearLayout layout = show(filter);
		assertTrue(((TypeCheckBox) layout.findViewById(R.id.containerMicro)).isChecked());
		((TypeCheckBox) layout.findViewById(R.id.containerSmall)).setChecked(true);
		((TypeCheckBox) layout.findViewById(R.id.containerMicro)).setChecked(false);
		// Not chosen stays checked from the stored list, so the saved choice, Small on and Micro
		// off, keeps GC2 and GC3.
		filter.saveCheckState(null);
		assertKept(new ContainerFilter(), null, "GC2", "GC3");
	}

	@Test
	public void kindsJoinWithTheTypeFilter() {
		TestDb.add(db, "GC1");
		TestDb.add(db, "GC2", "CacheType", "U", "UserFlag", 1);
		TestDb.add(db, "GC3", "UserFlag", 1, "Status", "X");
		TestDb.add(db, "GC4", "Difficulty", 5.0);
		// (traditional and difficulty 1..3) or flagged, and available
		AppPrefs.putString("PREF_TypeFilter2", "T");
		AppPrefs.setStatus("Difficulty", true);
		// 6 positions at half a point each is 3.0, so GC4 with difficulty 5.0 falls out of the
		// difficulty kind.
		AppPrefs.putInt("PREF2DifficultyMAX", 6);
		AppPrefs.setStatus("Always show Flagged", true);
		AppPrefs.setStatus("Status", true);
		AppPrefs.putString("PREF2StatusValue", "4");
		// The joined clause is built from the settings with saveWhereFilter before getWhereClause
		// is read.
		FilterActivity.saveWhereFilter(null);
		// GC1 is traditional, easy and available. GC2 is of type U but flagged. GC3 is flagged,
		// but its status X fails the status kind. GC4 fails difficulty.
		assertEquals(Arrays.asList("GC1", "GC2"), TestDb.codes(db, FilterActivity.getWhereClause(), null));
	}
}
