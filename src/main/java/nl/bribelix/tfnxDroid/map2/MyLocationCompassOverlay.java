/*
 * Map overlay that draws the user's position with an accuracy circle, a line to an optional
 * destination, and a compass in the top-left corner. Callers push data in: updateLocation stores
 * each accepted fix and recentres the map while following, setBearing supplies the compass
 * heading, and setDestination and clearDestination switch destination mode on and off. draw reads
 * this shared state on every frame. With a destination, the compass needle becomes an arrow toward
 * it and a distance box appears at the top right. Dragging the map stops following, and an options
 * menu item toggles the compass.
 */
package nl.bribelix.tfnxDroid.map2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.model.GeoIntersections;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class MyLocationCompassOverlay extends DensityAwareOverlay implements org.osmdroid.views.overlay.IOverlayMenuProvider {
    /**
     * drawCompassRing sets these to the ring centre, 24.5. drawCompass reads them to place the
     * ring and to pivot the needle, so their values come from the previous ring drawing.
     */
    private float originX;
    private float originY;
    private float pivotX;
    private float pivotY;

    /**
     * Called by startFollowing and stopFollowing after the follow flag has changed.
     */
    public interface UpdateListener {
      public  void onUpdate();
    }

    /**
     * Menu item ids are this base plus the caller's offset; onOptionsItemSelected subtracts the offset
     * to match.
     */
    private static final int menuIdBase = getSafeMenuId();
    private final Paint bitmapPaint = new Paint();
    private final Paint accuracyPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint boxFillPaint = new Paint();
    private final Paint boxStrokePaint = new Paint();
    private final Paint arrowPaint;
    /**
     * Two decimals with a dot separator regardless of device locale, used for the large units;
     * integerFormat, used for the small units, follows the default locale.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.00",
            new DecimalFormatSymbols(Locale.ENGLISH));
    private final DecimalFormat integerFormat = new DecimalFormat("0");

    private final Rect boxRect = new Rect();
    private final Rect textBounds = new Rect();
    private final Point screenPoint = new Point();
    /**
     * Decides from the provider and the current time which fixes updateLocation drops.
     */
    private final org.osmdroid.util.NetworkLocationIgnorer locationThrottle = new org.osmdroid.util.NetworkLocationIgnorer();
    private final Matrix matrix = new Matrix();
    private final Matrix overlayMatrix = new Matrix();
    /**
     * Given in density-independent units and multiplied by density wherever the ring is drawn.
     */
    private final float compassRadius = 20;
    private final float[] matrixValues = new float[9];

    /**
     * Reused each frame for the current fix, so drawing creates no new GeoPoint for it.
     */
    private final org.osmdroid.util.GeoPoint locationPoint = new org.osmdroid.util.GeoPoint(0.0,
            0.0);
    private final Matrix canvasMatrix = new Matrix();

    private final Point destinationPoint = new Point();
    private final int[] windowLocation = new int[2];
    private final Bitmap personBitmap;
    private final Bitmap arrowBitmap;
    private final float arrowCenterX;
    private final float arrowCenterY;
    /**
     * Point inside personBitmap that is placed on the fix, scaled by density: at density 2 it is
     * (48.5, 78.5).
     */
    private final PointF arrowAnchor;
    /**
     * Read once at construction. "mi_y" selects miles and yards, "mi_f" selects miles and feet,
     * and any other value selects kilometres and metres.
     */
    private final String distanceUnit;
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private final MapView mapView;
    private final org.osmdroid.api.IMapController mapController;

    /**
     * Needle centre in the compass's local frame, in unscaled pixels, matching the ring centre of
     * 25.
     */
    private final int center;
    private final Paint northPaint;
    private final Path northPath;
    private final Path southPath;
    private final Paint southPaint;
    private final Paint centerPaint;

    private boolean following = false;
    private UpdateListener updateListener = null;
    private Location currentLocation;
    /**
     * NaN means there is no heading yet or the compass was hidden; draw skips the compass while
     * the value is NaN.
     */
    private float compassBearing = Float.NaN;
    private boolean optionsMenuEnabled = true;
    private org.osmdroid.util.GeoPoint destination = null;
    private boolean rotateMap = false;

    private boolean compassShown =  true;


    public MyLocationCompassOverlay(Context context, MapView mapView) {
        super(context);

        this.mapView = mapView;
        this.mapController = mapView.getController();

        this.arrowPaint = new Paint();

       // This alpha of 0 never shows, because drawLocation sets alpha 50 for the fill and 150 for
       // the outline on each frame.
       this.accuracyPaint.setARGB(0, 100, 100, 255);
        this.accuracyPaint.setAntiAlias(true);


        this.linePaint.setColor(Color.MAGENTA);
        this.linePaint.setStrokeWidth(3 * density);
        this.linePaint.setAntiAlias(true);

        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setTextSize(16 * density);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.getFontMetrics(this.fontMetrics);

        this.boxFillPaint.setColor(Color.WHITE);
        this.boxFillPaint.setAntiAlias(true);
        this.boxFillPaint.setStyle(Paint.Style.FILL);
        this.boxFillPaint.setAlpha(200);

        this.boxStrokePaint.setColor(Color.GRAY);
        this.boxStrokePaint.setAntiAlias(true);
        this.boxStrokePaint.setStyle(Paint.Style.STROKE);
        this.boxStrokePaint.setStrokeWidth(2.0F);
        this.boxStrokePaint.setAlpha(200);

        this.arrowPaint.setColor(-6291456);
        this.arrowPaint.setAntiAlias(true);
        this.arrowPaint.setStyle(Paint.Style.FILL);
        this.arrowPaint.setAlpha(220);

        this.personBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.person);
        this.arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.direction_arrow);

        // Integer division runs before the 0.5 is subtracted: a 49-pixel-wide bitmap gives 24 -
        // 0.5 = 23.5.
        this.arrowCenterX = this.arrowBitmap.getWidth() / 2 - 0.5F;
        this.arrowCenterY = this.arrowBitmap.getHeight() / 2 - 0.5F;

        this.arrowAnchor = new PointF(0.5F + 24 * density, 0.5F + 39 * density);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.distanceUnit = prefs.getString("distance_unit_preference", "km__m");

        this.center = 25;

        this.northPaint = new Paint();
        this.northPaint.setColor(-6291456); // Red
        this.northPaint.setAntiAlias(true);
        this.northPaint.setStyle(Paint.Style.FILL);
        this.northPaint.setAlpha(220);

        this.northPath = new Path();
        // Thin triangle from the centre to 17 units above it, 8 units wide at its base (units
        // scaled by density); southPath mirrors it below the centre.
        this.northPath.moveTo(this.center, this.center - 17 * density);
        this.northPath.lineTo(this.center + 4 * density, this.center);
        this.northPath.lineTo(this.center - 4 * density, this.center);
        this.northPath.lineTo(this.center, this.center - 17 * density);
        this.northPath.close();

        this.southPath = new Path();
        this.southPath.moveTo(this.center, this.center + 17 * density);
        this.southPath.lineTo(this.center + 4 * density, this.center);
        this.southPath.lineTo(this.center - 4 * density, this.center);
        this.southPath.lineTo(this.center, this.center + 17 * density);
        this.southPath.close();

        this.southPaint = new Paint();
        this.southPaint.setColor(Color.BLACK);
        this.southPaint.setAntiAlias(true);
        this.southPaint.setStyle(Paint.Style.FILL);
        this.southPaint.setAlpha(220);

        this.centerPaint = new Paint();
        this.centerPaint.setColor(Color.WHITE);
        this.centerPaint.setAntiAlias(true);
        this.centerPaint.setStyle(Paint.Style.FILL);
        this.centerPaint.setAlpha(220);
    }

    /**
     * Converts a compass angle (0 is up, clockwise positive) to screen coordinates. Angle 90 gives
     * 0 radians, so the point lies radius to the right of centre. Angle 0 gives 90 radians' worth,
     * sin = 1, and subtracting dely from cy puts the point radius above centre, because screen y
     * grows downward. Offsets are truncated to int.
     */
    private Point polarPoint(float cx, float cy, float radius, float angle) {
        double radians = Math.toRadians(-angle + 90.0F);
        int delx = (int)(radius * Math.cos(radians));
        int dely = (int)(radius * Math.sin(radians));
        return new Point(delx + (int)cx, (int)cy - dely);
    }

    /**
     * Draws a filled and outlined circle with ticks at the four cardinal points, around (25, 25)
     * in the compass's local frame, and records that frame's origin and pivot. New paints are
     * created on every call.
     */
    private void drawCompassRing(Canvas canvas) {
        Paint fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(200);

        Paint strokePaint = new Paint();
        strokePaint.setColor(Color.GRAY);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.0F);
        strokePaint.setAlpha(200);

        this.originX = 24.5F;
        this.originY = 24.5F;
        this.pivotX = 24.5F;
        this.pivotY = 24.5F;

        canvas.drawCircle(25.0F, 25.0F, this.compassRadius * density, fillPaint);
        canvas.drawCircle(25.0F, 25.0F, this.compassRadius * density, strokePaint);
        drawTick(canvas, 25.0F, 25.0F, this.compassRadius * density, 0.0F, strokePaint);
        drawTick(canvas, 25.0F, 25.0F, this.compassRadius * density, 90.0F, strokePaint);
        drawTick(canvas, 25.0F, 25.0F, this.compassRadius * density, 180.0F, strokePaint);
        drawTick(canvas, 25.0F, 25.0F, this.compassRadius * density, 270.0F, strokePaint);
    }


    /**
     * The canvas is rotated by the tick's angle around its rim point, so the tip, built 5 units
     * toward -y, points outward: straight up at 0 and to the right at 90. save and restore keep
     * the rotation from reaching later draws.
     */
    private void drawTick(Canvas canvas, float cx, float cy, float radius, float angle, Paint paint) {
        canvas.save();
        Point pt = polarPoint(cx, cy, radius, angle);
        canvas.rotate(angle, pt.x, pt.y);
        Path tick = new Path();
        tick.moveTo(pt.x - 2 * density, pt.y);
        tick.lineTo(pt.x + 2 * density, pt.y);
        tick.lineTo(pt.x, pt.y - 5 * density);
        tick.close();
        canvas.drawPath(tick, paint);
        canvas.restore();
    }

    /**
     * Draws the ring without rotation, then rotates the canvas by -bearing about the pivot and
     * draws either the destination arrow or the north needle. Last, when meters is given, it draws
     * the distance box in plain view coordinates.
     */
    private void drawCompass(Canvas canvas, float bearing, boolean showDistance, Float meters) {
        this.mapView.getLocationInWindow(this.windowLocation);
        float oX = 35 * density;
        float oY = 35 * density;
        this.overlayMatrix.setTranslate(-this.originX, -this.originY);
        this.overlayMatrix.postTranslate(oX, oY);
        canvas.save();
        // setMatrix replaces the canvas matrix outright, so the compass stays at a fixed spot on
        // screen, 35 units in from the top-left corner, whatever the map's transform.
        canvas.setMatrix(this.overlayMatrix);
        drawCompassRing(canvas);

        // Rotating by -bearing keeps the needle on north: a heading of 90 turns it 90 degrees
        // counter-clockwise.
        this.overlayMatrix.setRotate(-bearing, this.pivotX, this.pivotY);
        this.overlayMatrix.postTranslate(-this.pivotX, -this.pivotY);
        this.overlayMatrix.postTranslate(oX, oY);
        canvas.setMatrix(this.overlayMatrix);

        if (showDistance) {
            drawDestinationArrow(canvas);
        } else {
            drawNeedle(canvas);
        }

        canvas.restore();
        if (meters != null) {
            canvas.save();
            // Identity matrix, so the box is laid out in view pixels.
            this.overlayMatrix.setTranslate(0.0F, 0.0F);
            canvas.setMatrix(this.overlayMatrix);
            String distance = formatDistance(meters);
            this.textPaint.getTextBounds(distance, 0, distance.length(), this.textBounds);
            this.boxRect.set(0, 0, this.mapView.getWidth(), this.mapView.getHeight());
            // The box's right edge is 19 units in from the view's right, its width is the text
            // width plus 20, its top is 19 down and its height is the text height plus 30. At
            // density 2 in a 1080-pixel-wide view, right = 1042.
            this.boxRect.right = (int) (this.boxRect.right - density*19);
            this.boxRect.left = (int) (this.boxRect.right - this.textBounds.width() - density * 20);
            this.boxRect.top = (int) (this.boxRect.top + density * 19);
            this.boxRect.bottom = (int) (this.boxRect.top + this.textBounds.height() + density * 30);
            canvas.drawRect(this.boxRect, this.boxFillPaint);
            canvas.drawRect(this.boxRect, this.boxStrokePaint);
            // Ascent is negative, so subtracting half of it moves the baseline below the box
            // centre and roughly centres the text vertically.
            canvas.drawText(distance, this.boxRect.centerX(), this.boxRect.centerY() - this.fontMetrics.ascent / 2.0F, this.textPaint);
            canvas.restore();
        }
    }

    /**
     * Both ends are projected every frame, so locationPoint must already be updated; draw() does that
     * before calling here.
     */
    private void drawBearingLine(Canvas canvas, MapView mapView) {
        Projection projection = mapView.getProjection();
        projection.toPixels(this.locationPoint, this.screenPoint);

        int startX = this.screenPoint.x;
        int startY = this.screenPoint.y;

        // Both points are projected into reused Point objects, so the line is recomputed from
        // geographic positions on every frame.
        projection.toPixels(this.destination,
                this.destinationPoint);
        canvas.drawLine((float)startX,
                (float)startY, (float)this.destinationPoint.x, (float)this.destinationPoint.y,
                this.linePaint);
    }


    private void drawLocation(Canvas canvas, MapView mapView, Location location) {
        Projection projection = mapView.getProjection();
        projection.toPixels(this.locationPoint, this.screenPoint);
        // Accuracy in metres becomes a pixel radius through the ground resolution at the fix's
        // latitude and the current zoom: 20 m at 2 m per pixel gives 10 pixels.
        float accuracy = location.getAccuracy() / (float)microsoft.mappoint.TileSystem.GroundResolution(location.getLatitude(), mapView.getZoomLevel());
        this.accuracyPaint.setAlpha(50);
        this.accuracyPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle((float)this.screenPoint.x, (float)this.screenPoint.y, accuracy, this.accuracyPaint);
        this.accuracyPaint.setAlpha(150);
        this.accuracyPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle((float)this.screenPoint.x, (float)this.screenPoint.y, accuracy, this.accuracyPaint);
        // A fix with both bearing and speed gets the direction arrow rotated to the travel
        // bearing; any other fix gets the upright person icon.
        if (location.hasBearing() && location.hasSpeed()) {
            canvas.getMatrix(this.canvasMatrix);
            this.canvasMatrix.getValues(this.matrixValues);
            // Rotate about the arrow's centre, then translate so that centre lands on the fix's
            // screen point.
            this.matrix.setRotate(location.getBearing(), this.arrowCenterX, this.arrowCenterY);
            this.matrix.postTranslate(-this.arrowCenterX, -this.arrowCenterY);
            this.matrix.postTranslate((float)this.screenPoint.x, (float)this.screenPoint.y);
            canvas.drawBitmap(this.arrowBitmap, matrix, this.bitmapPaint);
        } else {
            canvas.save();
            // Undoing the map orientation around the fix keeps the person icon upright on screen.
            canvas.rotate(-this.mapView.getMapOrientation(), (float)this.screenPoint.x, (float)this.screenPoint.y);
            canvas.getMatrix(this.canvasMatrix);
            this.canvasMatrix.getValues(this.matrixValues);
            this.matrix.setTranslate(-this.arrowAnchor.x, -this.arrowAnchor.y);
            // Scales by the reciprocals of canvas matrix entries 0 and 4, so the canvas scale is
            // divided out of the icon's size.
            this.matrix.postScale(1.0F / this.matrixValues[0], 1.0F / this.matrixValues[4]);
            this.matrix.postTranslate((float)this.screenPoint.x, (float)this.screenPoint.y);
            canvas.drawBitmap(this.personBitmap, matrix, this.bitmapPaint);
            canvas.restore();
        }
    }

    /**
     * Arrow in the compass frame pointing toward -y: tip 17 units above centre, head 20 units
     * wide, and a 4-unit shaft down to 17 below. After drawCompass's rotation it points at the
     * destination.
     */
    private void drawDestinationArrow(Canvas canvas) {
        Path path = new Path();
        path.moveTo(25.0F, 25.0F - 17 * density);
        path.lineTo(25.0F + 10 * density, 25.0F - (17 - 14) * density);
        path.lineTo(25.0F + 2 * density, 25.0F - (20 - 14) * density);
        path.lineTo(25.0F + 2 * density, 25.0F + 17 * density);
        path.lineTo(25.0F - 2 * density, 25.0F + 17 * density);
        path.lineTo(25.0F - 2 * density, 25.0F - (20 - 14) * density);
        path.lineTo(25.0F - 10 * density, 25.0F - (17 - 14) * density);
        path.lineTo(25.0F, 25.0F - 17 * density);
        path.close();
        canvas.drawPath(path, this.arrowPaint);
    }

    /**
     * Below the threshold, the distance is shown as an integer in the small unit; otherwise it is
     * shown with two decimals in the large unit. In km mode, 850 m is 0.85 km, under 1, so it
     * shows "850 m", while 2500 m shows "2.50 km". In mi_f mode the switch is at 0.1 mi: 100 m is
     * 0.062 mi, times 5280 gives "328 ft". In mi_y mode, 1000 m gives "1094 yd".
     */
    private String formatDistance(float meters) {
        DecimalFormat formatter = this.decimalFormat;
        float formattedDistance;
        String largeUnit;
        String unit;
        double threshold;
        double divisor;
        if (this.distanceUnit.compareTo("mi_y") == 0) {
            formattedDistance = (float)(meters / 1609.344);
            largeUnit = " mi";
            threshold = 1.0;
            divisor = 1760.0;
            unit = " yd";
        } else if (this.distanceUnit.compareTo("mi_f") == 0) {
            formattedDistance = (float)(meters / 1609.344);
            largeUnit = " mi";
            threshold = 0.1;
            divisor = 5280.0;
            unit = " ft";
        } else {
            formattedDistance = meters / 1000;
            largeUnit = " km";
            threshold = 1.0;
            divisor = 1000.0;
            unit = " m";
        }

        if (formattedDistance < threshold) {
            formattedDistance = (float)(formattedDistance * divisor);
            formatter = this.integerFormat;
        } else {
            unit = largeUnit;
        }

        return formatter.format(formattedDistance) + unit;
    }

    private void drawNeedle(Canvas canvas) {
        canvas.drawPath(this.northPath, this.northPaint);
        canvas.drawPath(this.southPath, this.southPaint);
        canvas.drawCircle((float)this.center, (float)this.center, 2.0F, this.centerPaint);
    }

    /**
     * Clears only the flag; the map stays where it is.
     */
    public void stopFollowing() {
        this.following = false;
        if (this.updateListener != null) {
            this.updateListener.onUpdate();
        }
    }

    /**
     * Re-runs updateLocation with the last fix so a rotated-map centre is recomputed for the new
     * orientation. Nothing moves if there is no fix or the throttle drops it.
     */
    public void setOrientation(float angle) {
        this.mapView.setMapOrientation(angle);
        this.updateLocation(this.currentLocation);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // All drawing happens in the non-shadow pass.
        if (!shadow) {
            if (this.currentLocation != null) {
                // locationPoint is refreshed before drawBearingLine and drawLocation, because both
                // of them project it.
                this.locationPoint.setCoords(this.currentLocation.getLatitude(),
                        this.currentLocation.getLongitude());
                if (this.destination != null) {
                    this.drawBearingLine(canvas, mapView);
                }
                this.drawLocation(canvas, mapView, this.currentLocation);
            }

            if (this.compassShown && !Float.isNaN(this.compassBearing)) {
                float correctedBearing;
                // When the fix reports a bearing and its speed is above 2.78 m/s, the travel
                // bearing is used in place of the compass heading.
                if (this.currentLocation != null && this.currentLocation.hasSpeed() && this.currentLocation.hasBearing() && this.currentLocation.getSpeed() > 2.7777777777777777D) {
                    correctedBearing = this.currentLocation.getBearing();
                } else {
                    correctedBearing = this.compassBearing;
                }

                if (this.destination != null && currentLocation != null) {
                    // Built from the fix to supply both bearingTo and distanceTo; the distance in
                    // metres feeds the distance box.
                    org.osmdroid.util.GeoPoint currentLoc = new org.osmdroid.util.GeoPoint(currentLocation);
                    // The arrow turns by correctedBearing minus currentLoc.bearingTo(destination):
                    // 90 and 45 give a rotation of -45 in drawCompass.
                    this.drawCompass(canvas, (float)(correctedBearing - currentLoc.bearingTo(this.destination)), true, (float)new org.osmdroid.util.GeoPoint(currentLocation).distanceTo(this.destination));
                } else {
                    // Without a destination: needle mode and no distance box.
                    this.drawCompass(canvas, correctedBearing, false, null);
                }
            }
        }

    }

    /**
     * A null location is ignored and leaves currentLocation unchanged.
     */
    public void updateLocation(Location location) {
        // Fixes for which locationThrottle.shouldIgnore(provider, now) returns true are dropped
        // entirely, including the currentLocation update.
        if (location != null && !this.locationThrottle.shouldIgnore(location.getProvider(),
                System.currentTimeMillis())) {
            org.osmdroid.util.GeoPoint newPoint = new org.osmdroid.util.GeoPoint(location);
            // With rotateMap, the map moves to a point computed from the fix, the map orientation
            // and the span between the view center and quarter height, rather than to the fix
            // itself. mapController.setCenter is then used instead of animateTo.
            if (this.rotateMap) {
                org.osmdroid.util.GeoPoint source = new org.osmdroid.util.GeoPoint(location);
                Projection projection = this.mapView.getProjection();
                // fromPixels overwrites newPoint and source with the view centre and the point at
                // quarter height, one quarter of the view height apart.
                projection.fromPixels(this.mapView.getWidth() / 2, this.mapView.getHeight() / 2, newPoint);
                projection.fromPixels(this.mapView.getWidth() / 2, this.mapView.getHeight() / 4, source);
                // distanceTo returns metres; dividing by 1000 passes kilometres on.
                double distance = newPoint.distanceTo(source) * 1.0 / 1000.0;
                // Moves from the fix along the negated map orientation by that distance.
                newPoint = new org.osmdroid.util.GeoPoint(GeoIntersections.destinationPoint(location,
                        -this.mapView.getMapOrientation(), distance));
            }

            if (this.following) {
                if (this.rotateMap) {
                    this.mapController.setCenter(newPoint);
                } else {
                    this.mapController.animateTo(newPoint);
                }
            } else {
                // When not following, the map is not moved and is only redrawn.
                this.mapView.postInvalidate();
            }

            // Stored only after the map has been moved, so the next draw uses this fix.
            this.currentLocation = location;
        }

    }

    /**
     * Redraws with the current fix and destination.
     */
    public void refresh() {
        this.mapView.postInvalidate();
    }

    public void setUpdateListener(UpdateListener listener) {
        this.updateListener = listener;
    }

    @Override
    public void setOptionsMenuEnabled(boolean value) {
        this.optionsMenuEnabled = value;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu, int pMenuIdOffset, MapView pMapView) {
        // The title set here is replaced by onPrepareOptionsMenu according to compassShown.
        pMenu.add(0, menuIdBase + pMenuIdOffset, 0, "Compass").setIcon(android.R.drawable.ic_menu_compass);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem, int pMenuIdOffset, MapView pMapView) {
        boolean handled = false;
        if (pItem.getItemId() - pMenuIdOffset == menuIdBase) {
            if (this.compassShown) {
                this.hideCompass();
            } else {
                this.showCompass();
            }

            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent pEvent, MapView pMapView) {
        // Any drag stops following. The event is still passed to super.
        if (pEvent.getAction() == MotionEvent.ACTION_MOVE) {
            this.stopFollowing();
        }

        return super.onTouchEvent(pEvent,
                pMapView);
    }

    public void setRotateMap(boolean pRotateMap) {
        this.rotateMap = pRotateMap;
    }

    public void setBearing(float pBearing) {
        // Equal bearings skip the redraw, but NaN never equals itself, so passing NaN always
        // redraws. invalidate, unlike postInvalidate, must be called on the UI thread.
        if (this.compassBearing != pBearing) {
            this.compassBearing = pBearing;
            this.mapView.invalidate();
        }

    }


    public void setDestination(Location loc) {
        this.destination = new org.osmdroid.util.GeoPoint(loc);
        this.mapView.postInvalidate();
    }

    @Override
    public boolean isOptionsMenuEnabled() {
        return this.optionsMenuEnabled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu, int pMenuIdOffset, MapView pMapView) {
        pMenu.findItem(menuIdBase + pMenuIdOffset).setTitle(this.compassShown ? "Hide compass" : "Show compass");
        return false;
    }

    public void hideCompass() {
        this.compassShown = false;
        // Clearing the bearing means showCompass alone does not bring the compass back; a new
        // setBearing is needed before draw shows it.
        this.compassBearing = Float.NaN;
        if (this.mapView != null) {
            this.mapView.postInvalidate();
        }

    }

    public void showCompass() {
        this.compassShown = true;
        if (this.mapView != null) {
            this.mapView.postInvalidate();
        }

    }

    public void startFollowing() {
        this.following = true;
        // Starts from the app's last known fix, which updateLocation then uses to recentre the
        // map; a null last fix clears currentLocation.
        this.currentLocation = GDAKApp.getInstance().getLastLocation();
        if (this.currentLocation != null) {
            this.updateLocation(this.currentLocation);
        }

        if (this.mapView != null) {
            this.mapView.postInvalidate();
        }

        if (this.updateListener != null) {
            this.updateListener.onUpdate();
        }

    }

    public boolean isFollowing() {
        return this.following;
    }

    public void clearDestination() {
        this.destination = null;
        this.mapView.postInvalidate();
    }

    public boolean isRotateMap() {
        return this.rotateMap;
    }


}
