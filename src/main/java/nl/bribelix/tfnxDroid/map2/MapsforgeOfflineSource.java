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

import org.b.b.a.a.k;
import org.b.b.f.b.r;

public class MapsforgeOfflineSource extends org.osmdroid.e.b.a_2 {
    private org.b.b.b.c mapDatabase;

    private final org.b.b.d.a_2 displayModel = new org.b.b.d.a_2();
    private final int tileSize;
    private org.b.b.c.d.c renderer;
    private r renderThemeTask = null;
    private org.b.b.f.e renderTheme = null;

    public MapsforgeOfflineSource(int tileSize) {
        // 4 and 20 match the values MapsforgeMaxZoomProvider returns from e() and as its f()
        // fallback.
        super("Mapsforge (Offline)", 4, 20, tileSize, ".png");

        this.tileSize = tileSize;
    }


    /**
     * Synchronized, so only one tile renders at a time. Before initialize() or after dispose(),
     * renderer is null; the resulting exception is caught and null is returned.
     */
    synchronized Drawable renderTile(org.osmdroid.e.f tile) {
        org.b.a.c.g tileInfo = new org.b.a.c.g(tile.c(), tile.d(), (byte)tile.b(), this.tileSize);

        try {

            org.b.b.c.d.f job = new org.b.b.c.d.f(tileInfo, this.mapDatabase, this.renderThemeTask, this.displayModel, 1.0F, false, false);
            k tileBitmap = (k) renderer.a(job);
            if (tileBitmap != null) {
                return new BitmapDrawable(org.b.b.a.a.c.a(tileBitmap));
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return null;
        }
        // A null render result instead gives a blank tileSize x tileSize bitmap.
        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.TRANSPARENT);
        return new BitmapDrawable(bitmap);
    }

    public void dispose() {
        this.renderer = null;
        if (this.renderThemeTask != null)
            this.renderThemeTask.cancel(true);
        this.renderThemeTask = null;
        this.renderTheme = null;
    }

    /**
     * Rebuilds the map database and renderer on every call, dropping any previously loaded files.
     */
    void initialize(final Context context, org.b.b.f.e theme) {

        this.mapDatabase = new org.b.b.b.c(org.b.b.b.c.a_2.RETURN_ALL);

        final File mapFolder = new File(AppPrefs.getMapFolder());
        final String mapList = AppPrefs.getMapFiles();
        // An empty setting splits to one empty element, which means "load every .map file in the
        // folder". Trailing empties are dropped, so "a.map|" still takes the list branch.
        if (mapList.split("\\|").length == 1 && TextUtils.isEmpty(mapList.split("\\|")[0])) {
            // No file list configured, so load all files in folder
            final File[] files = mapFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {

                    // Extension match is case-insensitive, so ".MAP" also loads.
                    return name.toLowerCase().endsWith(".map");
                }
            });
            // listFiles returns null when the folder is missing or unreadable.
            if (files != null) {
                for (final File mapFile : files) {
                    try {
                        // Files rejected with IllegalArgumentException are skipped; other
                        // exceptions propagate.
                        this.mapDatabase.a(new org.b.b.e.d(mapFile), false, false);
                    } catch (final IllegalArgumentException ignore) {}
                }
            }
        } else {
            // Load list of files in config
            for (final String mapfile : mapList.split("\\|")) {
                try {
                    this.mapDatabase.a(new org.b.b.e.d(new File(mapFolder, mapfile)), false, false);
                } catch (final IllegalArgumentException ignore) {}
            }
        }
        // Checked only after the map files are added, and before the renderer that needs the
        // factory is built.
        if (org.b.b.a.a.c.a == null) {
            throw new RuntimeException("Need to initialize the AndroidGraphicFactory.INSTANCE via AndroidGraphicFactory.createInstance(context);");
        }

        org.b.b.c.a.b tileCache = new org.b.b.c.a.b(0);
        renderer = new org.b.b.c.d.c(this.mapDatabase, org.b.b.a.a.c.a, tileCache, new org.b.b.c.b.a_2(tileCache.b()), true, true);

        if (renderThemeTask != null) {
            renderThemeTask.cancel(true);
        }

        // Themes are compared by reference. A new task starts only for a different theme object or
        // when no task exists.
        if (theme != renderTheme || renderThemeTask == null
                ) {
            // load theme
            final float mapScale = Float.valueOf(AppPrefs.getString("mapScale","1"));
            displayModel.b(mapScale);

            renderThemeTask = new r(org.b.b.a.a.c.a,theme, displayModel);
            // Theme loading runs on its own thread. Each render job receives the task itself, not
            // a finished result.
            new Thread(renderThemeTask, "RenderTheme").start();
            renderTheme = theme;
        }
    }
}
