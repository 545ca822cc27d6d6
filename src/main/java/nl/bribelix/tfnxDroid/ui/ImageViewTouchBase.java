package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that places its image through a matrix: a base matrix from the display type (the
 * image centred, scaled down to fit if bigger), and on top of it a zoom and pan of its own, kept
 * so that the image covers the view or stays centred where it is smaller.
 */
public class ImageViewTouchBase extends ImageView {

	public enum DisplayType {
		/** The image at its own size, centred. */
		NONE,
		/** Scaled down to fit the view when bigger than the view; smaller images keep their size. */
		FIT_IF_BIGGER
	}

	/**
	 * Largest zoom on top of the base matrix.
	 */
	protected static final float MAX_ZOOM = 4.0f;

	private DisplayType displayType = DisplayType.NONE;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];

	public ImageViewTouchBase(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setDisplayType(final DisplayType type) {
		displayType = type;
		resetZoom();
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor sets an android:src before the matrices exist.
		if (zoomMatrix != null)
			resetZoom();
	}

	@Override
	public void setImageResource(final int resId) {
		super.setImageResource(resId);
		resetZoom();
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed)
			resetZoom();
	}

	private void resetZoom() {
		zoomMatrix.reset();
		updateBaseMatrix();
		applyMatrix();
	}

	private void updateBaseMatrix() {
		baseMatrix.reset();
		final Drawable d = getDrawable();
		final float viewWidth = getWidth(), viewHeight = getHeight();
		if (d == null || viewWidth == 0 || viewHeight == 0)
			return;

		final float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		float scale = 1.0f;
		if (displayType == DisplayType.FIT_IF_BIGGER)
			scale = Math.min(1.0f, Math.min(viewWidth / w, viewHeight / h));

		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((viewWidth - w * scale) / 2, (viewHeight - h * scale) / 2);
	}

	private void applyMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(zoomMatrix);
		setImageMatrix(displayMatrix);
	}

	/**
	 * @return the zoom on top of the base matrix, 1 = as placed by the display type
	 */
	protected float getZoom() {
		zoomMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Zooms by a factor about a point of the view, within 1..MAX_ZOOM.
	 */
	protected void zoomBy(final float factor, final float focusX, final float focusY) {
		final float zoom = getZoom();
		final float target = Math.max(1.0f, Math.min(MAX_ZOOM, zoom * factor));
		zoomMatrix.postScale(target / zoom, target / zoom, focusX, focusY);
		keepInView();
	}

	protected void panBy(final float dx, final float dy) {
		zoomMatrix.postTranslate(dx, dy);
		keepInView();
	}

	/**
	 * Moves the image back so that it covers the view on each axis where it is bigger than the
	 * view, and centres it on each axis where it is smaller.
	 */
	private void keepInView() {
		final Drawable d = getDrawable();
		if (d == null) {
			applyMatrix();
			return;
		}
		final RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(zoomMatrix);
		displayMatrix.mapRect(rect);

		zoomMatrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
		applyMatrix();
	}

	private static float correction(final float start, final float end, final float size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
