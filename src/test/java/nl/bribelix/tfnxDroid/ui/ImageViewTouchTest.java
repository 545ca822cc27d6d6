/*
 * Places an image in an ImageViewTouch of fixed size and reads the image's on-screen rectangle
 * after each zoom or pan. The test checks that both are clamped: no image edge moves inside the
 * view, zoom never drops below the fitted size and never exceeds 4.
 */
package nl.bribelix.tfnxDroid.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The zoom screen's image (issue 5): zooming and panning stay within the image and the zoom
 * limits.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewTouchTest {

	/**
	 * An exact measure and layout give the view its size, from which the fitted image matrix is
	 * computed.
	 */
	private ImageViewTouch view(final int width, final int height, final Bitmap image) {
		final ImageViewTouch view = new ImageViewTouch(RuntimeEnvironment.getApplication(), null);
		view.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
		view.setImageBitmap(image);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		return view;
	}

	/**
	 * Maps the drawable's own bounds through a copy of the image matrix, giving where the image
	 * lies in view coordinates.
	 */
	private static RectF placed(final ImageViewTouch view) {
		final RectF rect = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
		new Matrix(view.getImageMatrix()).mapRect(rect);
		return rect;
	}

	@Test
	public void zoomAndPanStayWithinTheView() {
		final ImageViewTouch view = view(400, 400, Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		// The 400 x 400 image fits the view exactly at zoom 1. Doubling around the centre (200,
		// 200) makes it span -200 to 600. A further pan of 500 would move its left edge to 450, so
		// the edge is held at 0.
		view.zoomBy(2, 200, 200);
		assertEquals(new RectF(-200, -200, 600, 600), placed(view));
		view.panBy(150, 0);
		assertEquals(new RectF(-50, -200, 750, 600), placed(view));
		// No further than the image's edge.
		view.panBy(500, 0);
		assertEquals(new RectF(0, -200, 800, 600), placed(view));
		// Not below the fitted size, nor above the largest zoom.
		view.zoomBy(0.1f, 200, 200);
		assertEquals(new RectF(0, 0, 400, 400), placed(view));
		view.zoomBy(100, 200, 200);
		assertEquals(4.0f, view.getZoom(), 0.001f);
	}
}
