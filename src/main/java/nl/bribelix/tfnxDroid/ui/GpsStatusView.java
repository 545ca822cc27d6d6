/*
 * Draws a satellite sky plot: three rings, cross hairs, a north arrow and N/E/S/W labels, all
 * turned by a smoothed heading, with one dot per satellite placed by azimuth and elevation.
 * onSizeChanged caches the view size and builds the arrow and label paths, and setYaw rebuilds
 * those paths whenever the heading moves. onDraw only translates, rotates and draws what is
 * already prepared. setSatellites swaps in the list to draw and requests a redraw.
 */
package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.util.TypedValue;

import nl.bribelix.tfnxDroid.R;

public class GpsStatusView extends ViewBase {

	private Paint greenPaint, redPaint, arrowPaint, ringPaint, labelPaint;

	private Iterable<GpsSatellite> satellites;

	private float yaw = 0.0f;

	private int width = 0, height = 0;

	private final Path northArrowPath = new Path();
	private final Path northLabelPath = new Path();
	private final Path eastLabelPath = new Path();
	private final Path southLabelPath = new Path();
	private final Path westLabelPath = new Path();

	/**
	 * Two dp converted to whole pixels; this is the ring stroke width and the unit for the arrow
	 * size. It is set before initPaints runs, because field initializers run before the
	 * constructor body.
	 */
	private final int strokePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics()));

	public GpsStatusView(final Context context) {
		super(context);

		initPaints();
	}

	public GpsStatusView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public GpsStatusView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		greenPaint.setColor(Color.parseColor("#FF00FF00"));
		greenPaint.setStyle(Paint.Style.FILL);

		redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		redPaint.setColor(Color.parseColor("#FFFF0000"));
		redPaint.setStyle(Paint.Style.FILL);

		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setColor(Color.parseColor("#AA00FF00"));
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokePx);

		arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrowPaint.setColor(Color.parseColor("#FFCC4444"));
		arrowPaint.setStyle(Paint.Style.FILL);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.parseColor("#FFFF8800"));
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextAlign(Paint.Align.CENTER);
	}

	private void drawSatellite(final Canvas canvas, final float azim, final float elev, final float snr, final boolean fix) {
		// The zenith (elevation 90) lands at the centre and the horizon at 0.45 of the width; for
		// example, elevation 30 gives 60 * 0.9 / 180 = 0.3 of the width. Azimuth 0 points up and
		// grows clockwise, and the dot radius is 0.3 per unit of SNR.
		final float radius = (90 - elev) * width * 0.9f / 180.0f;
		final float x = (float) (radius * Math.sin(azim * Math.PI / 180.0));
		final float y = (float) -(radius * Math.cos(azim * Math.PI / 180.0));

		canvas.drawCircle(x, y, snr * 0.3f, fix ? greenPaint : redPaint);
	}

	private void updatePaths() {
		northArrowPath.reset();
		// The arrow is a triangle 8 strokes wide, with its base at 0.32 of the height above the
		// centre and its tip 2 strokes beyond the end of the vertical cross hair.
		northArrowPath.moveTo(strokePx * -4, -height * 0.32f);
		northArrowPath.lineTo(strokePx * 4, -height * 0.32f);
		northArrowPath.lineTo(0, -height * 0.405f - strokePx * 2);
		northArrowPath.close();

		// The label size follows the view height, at 4.5 percent of it.
		labelPaint.setTextSize(height * 0.045f);

		// Each label path runs at angle yaw, which the canvas rotation by -yaw turns back to
		// horizontal, so the letters stay upright on screen. The perpendicular offset (xc, yc)
		// shifts the baseline down on screen by 0.0275 of the width. vOffset -descent lifts the
		// descenders onto the path, and the centre alignment puts each letter near its anchor,
		// 0.4275 of the size from the centre.
		final float xc = width * 0.0275f * (float) Math.cos(Math.toRadians(yaw + 90));
		final float yc = width * 0.0275f * (float) Math.sin(Math.toRadians(yaw + 90));

		final float xof = width * (float) Math.cos(Math.toRadians(yaw));
		final float yof = height * (float) Math.sin(Math.toRadians(yaw));

		northLabelPath.reset();
		northLabelPath.moveTo(xc - xof, -height * 0.4275f + yc - yof);
		northLabelPath.rLineTo(2 * xof, 2 * yof);

		eastLabelPath.reset();
		eastLabelPath.moveTo(width * 0.4275f + xc - xof, yc - yof);
		eastLabelPath.rLineTo(2 * xof, 2 * yof);

		southLabelPath.reset();
		southLabelPath.moveTo(xc - xof, height * 0.4275f + yc - yof);
		southLabelPath.rLineTo(2 * xof, 2 * yof);

		westLabelPath.reset();
		westLabelPath.moveTo(xc + -width * 0.4275f - xof, yc - yof);
		westLabelPath.rLineTo(2 * xof, 2 * yof);
	}

	public void setSatellites(final Iterable<GpsSatellite> satellites) {
		this.satellites = satellites;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Moves the origin to the centre and turns the whole rose against the heading, so a
		// heading of 90 draws north 90 degrees to the left.
		canvas.translate(width / 2, height / 2);
		canvas.rotate(-yaw);

		canvas.drawLine(-width * 0.405f, 0, width * 0.405f, 0, ringPaint);
		canvas.drawLine(0, -height * 0.405f, 0, height * 0.405f, ringPaint);

		// Under drawSatellite's mapping, these rings fall at elevations of about 9, 36 and 63
		// degrees.
		canvas.drawCircle(0, 0, width * 0.405f, ringPaint);
		canvas.drawCircle(0, 0, width * 0.270f, ringPaint);
		canvas.drawCircle(0, 0, width * 0.135f, ringPaint);

		canvas.drawPath(northArrowPath, arrowPaint);

		canvas.drawTextOnPath(getContext().getString(R.string.value_N), northLabelPath, 0, -labelPaint.descent(), labelPaint);
		canvas.drawTextOnPath(getContext().getString(R.string.value_S), southLabelPath, 0, -labelPaint.descent(), labelPaint);
		canvas.drawTextOnPath(getContext().getString(R.string.value_E), eastLabelPath, 0, -labelPaint.descent(), labelPaint);
		canvas.drawTextOnPath(getContext().getString(R.string.value_W), westLabelPath, 0, -labelPaint.descent(), labelPaint);

		// Satellites are drawn in the rotated frame, so their azimuths turn with the rose.
		if (satellites != null)
			for (final GpsSatellite s : satellites)
				drawSatellite(canvas, s.getAzimuth(), s.getElevation(), s.getSnr(), s.usedInFix());

		// Two sample satellites, one used in the fix and one not, give the layout editor something
		// to preview.
		if (isInEditMode()) {
			drawSatellite(canvas, 130, 70, 44, true);
			drawSatellite(canvas, 30, 10, 14, false);
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// Until the first size change both values are 0, so everything collapses to the origin.
		width = w;
		height = h;

		updatePaths();
	}

	public void setYaw(final float value) {
		// Each reading moves the shown heading 0.2 of the way toward it.
		final float alpha = 0.2f;

		final float newRadians = (float) Math.toRadians(value);

		final float currentRadians = (float) Math.toRadians(yaw);

		// Smooth the heading on the unit circle to avoid jumps at the 0/360 wrap
		final double x = Math.cos(currentRadians) + (Math.cos(newRadians) - Math.cos(currentRadians)) * alpha;
		final double y = Math.sin(currentRadians) + (Math.sin(newRadians) - Math.sin(currentRadians)) * alpha;

		// Example: going from 350 toward a reading of 10 blends the vectors to x 0.985, y -0.104,
		// and atan2 gives about -6 (that is, 354). A plain linear blend would give 282. Because
		// atan2 returns -180..180, yaw can be negative.
		yaw = (float) Math.toDegrees(Math.atan2(y, x));

		// The label paths depend on yaw, so they are rebuilt before the redraw request.
		updatePaths();
		invalidate();
	}
}
