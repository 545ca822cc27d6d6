/*
 * Tile downloader module with a fixed minimum zoom of 4. Its maximum zoom comes from the online
 * tile source it wraps, or is 20 when that source is null.
 */
package nl.bribelix.tfnxDroid.map2;

import org.osmdroid.tileprovider.modules.MapTileDownloader;

public class MapsforgeMaxZoomProvider extends MapTileDownloader {
    public MapsforgeMaxZoomProvider(org.osmdroid.tileprovider.tilesource.ITileSource pTileSource, org.osmdroid.tileprovider.modules.IFilesystemCache pTileCache) {
        super(pTileSource, pTileCache);
    }

    @Override
    public int getMinimumZoomLevel() {
        // Fixed lower bound that does not depend on the tile source's own minimum zoom.
        return 4;
    }

    @Override
    public int getMaximumZoomLevel() {
        // A source that is not an OnlineTileSourceBase throws ClassCastException. A null source
        // falls back to 20.
        org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase source = (org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase) getTileSource();
        return source == null?20:source.getMaximumZoomLevel();
    }


}
