/*
 * Drives cache imports under Robolectric, using a fresh database file and a temporary folder for
 * each test. The flow runs from the cache list's menu through the import screen, the folder picker
 * and the importer activities. The helpers cover the steps in order: startImport opens the list
 * and then the import screen, and importFile picks a file and runs the matching importer until it
 * finishes and hands its result back. one reads a single value straight from the database to check
 * what was stored. Background work is met by polling the main looper, so most checks follow a
 * waitFor.
 */
package nl.bribelix.tfnxDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx.GpxFileImporter;
import nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx.PqImporter;
import nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx.ZipImporter;
import nl.bribelix.tfnxDroid.fragments.ImportGpxFragment;
import nl.bribelix.tfnxDroid.testing.LiveApi;
import nl.bribelix.tfnxDroid.testing.TestCaches;

/**
 * Importing caches from files: the import screen as the list's menu opens it, the folder picker,
 * a GPX file (1.0, and 1.1 on retry), a zip, downloaded pocket queries and a second import.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

	/**
	 * Temporary folder for this test's files; copies of test resources and built zips go here.
	 */
	private File dir;
	/**
	 * The cache list from the latest startImport, kept so tests can read its title after an
	 * import.
	 */
	private CacheListActivity list;

	@Before
	public void setUp() throws Exception {
		// Storage is mounted for the picker; one test switches it to removed to check the failure
		// path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		dir = Files.createTempDirectory("import").toFile();
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s in all), idling the main looper each time so
	 * posted results are delivered. It then asserts the condition once more, so a timeout fails
	 * the test.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The import screen as the cache list's menu starts it. */
	private ImportActivity startImport() throws InterruptedException {
		list = Robolectric.buildActivity(CacheListActivity.class).setup().get();
		// The list's title ends in "caches." once its count has loaded, and only then is the
		// import item chosen.
		waitFor(() -> String.valueOf(list.getSupportActionBar().getTitle()).endsWith("caches."));
		list.onOptionsItemSelected(new RoboMenuItem(R.id.list_import));
		// The import screen is built from the intent the list started, as a real launch would do.
		ImportActivity screen = Robolectric.buildActivity(ImportActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		return screen;
	}

	/**
	 * Returns the first added fragment of the type, or fails naming the type.
	 */
	private static <T extends Fragment> T page(ImportActivity screen, Class<T> type) {
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError(type + " not shown");
	}

	private static List<String> rows(ListAdapter adapter, ListView parent) {
		return rows(adapter, parent, R.id.text);
	}

	/**
	 * Inflates each row through getView with no view to reuse and collects the text of the view
	 * with this id, R.id.text by default.
	 */
	private static List<String> rows(ListAdapter adapter, ListView parent, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			texts.add(((TextView) adapter.getView(i, null, parent).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** The picker's list once its background task has listed the folder. */
	private static ListView listed(FolderPicker picker) throws InterruptedException {
		// The progress view is hidden when the listing task ends. The list is the one in the
		// FolderFragment that fills the data container.
		waitFor(() -> picker.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
		return ((FolderPicker.FolderFragment) picker.getSupportFragmentManager().findFragmentById(R.id.dataContainer)).getListView();
	}

	/** GPX tab: Select (the picker returns the file), Import, the importer's screen until it closes. */
	private void importFile(ImportActivity screen, File file) throws InterruptedException {
		ImportGpxFragment gpx = page(screen, ImportGpxFragment.class);
		// Select starts the picker for .gpx and .zip files. Its result is delivered directly with
		// the path in File, and the screen stores the file's folder as the GPX folder.
		gpx.getView().findViewById(R.id.btnSelect).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(FolderPicker.class.getName(), pick.getComponent().getClassName());
		assertEquals(".gpx;.zip", pick.getStringExtra("fileType"));
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("File", file.getPath()));
		assertEquals(file.getParent(), AppPrefs.getGpxFolder());

		gpx.getView().findViewById(R.id.btnImportGPX).performClick();
		Intent start = shadowOf(screen).getNextStartedActivityForResult().intent;
		// A .zip goes to the zip importer and anything else to the GPX importer, matching the
		// activity the screen started.
		ActivityController<? extends Activity> importer = file.getName().endsWith(".zip")
				? Robolectric.buildActivity(ImportZIPFile.class, start) : Robolectric.buildActivity(ImportGPXFile.class, start);
		Activity progress = importer.setup().get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(progress::isFinishing);
		// The importer's result code is handed back to the screen, which must then close.
		shadowOf(screen).receiveResult(start, shadowOf(progress).getResultCode(), null);
		assertTrue(screen.isFinishing());
	}

	/**
	 * Returns the first column of the first row, or null when there is no row. The database is
	 * closed even if the query throws.
	 */
	private static String one(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppPrefs.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	/**
	 * Writes the pocket query layout: the caches file and its waypoint file as two entries,
	 * 4711.gpx and 4711-wpts.gpx.
	 */
	private File zip(File file, String gpx, String wpts) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("4711.gpx"));
			out.write(gpx.getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("4711-wpts.gpx"));
			out.write(wpts.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * Copies a test resource into dir and returns its text as UTF-8, so tests can edit it before
	 * zipping.
	 */
	private String text(String resource) throws Exception {
		return new String(Files.readAllBytes(TestCaches.copy(resource, dir).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void screenShowsTabsAndDrawer() throws Exception {
		ViewPager pager = (ViewPager) startImport().findViewById(R.id.pager);
		// Signed out, the screen has only the GPX tab.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("GPX", pager.getAdapter().getPageTitle(0));

		// After sign-in the drawer lists four tabs, and row 3 moves the pager to the GPX tab at
		// position 3.
		LiveApi.signIn("token", "alice", 3);
		ImportActivity screen = startImport();
		ListView drawer = (ListView) screen.findViewById(R.id.navList);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			titles.add((String) drawer.getAdapter().getItem(i));
		}
		assertEquals(List.of("Center", "PQ's", "Single", "GPX"), titles);
		shadowOf(drawer).performItemClick(3);
		ShadowLooper.idleMainLooper();
		pager = (ViewPager) screen.findViewById(R.id.pager);
		assertEquals(3, pager.getCurrentItem());
		page(screen, ImportGpxFragment.class);
	}

	@Test
	public void folderPickerListsOpensAndReturnsAFile() throws Exception {
		new File(dir, "sub").mkdirs();
		for (String name : new String[] { "b.gpx", "a.txt", "c.zip", "sub/d.gpx" }) {
			new File(dir, name).createNewFile();
		}
		AppPrefs.setGpxFolder(dir.getPath());
		ImportActivity screen = startImport();
		page(screen, ImportGpxFragment.class).getView().findViewById(R.id.btnSelect).performClick();
		FolderPicker picker = Robolectric.buildActivity(FolderPicker.class,
				shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		// The picker lists ".." first, then folders, then files matching .gpx;.zip, so a.txt is
		// left out. OK stays hidden while a file is wanted.
		ListView view = listed(picker);
		assertEquals(View.GONE, picker.findViewById(R.id.btnOK).getVisibility());
		assertEquals(List.of("..", "sub", "b.gpx", "c.zip"), rows(view.getAdapter(), view));
		assertEquals(dir.getPath(), ((TextView) picker.findViewById(R.id.txtFolder)).getText().toString());

		// Row 1 is sub, and opening it lists its content. Row 1 there is d.gpx, which ends the
		// picker with its path in File.
		shadowOf(view).performItemClick(1);
		assertEquals(List.of("..", "d.gpx"), rows(listed(picker).getAdapter(), view));
		shadowOf(view).performItemClick(1);
		assertTrue(picker.isFinishing());
		assertEquals(new File(dir, "sub/d.gpx").getPath(), shadowOf(picker).getResultIntent().getStringExtra("File"));
	}

	@Test
	public void folderPickerReturnsTheFolderOnOk() throws Exception {
		new File(dir, "maps").mkdirs();
		FolderPicker picker = Robolectric.buildActivity(FolderPicker.class,
				new Intent().putExtra("Folder", dir.getPath())).setup().get();
		// With a Folder extra the picker returns a folder: row 1 opens maps, and OK returns its
		// path.
		shadowOf(listed(picker)).performItemClick(1);
		listed(picker);
		picker.findViewById(R.id.btnOK).performClick();
		assertEquals(new File(dir, "maps").getPath(), shadowOf(picker).getResultIntent().getStringExtra("Folder"));
	}

	/** A second card, after an unavailable one (a null entry), as getExternalFilesDirs gives them. */
	public static class TwoCardPicker extends FolderPicker {
		/**
		 * Set by the test before the picker is built, since Robolectric creates the activity
		 * itself.
		 */
		static File card;

		@Override
		public File[] getExternalFilesDirs(String type) {
			// Entry 0 is the app's own storage, and the null stands for a card that is not
			// available.
			return new File[] { super.getExternalFilesDirs(type)[0], null, card };
		}
	}

	@Test
	public void folderPickerWithoutExtrasOpensTheStorageAndOffersTheCards() throws Exception {
		TwoCardPicker.card = new File(dir, "sdcard1/Android/data/app/files");
		TwoCardPicker.card.mkdirs();
		FolderPicker picker = Robolectric.buildActivity(TwoCardPicker.class, new Intent()).setup().get();
		listed(picker);
		// Without extras the picker starts at the external storage root.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), ((TextView) picker.findViewById(R.id.txtFolder)).getText().toString());

		// the menu counts the readable cards; "Pick a card" offers them
		picker.onCreateOptionsMenu(new RoboMenu(picker));
		picker.onOptionsItemSelected(new RoboMenuItem(R.id.pick_card));
		ListView cards = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The null card is left out, and the other card appears under the folder name above
		// Android/data.
		assertEquals(List.of("internal", "sdcard1"), rows(cards.getAdapter(), cards, android.R.id.text1));
		shadowOf(cards).performItemClick(1);
		listed(picker);
		// Picking that card opens its root: dir/sdcard1/Android/data/app/files gives dir/sdcard1.
		assertEquals(new File(dir, "sdcard1").getPath(), ((TextView) picker.findViewById(R.id.txtFolder)).getText().toString());
	}

	@Test
	public void folderPickerWithoutStorageSaysSo() {
		// With storage removed the picker shows a toast, finishes and returns RESULT_CANCELED
		// without listing anything.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		FolderPicker picker = Robolectric.buildActivity(FolderPicker.class,
				new Intent().putExtra("Folder", dir.getPath())).setup().get();
		assertEquals("SD card not found.", ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	@Test
	public void importsOneGpxFileAndTheListShowsIt() throws Exception {
		ImportActivity screen = startImport();
		importFile(screen, TestCaches.copy("caches.gpx", dir));
		// After the import the list's title shows "3 caches.".
		waitFor(() -> "3 caches.".equals(String.valueOf(list.getSupportActionBar().getTitle())));
		assertEquals("Windmill View", one("select Name from Caches where Code = 'GC1001'"));
		assertEquals("2", one("select count(*) from Logs where lParent = 'GC1001'"));
		// a plain waypoint has its own type, not its cache's letter
		assertEquals("GC1002 Question to Answer", one("select cParent || ' ' || cType from Waypoints where cCode = 'S11002'"));
	}

	@Test
	public void importsAZipWithItsWaypointFile() throws Exception {
		File file = zip(new File(dir, "pq.zip"), text("caches.gpx"), text("caches-wpts.gpx"));
		importFile(startImport(), file);
		// The last item the zip dialog reports is the waypoint file.
		assertEquals("Waypoints", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.itemLabel)).getText().toString());
		assertEquals("3", one("select count(*) from Caches"));
		// FN1002 and its comment come only from the zip's waypoint entry.
		assertEquals("GC1002", one("select cParent from Waypoints where cCode = 'FN1002'"));
		assertEquals("Behind the bench", one("select cComment from WayMemo where cCode = 'FN1002'"));
	}

	@Test
	public void importsDownloadedPocketQueriesOldestFirst() throws Exception {
		File pqs = new File(AppPrefs.getBaseFolder(), "pqs");
		pqs.mkdirs();
		String gpx = text("caches.gpx");
		String wpts = text("caches-wpts.gpx");
		// The newer zip renames GC1001. The older one is dated a minute earlier, so it is imported
		// first and the newer name is the one kept.
		File newer = zip(new File(pqs, "A newer.zip"), gpx.replace("Windmill View<", "Windmill View 2<"), wpts);
		File older = zip(new File(pqs, "B older.zip"), gpx, wpts);
		older.setLastModified(newer.lastModified() - 60000);

		ImportActivity screen = startImport();
		// When the import screen starts with zips in the pqs folder, it asks before importing
		// them.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("PQ's are found. Do you want to import them?",
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(screen).getNextStartedActivityForResult().intent;
		ImportDownloadedPQ progress = Robolectric.buildActivity(ImportDownloadedPQ.class, start).setup().get();
		waitFor(progress::isFinishing);
		shadowOf(screen).receiveResult(start, shadowOf(progress).getResultCode(), null);
		assertTrue(screen.isFinishing());
		// The progress dialog ends on the last zip, "A newer", with its bar at 2 for the two zips.
		AlertDialog bars = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("PQ: A newer", ((TextView) bars.findViewById(R.id.pqLabel)).getText().toString());
		assertEquals(2, ((ProgressBar) bars.findViewById(R.id.prgZips)).getProgress());
		// Imported zips are deleted.
		assertFalse(newer.exists() || older.exists());
		assertEquals("Windmill View 2", one("select Name from Caches where Code = 'GC1001'"));
		assertEquals("GC1002", one("select cParent from Waypoints where cCode = 'FN1002'"));
	}

	@Test
	public void emptyZipsAreSkipped() throws Exception {
		List<Throwable> uncaught = new ArrayList<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected instead of ending the run, and the old
		// handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try {
			File empty = new File(dir, "empty.zip");
			new ZipOutputStream(new FileOutputStream(empty)).close();
			// A single empty zip must still let the importer finish.
			ImportZIPFile single = Robolectric.buildActivity(ImportZIPFile.class,
					new Intent().putExtra("file", empty.getPath())).setup().get();
			waitFor(single::isFinishing);

			// the empty pocket query is the older one, so it comes first
			File pqs = new File(AppPrefs.getBaseFolder(), "pqs");
			pqs.mkdirs();
			File full = zip(new File(pqs, "Full.zip"), text("caches.gpx"), text("caches-wpts.gpx"));
			File none = new File(pqs, "Empty.zip");
			new ZipOutputStream(new FileOutputStream(none)).close();
			// Empty.zip is dated a minute earlier so it is imported before Full.zip.
			none.setLastModified(full.lastModified() - 60000);
			// Built without an intent, this importer takes its zips from the pqs folder.
			ImportDownloadedPQ progress = Robolectric.buildActivity(ImportDownloadedPQ.class).setup().get();
			waitFor(progress::isFinishing);
			// Import threads still running are joined for up to 10 s each, so any exception they
			// throw is collected before the checks.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof ZipImporter.ZipImportTask || t instanceof PqImporter.PqImportTask)
					t.join(10000);
			}
			assertEquals("3", one("select count(*) from Caches"));
			assertFalse(full.exists() || none.exists());
			assertEquals(List.of(), uncaught);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	@Test
	public void importAgainUpdatesCachesLogsAndWaypoints() throws Exception {
		// The test caches are loaded first, and caches11.gpx is then imported over them.
		TestCaches.load();
		importFile(startImport(), TestCaches.copy("caches11.gpx", dir));
		assertEquals("Windmill View Revisited", one("select Name from Caches where Code = 'GC1001'"));
		assertEquals("T", one("select Status from Caches where Code = 'GC1001'"));
		assertEquals("3", one("select count(*) from Logs where lParent = 'GC1001'"));
		assertEquals("New container", one("select lText from LogMemo where lLogId = 9004"));
		// PK1001 comes before the first cache in this file
		assertEquals("52.016 Parking Area", one("select cLat || ' ' || cType from Waypoints where cCode = 'PK1001'"));
		assertEquals("Park at the church", one("select cComment from WayMemo where cCode = 'PK1001'"));
		// GC1001 is updated in place, not added as a second row.
		assertEquals("1", one("select count(*) from Caches where Code = 'GC1001'"));
	}

	@Test
	public void rotationDuringTheImportStartsNoSecondImport() throws Exception {
		// the provider's connection is held here, so the import thread waits for it
		ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient("nl.bribelix.tfnxDroid.contentprovider");
		// Reflection reaches the provider's own CacheDatabase, so the transaction is opened on the
		// database the import writes to.
		Field cacheDb = CacheProvider.class.getDeclaredField("cacheDb");
		cacheDb.setAccessible(true);
		Method writable = CacheDatabase.class.getDeclaredMethod("getWritableDatabase");
		writable.setAccessible(true);
		SQLiteDatabase db = (SQLiteDatabase) writable.invoke(cacheDb.get(client.getLocalContentProvider()));
		// While this transaction is open the import thread waits, so it is still running when the
		// activity is recreated.
		db.beginTransaction();
		ActivityController<ImportGPXFile> importer = Robolectric.buildActivity(ImportGPXFile.class,
				new Intent().putExtra("file", TestCaches.copy("caches.gpx", dir).getPath())).setup();
		// recreate destroys and rebuilds the activity as a rotation does, and the new instance
		// must not start a second import.
		importer.recreate();
		// Exactly one import thread exists across both activity instances.
		long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof GpxFileImporter.GpxImportTask).count();
		// Ending the transaction lets the waiting import thread continue.
		db.endTransaction();
		assertEquals(1, threads);
		waitFor(importer.get()::isFinishing);
		assertEquals("3", one("select count(*) from Caches"));
	}
}
