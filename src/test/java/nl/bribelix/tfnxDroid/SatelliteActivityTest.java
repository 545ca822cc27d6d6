/*
 * Drives the satellite screen end to end. A cache screen opened on GC1001 is switched to page 5,
 * and its show_sats menu item starts SatelliteActivity. That screen is fed a location fix and then
 * a GNSS status. The fix goes through Robolectric's location manager shadow. The satellite status
 * goes through DeviceLocationManager, which the Config annotation installs as the LocationManager
 * shadow and which keeps the registered GpsStatus listeners and the last status. SatelliteCounter
 * stands in for a Canvas, so the test can count what the sky plot and the signal view draw.
 */
package nl.bribelix.tfnxDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static nl.bribelix.tfnxDroid.testing.Looping.idle;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.testing.TestCaches;

/**
 * The satellites screen (issue 10, job 1), opened from the compass tab's menu of the cache screen,
 * as the GPS fixes and the GPS status come in through the location manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SatelliteActivityTest.DeviceLocationManager.class)
public class SatelliteActivityTest {

	/**
	 * The location manager as a device serves an app that targets API 28: the GpsStatus listener
	 * is allowed there (Robolectric's shadow refuses it above API 30 whatever the target), and it
	 * reports the satellites of the last GNSS status.
	 */
	@Implements(LocationManager.class)
	public static class DeviceLocationManager extends ShadowLocationManager {
		/**
		 * A copy-on-write list, so a listener that removes itself while simulateGpsStatus is
		 * notifying does not break the loop.
		 */
		private final List<GpsStatus.Listener> listeners = new CopyOnWriteArrayList<GpsStatus.Listener>();
		/**
		 * Null until simulateGpsStatus runs, so getGpsStatus returns null before the first status.
		 */
		private GpsStatus status;

		@Implementation
		@Override
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return listeners.add(listener);
		}

		@Implementation
		@Override
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			listeners.remove(listener);
		}

		/**
		 * Ignores the reuse argument and hands back the stored status object itself.
		 */
		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus reuse) {
			return status;
		}

		/**
		 * Stores the status before notifying, so a listener that calls getGpsStatus from its
		 * callback reads the new satellites; each listener is called on the calling thread, with
		 * the satellite status event only.
		 */
		void simulateGpsStatus(GnssStatus gnss, int timeToFirstFix) {
			status = GpsStatus.create(gnss, timeToFirstFix);
			for (GpsStatus.Listener listener : listeners) {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		}
	}

	/** Counts the satellites a view draws: dots of the sky plot, bars of the signal view. */
	private static class SatelliteCounter extends Canvas {
		int dots, bars;
		float turn;

		/**
		 * A real 400 by 400 bitmap backs the canvas, so the drawing calls not overridden here
		 * still have a target.
		 */
		SatelliteCounter() {
			super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			// Only filled circles count as satellites; circles drawn with a stroke-only paint are
			// skipped.
			dots += paint.getStyle() == Paint.Style.FILL ? 1 : 0;
		}

		@Override
		public void drawRect(float left, float top, float right, float bottom, Paint paint) {
			// Counts every rectangle, whatever its paint.
			bars++;
		}

		@Override
		public void rotate(float degrees) {
			// Keeps only the last rotation, not a sum of them.
			turn = degrees;
		}
	}

	/**
	 * Adds a GPS satellite at 45° elevation whose azimuth is its PRN times 30, e.g. PRN 5 at 150°.
	 * It has ephemeris and almanac and no carrier frequency or baseband value; only the signal
	 * strength and whether it was used in the fix vary.
	 */
	private static void satellite(GnssStatus.Builder status, int prn, float snr, boolean used) {
		status.addSatellite(GnssStatus.CONSTELLATION_GPS, prn, snr, 45, prn * 30, true, true, used, false, 0, false, 0);
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheFixAndTheSatellitesAsTheyComeIn() throws Exception {
		TestDb.resetPrefs();
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
		Context app = RuntimeEnvironment.getApplication();
		// Both the granted permission and the app's own flag are set, so the screen can register
		// for location updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		GDAKApp.getInstance().setLocationPermitted(true);

		Cursor c = app.getContentResolver().query(CacheProvider.cachesUri, new String[] { "RowId" }, "Code=?",
				new String[] { "GC1001" }, null);
		assertTrue(c.moveToFirst());
		Intent intent = new Intent(app, CacheViewerMain.class).setData(ContentUris.withAppendedId(CacheProvider.cachesUri, c.getLong(0)));
		c.close();
		CacheViewerMain screen = Robolectric.buildActivity(CacheViewerMain.class, intent).setup().get();
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(5);
		// Runs the main looper so the switched page and its menu are ready before the item is
		// clicked.
		idle();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.show_sats));
		// The menu click only records the started intent; the satellite screen is then built from
		// that intent by hand.
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(SatelliteActivity.class.getName(), started.getComponent().getClassName());
		SatelliteActivity satellites = Robolectric.buildActivity(SatelliteActivity.class, started).setup().get();
		View view = satellites.findViewById(R.id.gpsLat).getRootView();
		// No fix has arrived yet, so the latitude shows a dash.
		assertEquals("-", text(view, R.id.gpsLat));

		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.1);
		fix.setLongitude(4.3);
		fix.setAltitude(12);
		fix.setTime(1718000000000L);
		fix.setBearing(100);
		fix.setSpeed(10);
		fix.setAccuracy(5);
		// The shadow hands the fix to the listeners registered for the GPS provider.
		shadowOf(locationManager).simulateLocation(fix);
		idle();
		assertEquals("52.10000°", text(view, R.id.gpsLat));
		assertEquals("4.30000°", text(view, R.id.gpsLon));
		// Formatted here with the JVM's default time zone, so the expected text follows whatever
		// zone the test runs in.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fix.getTime()), text(view, R.id.gpsTime));
		assertEquals("12", text(view, R.id.gpsAlt));
		assertEquals("2°", text(view, R.id.orDeclination));
		assertEquals("100°", text(view, R.id.gpsBearing));
		assertEquals("E", text(view, R.id.gpsOrientation));
		// The speed of 10 m/s is expected as 36, that is 10 times 3.6.
		assertEquals("36", text(view, R.id.gpsSpeed));
		assertEquals("5", text(view, R.id.gpsAccuracy));

		// Returns a DeviceLocationManager because the Config annotation registers it as the
		// LocationManager shadow.
		DeviceLocationManager gps = Shadow.extract(locationManager);
		GnssStatus.Builder status = new GnssStatus.Builder();
		satellite(status, 5, 40, true);
		satellite(status, 12, 35, true);
		satellite(status, 21, 12, false);
		gps.simulateGpsStatus(status.build(), 4500);
		idle();
		// Two of the three satellites are marked as used in the fix.
		assertEquals("2/3", text(view, R.id.gpsSats));
		// A time to first fix of 4500 ms is expected as 4, the whole seconds.
		assertEquals("4", text(view, R.id.gpsTtff));
		SatelliteCounter sky = new SatelliteCounter();
		view.findViewById(R.id.gpsStatusView).draw(sky);
		// One filled dot per satellite, three in all.
		assertEquals(3, sky.dots);
		// the plot turns toward the heading, 20% of the way at each reading
		assertEquals(-14.4, sky.turn, 0.1);
		SatelliteCounter signals = new SatelliteCounter();
		view.findViewById(R.id.gpsSnrView).draw(signals);
		// One bar per satellite, whatever its strength or use.
		assertEquals(3, signals.bars);
	}
}
