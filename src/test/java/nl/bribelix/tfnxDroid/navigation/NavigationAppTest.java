package nl.bribelix.tfnxDroid.navigation;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The intent each navigation app is started with for a target, and the one that tells whether
 * it is installed.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationAppTest {

	private static final double LAT = 52.1;
	private static final double LON = -4.25;

	@Test
	public void googleNavigation() {
		final NavigationApp app = new GoogleNavigation();
		final Intent intent = app.getNavigateIntent(LAT, LON, "GC12AB Old mill");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("google.navigation:ll=52.100000,-4.250000&q=GC12AB+Old+mill", intent.getDataString());
		assertEquals("google.navigation", app.getLaunchIntent().getData().getScheme());
		assertEquals("Google Navigation", app.getName());
	}

	@Test
	public void coordinatesUseADotInAnyLocale() {
		final Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("geo:52.100000,-4.250000", new GeneralNavigation().getNavigateIntent(LAT, LON, "x").getDataString());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void generalNavigation() {
		final NavigationApp app = new GeneralNavigation();
		assertEquals("geo:52.100000,-4.250000", app.getNavigateIntent(LAT, LON, "GC12AB").getDataString());
		assertEquals("geo", app.getLaunchIntent().getData().getScheme());
		assertEquals("General", app.getName());
	}

	@Test
	public void navigon() {
		final Intent intent = new NavigonNavigation().getNavigateIntent(LAT, LON, "GC12AB");
		assertEquals("android.intent.action.navigon.START_PUBLIC", intent.getAction());
		assertEquals(52.1f, intent.getFloatExtra("latitude", 0), 0);
		assertEquals(-4.25f, intent.getFloatExtra("longitude", 0), 0);
	}

	@Test
	public void oruxMaps() {
		final Intent intent = new OruxMapsNavigation().getNavigateIntent(LAT, LON, "GC12AB");
		assertEquals("com.oruxmaps.VIEW_MAP_ONLINE", intent.getAction());
		assertEquals(LAT, intent.getDoubleExtra("latitude", 0), 0);
		assertEquals(LON, intent.getDoubleExtra("longitude", 0), 0);
	}

	@Test
	public void radar() {
		final Intent intent = new RadarNavigation().getNavigateIntent(LAT, LON, "GC12AB");
		assertEquals("com.google.android.radar.SHOW_RADAR", intent.getAction());
		assertEquals(52.1f, intent.getFloatExtra("latitude", 0), 0);
		assertEquals(-4.25f, intent.getFloatExtra("longitude", 0), 0);
	}

	@Test
	public void sygic() {
		final NavigationApp app = new SygicNavigation();
		assertEquals("com.sygic.aura://coordinate|-4.250000|52.100000|drive", app.getNavigateIntent(LAT, LON, "GC12AB").getDataString());
		assertEquals("com.sygic.aura.SygicNaviActivity", app.getLaunchIntent().getComponent().getClassName());
	}

	@Test
	public void waze() {
		final NavigationApp app = new WazeNavigation();
		final Intent intent = app.getNavigateIntent(LAT, LON, "GC12AB");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://waze.to/?ll=52.100000,-4.250000&navigate=yes", intent.getDataString());
		assertEquals("waze", app.getLaunchIntent().getData().getScheme());
		assertNull(app.getLaunchIntent().getComponent());
	}
}
