/*
 * Drives the launcher activity under Robolectric and checks both its list and the database behind
 * it. start must run first in each test, and it can load the test caches before the activity is
 * created. The helpers read the listed codes from the fragment's adapter cursor, build row views
 * from the adapter, and query the database file directly. GPS fixes are simulated through the
 * shadow LocationManager, and allowPermissions must come before fix in any test that needs a
 * position. Screens opened by the launcher are built from the intents it started, and their
 * results are fed back through receiveResult.
 */
package nl.bribelix.tfnxDroid;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.bribelix.tfnxDroid.api.EnableAPI;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.fragments.CacheListFragment;
import nl.bribelix.tfnxDroid.testing.TestCaches;
import nl.bribelix.tfnxDroid.ui.GPSSortImage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static nl.bribelix.tfnxDroid.testing.Looping.idle;
import static nl.bribelix.tfnxDroid.testing.Looping.waitFor;
import static nl.bribelix.tfnxDroid.testing.TestCaches.read;

/**
 * The launcher (CacheListActivity) and what it starts, a test a job, on the test caches GC1001
 * (Traditional, alice), GC1002 (Unknown, bob) and GC1003 (archived Multi, carol).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheListActivityTest {

	private CacheListActivity list;
	/**
	 * Kept so that tests can pause and resume the activity.
	 */
	private ActivityController<CacheListActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so each test begins from the state TestDb.resetPrefs sets up.
		TestDb.resetPrefs();
	}

	/**
	 * With caches, the database file and the test caches exist before the activity starts, so its
	 * first load sees them. Without caches, the activity starts with no database file.
	 */
	private void start(boolean caches) throws Exception {
		if (caches) {
			CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
			TestCaches.load();
		}
		// setup() takes the activity through create, start and resume, the same as a normal
		// launch.
		controller = Robolectric.buildActivity(CacheListActivity.class).setup();
		list = controller.get();
		idle();
		// Empties the started-activity queue, so later getNextStartedActivity calls see only
		// intents caused by the test itself.
		while (shadow().getNextStartedActivity() != null)
			; // the permission request, see allowPermissions
	}

	private ShadowActivity shadow() {
		return shadowOf(list);
	}

	private void menu(int item) {
		list.onOptionsItemSelected(new RoboMenuItem(item));
	}

	private CacheListFragment fragment() {
		return (CacheListFragment) list.getSupportFragmentManager().findFragmentById(R.id.cacheList);
	}

	/** Waits until the list shows these caches in this order, and their number as the title. */
	private void assertListed(String... expected) throws InterruptedException {
		// waitFor polls because the list loads asynchronously. For three codes the title must read
		// "3 caches.", and with no codes the list must be empty and the title "0 caches.".
		waitFor(() -> codes().equals(Arrays.asList(expected)) && (expected.length + " caches.").equals(String.valueOf(list.getTitle())));
	}

	private List<String> codes() {
		List<String> codes = new ArrayList<String>();
		// Before the loader delivers, the adapter is null and this returns an empty list; cursor
		// column 1 holds the cache code.
		for (int i = 0; fragment().getAdapter() != null && i < fragment().getAdapter().getCount(); i++)
			codes.add(((Cursor) fragment().getAdapter().getItem(i)).getString(1));
		return codes;
	}

	private View row(String code) {
		ListView view = fragment().getListView();
		// Builds a fresh row view from the adapter, so a row can be checked even when it is off
		// screen.
		return view.getAdapter().getView(codes().indexOf(code), null, view);
	}

	private long id(String code) {
		return fragment().getAdapter().getItemId(codes().indexOf(code));
	}

	private void tap(String code) {
		// Goes through the list's item-click listener, as a real tap would, with the row's
		// position and id.
		fragment().getListView().performItemClick(row(code), codes().indexOf(code), id(code));
		idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static String rows(String... queries) {
		// Bypasses the content provider; the same helper is also used to run an update directly.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppPrefs.getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
		StringBuilder all = new StringBuilder();
		for (String query : queries)
			try (Cursor c = db.rawQuery(query, null)) {
				while (c.moveToNext())
					for (int i = 0; i < c.getColumnCount(); i++)
						all.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
			}
		db.close();
		return all.toString();
	}

	/** A GPS fix, as the LocationManager delivers it. */
	private static void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the tracker asks for a fix a second
		idle();
	}

	/** The launcher asked for location and storage at its start; the user allows both. */
	private void allowPermissions() {
		ShadowActivity.PermissionsRequest asked = shadow().getLastRequestedPermission();
		// The order of the permissions is part of the check.
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(asked.requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		// new int[2] holds two zeros, and 0 is PERMISSION_GRANTED, so both permissions count as
		// allowed.
		list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[2]);
	}

	@Test
	public void freshInstallStartsWithAnEmptyList() throws Exception {
		start(false);
		// Even with no caches, starting the activity creates the database file.
		assertTrue(new File(AppPrefs.getDatabasePath()).exists());
		assertListed();
	}

	@Test
	public void listShowsEachCacheWithItsState() throws Exception {
		start(true);
		assertListed("GC1001", "GC1002", "GC1003");
		View archived = row("GC1003");
		TextView name = (TextView) archived.findViewById(R.id.cacheName);
		assertEquals("Old Harbour", name.getText().toString());
		assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("2.5/3.5 | GC1003", text(archived, R.id.cacheCode));
		assertEquals(Color.RED, background(archived.findViewById(R.id.cacheIcon)));

		// found, and a travel-bug count not known yet (-1): the row has it counted
		rows("update CacheMemo set TravelBugs = 'coin<BR>bug<BR>' where Code = 'GC1002'");
		ContentValues v = new ContentValues();
		v.put("Found", 1);
		v.put("HasTravelBug", 1);
		v.put("NumTravelBug", -1);
		// Updated through the provider by the cache's row id, like a change made elsewhere in the
		// app; the checks below wait for the list to reload.
		list.getContentResolver().update(ContentUris.withAppendedId(CacheProvider.cachesUri, id("GC1002")), v, null, null);
		waitFor(() -> background(row("GC1002").findViewById(R.id.cacheIcon)) == Color.YELLOW);
		// 'coin<BR>bug<BR>' holds two entries, which gives the 2 shown.
		waitFor(() -> "2".equals(text(row("GC1002"), R.id.txtBugs)));
	}

	@Test
	public void searchMatchesCodeNameOrOwner() throws Exception {
		start(true);
		EditText search = (EditText) list.findViewById(R.id.searchText);
		// The three searches match the owner, part of a name ("harb" in "Old Harbour") and part of
		// a code, in that order.
		search.setText("bob");
		assertListed("GC1002");
		search.setText("harb");
		assertListed("GC1003");
		search.setText("1001");
		assertListed("GC1001");
		search.setText("");
		assertListed("GC1001", "GC1002", "GC1003");
	}

	@Test
	public void sortScreenChoiceIsStoredAndOrdersTheList() throws Exception {
		start(true);
		menu(R.id.list_sort);
		ShadowActivity.IntentForResult asked = shadow().getNextStartedActivityForResult();
		SetSortActivity sort = Robolectric.buildActivity(SetSortActivity.class, asked.intent).setup().get();
		// the third choice: name, Z to A
		((ViewGroup) ((ViewGroup) sort.findViewById(R.id.sort_main)).getChildAt(2)).getChildAt(0).performClick();
		assertTrue(sort.isFinishing());
		// Passes the sort screen's result to the launcher, as onActivityResult would.
		shadow().receiveResult(asked.intent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
		assertEquals(GPSSortImage.SortType.NAME_DESC, AppPrefs.getListSortMethod());
		assertListed("GC1001", "GC1003", "GC1002");
	}

	@Test
	public void filterScreenSavesTheClauseForItsPositionAndTheListFollows() throws Exception {
		start(true);
		allowPermissions();
		// The position is fixed before the filter screen opens, so the filter starts from it.
		fix(52.01, 4.35);
		menu(R.id.list_filter);
		ShadowActivity.IntentForResult asked = shadow().getNextStartedActivityForResult();
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, asked.intent).setup().get();
		((CheckBox) filter.findViewById(R.id.chkTypeU)).setChecked(false);
		// the eleven filters, each a checkbox and its row; distance: "<" and the km
		ViewGroup filters = (ViewGroup) filter.findViewById(R.id.llFilters);
		// 22 children are 11 filters, each a checkbox followed by its row.
		assertEquals(22, filters.getChildCount());
		int distance = 0;
		// Steps through the even indices, the checkboxes, whose text is the filter's name.
		while (!"Distance".equals(((TextView) filters.getChildAt(distance)).getText().toString()))
			distance += 2;
		((CheckBox) filters.getChildAt(distance)).setChecked(true);
		((EditText) ((ViewGroup) filters.getChildAt(distance + 1)).getChildAt(1)).setText("4");
		// the GPS moves on while the screen is open: the clause is for where it was opened
		fix(53.0, 6.0);
		shadowOf(filter).clickMenuItem(R.id.save);
		assertTrue(filter.isFinishing());
		shadow().receiveResult(asked.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		// Unchecking Unknown drops GC1002. GC1003, where a later test reads 0 m at 51.99,4.42, is
		// about 2.2 km north and 4.8 km east of 52.01,4.35, so roughly 5.3 km away and beyond the
		// 4 km limit.
		assertListed("GC1001");
	}

	@Test
	public void flagModeTogglesTheFlagFlaggedOnlyListsThoseAndATapOpensTheCache() throws Exception {
		start(true);
		menu(R.id.list_flag_mode);
		tap("GC1002");
		// In flag mode a tap only flags the cache: the code turns blue and no screen opens.
		waitFor(() -> background(row("GC1002").findViewById(R.id.cacheCode)) == Color.BLUE);
		assertNull(shadow().getNextStartedActivity());
		menu(R.id.list_flagged);
		assertListed("GC1002");
		tap("GC1002");
		// Tapping in the flagged-only list clears the flag, so the cache leaves the list.
		assertListed();
		menu(R.id.list_flagged);
		assertListed("GC1001", "GC1002", "GC1003");
		// Every flag is cleared again in the database, not only in the list.
		assertEquals("0\n0\n0\n", rows("select UserFlag from Caches"));

		// Turning flag mode off makes a tap open the cache viewer for that row.
		menu(R.id.list_flag_mode);
		tap("GC1002");
		Intent opened = shadow().getNextStartedActivity();
		assertEquals(CacheViewerMain.class.getName(), opened.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(CacheProvider.cachesUri, id("GC1002")), opened.getData());
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp-land")
	public void wideScreenOpensTheTappedCacheBesideTheListAndMarksItsRow() throws Exception {
		start(true);
		// On a wide screen the first cache is opened beside the list without any tap.
		waitFor(() -> "GC1001".equals(list.getCacheCode()));
		tap("GC1003");
		waitFor(() -> "GC1003".equals(list.getCacheCode()));
		assertNull(shadow().getNextStartedActivity());
		// The selected row takes the first colour of the selected pair, while the others keep the
		// normal pair.
		assertEquals(list.getSelectedColors().first, background(row("GC1003")));
		assertEquals(list.getNormalColors().first, background(row("GC1001")));
	}

	@Test
	@Config(qualifiers = "h240dp")
	public void scrollToCurrentBringsTheSelectedCacheBackOnScreen() throws Exception {
		start(true);
		assertListed("GC1001", "GC1002", "GC1003");
		// the short screen shows two of the three rows; scrolled down, the first cache is off it
		ListView view = fragment().getListView();
		fragment().getAdapter().setSelectedCacheId(id("GC1001"));
		// Puts the third row at the top, which scrolls the first row off the 240dp screen.
		view.setSelection(2);
		idle();
		assertTrue(view.getFirstVisiblePosition() > 0);
		fragment().scrollToCurrent();
		idle();
		assertEquals(0, view.getFirstVisiblePosition());
	}

	@Test
	public void positionFromTheGpsSetsDistancesAndOrder() throws Exception {
		start(true);
		allowPermissions();
		assertTrue(GDAKApp.getInstance().isLocationPermitted() && GDAKApp.getInstance().isStoragePermitted(list));
		fix(51.99, 4.42);
		// The fix lies on GC1003, so the list is ordered from GC1003 outward.
		assertListed("GC1003", "GC1002", "GC1001");
		assertEquals("\u00a4 0 m", text(row("GC1003"), R.id.cacheDistance));
		// another screen for more than a second: the app stops the GPS, and starts it again on return
		LocationManager gps = (LocationManager) list.getSystemService(Activity.LOCATION_SERVICE);
		controller.pause();
		// The listeners are removed some time after the pause, so the test waits for that.
		waitFor(() -> shadowOf(gps).getLocationUpdateListeners().isEmpty());
		Thread.sleep(300); // the pause ends its timer task just after
		controller.resume();
		fix(52.03, 4.39);
		// The new fix lies on GC1002, so it moves first and GC1003 is no longer at 0 m.
		assertListed("GC1002", "GC1001", "GC1003");
		assertEquals("\u00a4 0 m", text(row("GC1002"), R.id.cacheDistance));
		assertNotEquals("\u00a4 0 m", text(row("GC1003"), R.id.cacheDistance));
	}

	@Test
	public void gpsStaysOnWhenTwoScreensPauseWithinASecondAndOneComesBack() throws Exception {
		start(true);
		allowPermissions();
		LocationManager gps = (LocationManager) list.getSystemService(Activity.LOCATION_SERVICE);
		// the list and a screen beside it (split screen) pause, then the list resumes
		controller.pause();
		GDAKApp.getInstance().setListener(null);
		controller.resume();
		// Waits past the one-second delay; because the list came back within it, the GPS updates
		// stay registered.
		Thread.sleep(1500); // past the second after which a pause stops the GPS
		assertFalse(shadowOf(gps).getLocationUpdateListeners().isEmpty());
		fix(52.03, 4.39);
		assertListed("GC1002", "GC1001", "GC1003");
	}

	@Test
	public void contextMenuDeletesTheCache() throws Exception {
		start(true);
		assertListed("GC1001", "GC1002", "GC1003");
		// Position 1 matches GC1002, the second listed cache.
		final AdapterView.AdapterContextMenuInfo pressed = new AdapterView.AdapterContextMenuInfo(row("GC1002"), 1, id("GC1002"));
		list.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.delete_cache) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return pressed;
			}
		});
		assertListed("GC1001", "GC1003");
		// The deleted cache's waypoints are removed along with it.
		assertEquals("", rows("select cCode from Waypoints where cParent = 'GC1002'"));
	}

	@Test
	public void exportWritesGpxThatTheImportReadsBackAndTheListStays() throws Exception {
		start(true);
		assertListed("GC1001", "GC1002", "GC1003");
		// the export keeps a log's day, not its time of day
		String[] all = { "select Code, Name, CacheType, Container, Difficulty, Terrain, Status, OwnerName, Latitude, Longitude from Caches order by Code",
				"select cParent, cCode, cType, cLat, cLon from Waypoints order by cCode",
				"select lParent, lLogId, lType, lBy, date(lDate) from Logs order by lLogId",
				"select aCode, aId, aInc from Attributes order by aCode, aId" };
		// A snapshot of caches, waypoints, logs and attributes, taken before the export.
		String before = rows(all);

		menu(R.id.list_export);
		File file = new File(AppPrefs.getBaseFolder(), "export.gpx");
		// Waits for the closing tag, because the file is written in the background.
		waitFor(() -> read(file).trim().endsWith("</gpx>"));
		idle();
		assertFalse(list.isFinishing());
		String gpx = read(file);
		assertTrue(gpx.contains(" xmlns=\"http://www.topografix.com/GPX/1/0\"") && gpx.contains(" version=\"1.0\""));
		// Removes every well-formed UTC timestamp, so any <time> left after this would be
		// malformed.
		gpx = gpx.replaceAll("<time>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ</time>", "");
		assertFalse(gpx.contains("<time>") || gpx.contains(">null<"));

		for (String code : new String[] { "GC1001", "GC1002", "GC1003" })
			list.getContentResolver().delete(ContentUris.withAppendedId(CacheProvider.cachesUri, id(code)), null, null);
		// Deleting the three caches through the provider leaves all four queries empty, including
		// waypoints, logs and attributes.
		assertEquals("", rows(all));
		TestCaches.importFile(file);
		// Importing the file must restore exactly the snapshot taken before the export.
		assertEquals(before, rows(all));
	}

	@Test
	public void menuOpensTheOtherScreens() throws Exception {
		start(false);
		int[] items = { R.id.list_import, R.id.list_filter, R.id.list_map, R.id.list_logs, R.id.list_about, R.id.list_signin, R.id.list_sort };
		Class<?>[] screens = { ImportActivity.class, FilterActivity.class, MapActivity.class, LogListActivity.class,
				AboutActivity.class, EnableAPI.class, SetSortActivity.class };
		for (int i = 0; i < items.length; i++) {
			menu(items[i]);
			Intent started = shadow().getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Only the first two screens, import and filter, receive the position as lat and lon
			// extras.
			assertEquals(i < 2, started.hasExtra("lat") && started.hasExtra("lon"));
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], started).setup().get();
			idle();
			// Each screen, built from the intent the launcher sent, must stay open.
			assertFalse(screens[i].getName(), screen.isFinishing());
		}
	}
}
