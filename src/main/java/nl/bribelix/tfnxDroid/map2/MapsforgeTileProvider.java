/*
 * osmdroid tile module that produces tiles by rendering them through MapsforgeOfflineSource and
 * writing each rendered image into the shared file cache. osmdroid runs CachingTileLoader on this
 * module's worker threads. Each request is rendered only when the current tile source is a
 * MapsforgeOfflineSource; for any other source, loadTile returns null. The tile source can be
 * swapped later through setTileSource, and both the loader and the maximum zoom read whichever
 * source is current.
 */
package nl.bribelix.tfnxDroid.map2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.MapTileRequestState;

class MapsforgeTileProvider extends MapTileFileStorageProviderBase {
    private org.osmdroid.tileprovider.tilesource.ITileSource tileSource;
    private final org.osmdroid.tileprovider.modules.IFilesystemCache tileWriter;

    MapsforgeTileProvider(org.osmdroid.tileprovider.IRegisterReceiver pRegisterReceiver,
                          org.osmdroid.tileprovider.tilesource.ITileSource pTileSource, org.osmdroid.tileprovider.modules.IFilesystemCache tileWriter) {
        // Thread count and queue size come from osmdroid's global configuration.
        super(pRegisterReceiver, org.osmdroid.config.Configuration.getInstance().getTileFileSystemThreads(), org.osmdroid.config.Configuration.getInstance().getTileFileSystemMaxQueueSize());

        this.tileSource = pTileSource;
        this.tileWriter = tileWriter;
    }

    @Override
    protected String getName() {
        return "MapsforgeTiles Provider";
    }

    @Override
    public void setTileSource(org.osmdroid.tileprovider.tilesource.ITileSource pTileSource) {
        this.tileSource = pTileSource;
    }

    @Override
    protected String getThreadGroupName() {
        return "mapsforgetilesprovider";
    }

    @Override
    protected Runnable getTileLoader() {
        return new CachingTileLoader();
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    @Override
    public int getMinimumZoomLevel() {
        // This minimum of 3 is one below the offline source's own minimum of 4.
        return 3;
    }

    @Override
    public int getMaximumZoomLevel() {
        // Delegates to whatever source the constructor or setTileSource last set.
        return this.tileSource.getMaximumZoomLevel();
    }

    private class CachingTileLoader extends MapTileModuleProviderBase.TileLoader {
        private CachingTileLoader() {
            super();
        }

        @Override
        public Drawable loadTile(MapTileRequestState tile) {
            Drawable result = null;

            // Tile sources of any other type produce no tile from this module.
            if (MapsforgeTileProvider.this.tileSource instanceof MapsforgeOfflineSource) {
                result = ((MapsforgeOfflineSource)MapsforgeTileProvider.this.tileSource).renderTile(tile.getMapTile());
                // The bitmap is encoded as PNG; the quality value is ignored for that lossless
                // format. The bytes are then saved through tileWriter under the current source and
                // tile, and the drawable is returned whether or not saving succeeds.
                if ((result != null) && (result instanceof BitmapDrawable)) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    ((BitmapDrawable)result).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] data = stream.toByteArray();
                    MapsforgeTileProvider.this.tileWriter.saveFile(MapsforgeTileProvider.this.tileSource, tile.getMapTile(), new ByteArrayInputStream(data));
                }
            }
            return result;
        }
    }
}
