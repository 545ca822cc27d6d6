package nl.bribelix.tfnxDroid.testing;

import android.content.ContentProvider;
import android.content.SharedPreferences;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.CacheListActivity;
import nl.bribelix.tfnxDroid.FilterActivity;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.LocationTracker;
import nl.bribelix.tfnxDroid.fragments.CacheListFragment;
import nl.bribelix.tfnxDroid.sort.SortPref;
import nl.bribelix.tfnxDroid.ui.GPSSortImage.SortType;

/**
 * The application under Robolectric, which creates it again for every test in one process: the
 * static tile source list that GDAKApp.onCreate edits is put back as it was first, the statics an
 * earlier test leaves (preferences, filters, sort order, flag modes, position, a provider made for
 * its application) are reset, and the base folder that the provider watches is made, as a device's
 * storage has it. A thread that an earlier test left (a map update querying that test's provider)
 * reads the current preferences.
 */
public class TestApp extends GDAKApp {

	private static List<ITileSource> tileSources;
	private static TestApp current;

	public TestApp() {
		current = this;
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return current == this ? super.getSharedPreferences(name, mode) : current.getSharedPreferences(name, mode);
	}

	@Override
	public void onCreate() {
		if (tileSources == null) {
			tileSources = new ArrayList<>(TileSourceFactory.getTileSources());
		} else {
			TileSourceFactory.getTileSources().clear();
			TileSourceFactory.getTileSources().addAll(tileSources);
		}
		// a background thread left by the previous test then finds this application's preferences
		setStatic(GDAKApp.class, "instance", this);
		resetStatics();
		// Robolectric makes a provider at its first use, with the application current then, and
		// keeps it until a test ends: one that an earlier test's thread asked for after its test
		// had ended would serve that test's databases here, so the first use here makes a new one
		try {
			java.lang.reflect.Field providers = ShadowContentResolver.class.getDeclaredField("providers");
			providers.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<?, ContentProvider> made = (Map<?, ContentProvider>) providers.get(null);
			synchronized (made) { // as Robolectric's own lookups
				made.values().removeIf(p -> p.getContext() != this);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
		AppPrefs.getBaseFolder().mkdirs();
	}

	public static void resetStatics() {
		setStatic(AppPrefs.class, "prefs", null);
		setStatic(FilterActivity.class, "filters", null);
		setStatic(FilterActivity.class, "cachedWhereFilter", null);
		setStatic(FilterActivity.class, "cachedTypeFilter", null);
		setStatic(SortPref.class, "sortOrder", SortType.UNDEFINED);
		setStatic(CacheListFragment.class, "flagMode", false);
		LocationTracker.getInstance().setLocation(null, null);
		CacheListActivity.flaggedOnly = false;
		GDAKApp.lastLocation = null;
	}

	private static void setStatic(final Class<?> type, final String name, final Object value) {
		try {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
