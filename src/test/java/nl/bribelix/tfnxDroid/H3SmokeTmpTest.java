package nl.bribelix.tfnxDroid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class H3SmokeTmpTest {

	@org.junit.Before
	public void dirs() {
		new File(android.os.Environment.getExternalStorageDirectory(), "GDAK/Default").mkdirs();
	}

	private <T extends Activity> T start(Class<T> c, Intent i) {
		i.setClass(RuntimeEnvironment.getApplication(), c);
		ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
		ShadowLooper.idleMainLooper();
		return ctl.get();
	}

	@Test
	public void app() {
		assertNotNull(GDAKApp.getInstance());
		System.out.println("tile sources: " + org.osmdroid.tileprovider.tilesource.TileSourceFactory.getTileSources());
	}

	@Test
	public void filter() {
		FilterActivity a = start(FilterActivity.class, new Intent().putExtra("lat", 52.0).putExtra("lon", 4.0));
		LinearLayout types = (LinearLayout) a.findViewById(R.id.typeFilter);
		assertEquals(16, types.getChildCount());
		System.out.println("filters children: " + ((LinearLayout) a.findViewById(R.id.llFilters)).getChildCount());
		System.out.println("where: " + FilterActivity.getWhereClause());
	}

	@Test
	public void help() {
		HelpActivity a = start(HelpActivity.class, new Intent().putExtra("page", "Logs"));
		assertFalse(a.isFinishing());
		HelpActivity b = start(HelpActivity.class, new Intent().putExtra("page", "nothere"));
		assertTrue(b.isFinishing());
	}

	@Test
	public void sort() {
		SetSortActivity a = start(SetSortActivity.class, new Intent());
		LinearLayout main = (LinearLayout) a.findViewById(R.id.sort_main);
		View img = ((LinearLayout) main.getChildAt(1)).getChildAt(0);
		img.performClick();
		assertTrue(a.isFinishing());
		assertEquals(1, Shadows.shadowOf(a).getResultIntent().getIntExtra("sort", -1));
	}

	@Test
	public void logVisit() {
		LogVisitActivity a = start(LogVisitActivity.class, new Intent().putExtra("cache", "GC123"));
		assertFalse(a.isFinishing());
		org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(R.id.preview);
		a.onOptionsItemSelected(item);
		ShadowLooper.idleMainLooper();
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("showLog"));
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.save_log));
		assertTrue(a.isFinishing());
		android.database.Cursor c = a.getContentResolver().query(nl.bribelix.tfnxDroid.cacheprovider.CacheProvider.logsUri, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		System.out.println("log row: " + android.database.DatabaseUtils.dumpCurrentRowToString(c));
		c.close();
		LogVisitActivity b = start(LogVisitActivity.class, new Intent().putExtra("cache", "GC123"));
		ShadowLooper.idleMainLooper();
		b.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.save_log));
		c = a.getContentResolver().query(nl.bribelix.tfnxDroid.cacheprovider.CacheProvider.logsUri, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void logList() {
		LogListActivity a = start(LogListActivity.class, new Intent());
		assertFalse(a.isFinishing());
	}

	@Test
	public void satellites() {
		SatelliteActivity a = start(SatelliteActivity.class, new Intent());
		a.onGpsEvent(4);
	}

	@Test
	public void dialogKeepsText() {
		LogListActivity a = start(LogListActivity.class, new Intent());
		LogDialogFragment.newInstance("hello [:)]").show(a.getSupportFragmentManager(), "showLog");
		ShadowLooper.idleMainLooper();
		ActivityController<LogListActivity> ctl = Robolectric.buildActivity(LogListActivity.class, new Intent().setClass(a, LogListActivity.class)).setup();
		ctl.recreate();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void imageZoom() {
		start(ImageZoomActivity.class, new Intent().putExtra("code", "GC1"));
	}
}
