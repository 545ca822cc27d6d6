package nl.bribelix.tfnxDroid.filter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.ui.RangeSeekBar;
import nl.bribelix.tfnxDroid.ui.TypeCheckBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The where clause of each filter kind, from the stored preferences (no filter screen open) and
 * from the filter's own controls, checked on a small caches table.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterWhereClauseTest {

	private SQLiteDatabase db;
	private Context context;

	@Before
	public void setUp() throws Exception {
		TestDb.resetPrefs();
		context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.LightTheme);
		db = TestDb.create();
	}

	@After
	public void tearDown() {
		db.close();
	}

	private LinearLayout show(final Filter filter) {
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		filter.createView(layout, null);
		return layout;
	}

	private static Location location(final double lat, final double lon) {
		final Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void rangeWithoutScreenUsesStoredHalfSteps() {
		TestDb.add(db, "GC1", "Difficulty", 1.0, "Terrain", 5.0);
		TestDb.add(db, "GC2", "Difficulty", 2.0, "Terrain", 2.5);
		TestDb.add(db, "GC3", "Difficulty", 4.5, "Terrain", 1.5);

		// Nothing stored yet: the whole range 1.0..5.0, not 0..0.
		assertEquals("Difficulty >= 1.0 and Difficulty <= 5.0", new DifficultyFilter().getWhereClause(null));
		assertEquals(Arrays.asList("GC1", "GC2", "GC3"), TestDb.codes(db, new DifficultyFilter().getWhereClause(null), null));

		final DifficultyFilter difficulty = new DifficultyFilter();
		final RangeFilter.Bounds bounds = difficulty.new Bounds();
		bounds.min = 3;
		bounds.max = 7;
		AppPrefs.saveRange(bounds, "Difficulty");
		assertEquals("Difficulty >= 1.5 and Difficulty <= 3.5", new DifficultyFilter().getWhereClause(null));
		assertEquals(Collections.singletonList("GC2"), TestDb.codes(db, difficulty.getWhereClause(null), null));

		bounds.min = 2;
		bounds.max = 5;
		AppPrefs.saveRange(bounds, "Terrain");
		assertEquals("Terrain >= 1.0 and Terrain <= 2.5", new TerrainFilter().getWhereClause(null));
		assertEquals(Arrays.asList("GC2", "GC3"), TestDb.codes(db, new TerrainFilter().getWhereClause(null), null));
	}

	@Test
	public void rangeOnScreenUsesTheBarAndKeepsItAfterSave() {
		final TerrainFilter filter = new TerrainFilter();
		final LinearLayout layout = show(filter);
		final RangeSeekBar bar = (RangeSeekBar) layout.findViewById(R.id.range);
		assertEquals(2, bar.getMinValue());
		assertEquals(10, bar.getMaxValue());
		assertEquals("1.0", ((TextView) layout.findViewById(R.id.rangeMin)).getText().toString());

		bar.setMinValue(4);
		bar.setMaxValue(6);
		assertEquals("2.0", ((TextView) layout.findViewById(R.id.rangeMin)).getText().toString());
		assertEquals("3.0", ((TextView) layout.findViewById(R.id.rangeMax)).getText().toString());
		assertEquals("Terrain >= 2.0 and Terrain <= 3.0", filter.getWhereClause(null));

		filter.saveCheckState(null);
		filter.clearViews();
		assertEquals("Terrain >= 2.0 and Terrain <= 3.0", filter.getWhereClause(null));
		assertEquals("Terrain >= 2.0 and Terrain <= 3.0", new TerrainFilter().getWhereClause(null));
	}

	@Test
	public void foundStatusMask() {
		TestDb.add(db, "GC1", "Found", 1);
		TestDb.add(db, "GC2", "Found", 0);
		TestDb.add(db, "GC3", "IsOwner", 1);

		assertEquals("1=1", new FoundFilter().getWhereClause(null));
		AppPrefs.putInt("PREF2Found statusValue", 1);
		assertEquals(Collections.singletonList("GC1"), TestDb.codes(db, new FoundFilter().getWhereClause(null), null));
		AppPrefs.putInt("PREF2Found statusValue", 6);
		assertEquals(Arrays.asList("GC2", "GC3"), TestDb.codes(db, new FoundFilter().getWhereClause(null), null));

		// On screen: the boxes give the mask, and saving stores it.
		final FoundFilter filter = new FoundFilter();
		final LinearLayout layout = show(filter);
		assertFalse(((CheckBox) layout.findViewById(R.id.filterFound)).isChecked());
		((CheckBox) layout.findViewById(R.id.filterOwned)).setChecked(false);
		assertEquals("Found = 0 and IsOwner = 0", filter.getWhereClause(null));
		filter.saveCheckState(null);
		assertEquals(2, AppPrefs.getInt2("PREF2Found statusValue", 0));
	}

	@Test
	public void statusMask() {
		TestDb.add(db, "GC1", "Status", "A");
		TestDb.add(db, "GC2", "Status", "T");
		TestDb.add(db, "GC3", "Status", "X");

		assertEquals(Arrays.asList("GC1", "GC2", "GC3"), TestDb.codes(db, new StatusFilter().getWhereClause(null), null));
		AppPrefs.putString("PREF2StatusValue", "4");
		assertEquals(Collections.singletonList("GC1"), TestDb.codes(db, new StatusFilter().getWhereClause(null), null));
		AppPrefs.putString("PREF2StatusValue", "3");
		assertEquals(Arrays.asList("GC2", "GC3"), TestDb.codes(db, new StatusFilter().getWhereClause(null), null));
		AppPrefs.putString("PREF2StatusValue", "0");
		assertEquals(Collections.<String> emptyList(), TestDb.codes(db, new StatusFilter().getWhereClause(null), null));

		final StatusFilter filter = new StatusFilter();
		final LinearLayout layout = show(filter);
		((CheckBox) layout.findViewById(R.id.filterArchived)).setChecked(true);
		assertEquals(Collections.singletonList("GC3"), TestDb.codes(db, filter.getWhereClause(null), null));
	}

	@Test
	public void correctedAndAlwaysShown() {
		TestDb.add(db, "GC1", "HasCorrected", 1);
		TestDb.add(db, "GC2", "UserFlag", 1);
		TestDb.add(db, "GC3");

		AppPrefs.putInt("PREF2Corrected cachesValue", 1);
		assertEquals(Collections.singletonList("GC1"), TestDb.codes(db, new CorrectedFilter().getWhereClause(null), null));
		AppPrefs.putInt("PREF2Corrected cachesValue", 2);
		assertEquals(Arrays.asList("GC2", "GC3"), TestDb.codes(db, new CorrectedFilter().getWhereClause(null), null));

		assertEquals(Collections.singletonList("GC1"), TestDb.codes(db, new AlwaysCorrectedFilter().getWhereClause(null), null));
		assertEquals(Collections.singletonList("GC2"), TestDb.codes(db, new AlwaysFlaggedFilter().getWhereClause(null), null));
	}

	@Test
	public void favorites() {
		TestDb.add(db, "GC1", "FavPoints", 3);
		TestDb.add(db, "GC2", "FavPoints", 10);
		TestDb.add(db, "GC3", "FavPoints", 25);

		assertEquals("FavPoints >=10", new FavoritesFilter().getWhereClause(null));
		assertEquals(Arrays.asList("GC2", "GC3"), TestDb.codes(db, new FavoritesFilter().getWhereClause(null), null));
		AppPrefs.putString("PREF2FavoritesType", "<=");
		AppPrefs.putString("PREF2FavoritesValue", "5");
		assertEquals(Collections.singletonList("GC1"), TestDb.codes(db, new FavoritesFilter().getWhereClause(null), null));
	}

	@Test
	public void distanceBox() {
		TestDb.add(db, "GC1", "Latitude", "52.05", "Longitude", "4.0");
		TestDb.add(db, "GC2", "Latitude", "52.2", "Longitude", "4.0");
		TestDb.add(db, "GC3", "Latitude", "52.0", "Longitude", "4.1");
		final Location here = location(52.0, 4.0);

		// Default: closer than 10 km.
		assertEquals(Arrays.asList("GC1", "GC3"), TestDb.codes(db, new DistanceFilter().getWhereClause(here), null));
		AppPrefs.putString("PREF2DistanceType", ">");
		assertEquals(Collections.singletonList("GC2"), TestDb.codes(db, new DistanceFilter().getWhereClause(here), null));
		AppPrefs.putString("PREF2DistanceValue", "5");
		assertEquals(Arrays.asList("GC1", "GC2", "GC3"), TestDb.codes(db, new DistanceFilter().getWhereClause(here), null));

		// The box is moved along once the centre has gone more than half the distance away.
		final DistanceFilter filter = new DistanceFilter();
		filter.saveCheckState(here);
		assertFalse(filter.matches(location(52.02, 4.0)));
		assertTrue(filter.matches(location(52.03, 4.0)));
	}

	@Test
	public void containers() {
		TestDb.add(db, "GC1", "Container", "Micro");
		TestDb.add(db, "GC2", "Container", "Small");
		TestDb.add(db, "GC3", "Container", "Not chosen");

		AppPrefs.putString("PREF2ContainerValues", "[1|Micro|true, 2|Small|false, 3|Not chosen|true]");
		assertEquals("Container in ('', 'Micro', 'Not chosen')", new ContainerFilter().getWhereClause(null));
		assertEquals(Arrays.asList("GC1", "GC3"), TestDb.codes(db, new ContainerFilter().getWhereClause(null), null));

		// On screen the stored states go onto the boxes by type; a stored type without a box is
		// dropped from the stored list.
		AppPrefs.putString("PREF2ContainerValues", "[1|Small|true, 2|Huge|true]");
		final ContainerFilter filter = new ContainerFilter();
		final LinearLayout layout = show(filter);
		assertTrue(((TypeCheckBox) layout.findViewById(R.id.containerSmall)).isChecked());
		assertEquals("Small", ((TypeCheckBox) layout.findViewById(R.id.containerSmall)).getType());
		assertFalse(AppPrefs.getString2("PREF2ContainerValues", "").contains("Huge"));

		((TypeCheckBox) layout.findViewById(R.id.containerMicro)).setChecked(true);
		assertEquals(Arrays.asList("GC1", "GC2"), TestDb.codes(db, filter.getWhereClause(null), null));
		filter.saveCheckState(null);
		assertEquals(Arrays.asList("GC1", "GC2"), TestDb.codes(db, new ContainerFilter().getWhereClause(null), null));
	}

	@Test
	public void firstToFind() {
		TestDb.add(db, "GC1");
		TestDb.add(db, "GC2");
		TestDb.add(db, "GC3", "CacheType", "E");
		db.execSQL("INSERT INTO Logs (lParent, lLogId, lType) VALUES ('GC1', 1, 'Found it')");
		db.execSQL("INSERT INTO Logs (lParent, lLogId, lType) VALUES ('GC2', 2, 'Didn''t find it')");

		assertEquals(Collections.singletonList("GC2"), TestDb.codes(db, new FtfFilter().getWhereClause(null), null));
	}
}
