package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Compass image (rose or needle, from the layout's src) turned against the direction set: given
 * the heading, the rose's north stays pointing north.
 */
public class Rose extends RotateImageView {

	public Rose(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param degrees clockwise; the image turns the other way by as much
	 */
	@Override
	public void setDirection(final float degrees) {
		super.setDirection(-degrees);
	}
}
