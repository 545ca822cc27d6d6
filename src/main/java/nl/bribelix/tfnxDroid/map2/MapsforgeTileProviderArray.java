package nl.bribelix.tfnxDroid.map2;

import android.content.Context;

import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;

public class MapsforgeTileProviderArray extends org.osmdroid.tileprovider.MapTileProviderArray {
    private final org.osmdroid.tileprovider.modules.IFilesystemCache tileCache;

    /**
     * Providers are added to mTileProviderList in this order: MapTileFilesystemProvider,
     * MapTileFileArchiveProvider, the max-zoom provider, then the rendering
     * provider last.
     */
    public MapsforgeTileProviderArray(org.osmdroid.tileprovider.IRegisterReceiver receiverRegistrar, org.osmdroid.tileprovider.tilesource.ITileSource tileSource) {
        super(tileSource, receiverRegistrar);

        this.mTileProviderList.add(new MapTileFilesystemProvider(receiverRegistrar, tileSource));
        this.mTileProviderList.add(new MapTileFileArchiveProvider(receiverRegistrar, tileSource));

        // One writer instance is shared by the max-zoom provider and the rendering provider.
        // dropCachedTiles() depends on it being a MapsforgeTileWriter.
        tileCache = new MapsforgeTileWriter();
        this.mTileProviderList.add(new MapsforgeMaxZoomProvider(tileSource, tileCache));

        this.mTileProviderList.add(new MapsforgeTileProvider(receiverRegistrar, getTileSource(), tileCache));
    }

    public void dropCachedTiles() {
        ((MapsforgeTileWriter) tileCache).dropTiles("Mapsforge (Offline)");
    }

    /**
     * Does nothing unless the source is a MapsforgeOfflineSource.
     */
    public void loadMaps(Context context, org.mapsforge.map.rendertheme.XmlRenderTheme theme) {
        org.osmdroid.tileprovider.tilesource.ITileSource mapSource = getTileSource();
        if (mapSource instanceof MapsforgeOfflineSource) {
            ((MapsforgeOfflineSource)mapSource).initialize(context, theme);
        }
    }
}
