package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * Bar with two thumbs that pick a range of whole positions 2..10; callers read a position as half
 * a star, so 2..10 is 1.0..5.0. The min and max values are the thumbs' positions.
 */
public class RangeSeekBar extends ViewBase {

	/**
	 * Reports the thumbs' positions whenever one of them moves, also when set in code.
	 */
	public interface OnRangeSeekBarChangeListener {
		void onRangeSeekBarValuesChanged(int minValue, int maxValue);
	}

	private static final int LOWEST = 2;
	private static final int HIGHEST = 10;

	private int minValue = LOWEST;
	private int maxValue = HIGHEST;

	private OnRangeSeekBarChangeListener listener;

	/**
	 * The thumb being dragged: true for the min thumb, false for the max thumb.
	 */
	private boolean draggingMin;

	private final float thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeSeekBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		linePaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(thumbRadius / 3);
		rangePaint.setColor(Color.parseColor("#FF33B5E5"));
		rangePaint.setStrokeWidth(thumbRadius / 2);
		thumbPaint.setColor(Color.parseColor("#FF33B5E5"));
	}

	public void setOnRangeSeekBarChangeListener(final OnRangeSeekBarChangeListener listener) {
		this.listener = listener;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMinValue(final int value) {
		minValue = Math.max(LOWEST, Math.min(HIGHEST, value));
		valuesChanged();
	}

	public void setMaxValue(final int value) {
		maxValue = Math.max(LOWEST, Math.min(HIGHEST, value));
		valuesChanged();
	}

	private void valuesChanged() {
		invalidate();
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(minValue, maxValue);
	}

	private float toX(final int value) {
		return thumbRadius + (getWidth() - 2 * thumbRadius) * (value - LOWEST) / (HIGHEST - LOWEST);
	}

	private int toValue(final float x) {
		final float fraction = (x - thumbRadius) / (getWidth() - 2 * thumbRadius);
		return Math.max(LOWEST, Math.min(HIGHEST, LOWEST + Math.round(fraction * (HIGHEST - LOWEST))));
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int height = resolveSize(Math.round(thumbRadius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final float y = getHeight() / 2.0f;
		canvas.drawLine(toX(LOWEST), y, toX(HIGHEST), y, linePaint);
		canvas.drawLine(toX(minValue), y, toX(maxValue), y, rangePaint);
		canvas.drawCircle(toX(minValue), y, thumbRadius, thumbPaint);
		canvas.drawCircle(toX(maxValue), y, thumbRadius, thumbPaint);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (!isEnabled())
			return false;

		final int value = toValue(event.getX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; on a tie the one that can move that way.
			final float dMin = Math.abs(event.getX() - toX(minValue));
			final float dMax = Math.abs(event.getX() - toX(maxValue));
			draggingMin = dMin < dMax || (dMin == dMax && value < minValue);
			getParent().requestDisallowInterceptTouchEvent(true);
			// fall through: a tap moves the thumb at once
		case MotionEvent.ACTION_MOVE:
			if (draggingMin && value != minValue && value <= maxValue) {
				minValue = value;
				valuesChanged();
			} else if (!draggingMin && value != maxValue && value >= minValue) {
				maxValue = value;
				valuesChanged();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
