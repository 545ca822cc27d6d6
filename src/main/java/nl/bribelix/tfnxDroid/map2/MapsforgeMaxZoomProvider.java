package nl.bribelix.tfnxDroid.map2;

import org.osmdroid.e.a.j;

public class MapsforgeMaxZoomProvider extends j {
    public MapsforgeMaxZoomProvider(org.osmdroid.e.b.d pTileSource, org.osmdroid.e.a.f pTileCache) {
        super(pTileSource, pTileCache);
    }

    @Override
    public int e() {
        // Fixed at 4, matching MapsforgeOfflineSource's constructor.
        return 4;
    }

    @Override
    public int f() {
        // A source that is not an org.osmdroid.e.b.e throws ClassCastException. A null source
        // falls back to 20.
        org.osmdroid.e.b.e source = (org.osmdroid.e.b.e) g();
        return source == null?20:source.f();
    }


}
