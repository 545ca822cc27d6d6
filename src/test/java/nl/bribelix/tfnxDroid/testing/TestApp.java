package nl.bribelix.tfnxDroid.testing;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import java.util.ArrayList;
import java.util.List;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.GDAKApp;

/**
 * The application under Robolectric, which creates it again for every test in one process: the
 * static tile source list that GDAKApp.onCreate edits is put back as it was first, AppPrefs lets go
 * of the previous test's preferences, and the base folder that the provider watches is made, as a
 * device's storage has it.
 */
public class TestApp extends GDAKApp {

	private static List<ITileSource> tileSources;

	@Override
	public void onCreate() {
		if (tileSources == null) {
			tileSources = new ArrayList<>(TileSourceFactory.getTileSources());
		} else {
			TileSourceFactory.getTileSources().clear();
			TileSourceFactory.getTileSources().addAll(tileSources);
		}
		try {
			java.lang.reflect.Field prefs = AppPrefs.class.getDeclaredField("prefs");
			prefs.setAccessible(true);
			prefs.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
		AppPrefs.getBaseFolder().mkdirs();
	}
}
