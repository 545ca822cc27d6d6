package nl.bribelix.tfnxDroid.map;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.MapActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.testing.TestCaches;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class I7TmpTest {
	@Before
	public void setUp() throws Exception {
		TestDb.resetPrefs();
		GDAKApp.lastLocation = null;
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
	}

	static void idle(int ms) {
		for (int i = 0; i < ms / 100; i++) {
			try { Thread.sleep(100); } catch (InterruptedException e) {}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void explore() throws Exception {
		MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
		idle(500);
		MapView mv = (MapView) a.findViewById(R.id.mapView);
		System.out.println("I7 size " + mv.getWidth() + "x" + mv.getHeight() + " zoom " + mv.getZoomLevel() + " center " + mv.getMapCenter() + " scroll " + mv.getScrollX() + "," + mv.getScrollY());
		mv.getController().setZoom(15);
		mv.getController().setCenter(new GeoPoint(52.01, 4.35));
		a.findViewById(R.id.btnZoomOut).performClick();
		idle(2000);
		System.out.println("I7 zoom " + mv.getZoomLevel() + " center " + mv.getMapCenter() + " scroll " + mv.getScrollX() + "," + mv.getScrollY());
		System.out.println("I7 timestamps " + GDAKApp.getInstance().timestamps);
		long t = SystemClock.uptimeMillis();
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mv.getWidth() / 2, mv.getHeight() / 2, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mv.getWidth() / 2, mv.getHeight() / 2, 0));
		idle(1000);
		TextView title = (TextView) mv.findViewById(R.id.txtTitle);
		System.out.println("I7 popup " + (title == null ? null : title.getText() + " vis " + ((View) title.getParent()).getVisibility()));
		System.out.println("I7 children " + mv.getChildCount());
	}
}
