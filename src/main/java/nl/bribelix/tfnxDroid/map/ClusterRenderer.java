/*
 * Draws one cluster at its center. A single cache uses its own icon, possibly over a blue square
 * when flagged and a red one when unavailable, with a corrected badge beside it. A larger cluster
 * uses a style bitmap chosen by size, with its cache count on top. The center and style are fixed
 * when the renderer is built, and all pixel offsets are multiplied by scale, the density the
 * overlay passes in.
 */
package nl.bribelix.tfnxDroid.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

class ClusterRenderer
{
    /**
     * Reused on every frame to receive the projected center.
     */
    private final Point pixel = new Point();
    private final ClusterPaints paints;
    private final List<CacheMarker> caches;
    private final GeoPoint center;
    private final float scale;
    private final MapView mapView;
    private int styleIndex = 0;

    ClusterRenderer(final CacheClusterOverlay.Cluster cluster, final ClusterPaints paints, final float scale, MapView mapView)
    {
        super();
        this.paints = paints;
        this.mapView = mapView;
        this.scale = scale;
        center = cluster.getCenter();
        caches = cluster.getCaches();
        chooseStyle();
    }

    /**
     * Takes the first style whose cache limit exceeds the cache count, or the last style when none
     * does (e.g. 150000 caches).
     */
    private void chooseStyle()
    {
        for (int i = 0; i < paints.styles.size(); i++)
        {
            styleIndex = paints.styles.size() - 1;
            if (caches.size() < paints.styles.get(i).getCacheLimit())
            {
                styleIndex = i;
                break;
            }
        }
    }

    void draw(final Canvas canvas, final Projection projection)
    {
        try
        {
            projection.toPixels(center, pixel);

            // A single cache draws its own icon, whatever style chooseStyle picked.
            MapIcon style = caches.size() == 1 ? caches.get(0).getIcon() : paints.styles.get(styleIndex);

            Bitmap bmp = style.getBitmap();
            if (bmp == null)
            {
                return;
            }

            Point iconAnchor = style.getAnchor();
            // Only translates: the bitmap's anchor, multiplied by scale, lands on the center
            // pixel. For example, anchor (20, 20) at scale 1.5 puts the bitmap's top-left corner
            // 30 px left of and above the center.
            paints.scaleMatrix.setTranslate(-iconAnchor.x * scale, -iconAnchor.y * scale);
            paints.scaleMatrix.postTranslate(pixel.x, pixel.y);
            canvas.save();
            // Turning against the map orientation keeps icons upright on a rotated map;
            // canvas.restore undoes the rotation.
            canvas.rotate(-mapView.getMapOrientation(), pixel.x, pixel.y);
            if (caches.size() == 1 && caches.get(0).isFlagged())
            {
                canvas.drawRect(pixel.x - iconAnchor.x * scale, pixel.y - iconAnchor.y * scale, pixel.x + iconAnchor.x * scale, pixel.y + iconAnchor.y
                        * scale, paints.bluePaint);
            }
            // Drawn after the blue square, so a cache that is both flagged and unavailable shows
            // red.
            if (caches.size() == 1 && caches.get(0).isUnavailable())
            {
                canvas.drawRect(pixel.x - iconAnchor.x * scale, pixel.y - iconAnchor.y * scale, pixel.x + iconAnchor.x * scale, pixel.y + iconAnchor.y
                        * scale, paints.redPaint);
            }
            canvas.drawBitmap(bmp, paints.scaleMatrix, paints.textPaint);
            if (caches.size() > 1)
            {
                canvas.drawText(String.valueOf(caches.size()), pixel.x, pixel.y - paints.textOffset, paints.textPaint);
            }
            else if (caches.get(0).isCorrected())
            {
                // The corrected marker goes 20 × scale px to the right of the cache icon.
                paints.scaleMatrix.postTranslate(20 * scale, 0);
                canvas.drawBitmap(paints.correctedIcon, paints.scaleMatrix, paints.textPaint);
            }

            canvas.restore();
        }
        catch (NullPointerException npe)
        {
        }
    }
}
