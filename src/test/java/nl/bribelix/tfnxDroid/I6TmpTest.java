package nl.bribelix.tfnxDroid;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.fragments.WaypointsFragment;
import nl.bribelix.tfnxDroid.testing.TestCaches;

@RunWith(RobolectricTestRunner.class)
public class I6TmpTest {
	static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void explore() throws Exception {
		nl.bribelix.tfnxDroid.filter.TestDb.resetPrefs();
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CacheProvider.cachesUri, new String[] { "RowId" }, "Code=?", new String[] { "GC1002" }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CacheViewerMain.class).setData(ContentUris.withAppendedId(CacheProvider.cachesUri, id));
		CacheViewerMain a = Robolectric.buildActivity(CacheViewerMain.class, intent).setup().get();
		idle();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(4);
		idle();
		WaypointsFragment f = null;
		for (Fragment x : a.getSupportFragmentManager().getFragments())
			if (x instanceof WaypointsFragment) f = (WaypointsFragment) x;
		System.out.println("frag " + f);
		Location here = new Location("gps");
		here.setLatitude(52.03);
		here.setLongitude(4.39);
		GDAKApp.getInstance().onLocationChanged(here);
		idle();
		ListView lv = f.getListView();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		System.out.println("rows " + lv.getAdapter().getCount() + " children " + lv.getChildCount());
		for (int k = 0; k < lv.getChildCount(); k++) {
			View r = lv.getChildAt(k);
			System.out.println("ROW " + ((TextView) r.findViewById(R.id.wpName)).getText() + " | " + ((TextView) r.findViewById(R.id.wpComment)).getText() + " | "
					+ ((TextView) r.findViewById(R.id.wpCode)).getText() + " | " + ((TextView) r.findViewById(R.id.txtDistance)).getText() + " | " + ((TextView) r.findViewById(R.id.txtBearing)).getText());
		}
	}
}
