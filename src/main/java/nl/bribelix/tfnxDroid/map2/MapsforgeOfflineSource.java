/*
 * Renders osmdroid map tiles offline from Mapsforge .map files. initialize must run first. It
 * opens the map files named in the app preferences, or every .map file in the map folder, into one
 * combined data store, builds a renderer, and starts loading the render theme on a background
 * thread. renderTile then turns each osmdroid tile into a Mapsforge render job against that shared
 * state, and dispose releases the state. All three methods are synchronized on the instance, so a
 * render never overlaps a reload or a teardown.
 */
package nl.bribelix.tfnxDroid.map2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

import nl.bribelix.tfnxDroid.AppPrefs;

import org.mapsforge.map.android.graphics.AndroidTileBitmap;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class MapsforgeOfflineSource extends org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase {
    /**
     * Combined store of every opened map file; it is replaced on each initialize and closed by
     * dispose.
     */
    private org.mapsforge.map.datastore.MultiMapDataStore mapDatabase;

    private final org.mapsforge.map.model.DisplayModel displayModel = new org.mapsforge.map.model.DisplayModel();
    private final int tileSize;
    private org.mapsforge.map.layer.renderer.DatabaseRenderer renderer;
    /**
     * Kept together with renderTheme so that initialize can tell whether the theme changed and
     * whether a load task already exists.
     */
    private RenderThemeFuture renderThemeTask = null;
    private org.mapsforge.map.rendertheme.XmlRenderTheme renderTheme = null;

    public MapsforgeOfflineSource(int tileSize) {
        // 4 and 20 match the values MapsforgeMaxZoomProvider returns from getMinimumZoomLevel()
        // and as its getMaximumZoomLevel() fallback.
        super("Mapsforge (Offline)", 4, 20, tileSize, ".png");

        this.tileSize = tileSize;
    }


    /**
     * The zoom level is narrowed to byte for the Mapsforge tile. Before initialize, or after
     * dispose, the renderer is null, so the call throws inside the try and returns null; any other
     * exception during rendering also returns null.
     */
    synchronized Drawable renderTile(org.osmdroid.tileprovider.MapTile tile) {
        org.mapsforge.core.model.Tile tileInfo = new org.mapsforge.core.model.Tile(tile.getX(), tile.getY(), (byte)tile.getZoomLevel(), this.tileSize);

        try {

            org.mapsforge.map.layer.renderer.RendererJob job = new org.mapsforge.map.layer.renderer.RendererJob(tileInfo, this.mapDatabase, this.renderThemeTask, this.displayModel, 1.0F, false, false);
            AndroidTileBitmap tileBitmap = (AndroidTileBitmap) renderer.executeJob(job);
            if (tileBitmap != null) {
                return new BitmapDrawable(org.mapsforge.map.android.graphics.AndroidGraphicFactory.getBitmap(tileBitmap));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // When the renderer yields no bitmap, a blank square of tileSize pixels is returned so the
        // request still gets a drawable.
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.TRANSPARENT);
        return new BitmapDrawable(bitmap);
    }

    /**
     * Cancels a theme load that is still running, closes the map files and clears all state;
     * renderTile returns null until initialize runs again.
     */
    public synchronized void dispose() {
        this.renderer = null;
        if (this.mapDatabase != null)
            this.mapDatabase.close();
        this.mapDatabase = null;
        if (this.renderThemeTask != null)
            this.renderThemeTask.cancel(true);
        this.renderThemeTask = null;
        this.renderTheme = null;
    }

    /**
     * Rebuilds the map database and renderer on every call, closing any previously loaded files.
     * Synchronized with renderTile, so no file is closed while a tile renders from it.
     */
    synchronized void initialize(final Context context, org.mapsforge.map.rendertheme.XmlRenderTheme theme) {

        if (this.mapDatabase != null)
            this.mapDatabase.close();
        this.mapDatabase = new org.mapsforge.map.datastore.MultiMapDataStore(org.mapsforge.map.datastore.MultiMapDataStore.DataPolicy.RETURN_ALL);

        final File mapFolder = new File(AppPrefs.getMapFolder());
        final String mapList = AppPrefs.getMapFiles();
        // An unset list splits into one empty string: "".split("\\|") gives [""], so the length is
        // 1 and the first element is empty, while "a.map|b.map" gives two names.
        if (mapList.split("\\|").length == 1 && TextUtils.isEmpty(mapList.split("\\|")[0])) {
            // No file list configured, so load all files in folder
            final File[] files = mapFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {

                    // Lower-casing first means files ending in .MAP are accepted too.
                    return name.toLowerCase().endsWith(".map");
                }
            });
            // listFiles returns null when the folder is missing or unreadable, and then no maps
            // are added.
            if (files != null) {
                for (final File mapFile : files) {
                    try {
                        // A file that fails to open with IllegalArgumentException is skipped, so
                        // the remaining files still load.
                        this.mapDatabase.addMapDataStore(new org.mapsforge.map.reader.MapFile(mapFile), false, false);
                    } catch (final IllegalArgumentException ignore) {}
                }
            }
        } else {
            // Load list of files in config
            for (final String mapfile : mapList.split("\\|")) {
                try {
                    // Configured names are resolved relative to the map folder.
                    this.mapDatabase.addMapDataStore(new org.mapsforge.map.reader.MapFile(new File(mapFolder, mapfile)), false, false);
                } catch (final IllegalArgumentException ignore) {}
            }
        }
        if (org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE == null) {
            throw new RuntimeException("Need to initialize the AndroidGraphicFactory.INSTANCE via AndroidGraphicFactory.createInstance(context);");
        }

        // The tile cache is created with capacity 0; its first-level capacity also sizes the label
        // store handed to the renderer.
        org.mapsforge.map.layer.cache.InMemoryTileCache tileCache = new org.mapsforge.map.layer.cache.InMemoryTileCache(0);
        renderer = new org.mapsforge.map.layer.renderer.DatabaseRenderer(this.mapDatabase, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE, tileCache, new org.mapsforge.map.layer.labels.TileBasedLabelStore(tileCache.getCapacityFirstLevel()), true, true);

        // Themes are compared by reference. A new task starts only for a different theme object or
        // when no task exists; only then is the running one cancelled.
        if (renderThemeTask != null && theme != renderTheme) {
            renderThemeTask.cancel(true);
        }

        if (theme != renderTheme || renderThemeTask == null
                ) {
            // load theme
            final float mapScale = Float.valueOf(AppPrefs.getString("mapScale","1"));
            displayModel.setUserScaleFactor(mapScale);

            renderThemeTask = new RenderThemeFuture(org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE,theme, displayModel);
            // Theme parsing runs on its own thread, so initialize returns without waiting for it.
            new Thread(renderThemeTask, "RenderTheme").start();
            renderTheme = theme;
        }
    }
}
