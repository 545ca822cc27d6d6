package nl.bribelix.tfnxDroid;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.ui.GPSSortImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher (CacheListActivity) on a fresh install and with a cache, the screens its menu
 * opens, the cache screen's tabs and the user note editor.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheListActivityTest {

	@Before
	public void setUp() throws Exception {
		TestDb.resetPrefs();
		CacheListActivity.flaggedOnly = false;
	}

	private static void idle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** The loaders query on background threads: waits (at most 5 s) until the condition holds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
	}

	private static void assertTitle(final String expected, final AppCompatActivity activity) throws InterruptedException {
		waitFor(() -> expected.equals(String.valueOf(activity.getSupportActionBar().getTitle())));
		assertEquals(expected, String.valueOf(activity.getSupportActionBar().getTitle()));
	}

	private static CacheListActivity startList() {
		ActivityController<CacheListActivity> controller = Robolectric.buildActivity(CacheListActivity.class).setup();
		idle();
		return controller.get();
	}

	/** A cache row and its memo, written straight into the database file the launcher made. */
	private static long addCache(String code, String name) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppPrefs.getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.execSQL("insert into Caches (Code, Name, Latitude, Longitude, LatOriginal, LonOriginal) values (?, ?, '52.1', '4.2', '52.1', '4.2')",
					new Object[] { code, name });
			db.execSQL("insert into CacheMemo (Code) values (?)", new Object[] { code });
			Cursor c = db.rawQuery("select RowId from Caches where Code = ?", new String[] { code });
			c.moveToFirst();
			long id = c.getLong(0);
			c.close();
			return id;
		} finally {
			db.close();
		}
	}

	@Test
	public void freshInstallShowsEmptyList() throws InterruptedException {
		CacheListActivity activity = startList();
		assertTrue(new File(AppPrefs.getDatabasePath()).exists());
		assertTitle("0 caches.", activity);
		assertFalse(activity.applyCorrections());
	}

	@Test
	public void listsCachesAndSearches() throws InterruptedException {
		startList();
		addCache("GC1AAA", "Alpha");
		addCache("GC2BBB", "Beta");
		CacheListActivity activity = startList();
		assertTitle("2 caches.", activity);

		((EditText) activity.findViewById(R.id.searchText)).setText("beta");
		assertTitle("1 caches.", activity);
		((EditText) activity.findViewById(R.id.searchText)).setText("");
		assertTitle("2 caches.", activity);
	}

	@Test
	public void menuOpensTheOtherScreens() {
		CacheListActivity activity = startList();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.list_import));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.hasExtra("lat") && started.hasExtra("lon"));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.list_filter));
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FilterActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.hasExtra("lat") && started.hasExtra("lon"));

		int[] items = { R.id.list_map, R.id.list_logs, R.id.list_about, R.id.list_signin, R.id.list_sort };
		String[] screens = { MapActivity.class.getName(), LogListActivity.class.getName(), AboutActivity.class.getName(),
				nl.bribelix.tfnxDroid.api.EnableAPI.class.getName(), SetSortActivity.class.getName() };
		for (int i = 0; i < items.length; i++) {
			activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
			assertEquals(screens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.list_flagged));
		assertTrue(CacheListActivity.flaggedOnly);
	}

	@Test
	public void sortChoiceIsStored() {
		CacheListActivity activity = startList();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.list_sort));
		Intent sort = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(sort, android.app.Activity.RESULT_OK,
				new Intent().putExtra("sort", GPSSortImage.SortType.NAME_DESC.ordinal()));
		assertEquals(GPSSortImage.SortType.NAME_DESC, AppPrefs.getListSortMethod());
	}

	@Test
	public void storedSortIndexOutOfRangeFallsBackToDistance() {
		AppPrefs.putInt("ListSortMethod2", GPSSortImage.SortType.values().length);
		assertEquals(GPSSortImage.SortType.GPS, AppPrefs.getListSortMethod());
	}

	@Test
	public void cacheScreenBuildsItsTabs() throws InterruptedException {
		startList();
		long id = addCache("GC3CCC", "Gamma");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CacheViewerMain.class)
				.setData(ContentUris.withAppendedId(CacheProvider.cachesUri, id));
		CacheViewerMain viewer = Robolectric.buildActivity(CacheViewerMain.class, intent).setup().get();
		assertTitle("Gamma", viewer);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertNotNull(pager.getAdapter());
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals("Info", pager.getAdapter().getPageTitle(0));
		assertEquals("GC3CCC", viewer.getCacheCode());
		// The tab fragments registered, so the load ticks reach them.
		assertFalse(viewer.fragments.isEmpty());
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp-land")
	public void wideScreenOpensTheFirstCacheBesideTheList() throws InterruptedException {
		startList();
		long id = addCache("GC5EEE", "Epsilon");
		final CacheListActivity activity = startList();
		assertTrue(activity.applyCorrections());
		waitFor(() -> "GC5EEE".equals(activity.getCacheCode()));
		assertEquals(id, activity.getCacheId());
		assertEquals("GC5EEE", activity.getCacheCode());
		assertEquals(7, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void noteEditorSavesTheUserNote() {
		startList();
		long id = addCache("GC4DDD", "Delta");
		Uri cacheUri = ContentUris.withAppendedId(CacheProvider.cachesUri, id);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditNoteActivity.class)
				.setData(cacheUri).putExtra("code", "GC4DDD");
		EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.noteText)).setText("Behind the tree");
		editor.findViewById(R.id.btnSave).performClick();
		assertTrue(editor.isFinishing());

		Cursor memo = editor.getContentResolver().query(Uri.withAppendedPath(CacheProvider.memoUri, "GC4DDD"),
				new String[] { "UserNote" }, null, null, null);
		assertTrue(memo.moveToFirst());
		assertEquals("Behind the tree", memo.getString(0));
		memo.close();
		Cursor cache = editor.getContentResolver().query(cacheUri, new String[] { "HasUserNote" }, null, null, null);
		assertTrue(cache.moveToFirst());
		assertEquals(1, cache.getInt(0));
		cache.close();
	}
}
