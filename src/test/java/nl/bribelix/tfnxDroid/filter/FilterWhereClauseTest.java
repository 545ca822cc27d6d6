package nl.bribelix.tfnxDroid.filter;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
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
import java.util.List;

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
		TestDb.resetPrefs();
		db = TestDb.create();
	}

	@After
	public void tearDown() {
		db.close();
	}

	private List<String> kept(Filter filter, Location location) {
		return TestDb.codes(db, filter.getWhereClause(location), null);
	}

	private static LinearLayout show(Filter filter) {
		LinearLayout layout = new LinearLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.LightTheme));
		filter.createView(layout, null);
		return layout;
	}

	@Test
	public void rangeCountsHalfStepsOnScreenAndAfterTheScreenClosed() {
		TestDb.add(db, "GC1", "Difficulty", 1.0, "Terrain", 5.0);
		TestDb.add(db, "GC2", "Difficulty", 2.0, "Terrain", 2.5);
		TestDb.add(db, "GC3", "Difficulty", 4.5, "Terrain", 1.5);
		// nothing stored: the whole range 1..5, not 0..0
		assertEquals(Arrays.asList("GC1", "GC2", "GC3"), kept(new DifficultyFilter(), null));

		// a finger drags the nearer thumb; the track runs from 10 to 830 px for positions 2..10
		TerrainFilter terrain = new TerrainFilter();
		RangeSeekBar bar = (RangeSeekBar) show(terrain).findViewById(R.id.range);
		bar.measure(MeasureSpec.makeMeasureSpec(840, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 840, bar.getMeasuredHeight());
		drag(bar, 830, 10 + 3 * 102.5f);
		drag(bar, 10, 10 + 102.5f);
		assertEquals("1.5", ((TextView) ((View) bar.getParent()).findViewById(R.id.rangeMin)).getText().toString());
		assertEquals(Arrays.asList("GC2", "GC3"), kept(terrain, null));
		terrain.saveCheckState(null);
		terrain.clearViews();
		assertEquals(Arrays.asList("GC2", "GC3"), kept(new TerrainFilter(), null));
	}

	private static void drag(View bar, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, y, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
	}

	@Test
	public void foundStatusAndCorrectedMasks() {
		TestDb.add(db, "GC1", "Found", 1, "Status", "X", "HasCorrected", 1);
		TestDb.add(db, "GC2", "Status", "T");
		TestDb.add(db, "GC3", "IsOwner", 1, "UserFlag", 1);
		assertEquals(Arrays.asList("GC1", "GC2", "GC3"), kept(new FoundFilter(), null));
		AppPrefs.putInt("PREF2Found statusValue", 1);
		assertEquals(Arrays.asList("GC1"), kept(new FoundFilter(), null));
		AppPrefs.putInt("PREF2Found statusValue", 6);
		assertEquals(Arrays.asList("GC2", "GC3"), kept(new FoundFilter(), null));

		assertEquals(Arrays.asList("GC1", "GC2", "GC3"), kept(new StatusFilter(), null));
		AppPrefs.putString("PREF2StatusValue", "3");
		assertEquals(Arrays.asList("GC1", "GC2"), kept(new StatusFilter(), null));
		AppPrefs.putString("PREF2StatusValue", "4");
		assertEquals(Arrays.asList("GC3"), kept(new StatusFilter(), null));

		AppPrefs.putInt("PREF2Corrected cachesValue", 2);
		assertEquals(Arrays.asList("GC2", "GC3"), kept(new CorrectedFilter(), null));
		assertEquals(Arrays.asList("GC1"), kept(new AlwaysCorrectedFilter(), null));
		assertEquals(Arrays.asList("GC3"), kept(new AlwaysFlaggedFilter(), null));
	}

	@Test
	public void favoritesFirstToFindAndDistance() {
		TestDb.add(db, "GC1", "FavPoints", 3, "Latitude", "52.05", "Longitude", "4.0");
		TestDb.add(db, "GC2", "FavPoints", 10, "Latitude", "52.2", "Longitude", "4.0");
		TestDb.add(db, "GC3", "FavPoints", 25, "Latitude", "52.0", "Longitude", "4.1", "CacheType", "E");
		db.execSQL("INSERT INTO Logs (lParent, lLogId, lType) VALUES ('GC1', 1, 'Found it')");
		assertEquals(Arrays.asList("GC2", "GC3"), kept(new FavoritesFilter(), null));
		AppPrefs.putString("PREF2FavoritesType", "<=");
		AppPrefs.putString("PREF2FavoritesValue", "5");
		assertEquals(Arrays.asList("GC1"), kept(new FavoritesFilter(), null));
		assertEquals(Arrays.asList("GC2"), kept(new FtfFilter(), null));

		// default: closer than 10 km
		assertEquals(Arrays.asList("GC1", "GC3"), kept(new DistanceFilter(), at(52.0)));
		AppPrefs.putString("PREF2DistanceType", ">");
		assertEquals(Arrays.asList("GC2"), kept(new DistanceFilter(), at(52.0)));
		// the box moves along once the position is more than half the distance away
		DistanceFilter filter = new DistanceFilter();
		filter.saveCheckState(at(52.0));
		assertFalse(filter.matches(at(52.04)));
		assertTrue(filter.matches(at(52.05)));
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
		AppPrefs.putString("PREF2ContainerValues", "[1|Micro|true, 2|Small|false, 3|Not chosen|true]");
		assertEquals(Arrays.asList("GC1", "GC3"), kept(new ContainerFilter(), null));

		// on screen the stored states go onto the boxes by type
		ContainerFilter filter = new ContainerFilter();
		LinearLayout layout = show(filter);
		assertTrue(((TypeCheckBox) layout.findViewById(R.id.containerMicro)).isChecked());
		((TypeCheckBox) layout.findViewById(R.id.containerSmall)).setChecked(true);
		((TypeCheckBox) layout.findViewById(R.id.containerMicro)).setChecked(false);
		filter.saveCheckState(null);
		assertTrue(kept(new ContainerFilter(), null).contains("GC2"));
		assertFalse(kept(new ContainerFilter(), null).contains("GC1"));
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
		AppPrefs.putInt("PREF2DifficultyMAX", 6);
		AppPrefs.setStatus("Always show Flagged", true);
		AppPrefs.setStatus("Status", true);
		AppPrefs.putString("PREF2StatusValue", "4");
		FilterActivity.saveWhereFilter(null);
		assertEquals(Arrays.asList("GC1", "GC2"), TestDb.codes(db, FilterActivity.getWhereClause(), null));
	}
}
