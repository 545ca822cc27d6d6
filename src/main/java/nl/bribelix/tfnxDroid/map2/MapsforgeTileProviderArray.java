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

        MapTileFilesystemProvider firstProvider = new MapTileFilesystemProvider(receiverRegistrar, tileSource);
        this.mTileProviderList.add(firstProvider);
        MapTileFileArchiveProvider secondProvider = new MapTileFileArchiveProvider(receiverRegistrar, tileSource);
        this.mTileProviderList.add(secondProvider);

        // One writer instance is shared by the max-zoom provider and the rendering provider.
        // setName() depends on it being a MapsforgeTileWriter.
        tileCache = new MapsforgeTileWriter();
        MapsforgeMaxZoomProvider cacheProvider = new MapsforgeMaxZoomProvider(tileSource, tileCache);
        this.mTileProviderList.add(cacheProvider);

        MapsforgeTileProvider mapsforgeProvider = new MapsforgeTileProvider(receiverRegistrar, getTileSource(), tileCache);
        this.mTileProviderList.add(mapsforgeProvider);
    }

    public void setName() {
        ((MapsforgeTileWriter) tileCache).setSourceName("Mapsforge (Offline)");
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
