/*
 * Hosts an osmdroid MapView whose tiles come from a Mapsforge offline provider array, and keeps
 * that provider in step with the user's chosen map files and render theme. onCreateView picks a
 * cache folder, builds the provider and loads maps with a theme built from preferences. Later
 * reloads repeat one sequence: drop cached tiles, save the map age, load maps. The stored
 * "MAP_AGE" value, an average of map file modification times, is compared on resume and after
 * overlay menu actions to notice map files that changed on disk. The theme callback keeps the
 * style menu so it can be handed to the preferences screen, whose result (request code 1) either
 * reloads the maps or reopens that screen.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.MapPreferences;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.map2.MapsforgeOfflineSource;
import nl.bribelix.tfnxDroid.map2.MapsforgeTileProviderArray;

import org.osmdroid.views.MapView;

public abstract class BaseMapFragment extends CompassFragment implements org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback {
    /**
     * Set in onCreateView and cleared in onDestroyView; getMapView returns it, so it holds a view
     * only between those two calls.
     */
    private MapView mapView;
    /**
     * Filled by getCategories once a Mapsforge theme is parsed; until then it stays null and
     * startMapPreferences leaves it out of the intent.
     */
    private org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu renderThemeMenu = null;

    /**
     * Any source other than the offline one returns false, so only offline maps cause reloads;
     * otherwise the current age is compared with the stored one, which reads as 0 before anything
     * was saved.
     */
    private boolean mapFilesChanged() {
        if (!(getMapView().getTileProvider().getTileSource() instanceof MapsforgeOfflineSource)) {
            return false;
        }
        long mapAge = computeMapAge();
        long prevAge = AppPrefs.getLong("MAP_AGE", 0);
        return mapAge != prevAge;
    }

    /**
     * Theme choice 9 loads an external theme file from the saved path, and every other value uses
     * the bundled asset theme; passing this makes the fragment the style menu callback, so
     * getCategories runs. An IOException gives null, which callers hand straight to loadMaps.
     */
    private org.mapsforge.map.rendertheme.XmlRenderTheme createRenderTheme()  {
        org.mapsforge.map.rendertheme.XmlRenderTheme renderTheme;
        try {
            switch (AppPrefs.getMapThemeInt()) {
                case 9:
                    File file = new File(AppPrefs.getMapThemePath());
                    renderTheme = new org.mapsforge.map.rendertheme.ExternalRenderTheme(file, this);
                    break;
                default:
                    renderTheme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(getActivity().getApplicationContext(),
                            "renderthemes/", "rendertheme-v4.xml", this);
            }
        } catch (IOException e) {
            e.printStackTrace();
            renderTheme = null;
        }
        return renderTheme;
    }

    /**
     * Reduces the relevant map files to one number that changes when any of them is modified,
     * removed or added.
     */
    private long computeMapAge() {
        long mapAge = 0;
        File mapPath = new File(AppPrefs.getMapFolder());
        String multiMap = AppPrefs.getMapFiles(); // empty means use all maps
        String[] multiMaps = multiMap.split("\\|");
        // Splitting an empty string yields a single empty element, which is how the "all maps"
        // case is detected.
        if (multiMaps.length == 1 && TextUtils.isEmpty(multiMaps[0])) {
            // special case: all Maps
            final File[] mapFiles = mapPath.listFiles(new FilenameFilter() {

                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".map");
                }
            });
            // listFiles gives null for a missing folder, so no folder or no .map files gives an
            // age of 0.
            if (mapFiles != null && mapFiles.length > 0) {
                for (File aFile : mapFiles) {
                    // Each timestamp is divided before adding, with truncation per file; files
                    // modified at 1000 and 3000 ms give 500 + 1500 = 2000.
                    mapAge += aFile.lastModified() / mapFiles.length;
                }
            }
        } else {
            // only the selected maps that exist are counted
            for (String mapFile : multiMaps) {
                File mapForName = new File(mapPath, mapFile);
                // A missing name adds nothing but still counts in the divisor, so "a.map|b.map"
                // with only a.map present at 1000 ms gives 500.
                if (mapForName.exists()) {
                    // average of the ages
                    mapAge += mapForName.lastModified() / multiMaps.length;
                }
            }
        }
        return mapAge;
    }

    /**
     * startResult is forwarded as an extra, and request code 1 is the only code onActivityResult
     * acts on.
     */
    private void startMapPreferences(int startResult) {
        Intent settingsIntent = new Intent(getActivity(), MapPreferences.class);
        settingsIntent.putExtra("startResult", startResult);
        if (getMapView().getTileProvider().getTileSource() instanceof MapsforgeOfflineSource && renderThemeMenu != null)
            settingsIntent.putExtra("renderthememenu", renderThemeMenu); // don't pass 'null'
        startActivityForResult(settingsIntent, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_view, container, false);
        mapView = v.findViewById(R.id.mapView);

        File basePath = null;
        // getExternalCacheDirs exists from KitKat on; older devices go straight to the single
        // external cache folder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // API19 allows access to non-primary storage, we don't care that which one it is
            File[] cacheDirs = GDAKApp.getInstance().getExternalCacheDirs();
            // some on these may not exist yet. So take last, which is likely secondary storage
            for (int i = cacheDirs.length - 1; i > 0; i--) {
                // The loop stops before index 0, so the primary folder is reached only through the
                // fallback below.
                if (cacheDirs[i] != null && cacheDirs[i].exists()) {
                    basePath = cacheDirs[i];
                    break;
                }
            }
        }
        if (basePath == null) {
            basePath = GDAKApp.getInstance().getExternalCacheDir();
        }
        // Set the base path
        org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(basePath);
        // Both osmdroid settings are global and are set here before the tile provider is built.
        org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(new File(basePath, "tiles"));

        // Entry 1 of the factory's source list is the provider's source; onDestroyView casts that
        // same entry to MapsforgeOfflineSource to dispose it.
        MapsforgeTileProviderArray tileProviderArray = new MapsforgeTileProviderArray(
                new org.osmdroid.tileprovider.util.SimpleRegisterReceiver(getContext()),
                org.osmdroid.tileprovider.tilesource.TileSourceFactory.getTileSources().get(1));
        tileProviderArray.loadMaps(getContext(), createRenderTheme());
        mapView.setTilesScaledToDpi(true);
        mapView.setTileProvider(tileProviderArray);

        return v;
    }

    @Override
    public Set<String> getCategories(org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu theMenu) {
        renderThemeMenu = theMenu;
        // The selected style id is read from the preference keyed by the menu's id, falling back
        // to the menu default; an id with no layer returns null.
        org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer style = renderThemeMenu.getLayer(AppPrefs.getString(renderThemeMenu.getId(), renderThemeMenu.getDefaultValue()));
        if (style == null) return null;
        Set<String> categories = style.getCategories();

        // Each overlay's categories are added only when its boolean preference, defaulting to the
        // layer's own enabled flag, is true.
        for (org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer layer : style.getOverlays())
            if (AppPrefs.getBooleanPref(layer.getId(), layer.isEnabled())) {
                categories.addAll(layer.getCategories());
            }
        return categories;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and any request other than the preferences screen are ignored.
        if (resultCode != Activity.RESULT_OK || requestCode != 1)
            return;

        // The casts below assume the provider is a MapsforgeTileProviderArray; any exception is
        // printed and the map is left as it was.
        try {
            if (getMapView().getTileProvider().getTileSource() instanceof MapsforgeOfflineSource) {
                // When the result sets "mapTheme4Int", the preferences screen is reopened after 20
                // ms with startResult -1 instead of reloading.
                if (data != null && data.getBooleanExtra("mapTheme4Int", false)) {
                    new Handler().postDelayed(new Runnable() {

                        public void run() {
                            startMapPreferences(-1);
                        }
                    }, 20);
                } else {
                    // the map settings changed, so drop the cached tiles and redraw
                    ((MapsforgeTileProviderArray) getMapView().getTileProvider()).dropCachedTiles();
                    // The age is saved before reloading, so the later mapFilesChanged check sees no
                    // change and does not reload again.
                    saveMapAge();
                    ((MapsforgeTileProviderArray) getMapView().getTileProvider()).loadMaps(getContext(), createRenderTheme());
                    // Every reload in this class that runs after a settings or map-selection
                    // change ends by reapplying the provider's current source to the view.
                    getMapView().setTileSource(getMapView().getTileProvider().getTileSource());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_maps:

                // Builds a sorted checklist of the .map files in the map folder, pre-checked from
                // the stored selection.
                File mapPath = new File(AppPrefs.getMapFolder());
                final ArrayList<String> items = new ArrayList<>();
                String multiMap = AppPrefs.getString("mapFiles", ""); // empty means use all maps
                String[] listedNames = null;
                boolean[] checkedNames = null;
                if (mapPath.exists()) {
                    try {
                        listedNames = mapPath.list(new FilenameFilter() {

                            public boolean accept(File dir, String filename) {
                                return filename.toLowerCase().endsWith(".map");
                            }
                        });
                        // found is sized from listedNames but indexed in sorted order; items is
                        // filled only from listedNames, so both lengths match.
                        boolean[] found = new boolean[listedNames.length];
                        Collections.addAll(items, listedNames);
                        Collections.sort(items);
                        // adjust boolean 'checked' to mapNames
                        for (int i = 0; i < items.size(); i++) {
                            // An entry is checked only when its exact name appears in the
                            // "|"-separated selection, so an empty selection leaves every box
                            // unchecked.
                            found[i] = Arrays.asList(multiMap.split("\\|")).contains(items.get(i));
                        }
                        checkedNames = found;
                    } catch (Exception e) {
                        // A failure while listing leaves items empty, so the toast below is shown,
                        // as it is for a missing folder.
                        listedNames = null;
                    }
                }

                if (items.size() == 0) {
                    Toast.makeText(getActivity(), "Sorry, no maps found", Toast.LENGTH_SHORT).show();
                } else {

                    final boolean[] checked = checkedNames;
                    final String[] finalListedNames = listedNames;
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("Pick your maps");
                    builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), checked, new DialogInterface.OnMultiChoiceClickListener() {

                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            assert checked != null;
                            // The dialog updates the same array in place, and the OK handler reads
                            // it back.
                            checked[which] = isChecked;
                        }
                    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            StringBuilder sb = new StringBuilder();
                            assert finalListedNames != null;
                            // Indices follow the sorted items, matching the order in which checked
                            // was filled.
                            for (int i = 0; i < finalListedNames.length; i++) {
                                if (checked[i]) {
                                    sb.append(items.get(i)).append('|');
                                }
                            }
                            if (sb.length() > 0)
                                sb.deleteCharAt(sb.length() - 1); // drop trailing separator
                            // Checking a.map and c.map stores "a.map|c.map"; checking none stores
                            // "", which computeMapAge treats as all maps.
                            AppPrefs.setMapFiles(sb.toString());
                            // The selection is saved either way, but the reload runs only for a
                            // MapsforgeTileProviderArray provider.
                            if (getMapView().getTileProvider() instanceof MapsforgeTileProviderArray) {
                                ((MapsforgeTileProviderArray) getMapView().getTileProvider()).dropCachedTiles();
                                saveMapAge();
                                ((MapsforgeTileProviderArray) getMapView().getTileProvider()).loadMaps(getContext(), createRenderTheme());
                                getMapView().setTileSource(getMapView().getTileProvider().getTileSource());
                            }
                            dialog.dismiss();
                        }
                    }).create().show();
                }
                return true;
            case R.id.menu_preferences:
                startMapPreferences(0);
                return true;
        }
        // not one of our own menu items, let the overlays handle it
        if (getMapView().getOverlayManager().onOptionsItemSelected(item, 800, getMapView())) {
            // Deferred by 20 ms, this refreshes the options menu and then, for the offline source,
            // reloads the maps.
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    getActivity().supportInvalidateOptionsMenu();
                    // could also be an update to the map
                    if (getMapView().getTileProvider().getTileSource() instanceof MapsforgeOfflineSource) {
                        // Cached tiles are dropped and the age saved only when the files changed;
                        // the maps are reloaded either way.
                        if (mapFilesChanged()) {
                            ((MapsforgeTileProviderArray) getMapView().getTileProvider()).dropCachedTiles();
                            saveMapAge();
                        }
                        ((MapsforgeTileProviderArray) getMapView().getTileProvider()).loadMaps(getContext(), createRenderTheme());
                    }
                }
            }, 20);
            return true;
        }

        return false;
    }

    /**
     * Package-private, so subclasses and other classes in this package reach the view through it.
     */
    MapView getMapView() {
        return mapView;
    }


    /**
     * Stores the current age under the key mapFilesChanged reads; each call here follows a drop of
     * cached tiles.
     */
    void saveMapAge() {
        AppPrefs.putLong("MAP_AGE", computeMapAge());
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // dispose fragment specific maps
        MapsforgeOfflineSource msource = (MapsforgeOfflineSource) org.osmdroid.tileprovider.tilesource.TileSourceFactory.getTileSources().get(1);
        msource.dispose(); // remember to free memory
        // The view and the style menu are released after detaching, so nothing from the destroyed
        // view is kept.
        mapView.onDetach();
        mapView = null;
        renderThemeMenu = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        String aSrc = AppPrefs.getMapViewMode();
        try {
            // Reloads run before the source is set, and only when the map files changed since the
            // last saved age.
            if (mapFilesChanged()) {
                ((MapsforgeTileProviderArray) getMapView().getTileProvider()).dropCachedTiles();
                saveMapAge();
                ((MapsforgeTileProviderArray) getMapView().getTileProvider()).loadMaps(getContext(), createRenderTheme());
            }
            // osmdroid's getTileSource throws IllegalArgumentException for a name it doesn't know;
            // that is swallowed and the current source stays.
            org.osmdroid.tileprovider.tilesource.ITileSource srcDefault = org.osmdroid.tileprovider.tilesource.TileSourceFactory.getTileSource(aSrc);
            getMapView().setTileSource(srcDefault);
        } catch (IllegalArgumentException ignore) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the provider's in-memory tile cache whenever the fragment leaves the foreground.
        mapView.getTileProvider().clearTileCache();
    }


}
