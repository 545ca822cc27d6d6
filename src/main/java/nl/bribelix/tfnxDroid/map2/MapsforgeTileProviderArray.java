package nl.bribelix.tfnxDroid.map2;

import android.content.Context;

import org.osmdroid.e.a.k;
import org.osmdroid.e.a.m;

public class MapsforgeTileProviderArray extends org.osmdroid.e.h {
    private final org.osmdroid.e.a.f tileCache;

    /**
     * Providers are added to c in this order: m, k, the max-zoom provider, then the rendering
     * provider last.
     */
    public MapsforgeTileProviderArray(org.osmdroid.e.d receiverRegistrar, org.osmdroid.e.b.d tileSource) {
        super(tileSource, receiverRegistrar);

        m firstProvider = new m(receiverRegistrar, tileSource);
        this.c.add(firstProvider);
        k secondProvider = new k(receiverRegistrar, tileSource);
        this.c.add(secondProvider);

        // One writer instance is shared by the max-zoom provider and the rendering provider.
        // setName() depends on it being a MapsforgeTileWriter.
        tileCache = new MapsforgeTileWriter();
        MapsforgeMaxZoomProvider cacheProvider = new MapsforgeMaxZoomProvider(tileSource, tileCache);
        this.c.add(cacheProvider);

        MapsforgeTileProvider mapsforgeProvider = new MapsforgeTileProvider(receiverRegistrar, e(), tileCache);
        this.c.add(mapsforgeProvider);
    }

    public void setName() {
        ((MapsforgeTileWriter) tileCache).setSourceName("Mapsforge (Offline)");
    }

    /**
     * Does nothing unless the source is a MapsforgeOfflineSource.
     */
    public void loadMaps(Context context, org.b.b.f.e theme) {
        org.osmdroid.e.b.d mapSource = e();
        if (mapSource instanceof MapsforgeOfflineSource) {
            ((MapsforgeOfflineSource)mapSource).initialize(context, theme);
        }
    }
}
