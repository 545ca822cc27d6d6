package nl.bribelix.tfnxDroid.map2;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.osmdroid.e.a.l;
import org.osmdroid.e.a.n;
import org.osmdroid.e.k;

/**
 * Renders tiles only when the current source is a MapsforgeOfflineSource, and passes each rendered
 * bitmap as PNG bytes to the tile writer before returning it.
 */
class MapsforgeTileProvider extends l {
    private org.osmdroid.e.b.d tileSource;
    private final org.osmdroid.e.a.f tileWriter;

    MapsforgeTileProvider(org.osmdroid.e.d pRegisterReceiver,
                          org.osmdroid.e.b.d pTileSource, org.osmdroid.e.a.f tileWriter) {
        super(pRegisterReceiver, org.osmdroid.b.a_2.a().j(), org.osmdroid.b.a_2.a().l());

        this.tileSource = pTileSource;
        this.tileWriter = tileWriter;
    }

    @Override
    protected String a() {
        return "MapsforgeTiles Provider";
    }

    @Override
    public void a(org.osmdroid.e.b.d pTileSource) {
        this.tileSource = pTileSource;
    }

    @Override
    protected String b() {
        return "mapsforgetilesprovider";
    }

    @Override
    protected Runnable c() {
        return new CachingTileLoader();
    }

    @Override
    public boolean d() {
        return false;
    }

    @Override
    public int e() {
        return 3;
    }

    @Override
    public int f() {
        return this.tileSource.f();
    }

    private class CachingTileLoader extends n.b {
        private CachingTileLoader() {
            super();
        }

        @Override
        public Drawable a(k tile) {
            Drawable result = null;

            // For any other source type the loader returns null.
            if (MapsforgeTileProvider.this.tileSource instanceof MapsforgeOfflineSource) {
                result = ((MapsforgeOfflineSource)MapsforgeTileProvider.this.tileSource).renderTile(tile.a());
                // Only BitmapDrawable results can be compressed. PNG is lossless, so the quality
                // value 100 has no effect.
                if ((result != null) && (result instanceof BitmapDrawable)) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    ((BitmapDrawable)result).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] data = stream.toByteArray();
                    // The drawable is returned whether or not the write succeeds, so the caller
                    // always gets the rendered tile.
                    MapsforgeTileProvider.this.tileWriter.a(MapsforgeTileProvider.this.tileSource, tile.a(), new ByteArrayInputStream(data));
                }
            }
            return result;
        }
    }
}
