/*
 * Checks which navigation app is started for a cache or waypoint, and with what intent. The app
 * can be the stored default, the only installed app, or the one picked from a dialog of installed
 * apps. install registers each app's launch intent with Robolectric's package manager so the code
 * under test finds the app installed. setUp clears the preferences first, so no default carries
 * over between tests. One test drives the full cache viewer over an imported test database; the
 * others call ContentCache.openNavigation on a plain activity or build each app's navigate intent
 * directly.
 */
package nl.bribelix.tfnxDroid.navigation;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import nl.bribelix.tfnxDroid.AboutActivity;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.CacheViewerMain;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.fragments.WaypointsFragment;
import nl.bribelix.tfnxDroid.testing.TestCaches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static nl.bribelix.tfnxDroid.testing.Looping.idle;

/**
 * Navigating to a cache or waypoint (issue 10, job 2): the app that is started, the default, the
 * only installed one or the one picked in "Choose an app", and the intent each app gets. The
 * package manager plays the installed apps.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationAppTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so the default-app preference stays unset unless a test stores
		// one, as the first test does.
		TestDb.resetPrefs();
	}

	/**
	 * Makes the package manager resolve each app's launch intent to a dummy activity, which counts
	 * as that app being installed. The package name comes from the display name with spaces turned
	 * into dots, so a name "A b" gives package nav.A.b and activity nav.A.b.Main.
	 */
	private static void install(NavigationApp... apps) {
		for (NavigationApp app : apps) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "nav." + app.getName().replace(' ', '.');
			info.activityInfo.name = info.activityInfo.packageName + ".Main";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(app.getLaunchIntent(), info);
		}
	}

	/**
	 * A bare Location with only latitude and longitude set, the target that openNavigation takes.
	 */
	private static Location at(double latitude, double longitude) {
		Location location = new Location("GDAK");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Opens the viewer on cache GC1002, picks the second row of its waypoint list and expects the
	 * navigate menu item to hand the stored default app a URL with that row's coordinates, even
	 * though a second app is installed.
	 */
	@Test
	public void compassNavigatesToTheSelectedWaypointWithTheDefaultApp() throws Exception {
		AppPrefs.putString("default_nav_preference", "Waze");
		install(new GoogleNavigation(), new WazeNavigation());
		// The database file must exist before TestCaches.load imports through the provider. The
		// row id is looked up because the viewer's intent carries a content URI, not the cache
		// code.
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CacheProvider.cachesUri,
				new String[] { "RowId" }, "Code=?", new String[] { "GC1002" }, null);
		assertTrue(c.moveToFirst());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CacheViewerMain.class)
				.setData(ContentUris.withAppendedId(CacheProvider.cachesUri, c.getLong(0)));
		c.close();
		CacheViewerMain screen = Robolectric.buildActivity(CacheViewerMain.class, intent).setup().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		pager.setCurrentItem(4);
		idle();
		ListView list = null;
		// The WaypointsFragment is found among the activity's fragments after the pager moved to
		// page 4; if several matched, the last one wins.
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (f instanceof WaypointsFragment) {
				list = ((WaypointsFragment) f).getListView();
			}
		}
		// The list fills from a loader on another thread, so the test polls up to 50 times. Each
		// time it sleeps 100 ms and runs the looper, until at least two rows show (about 5 s at
		// most).
		for (int i = 0; i < 50 && list.getCount() < 2; i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(list.getCount() >= 2);
		// Without an exact measure and layout the ListView creates no child views, and
		// getChildAt(1) would have nothing to click.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// the stage S11002 "Stage 1" at 52.032/4.395
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		pager.setCurrentItem(5);
		idle();

		// The menu item is used only after the switch to page 5, so the expected URL also shows
		// the selected waypoint is kept across the page change. The coordinates are written with
		// six decimals.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.navigate_wp));
		assertEquals("http://waze.to/?ll=52.032000,4.395000&navigate=yes",
				shadowOf(screen).getNextStartedActivity().getDataString());
	}

	/**
	 * With one app installed and no default set, openNavigation starts that app at once and shows
	 * no dialog. Its data string puts longitude before latitude: 4.300000, then 52.100000.
	 */
	@Test
	public void theOnlyInstalledAppStartsWithoutAsking() {
		install(new SygicNavigation());
		Activity activity = Robolectric.setupActivity(AboutActivity.class);
		ContentCache.openNavigation(activity, at(52.1, 4.3), "GC1001");
		assertEquals("com.sygic.aura://coordinate|4.300000|52.100000|drive",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/**
	 * With two apps installed and no default, nothing starts until a choice is made in the dialog,
	 * which lists both by display name. Clicking position 1 starts the second app, whose intent
	 * carries the target as double extras.
	 */
	@Test
	public void withoutTheDefaultTheInstalledAppsAreOffered() {
		install(new GoogleNavigation(), new OruxMapsNavigation());
		Activity activity = Robolectric.setupActivity(AboutActivity.class);
		ContentCache.openNavigation(activity, at(52.1, 4.3), "GC1001");
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = dialog.getListView();
		assertEquals(2, choices.getCount());
		assertEquals("Google Navigation", choices.getItemAtPosition(0));
		assertEquals("Orux maps", choices.getItemAtPosition(1));

		choices.performItemClick(choices.getChildAt(1), 1, 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.oruxmaps.VIEW_MAP_ONLINE", started.getAction());
		assertEquals(52.1, started.getDoubleExtra("latitude", 0), 0);
		assertEquals(4.3, started.getDoubleExtra("longitude", 0), 0);
	}

	/** A device with a comma as decimal separator still gets dots in the coordinates. */
	@Test
	public void eachAppsNavigateIntent() {
		// The finally block puts the previous locale back, because Locale.setDefault is global to
		// the JVM and later tests would otherwise format numbers the German way.
		final Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			final double lat = 52.1;
			final double lon = -4.25;
			Intent intent = new GoogleNavigation().getNavigateIntent(lat, lon, "GC12AB Old mill");
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			// Spaces in the label become '+' in the query, which follows the six-decimal
			// coordinates.
			assertEquals("google.navigation:ll=52.100000,-4.250000&q=GC12AB+Old+mill", intent.getDataString());

			intent = new NavigonNavigation().getNavigateIntent(lat, lon, "GC12AB");
			assertEquals("android.intent.action.navigon.START_PUBLIC", intent.getAction());
			// Two of the apps take float extras, compared with float literals at zero tolerance,
			// so 52.1 must arrive as exactly 52.1f. The next app gets the doubles unchanged.
			assertEquals(52.1f, intent.getFloatExtra("latitude", 0), 0);
			assertEquals(-4.25f, intent.getFloatExtra("longitude", 0), 0);

			intent = new OruxMapsNavigation().getNavigateIntent(lat, lon, "GC12AB");
			assertEquals("com.oruxmaps.VIEW_MAP_ONLINE", intent.getAction());
			assertEquals(lat, intent.getDoubleExtra("latitude", 0), 0);
			assertEquals(lon, intent.getDoubleExtra("longitude", 0), 0);

			assertEquals("com.sygic.aura://coordinate|-4.250000|52.100000|drive",
					new SygicNavigation().getNavigateIntent(lat, lon, "GC12AB").getDataString());

			intent = new RadarNavigation().getNavigateIntent(lat, lon, "GC12AB");
			assertEquals("com.google.android.radar.SHOW_RADAR", intent.getAction());
			assertEquals(52.1f, intent.getFloatExtra("latitude", 0), 0);
			assertEquals(-4.25f, intent.getFloatExtra("longitude", 0), 0);

			intent = new GeneralNavigation().getNavigateIntent(lat, lon, "GC12AB");
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			// The generic geo URI carries only the coordinates; the label is dropped.
			assertEquals("geo:52.100000,-4.250000", intent.getDataString());

			intent = new WazeNavigation().getNavigateIntent(lat, lon, "GC12AB");
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://waze.to/?ll=52.100000,-4.250000&navigate=yes", intent.getDataString());
		} finally {
			Locale.setDefault(before);
		}
	}
}
