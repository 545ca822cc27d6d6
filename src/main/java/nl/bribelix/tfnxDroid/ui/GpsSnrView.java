package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Signal bars of the satellites: one bar a satellite, as high as its signal-to-noise ratio, green
 * when used in the fix and red otherwise, with the satellite's PRN below it.
 */
public class GpsSnrView extends ViewBase {

	/**
	 * SNR (dB-Hz) that fills the whole height; stronger signals are cut off there.
	 */
	private static final float MAX_SNR = 50.0f;

	/**
	 * Room for this many bars at least, so that a few satellites don't make very wide bars.
	 */
	private static final int MIN_SLOTS = 12;

	private Paint greenPaint, redPaint, linePaint, labelPaint;

	private Iterable<GpsSatellite> satellites;

	private final float labelPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());

	public GpsSnrView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		greenPaint.setColor(Color.parseColor("#FF00FF00"));
		greenPaint.setStyle(Paint.Style.FILL);

		redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		redPaint.setColor(Color.parseColor("#FFFF0000"));
		redPaint.setStyle(Paint.Style.FILL);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.parseColor("#AA00FF00"));
		linePaint.setStyle(Paint.Style.STROKE);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.parseColor("#FFFF8800"));
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(labelPx);
	}

	public void setSatellites(final Iterable<GpsSatellite> satellites) {
		this.satellites = satellites;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final float base = getHeight() - labelPx * 1.2f;
		canvas.drawLine(0, base, getWidth(), base, linePaint);

		if (satellites == null)
			return;

		final List<GpsSatellite> list = new ArrayList<GpsSatellite>();
		for (final GpsSatellite s : satellites)
			list.add(s);

		final float slot = (float) getWidth() / Math.max(list.size(), MIN_SLOTS);
		final float gap = slot * 0.15f;

		for (int i = 0; i < list.size(); i++) {
			final GpsSatellite s = list.get(i);
			final float left = i * slot;
			final float top = base - base * Math.min(s.getSnr(), MAX_SNR) / MAX_SNR;

			canvas.drawRect(left + gap, top, left + slot - gap, base, s.usedInFix() ? greenPaint : redPaint);
			canvas.drawText(Integer.toString(s.getPrn()), left + slot / 2, getHeight() - labelPaint.descent(), labelPaint);
		}
	}
}
