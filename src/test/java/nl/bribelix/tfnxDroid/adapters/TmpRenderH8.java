package nl.bribelix.tfnxDroid.adapters;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import nl.bribelix.tfnxDroid.CacheListActivity;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.filter.ContainerFilter;
import nl.bribelix.tfnxDroid.filter.DifficultyFilter;
import nl.bribelix.tfnxDroid.filter.StatusFilter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpRenderH8 {
	@Test
	public void render() throws Exception {
		CacheListActivity a = Robolectric.buildActivity(CacheListActivity.class).setup().get();
		Location here = new Location("t"); here.setLatitude(52.0); here.setLongitude(4.0);
		GDAKApp.getInstance().updateLocation(here);
		CacheListAdapter ad = new CacheListAdapter(a);
		LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xff303030); nl.bribelix.tfnxDroid.AppPrefs.setStatus("Difficulty", true); nl.bribelix.tfnxDroid.AppPrefs.setStatus("Container", true); nl.bribelix.tfnxDroid.AppPrefs.setStatus("Status", true);
		Object[][] rows = { {7L, "GC12AB", "Old mill", 52.01, 4.01, "T", 0, "A", 1, 0, 1, 12, 1.5, 3.0, "Micro", 1, 2},
			{8L, "GC99", "Gone cache with a very long name indeed", 51.9, 4.0, "M", 0, "X", 0, 0, 0, 0, 2.0, 2.0, "Small", 1, -1},
			{9L, "GC98", "Mine", 52.0, 3.9, "T", 1, "A", 0, 1, 0, 3, 2.0, 4.5, "Regular", 0, 0} };
		for (Object[] r : rows) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "Code", "Name", "Latitude", "Longitude", "CacheType", "Found", "Status",
				"HasCorrected", "IsOwner", "UserFlag", "FavPoints", "Difficulty", "Terrain", "Container", "HasTravelBug", "NumTravelBug" });
			c.addRow(r); c.moveToFirst();
			View v = ad.newView(a, c, root); ad.bindView(v, a, c); root.addView(v);
		}
		new DifficultyFilter().createView(root, null);
		new StatusFilter().createView(root, null);
		new ContainerFilter().createView(root, null);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("/tmp/h8/rows.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
}
