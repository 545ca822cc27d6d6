package nl.bribelix.tfnxDroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.CacheViewerMain;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.ImportActivity;
import nl.bribelix.tfnxDroid.MapActivity;
import nl.bribelix.tfnxDroid.MapPreferences;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.WaypointActivity;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.fragments.MapFragment;
import nl.bribelix.tfnxDroid.map2.MapsforgeOfflineSourceTest;
import nl.bribelix.tfnxDroid.testing.TestCaches;

/**
 * The map screen as the list's menu opens it, and the cache screen's Map tab, with the test caches
 * (GC1001 at 52.01/4.35 with its parking PK1001 at 52.015/4.36, GC1002 at 52.03/4.39, GC1003 at
 * 51.99/4.42).
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	private ActivityController<MapActivity> controller;
	private Activity activity;
	private MapView map;

	@Before
	public void setUp() throws Exception {
		GDAKApp.lastLocation = null;
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
	}

	@After
	public void tearDown() {
		GDAKApp.lastLocation = null; // static: the next test class starts without a fix
	}

	/** Lets the main looper and the map's background threads run for about ms milliseconds. */
	private static void idle(int ms) {
		for (int i = 0; i < ms / 100; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	private static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			idle(100);
		assertTrue(condition.getAsBoolean());
	}

	/** Opens the map and waits until its caches are loaded. */
	private void open() {
		controller = Robolectric.buildActivity(MapActivity.class).setup();
		activity = controller.get();
		map = (MapView) activity.findViewById(R.id.mapView);
		waitFor(() -> GDAKApp.getInstance().cacheIds.size() >= 3);
	}

	/** GC1001's row id (the map's code-to-id table is cleared and refilled on each reload). */
	private static long gc1001() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CacheProvider.cachesUri,
				new String[] { "RowId" }, "Code = 'GC1001'", null, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	/** Opens GC1001's cache screen on its Map tab. */
	private void openCacheMap() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CacheViewerMain.class)
				.setData(ContentUris.withAppendedId(CacheProvider.cachesUri, gc1001()));
		activity = Robolectric.buildActivity(CacheViewerMain.class, intent).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(6);
		idle(1000);
		map = (MapView) activity.findViewById(R.id.mapView);
	}

	/** Pans there and zooms with the zoom-out button, which marks the overlays for an update. */
	private void show(double lat, double lon, int zoom) {
		map.getController().setZoom(zoom + 1);
		map.getController().setCenter(new GeoPoint(lat, lon));
		activity.findViewById(R.id.btnZoomOut).performClick();
		idle(1000);
		draw(); // updates the overlays again if an earlier update still had the old view
		idle(1000);
	}

	/** Draws the map as a frame would: its scroller moves on and the overlays draw. */
	private Canvas draw() {
		map.computeScroll();
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		return canvas;
	}

	/** The numbers on the drawn cluster icons, and an R for each red box (a cache not available). */
	private String drawnClusters() {
		ShadowCanvas canvas = shadowOf(draw());
		String drawn = "";
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			if (canvas.getDrawnTextEvent(i).text.matches("\\d+"))
				drawn += canvas.getDrawnTextEvent(i).text;
		for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++)
			if (canvas.getDrawnRect(i).paint.getColor() == Color.RED)
				drawn += "R";
		return drawn;
	}

	private static void touch(View view, int x, int y, int holdMs) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(holdMs);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0));
		idle(600);
	}

	private void tapCentre() {
		touch(map, map.getWidth() / 2, map.getHeight() / 2, 0);
	}

	private Menu menu() {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(int id) {
		activity.onOptionsItemSelected(menu().findItem(id));
	}

	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
				return menu.getItem(i);
		throw new AssertionError(title);
	}

	/** Picks a source from the map's own "Map Source" menu. */
	private void chooseSource(String name) {
		activity.onOptionsItemSelected(item(item(menu(), "Map Source").getSubMenu(), name));
		idle(300);
		assertEquals(name, map.getTileProvider().getTileSource().name());
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private static void assertNear(double lat, double lon, GeoPoint at) {
		assertEquals(lat, at.getLatitude(), 0.001);
		assertEquals(lon, at.getLongitude(), 0.001);
	}

	private String popupTitle() {
		TextView title = (TextView) map.findViewById(R.id.txtTitle);
		return title == null ? null : title.getText().toString();
	}

	@Test
	public void mapKeepsSourceZoomAndPositionAndHasItsButtons() {
		open();
		((MapActivity) activity).onTimerTick(); // casts the map fragment to SyncCallback
		chooseSource("OpenTopoMap");
		map.getController().setZoom(11);
		map.getController().setCenter(new GeoPoint(52.01, 4.35));
		ImageButton follow = (ImageButton) activity.findViewById(R.id.btnFolow);
		int image = shadowOf(follow.getDrawable()).getCreatedFromResId();
		follow.performClick();
		assertEquals(image == R.drawable.arrows ? R.drawable.arrows_on : R.drawable.arrows,
				shadowOf(follow.getDrawable()).getCreatedFromResId());
		controller.pause().stop().destroy();

		open();
		assertEquals("OpenTopoMap", map.getTileProvider().getTileSource().name());
		assertEquals(11, map.getZoomLevel());
		assertNear(52.01, 4.35, (GeoPoint) map.getMapCenter());
		activity.findViewById(R.id.btnZoomIn).performClick();
		assertEquals(12, map.getZoomLevel());
	}

	@Test
	public void cacheTapShowsPopupThatOpensTheCache() {
		open();
		show(52.01, 4.35, 14);
		tapCentre();
		assertEquals("Windmill View", popupTitle());
		assertEquals("GC1001", ((TextView) map.findViewById(R.id.txtCode)).getText().toString());
		map.findViewById(R.id.clickListener).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(CacheViewerMain.class.getName(), opened.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(CacheProvider.cachesUri, gc1001()),
				opened.getData());
	}

	@Test
	public void cachesCloserThanTheirIconsJoinOneClusterBelowZoom13() {
		open();
		show(52.01, 4.385, 12); // GC1001 102 px left, GC1002 15 px right, GC1003 102 px right
		assertEquals("R", drawnClusters()); // three caches, GC1003 archived
		show(52.01, 4.385, 10); // a quarter of that apart: icon boxes of 48 px overlap
		assertEquals("3", drawnClusters());

		show(52.01, 4.35, 8);
		tapCentre();
		assertNull(popupTitle());
		ViewGroup list = (ViewGroup) map.getChildAt(0);
		assertEquals(3, list.getChildCount());
		assertEquals("Canal Puzzle", ((TextView) list.getChildAt(1)).getText().toString());
	}

	/** Imports Traditionals at these positions (lat, lon pairs), named GC2001, GC2002, ... */
	private static void importCaches(double... at) throws Exception {
		StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" version=\"1.0\" creator=\"tests\">\n");
		for (int i = 0; i < at.length / 2; i++) {
			String code = "GC" + (2001 + i);
			gpx.append("<wpt lat=\"").append(at[2 * i]).append("\" lon=\"").append(at[2 * i + 1]).append("\"><name>")
					.append(code).append("</name><time>2015-03-01T00:00:00Z</time><desc>").append(code)
					.append("</desc><url>http://coord.info/").append(code).append("</url><sym>Geocache</sym><type>Geocache|Traditional Cache</type>")
					.append("<groundspeak:cache id=\"").append(2001 + i)
					.append("\" available=\"True\" archived=\"False\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0/1\">")
					.append("<groundspeak:name>").append(code).append("</groundspeak:name><groundspeak:placed_by>dave</groundspeak:placed_by>")
					.append("<groundspeak:owner id=\"44\">dave</groundspeak:owner><groundspeak:type>Traditional Cache</groundspeak:type>")
					.append("<groundspeak:container>Small</groundspeak:container><groundspeak:difficulty>1</groundspeak:difficulty>")
					.append("<groundspeak:terrain>1</groundspeak:terrain><groundspeak:country>Netherlands</groundspeak:country>")
					.append("<groundspeak:state>Drenthe</groundspeak:state><groundspeak:short_description html=\"False\">-</groundspeak:short_description>")
					.append("<groundspeak:long_description html=\"False\">-</groundspeak:long_description>")
					.append("<groundspeak:encoded_hints>-</groundspeak:encoded_hints><groundspeak:logs /><groundspeak:travelbugs />")
					.append("</groundspeak:cache></wpt>\n");
		}
		File file = new File(Files.createTempDirectory("gpx").toFile(), "more.gpx");
		Files.write(file.toPath(), gpx.append("</gpx>\n").toString().getBytes("UTF-8"));
		TestCaches.importFile(file);
	}

	/**
	 * Zooms the map and returns the overlay of this type once it has updated at that zoom on its own
	 * threads. The looper is not run, so no tick loads the overlay again meanwhile.
	 */
	private <T extends RedrawOverlay> T zoomOut(Class<T> type, int zoom) throws InterruptedException {
		T found = null;
		for (Object overlay : map.getOverlays())
			if (type.isInstance(overlay))
				found = type.cast(overlay);
		map.getController().setZoom(zoom);
		draw();
		for (int i = 0; i < 100 && (found.getZoom() != zoom || found.mapLock.isWriteLocked()); i++)
			Thread.sleep(100);
		return found;
	}

	@Test
	public void clusterMergedOnAZoomOutIsTappedWhereItIsDrawn() throws Exception {
		// at zoom 11: two caches at one spot, and a third 44 px east, whose 48 px boxes overlap
		// theirs; the three are drawn 28 px east of the two, at the centre of their bounds
		double px = 360 / (256.0 * (1 << 11));
		openCacheMap();
		show(53.0, 5.0 + 28 * px, 12);
		importCaches(53.0, 5.0 + 44 * px, 53.0, 5.0, 53.0, 5.0);
		waitFor(() -> "2".equals(drawnClusters())); // at 12 the third stands apart
		CacheClusterOverlay clusters = zoomOut(CacheClusterOverlay.class, 11);
		long t = SystemClock.uptimeMillis();
		clusters.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2, 0), map);
		ViewGroup list = (ViewGroup) map.getChildAt(0);
		assertNotNull(list);
		assertEquals(3, list.getChildCount());
	}

	@Test
	public void waypointTapOpensWaypointScreenAndThenItsCache() {
		open();
		show(52.015, 4.36, 14);
		tapCentre();
		Intent waypoint = started();
		assertEquals(WaypointActivity.class.getName(), waypoint.getComponent().getClassName());

		long cache = gc1001();
		shadowOf(activity).receiveResult(waypoint, Activity.RESULT_OK, new Intent().putExtra("cache", cache).putExtra("code", "PK1001"));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContentUris.withAppendedId(CacheProvider.cachesUri, cache), opened.getData());
		assertEquals("PK1001", opened.getStringExtra("code"));
	}

	@Test
	public void cacheScreenMapShowsTheCachesOwnWaypoints() {
		AppPrefs.setShowWPsOnMap(false);
		openCacheMap();
		// to Info, which destroys the Map page's view, for two ticks, and back: the new view gets them
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(0);
		idle(2000);
		pager.setCurrentItem(6);
		idle(1000);
		map = (MapView) activity.findViewById(R.id.mapView);
		show(52.015, 4.36, 14);
		tapCentre();
		assertEquals(WaypointActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void cacheScreenMapHitsItsWaypointAtTheZoomShownAfterAZoomOut() throws Exception {
		AppPrefs.setShowWPsOnMap(false); // the cache's own waypoints, loaded by the screen's ticks
		openCacheMap();
		show(52.015, 4.36, 17);
		WaypointOverlay waypoints = zoomOut(WaypointOverlay.class, 14);
		// a tap 10 px beside the parking, on its 30 px icon
		long t = SystemClock.uptimeMillis();
		assertTrue(waypoints.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP,
				map.getWidth() / 2 + 10, map.getHeight() / 2, 0), map));
		assertEquals(WaypointActivity.class.getName(), started().getComponent().getClassName());
	}

	/** The threads started since then that run code of the map fragment or its overlays. */
	private static int mapThreads(Set<Thread> since) {
		int n = 0;
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (!since.contains(thread.getKey()) && (frame.getClassName().startsWith(MapFragment.class.getName() + "$")
						|| frame.getClassName().startsWith(RedrawOverlay.class.getName() + "$"))) {
					n++;
					break;
				}
		return n;
	}

	@Test
	public void mapLeftBeforeItIsLaidOutEndsTheThreadsWaitingForItsSize() {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
				.setData(ContentUris.withAppendedId(CacheProvider.cachesUri, gc1001()));
		ActivityController<MapActivity> left = Robolectric.buildActivity(MapActivity.class, intent).create().start().resume();
		assertTrue(mapThreads(before) > 0); // they wait for the layout that never comes
		left.pause().stop().destroy();
		waitFor(() -> mapThreads(before) == 0);
	}

	private static void fix(double lat, double lon, boolean moving) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		if (moving) {
			l.setBearing(90);
			l.setSpeed(5);
		}
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle(200);
	}

	@Test
	public void ownPositionCentresTheMapIsFollowedAndTurnsItWithTheHeading() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		GDAKApp.getInstance().setLocationPermitted(true);
		fix(52.01, 4.35, false);
		assertNotNull(GDAKApp.lastLocation);
		open();
		// read as the first frame shows it: while the layout centres the map on the fix, the
		// overlays' threads can cache a projection of the map from before (getMapCenter reads it)
		draw();
		assertNear(52.01, 4.35, (GeoPoint) map.getMapCenter());

		activity.findViewById(R.id.btnFolow).performClick();
		fix(52.02, 4.37, false);
		idle(1200);
		ShadowCanvas drawn = shadowOf(draw());
		assertNear(52.02, 4.37, (GeoPoint) map.getMapCenter());
		assertEquals(2, drawn.getCirclePaintHistoryCount()); // the accuracy, filled and outlined

		select(R.id.maps_rotate);
		fix(52.02, 4.37, true); // heading east, faster than 10 km/h
		assertEquals(-90, map.getMapOrientation(), 0.01);
	}

	@Test
	public void menuShowsAndHidesCachesRotatesAndTogglesCompass() {
		open();
		assertFalse(menu().findItem(R.id.menu_mark).isVisible()); // cache screens only
		select(R.id.view_caches);
		assertFalse(AppPrefs.isShowCachesOnMap());
		assertEquals("Show caches", menu().findItem(R.id.view_caches).getTitle());
		select(R.id.maps_rotate);
		assertTrue(AppPrefs.isMapRotate());
		assertEquals("North up", menu().findItem(R.id.maps_rotate).getTitle());
		activity.onOptionsItemSelected(item(menu(), "Hide compass"));
		item(menu(), "Show compass");
		select(R.id.menu_preferences);
		assertEquals(MapPreferences.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void importStartsAroundTheMapsCentre() {
		AppPrefs.putString("token", "t");
		open();
		show(52.01, 4.35, 14);
		select(R.id.menu_import_caches_map);
		Intent importer = started();
		assertEquals(ImportActivity.class.getName(), importer.getComponent().getClassName());
		assertEquals(52.01, importer.getDoubleExtra("lat", 0), 0.001);
		assertEquals(4.35, importer.getDoubleExtra("lon", 0), 0.001);
	}

	@Test
	public void markModePansWhileHeldAndAddsAWaypointAtTheCentre() {
		openCacheMap();
		select(R.id.menu_mark);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frm_mark).getVisibility());
		int x = map.getScrollX();
		touch(activity.findViewById(R.id.btnRight), 5, 5, 500);
		assertTrue(map.getScrollX() - x > 10); // more than one step of 2 px
		// a press that ends in a cancel (a parent view takes the gesture) stops as well
		View left = activity.findViewById(R.id.btnLeft);
		long t = SystemClock.uptimeMillis();
		left.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(300);
		left.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		idle(200); // the steps posted before the cancel
		x = map.getScrollX();
		idle(500);
		assertEquals(x, map.getScrollX());

		GeoPoint centre = (GeoPoint) map.getMapCenter();
		activity.findViewById(R.id.ok).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.frm_mark).getVisibility());
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(WaypointActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("GC1001", add.getStringExtra("cache"));
		Location at = add.getParcelableExtra("location");
		assertNear(at.getLatitude(), at.getLongitude(), centre);
	}

	@Test
	public void panStepsPostedBeforeTheMapIsLeftEndWithoutTouchingIt() throws InterruptedException {
		openCacheMap();
		select(R.id.menu_mark);
		idle(200); // laid out with the pan buttons
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.computeScroll();
		pager.computeScroll(); // the pager's scroll to the map's page ends, as frames would end it
		int[] at = new int[2];
		activity.findViewById(R.id.btnRight).getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		activity.getWindow().getDecorView()
				.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		Thread.sleep(200); // steps are posted, none has run
		pager.setCurrentItem(0, false); // the map's view goes, the press is cancelled
		assertNull(activity.findViewById(R.id.mapView));
		idle(300);
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(th -> th.getName().equals("mover")));
	}

	@Test
	public void settingsOfferTheThemesStylesAndKeepAPickedThemeFile() {
		AppPrefs.saveMapState("Mapsforge (Offline)", 0, 0, 14);
		AppPrefs.putString("mapTheme4Path", "/maps/old.xml"); // picked once; a later pick was cancelled
		open();
		Intent[] settings = new Intent[1];
		waitFor(() -> {
			select(R.id.menu_preferences);
			return (settings[0] = started()).hasExtra("renderthememenu"); // once the theme is read
		});
		MapPreferences prefs = Robolectric.buildActivity(MapPreferences.class, settings[0]).setup().get();
		PreferenceCategory menu = (PreferenceCategory) prefs.findPreference("renderthememenu");
		assertEquals(4, menu.getPreferenceCount()); // the style and its three overlays
		((ListPreference) menu.getPreference(0)).setValue("simple");
		assertEquals("Simple", menu.getPreference(0).getSummary());

		prefs.findPreference("mapFolderSelect").getOnPreferenceClickListener().onPreferenceClick(null);
		shadowOf(prefs).receiveResult(shadowOf(prefs).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("Folder", "/maps"));
		assertEquals("/maps", AppPrefs.getMapFolder());

		// another theme file while one is set: the picker's answer is kept
		Preference theme = prefs.findPreference("mapTheme4Int");
		assertEquals("Internal", theme.getSummary());
		theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "9");
		assertFalse(prefs.isFinishing());
		Intent picker = shadowOf(prefs).getNextStartedActivityForResult().intent;
		shadowOf(prefs).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("File", "/maps/new.xml"));
		assertEquals("/maps/new.xml", AppPrefs.getMapThemePath());
		assertEquals(9, AppPrefs.getMapThemeInt());
		assertTrue(prefs.isFinishing());

		// the map opens its settings again for the new theme's styles
		shadowOf(activity).receiveResult(settings[0], Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
		idle(100);
		assertEquals(-1, started().getIntExtra("startResult", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void offlineSourceListsTheFolderAndRendersThePickedFile() throws Exception {
		File folder = Files.createTempDirectory("maps").toFile();
		TestCaches.copy("tiny.map", folder);
		new File(folder, "a.map").createNewFile();
		new File(folder, "ba.map").createNewFile();
		AppPrefs.putString("mapFolderSelect", folder.getPath());
		AppPrefs.setMapFiles("ba.map");
		open();
		assertFalse(menu().findItem(R.id.menu_maps).isVisible());
		chooseSource("Mapsforge (Offline)");
		select(R.id.menu_maps);
		idle(100); // the list checks its rows as it shows them
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView files = dialog.getListView();
		assertEquals(3, files.getCount());
		assertEquals("a.map", files.getItemAtPosition(0));
		assertFalse(files.isItemChecked(0));
		assertTrue(files.isItemChecked(1));
		shadowOf(files).performItemClick(1);
		shadowOf(files).performItemClick(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("tiny.map", AppPrefs.getMapFiles());

		MapTile tile = MapsforgeOfflineSourceTest.TILE;
		waitFor(() -> map.getTileProvider().getMapTile(tile) != null);
		assertTrue(MapsforgeOfflineSourceTest.showsWater(((BitmapDrawable) map.getTileProvider().getMapTile(tile)).getBitmap()));
		// kept for the file system provider, first in the chain
		assertTrue(new File(Configuration.getInstance().getOsmdroidTileCache(),
				map.getTileProvider().getTileSource().getTileRelativeFilenameString(tile) + ".tile").exists());
	}
}
