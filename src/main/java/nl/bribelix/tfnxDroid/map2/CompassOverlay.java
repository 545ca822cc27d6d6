package nl.bribelix.tfnxDroid.map2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.osmdroid.views.MapView;

/**
 * Screen-fixed scale bar in the lower left corner of the map. It is added after the other
 * overlays, so it is drawn above them. The compass itself is drawn by MyLocationCompassOverlay.
 */
public class CompassOverlay extends DensityAwareOverlay {
    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint();
    /**
     * Distances in dp from the left and the bottom edge of the map.
     */
    private float marginX = 0;
    private float marginY = 0;
    private boolean scaleBarVisible = true;

    public CompassOverlay(Context context) {
        super(context);
        barPaint.setColor(Color.BLACK);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(12 * density);
    }

    public void setMargins(float x, float y) {
        this.marginX = x;
        this.marginY = y;
    }

    public void setScaleBarVisible(boolean visible) {
        this.scaleBarVisible = visible;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || !scaleBarVisible) {
            return;
        }
        double metersPerPixel = microsoft.mappoint.TileSystem.GroundResolution(mapView.getMapCenter().getLatitude(),
                mapView.getZoomLevel());
        // The longest distance of 1, 2 or 5 times a power of ten that fits in 100 dp: 100 dp of
        // 7.3 m each is 730 m, which gives a 500 m bar.
        double maxMeters = metersPerPixel * 100 * density;
        double meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        if (meters * 5 <= maxMeters) {
            meters *= 5;
        } else if (meters * 2 <= maxMeters) {
            meters *= 2;
        }
        float length = (float) (meters / metersPerPixel);
        String label = meters >= 1000 ? (long) (meters / 1000) + " km" : (long) meters + " m";

        float left = marginX * density;
        float bottom = mapView.getHeight() - marginY * density;
        float tick = 6 * density;
        canvas.save();
        // Undoes the map's rotation and scaling, so the bar is drawn in screen coordinates.
        canvas.concat(mapView.getProjection().getInvertedScaleRotateCanvasMatrix());
        canvas.drawLine(left, bottom, left + length, bottom, barPaint);
        canvas.drawLine(left, bottom - tick, left, bottom, barPaint);
        canvas.drawLine(left + length, bottom - tick, left + length, bottom, barPaint);
        canvas.drawText(label, left + 3 * density, bottom - 3 * density, textPaint);
        canvas.restore();
    }
}
