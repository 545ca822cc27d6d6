/*
 * Drives the cache viewer activity under Robolectric, against a database file that setUp creates
 * and fills with the test caches. It checks each tab, the menus and the screens the viewer starts.
 * The static helpers share that file. sql and value open their own short connections to change or
 * read Caches rows. open starts the viewer on a cache's content URI and returns once its title
 * shows the cache's name. page selects a tab and hands back its fragment. Tests that change data
 * do so before calling open, so the viewer loads the changed rows.
 */
package nl.bribelix.tfnxDroid;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.fragments.CacheDescriptionFragment;
import nl.bribelix.tfnxDroid.fragments.CacheImagesFragment;
import nl.bribelix.tfnxDroid.fragments.CacheSummaryFragment;
import nl.bribelix.tfnxDroid.fragments.WaypointCompassFragment;
import nl.bribelix.tfnxDroid.fragments.CacheLogsFragment;
import nl.bribelix.tfnxDroid.fragments.images.CacheScreenRulesTest;
import nl.bribelix.tfnxDroid.fragments.images.ImageCache;
import nl.bribelix.tfnxDroid.testing.TestCaches;
import nl.bribelix.tfnxDroid.ui.ImageViewTouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static nl.bribelix.tfnxDroid.testing.Looping.idle;
import static nl.bribelix.tfnxDroid.testing.Looping.waitFor;

