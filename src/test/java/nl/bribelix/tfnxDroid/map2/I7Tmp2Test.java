package nl.bribelix.tfnxDroid.map2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.testing.TestCaches;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class I7Tmp2Test {
	@Test
	public void explore() throws Exception {
		File dir = Files.createTempDirectory("maps").toFile();
		TestCaches.copy("tiny.map", dir);
		AppPrefs.putString("mapFolderSelect", dir.getPath());
		MapsforgeOfflineSource src = (MapsforgeOfflineSource) TileSourceFactory.getTileSources().get(1);
		System.out.println("I7 tilesize " + src.getTileSizePixels());
		src.initialize(RuntimeEnvironment.getApplication(), new AssetsRenderTheme(RuntimeEnvironment.getApplication(), "renderthemes/", "rendertheme-v4.xml", null));
		int x = MercatorProjection.longitudeToTileX(4.35, (byte) 14), y = MercatorProjection.latitudeToTileY(52.01, (byte) 14);
		Drawable d = src.renderTile(new MapTile(14, x, y));
		System.out.println("I7 drawable " + d);
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		System.out.println("I7 bmp " + b.getWidth() + " " + Integer.toHexString(b.getPixel(128, 128)) + " " + Integer.toHexString(b.getPixel(1, 1)) + " " + Integer.toHexString(b.getPixel(250, 250)));
		java.util.Map<Integer,Integer> hist = new java.util.HashMap<>();
		for (int i = 0; i < b.getWidth(); i += 4) for (int j = 0; j < b.getHeight(); j += 4) hist.merge(b.getPixel(i, j), 1, Integer::sum);
		for (java.util.Map.Entry<Integer,Integer> e : hist.entrySet()) System.out.println("I7 color " + Integer.toHexString(e.getKey()) + " " + e.getValue());
		AppPrefs.putString("mapFiles", "other.map");
		src.initialize(RuntimeEnvironment.getApplication(), null);
		d = src.renderTile(new MapTile(14, x, y));
		b = ((BitmapDrawable) d).getBitmap();
		System.out.println("I7 bmp2 " + Integer.toHexString(b.getPixel(128, 128)));
	}
}
