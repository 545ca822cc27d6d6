package nl.bribelix.tfnxDroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.testing.TestCaches;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class I5ScreenTmpTest {
	@Test
	public void shots() throws Exception {
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
		CacheScreenTest.sql("update CacheMemo set UserNote = 'Bring a pen' where Code = 'GC1001'");
		CacheScreenTest.sql("update Caches set HasUserNote = 1 where Code = 'GC1001'");
		CacheViewerMain v = CacheScreenTest.open("GC1001");
		for (int p = 0; p < 6; p++) {
			((ViewPager) v.findViewById(R.id.pager)).setCurrentItem(p);
			for (int i = 0; i < 20; i++) { Thread.sleep(100); CacheScreenTest.idle(); }
			java.lang.reflect.Field cp = nl.bribelix.tfnxDroid.ui.PagerSlidingTabStrip.class.getDeclaredField("currentPosition"); cp.setAccessible(true);
			java.lang.reflect.Field co = nl.bribelix.tfnxDroid.ui.PagerSlidingTabStrip.class.getDeclaredField("currentPositionOffset"); co.setAccessible(true);
			Object strip = v.findViewById(R.id.tabs);
			System.out.println("DBG page " + p + " strip " + cp.get(strip) + " off " + co.get(strip) + " scrollX " + v.findViewById(R.id.pager).getScrollX() + " w " + v.findViewById(R.id.pager).getWidth());
			View root = v.getWindow().getDecorView();
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			try (FileOutputStream out = new FileOutputStream("/tmp/i5png/tab" + p + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
		}
	}
}
