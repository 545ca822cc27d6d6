/*
 * Turns touch events into zoom and pan calls on ImageViewTouchBase. Every event goes to the scale
 * detector first and then to the gesture detector, so onScroll can see whether a pinch is running.
 */
package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Zoomable image: pinch to zoom, drag to pan, double tap to zoom in two steps and back out.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ImageViewTouch(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(final ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(final MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
				// Drags are ignored during a pinch. The scroll distance is the previous minus the
				// current position, so it is negated to move the image with the finger.
				if (!scaleDetector.isInProgress())
					panBy(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onDoubleTap(final MotionEvent e) {
				// 1 -> 2 -> 4 -> back to 1
				final float zoom = getZoom();
				// A pinched zoom of 3 doubles to 6, which zoomBy caps at 4.
				zoomBy(zoom >= MAX_ZOOM ? 1.0f / zoom : 2.0f, e.getX(), e.getY());
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Returning true keeps the rest of each gesture coming to this view.
		return true;
	}
}
