package nl.bribelix.tfnxDroid.map2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.testing.TestCaches;

/**
 * The offline source's list of map files, read from tiny.map: a lake (natural=water) over most of
 * 52.002..52.018 N, 4.342..4.358 E and a road across it, made with the mapsforge map writer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsforgeOfflineSourceTest {

	/** The zoom 14 tile with 52.01 N, 4.35 E. */
	public static final MapTile TILE = new MapTile(14, MercatorProjection.longitudeToTileX(4.35, (byte) 14),
			MercatorProjection.latitudeToTileY(52.01, (byte) 14));

	/** Whether the tile shows the app theme's water colour (#aad3df, as RGB 565 keeps it). */
	public static boolean showsWater(Bitmap tile) {
		boolean water = false;
		for (int x = 0; x < tile.getWidth(); x += 8)
			for (int y = 0; y < tile.getHeight(); y += 8)
				water |= tile.getPixel(x, y) == 0xffadd3de;
		return water;
	}

	private static boolean rendersWater(MapsforgeOfflineSource source, String mapFiles) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppPrefs.setMapFiles(mapFiles);
		source.initialize(context, new AssetsRenderTheme(context, "renderthemes/", "rendertheme-v4.xml", null));
		return showsWater(((BitmapDrawable) source.renderTile(TILE)).getBitmap());
	}

	@Test
	public void readsEveryMapFileOfTheFolderOrOnlyTheListedOnes() throws Exception {
		File folder = Files.createTempDirectory("maps").toFile();
		assertTrue(TestCaches.copy("tiny.map", folder).renameTo(new File(folder, "TINY.MAP")));
		AppPrefs.putString("mapFolderSelect", folder.getPath());
		MapsforgeOfflineSource source = (MapsforgeOfflineSource) TileSourceFactory.getTileSources().get(1);

		assertTrue(rendersWater(source, "")); // no list: every .map file, in any case
		assertFalse(rendersWater(source, "other.map"));
		assertTrue(rendersWater(source, "other.map|TINY.MAP"));
	}
}