/**
 * The cache screen (issue 5) as the list opens it: CacheViewerMain with caches/<id> of a cache of
 * caches.gpx.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {

	@Before
	public void setUp() throws Exception {
		// The database file must exist before the caches are loaded into it, and every test starts
		// from these rows.
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
	}

	/**
	 * Runs one write statement with bound arguments on a separate read-write connection and closes
	 * it at once, so the change is in the file before the viewer reads it.
	 */
	static void sql(String statement, Object... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppPrefs.getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(statement, args);
		db.close();
	}

	/**
	 * Reads one column of the cache with the given code. The column name is spliced into the query
	 * text and only the code is bound. RowId gives the id that open and openCache need.
	 */
	static String value(String column, String code) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppPrefs.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.stringForQuery(db, "select " + column + " from Caches where Code = ?", new String[] { code });
		} finally {
			db.close();
		}
	}

	/**
	 * Opens the viewer as the list does, with the cache's RowId appended to the caches content
	 * URI. It waits for the action bar title to equal the Name column, so callers start only after
	 * this cache has been shown.
	 */
	static CacheViewerMain open(String code) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CacheViewerMain.class)
				.setData(ContentUris.withAppendedId(CacheProvider.cachesUri, Long.parseLong(value("RowId", code))));
		final CacheViewerMain viewer = Robolectric.buildActivity(CacheViewerMain.class, intent).setup().get();
		final String name = value("Name", code);
		waitFor(() -> name.equals(String.valueOf(viewer.getSupportActionBar().getTitle())));
		return viewer;
	}

	/**
	 * Moves the pager to a tab, idles so the pager can create that fragment, and returns the first
	 * entry of the viewer's fragments of the given type. With Fragment.class any fragment matches,
	 * which is enough when a caller only wants the tab visited. No match fails the test with the
	 * type's simple name.
	 */
	static <T> T page(CacheViewerMain viewer, int position, Class<T> type) throws InterruptedException {
		((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(position);
		idle();
		for (Fragment f : viewer.fragments)
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError(type.getSimpleName());
	}

	/**
	 * Runs both create and prepare on a fresh menu, so the items match the tab now shown. Tests
	 * build a new menu after switching tabs rather than reusing one.
	 */
	static Menu menu(CacheViewerMain viewer) {
		Menu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		viewer.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Returns the trimmed text of a TextView under root. The cast fails if the id names another
	 * kind of view.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void screenShowsTheCacheInTabsThatTheStripAndTheDrawerSwitch() throws Exception {
		// Strip, drawer and pager share one index: clicking strip child 3 and drawer row 5 must
		// move the pager to positions 3 and 5.
		CacheViewerMain viewer = open("GC1001");
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// The tab views are the children of the first child of the tabs view, one per title, in
		// pager order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) viewer.findViewById(R.id.tabs)).getChildAt(0);
		String[] titles = { "Info", "Listing", "Images", "Logs", "WP's", "Compass", "Map" };
		assertEquals(titles.length, strip.getChildCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) strip.getChildAt(i)).getText().toString());

		strip.getChildAt(3).performClick();
		idle();
		assertEquals(3, pager.getCurrentItem());
		((ListView) viewer.findViewById(R.id.navList)).performItemClick(null, 5, 5);
		idle();
		assertEquals(5, pager.getCurrentItem());

		// the load ticks hand the cursors to the tabs
		final CacheLogsFragment logs = page(viewer, 3, CacheLogsFragment.class);
		// Two log rows for GC1001 show once the logs cursor has reached the tab.
		waitFor(() -> logs.getListAdapter().getCount() == 2);
		final View compass = page(viewer, 5, WaypointCompassFragment.class).getView();
		waitFor(() -> "Windmill View".equals(text(compass, R.id.compass_wp_name_text)));

		// every tab, the Map included; back on Info the timer ticks on past the pages whose views are gone
		for (int i = 0; i < titles.length; i++)
			page(viewer, i, Fragment.class);
		((ListView) viewer.findViewById(R.id.navList)).performItemClick(null, 0, 0);
		// Idled twice before the check, so work posted during the first idle also runs against the
		// tabs whose views are gone.
		idle();
		idle();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void infoShowsTheCacheWithStarsAttributesAndTheHint() throws Exception {
		// Difficulty is set to 0 before the viewer opens, so the loaded row has a difficulty that
		// draws no star.
		sql("update Caches set Difficulty = 0 where Code = 'GC1001'");
		CacheViewerMain viewer = open("GC1001");
		final View info = page(viewer, 0, CacheSummaryFragment.class).getView();
		// The attribute icons are the children of this row. GC1001 has two, and the second is
		// switched off.
		final ViewGroup attributes = (ViewGroup) info.findViewById(R.id.linearLayoutSymbols01);
		// no Custom table: the user data stays hidden, the rest shows
		waitFor(() -> attributes.getChildCount() == 2 && info.findViewById(R.id.labelUserNotes).getVisibility() == View.GONE);
		assertEquals("GC1001", text(info, R.id.textViewCode));
		assertEquals("Windmill View", text(info, R.id.textViewTitle));
		assertEquals("Available", text(info, R.id.textViewCacheStatus));
		assertEquals("alice", text(info, R.id.textViewCache_by));
		// D 0 has no star, T 2 has one
		assertNull(((ImageView) info.findViewById(R.id.imageViewDifficulty)).getDrawable());
		assertNotNull(((ImageView) info.findViewById(R.id.imageViewTerrain)).getDrawable());
		// no cccapp:// handler here
		assertEquals(View.GONE, info.findViewById(R.id.cccButton).getVisibility());

		// "kids" is off: its icon is overlaid in red
		RelativeLayout off = (RelativeLayout) attributes.getChildAt(1);
		// Child 1 of the off attribute's layout is the overlay image, and its drawable must come
		// from the red resource.
		assertEquals(R.drawable.gc_attribute_red,
				shadowOf(((ImageView) off.getChildAt(1)).getDrawable()).getCreatedFromResId());

		TextView hint = (TextView) info.findViewById(R.id.textViewHint);
		assertEquals("Haqre gur fgbar", hint.getText().toString());
		// A tap swaps the stored hint text for the readable one checked next.
		hint.performClick();
		assertEquals("Under the stone", hint.getText().toString());

		// "Edit coords" belongs to the Info tab's menu
		assertEquals("Edit coords", menu(viewer).findItem(R.id.edit_cache).getTitle().toString());
		page(viewer, 3, CacheLogsFragment.class);
		// The menu is rebuilt on the Logs tab: the Info item is gone and the log search is
		// present.
		Menu logsMenu = menu(viewer);
		assertNull(logsMenu.findItem(R.id.edit_cache));
		assertNotNull(logsMenu.findItem(R.id.searchLogs));
	}

	@Test
	public void listingShowsTheTextServesCachedImagesAndOpensLinks() throws Exception {
		CacheViewerMain viewer = open("GC1002");
		View listing = page(viewer, 1, CacheDescriptionFragment.class).getView();
		final WebView web = (WebView) ((ViewGroup) listing.findViewById(R.id.linearLayout)).getChildAt(0);
		// The description reaches the WebView through loadDataWithBaseURL. The expected HTML has
		// both description blocks inside one body, joined by a line break.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertEquals("<html><body><div><span>Solve the puzzle.</span></div><br/>"
				+ "<div><span>The final is at N 52 0A.BCD E 4 2E.FGH<br />Second line.</span></div></body></html>",
				shadowOf(web).getLastLoadDataWithBaseURL().data);

		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = "https://img.example/stage.jpg";
		// Writing bytes where ImageCache keeps this URL's copy for GC1002 makes the client answer
		// the request from disk, so the stream gives back 7 and then 8.
		java.nio.file.Files.write(ImageCache.cachedFile(url, "GC1002").toPath(), new byte[] { 7, 8 });
		WebResourceResponse image = client.shouldInterceptRequest(web, url);
		assertEquals(7, image.getData().read());
		assertEquals(8, image.getData().read());

		// The client takes over an ordinary link (returns true) and starts an activity whose data
		// is that URL.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/puzzle"));
		assertEquals("https://example.org/puzzle", shadowOf(viewer).getNextStartedActivity().getDataString());
	}

	@Test
	public void anImageInTheOldWebViewCacheIsServedFromItsFolder() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String url = "https://img.example/old.jpg";
		// Lays out what an old WebView kept: a file under cache/webviewCache beside the files
		// folder, and a cache table that maps the URL to that file name.
		File image = new File(app.getFilesDir().getParentFile(), "cache/webviewCache/1a2b3c");
		image.getParentFile().mkdirs();
		java.nio.file.Files.write(image.toPath(), new byte[] { 7 });
		SQLiteDatabase webCache = app.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
		webCache.execSQL("create table cache (url text, filepath text)");
		webCache.execSQL("insert into cache values (?, ?)", new Object[] { url, "1a2b3c" });
		webCache.close();
		// a device of SDK 10, whose WebView kept this cache, and an app built for it (a newer target
		// may not open a database world-readable)
		int sdk = android.os.Build.VERSION.SDK_INT;
		int target = app.getApplicationInfo().targetSdkVersion;
		// SDK level and target are both set to 10 only for this call. They are restored in finally
		// because they are static or shared and would otherwise leak into later tests.
		org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 10);
		app.getApplicationInfo().targetSdkVersion = 10;
		try {
			ContentCache.init(app);
			// resolveUrl finds the table row for the URL and returns a file URL for the stored
			// file.
			assertEquals("file://" + image.getAbsolutePath(), ContentCache.resolveUrl(url, "GC1002"));
		} finally {
			org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
			app.getApplicationInfo().targetSdkVersion = target;
		}
	}

	/** A tab of the cache screen in a host that takes no fragment events. */
	public static class PlainHostTab extends nl.bribelix.tfnxDroid.fragments.LoadTimeFragment {
		/**
		 * All three callbacks are empty, since the test only adds and removes the tab.
		 */
		@Override
		public void onUpdate(int count, long time) {
		}

		@Override
		public void onTick(int count, long time) {
		}

		@Override
		public void onRefresh() {
		}
	}

	@Test
	public void aTabLeavesAHostThatTakesNoFragmentEvents() {
		// A bare FragmentActivity is the host without the viewer's fragment events. Adding and
		// then removing the tab with commitNow must complete without an exception.
		android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
		PlainHostTab tab = new PlainHostTab();
		host.getSupportFragmentManager().beginTransaction().add(tab, "tab").commitNow();
		assertTrue(tab.isAdded());
		host.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
		assertFalse(tab.isAdded());
	}

	@Test
	public void imagesShowsBothGalleriesAndZoomsTheTappedImage() throws Exception {
		String cacheUrl = "https://img.example/map.png";
		String logUrl = "https://img.example/log.png";
		File logFile = ImageCache.cachedFile(logUrl, "GC1001");
		// One cache image and one log image are written at ImageCache's paths as 40-wide images,
		// and each is listed in its table, so each gallery holds one entry.
		CacheScreenRulesTest.png(ImageCache.cachedFile(cacheUrl, "GC1001"), 40, 20);
		CacheScreenRulesTest.png(logFile, 40, 20);
		sql("insert into CacheImages (iCode, iName, iDescription, iImage) values ('GC1001', 'Map', 'north side', ?)", cacheUrl);
		sql("insert into LogImages (iCode, iLogid, iName, iDescription, iImage) values ('GC1001', 9001, 'Log pic', '', ?)", logUrl);
		CacheViewerMain viewer = open("GC1001");
		final View images = page(viewer, 2, CacheImagesFragment.class).getView();
		waitFor(() -> ((Gallery) images.findViewById(R.id.logGallery)).getCount() == 1);
		assertEquals(1, ((Gallery) images.findViewById(R.id.gallery)).getCount());
		// The cache panel's label joins the image name and description as "Name: description".
		waitFor(() -> "Map: north side".equals(text(images, R.id.label)));

		// The Logs button becomes selected and shows the log panel.
		images.findViewById(R.id.btnLogs).performClick();
		assertTrue(images.findViewById(R.id.btnLogs).isSelected());
		assertEquals(View.VISIBLE, images.findViewById(R.id.relLogs).getVisibility());
		waitFor(() -> "Log pic".equals(text(images, R.id.logLabel)));

		// Tapping a log image starts the zoom screen with the cached copy's file URL in the text
		// extra. Building that screen from the intent must load the 40-pixel-wide image.
		images.findViewById(R.id.logImageViewTouch1).performClick();
		Intent zoom = shadowOf(viewer).getNextStartedActivity();
		assertEquals("file://" + logFile.getAbsolutePath(), zoom.getStringExtra("text"));
		ImageZoomActivity zoomed = Robolectric.buildActivity(ImageZoomActivity.class, zoom).setup().get();
		final ImageView touch = (ImageViewTouch) zoomed.findViewById(R.id.imageViewTouch1);
		waitFor(() -> touch.getDrawable().getIntrinsicWidth() == 40);

		// back on the cache panel, its own image zooms
		images.findViewById(R.id.btnCache).performClick();
		images.findViewById(R.id.imageViewTouch1).performClick();
		assertEquals("file://" + ImageCache.cachedFile(cacheUrl, "GC1001").getAbsolutePath(),
				shadowOf(viewer).getNextStartedActivity().getStringExtra("text"));
	}

	@Test
	public void logsShowNewestFirstFilterCopyAndEditTheUserNote() throws Exception {
		// Bold Markdown and a bracket smiley go into the log text, and GC1001 gets a user note
		// with its flag set, all before the viewer opens.
		sql("update LogMemo set lText = 'Found it **quickly** [:)]' where lLogId = 9001");
		sql("update CacheMemo set UserNote = 'Bring a pen' where Code = 'GC1001'");
		sql("update Caches set HasUserNote = 1 where Code = 'GC1001'");
		final CacheViewerMain viewer = open("GC1001");
		final CacheLogsFragment logs = page(viewer, 3, CacheLogsFragment.class);
		final ListView list = logs.getListView();
		// Three rows: the note and the two logs.
		waitFor(() -> list.getCount() == 3);
		// Measuring and laying out at 480 by 1600 makes the list create its child views, which
		// getChildAt needs.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// the user note first, then the logs newest first
		assertEquals("Bring a pen", text(list.getChildAt(0), R.id.logText));
		assertTrue(text(list.getChildAt(1), R.id.logName).endsWith(": bob"));
		assertTrue(text(list.getChildAt(2), R.id.logName).endsWith(": carol"));
		// Markdown and the smiley's bracket code, shown as an image
		assertEquals("Found it quickly \uFFFC", text(list.getChildAt(1), R.id.logText));
		// U+FFFC is the object replacement character that the smiley's image span leaves in the
		// plain text.
		TextView found = (TextView) list.getChildAt(1).findViewById(R.id.logText);

		// A long press copies the shown text, with the markup already removed, to the clipboard.
		found.performLongClick();
		ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(found.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Filtering on "luck" keeps one row and makes the warning visible. Cancel then restores
		// all three rows; the null term leaves the field as it is.
		search(viewer, "luck", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> list.getCount() == 1);
		assertEquals(View.VISIBLE, logs.getView().findViewById(R.id.textWarning).getVisibility());
		search(viewer, null, DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> list.getCount() == 3);

		// The note row's edit button starts the note editor, which opens with the note's text.
		list.getChildAt(0).findViewById(R.id.btnEdit).performClick();
		EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
		assertEquals("Bring a pen", text(editor.getWindow().getDecorView(), R.id.noteText));
	}

	/**
	 * Opens the log search from the options menu, types the term unless it is null, and presses
	 * the given button of the latest dialog.
	 */
	private static void search(CacheViewerMain viewer, String term, int button) {
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.searchLogs));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (term != null)
			((EditText) dialog.findViewById(R.id.searchTerm)).setText(term);
		dialog.getButton(button).performClick();
	}

	@Test
	public void switchingCachesShowsTheNewCachesAttributesAndImages() throws Exception {
		// The log image belongs to GC1001 only, so after the switch the log gallery must empty
		// rather than keep the old entry.
		sql("insert into LogImages (iCode, iLogid, iName, iDescription, iImage) values ('GC1001', 9001, 'Log pic', '', 'https://img.example/l.png')");
		CacheViewerMain viewer = open("GC1001");
		final View images = page(viewer, 2, CacheImagesFragment.class).getView();
		waitFor(() -> ((Gallery) images.findViewById(R.id.logGallery)).getCount() == 1);

		final CacheViewerMain same = viewer;
		// The same activity switches to GC1003 through openCache with its row id. The title change
		// shows the new cache has loaded.
		viewer.openCache(Long.parseLong(value("RowId", "GC1003")));
		waitFor(() -> "Old Harbour".equals(String.valueOf(same.getSupportActionBar().getTitle())));
		waitFor(() -> ((Gallery) images.findViewById(R.id.logGallery)).getCount() == 0);
		final View info = page(viewer, 0, CacheSummaryFragment.class).getView();
		waitFor(() -> "GC1003".equals(text(info, R.id.textViewCode)));
		// GC1003 shows one attribute and an Archived status, both read afresh from the new cache.
		waitFor(() -> ((ViewGroup) info.findViewById(R.id.linearLayoutSymbols01)).getChildCount() == 1);
		assertEquals("Archived", text(info, R.id.textViewCacheStatus));
	}

	@Test
	public void compassPointsToTheSelectedWaypoint() throws Exception {
		CacheViewerMain viewer = open("GC1001");
		final WaypointCompassFragment compass = page(viewer, 5, WaypointCompassFragment.class);
		final View view = compass.getView();
		waitFor(() -> "Windmill View".equals(text(view, R.id.compass_wp_name_text)));
		// standing 1.11 km due south of the cache
		Location here = new Location("gps");
		here.setLatitude(52.0);
		here.setLongitude(4.35);
		here.setAccuracy(5);
		viewer.onLocationChanged(here);
		idle();
		// From 52.0 N 4.35 E the waypoint is 1.11 km away, and the fix's accuracy of 5 shows as "5
		// m".
		assertEquals("1.11 km", text(view, R.id.compass_distance));
		assertEquals("5 m", text(view, R.id.compass_accuray));

		// the sensor's heading (east) turns the rose and the arrow; the underlay follows its
		// accuracy, changing at most once a second
		ImageView underlay = (ImageView) viewer.findViewById(R.id.compass_underlay);
		// Orientation events carry the heading in values[0], and sense feeds the same event
		// repeatedly.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sense(compass, orientation, 90, 3, 10);
		// An east heading of 90 turns the rose by -90 degrees. The arrow allows half a degree of
		// slack.
		assertEquals(-90f, drawnRotation(view.findViewById(R.id.compass_rose)), 0.01f);
		assertEquals(-90f, drawnRotation(view.findViewById(R.id.compass_arrow)), 0.5f);
		// The clock moves 5 s before each accuracy change so that the once-a-second limit lets the
		// underlay change: accuracy 0 gives yellow, then 3 gives green.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		sense(compass, orientation, 90, 0, 30);
		assertEquals(R.drawable.compass_underlay_yellow, shadowOf(underlay.getDrawable()).getCreatedFromResId());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		sense(compass, orientation, 90, 3, 30);
		assertEquals(R.drawable.compass_underlay_green, shadowOf(underlay.getDrawable()).getCreatedFromResId());
		// moving (18 km/h) the GPS bearing takes over
		here.setBearing(180);
		here.setSpeed(5);
		viewer.onLocationChanged(here);
		idle();
		// The fix's bearing of 180 turns the rose by -180, so the sensor's 90 is no longer used.
		assertEquals(-180f, drawnRotation(view.findViewById(R.id.compass_rose)), 0.01f);

		// Next moves to GC1001's next waypoint, Parking, and previous moves back to the cache.
		view.findViewById(R.id.btn_gc_next).performClick();
		assertEquals("Parking", text(view, R.id.compass_wp_name_text));
		view.findViewById(R.id.btn_gc_prev).performClick();
		assertEquals("Windmill View", text(view, R.id.compass_wp_name_text));

		// The satellites item starts SatelliteActivity, and the navigate item shows a dialog.
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.show_sats));
		assertEquals(SatelliteActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.navigate_wp));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void compassKeepsTheGpsBearingInFastModeAgainAfterAPause() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CacheViewerMain.class)
				.setData(ContentUris.withAppendedId(CacheProvider.cachesUri, Long.parseLong(value("RowId", "GC1001"))));
		// Built through a controller rather than open so the test can pause and resume the
		// activity.
		ActivityController<CacheViewerMain> controller = Robolectric.buildActivity(CacheViewerMain.class, intent).setup();
		CacheViewerMain viewer = controller.get();
		page(viewer, 5, WaypointCompassFragment.class);
		ImageView underlay = (ImageView) viewer.findViewById(R.id.compass_underlay);
		// ten fixes at 18 km/h start fast mode; a pause in it starts the compass again on return
		for (int i = 0; i < 10; i++)
			viewer.onLocationChanged(moving(5));
		// A pause while fast mode is on must bring the compass back after resume, which the green
		// underlay shows.
		controller.pause().resume();
		assertEquals(R.drawable.compass_underlay_green, shadowOf(underlay.getDrawable()).getCreatedFromResId());
		// ten more start fast mode again, in which a slow fix leaves the compass off
		for (int i = 0; i < 10; i++)
			viewer.onLocationChanged(moving(5));
		// After ten more fast fixes, a fix at 1 m/s (3.6 km/h) leaves the plain underlay, so the
		// compass stays off while fast mode lasts.
		viewer.onLocationChanged(moving(1));
		assertEquals(R.drawable.compass_underlay, shadowOf(underlay.getDrawable()).getCreatedFromResId());
	}

	/** A fix heading south at this speed (m/s). */
	private static Location moving(float speed) {
		// Every fix is at the same place heading south (bearing 180); only the speed differs.
		Location l = new Location("gps");
		l.setLatitude(52.0);
		l.setLongitude(4.35);
		l.setBearing(180);
		l.setSpeed(speed);
		return l;
	}

	/**
	 * Sends the fragment's listener the same orientation event the given number of times, with
	 * values heading, 0, 0 and the given accuracy.
	 */
	private static void sense(WaypointCompassFragment compass, Sensor sensor, float heading, int accuracy, int times) {
		for (int i = 0; i < times; i++)
			compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] { heading, 0, 0 }).setAccuracy(accuracy).build());
	}

	/** The rotation the view applies when it draws itself. */
	private static float drawnRotation(View view) {
		// A one-element array lets the anonymous Canvas keep the angle. The last rotate(float)
		// call wins, and 0 comes back if the view never rotates.
		final float[] degrees = { 0 };
		view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void rotate(float d) {
				degrees[0] = d;
			}
		});
		return degrees[0];
	}

	@Test
	public void menuEditsCoordinatesTogglesTheFlagAndOpensBrowserAndHelp() throws Exception {
		CacheViewerMain viewer = open("GC1001");
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.edit_cache));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Children 2 and 3 of the coordinates view take latitude and longitude text: 52 01.000 is
		// 52 + 1/60 = 52.016667, and 4 21.000 is 4 + 21/60 = 4.35.
		ViewGroup coords = (ViewGroup) dialog.findViewById(R.id.coords);
		((EditText) coords.getChildAt(2)).setText("52 01.000");
		((EditText) coords.getChildAt(3)).setText("4 21.000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Saving sets HasCorrected to 1 and stores the new position.
		waitFor(() -> "1".equals(value("HasCorrected", "GC1001")));
		assertEquals(52.016667, Double.parseDouble(value("Latitude", "GC1001")), 1e-6);
		assertEquals(4.35, Double.parseDouble(value("Longitude", "GC1001")), 1e-6);

		// Toggling writes UserFlag 1, and a freshly opened viewer's menu then shows the blue flag
		// icon.
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.toggle_flag));
		waitFor(() -> "1".equals(value("UserFlag", "GC1001")));
		assertEquals(R.drawable.ic_menu_user_blue,
				shadowOf(menu(open("GC1001")).findItem(R.id.toggle_flag).getIcon()).getCreatedFromResId());

		// The browser item starts an activity on the cache's details page, with its code as the wp
		// parameter.
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.view_browser));
		assertEquals("https://www.geocaching.com/seek/cache_details.aspx?wp=GC1001",
				shadowOf(viewer).getNextStartedActivity().getDataString());

		// Help opens the copy page from the assets. Each click on the checkbox flips what
		// shouldShowHelp answers for that page.
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.help));
		Intent help = shadowOf(viewer).getNextStartedActivity();
		HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertFalse(page.isFinishing());
		assertEquals("file:///android_asset/copy.html", shadowOf((WebView) page.findViewById(R.id.webText)).getLastLoadedUrl());
		CheckBox again = (CheckBox) page.findViewById(R.id.chkDoNotShowAgain);
		assertFalse(again.isChecked());
		again.performClick();
		assertFalse(HelpActivity.shouldShowHelp(page, "copy"));
		again.performClick();
		assertTrue(HelpActivity.shouldShowHelp(page, "copy"));

		// every page the app opens ships as an asset
		for (String name : new String[] { "compass", "Logs", "LogVisit2", "intersections" }) {
			// The same intent is reused with a new page extra. A screen that stays open shows the
			// page was found.
			help.putExtra("page", name);
			assertFalse(name, Robolectric.buildActivity(HelpActivity.class, help).setup().get().isFinishing());
		}
	}
}
