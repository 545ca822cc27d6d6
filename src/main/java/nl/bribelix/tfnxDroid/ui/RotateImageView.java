package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is turned clockwise about its centre by the last direction set, e.g. an
 * arrow drawn pointing up shows the direction of a target relative to the heading.
 */
public class RotateImageView extends ImageView {

	private float direction = 0.0f;

	public RotateImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param degrees clockwise, 0 = as drawn
	 */
	public void setDirection(final float degrees) {
		direction = degrees;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.save();
		canvas.rotate(direction, getWidth() / 2.0f, getHeight() / 2.0f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
