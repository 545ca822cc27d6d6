package nl.bribelix.tfnxDroid.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The range bar of the difficulty and terrain filters: a finger drags the nearer thumb, which
 * stops at the other one, and the listener (the labels) hears it.
 */
@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

	private final int[] heard = new int[2];

	private RangeSeekBar bar() {
		final RangeSeekBar bar = new RangeSeekBar(RuntimeEnvironment.getApplication());
		bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
			@Override
			public void onRangeSeekBarValuesChanged(final int minValue, final int maxValue) {
				heard[0] = minValue;
				heard[1] = maxValue;
			}
		});
		return bar;
	}

	@Test
	public void dragMovesTheNearerThumb() {
		final RangeSeekBar bar = bar();
		new FrameLayout(RuntimeEnvironment.getApplication()).addView(bar);
		bar.measure(View.MeasureSpec.makeMeasureSpec(840, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 840, bar.getMeasuredHeight());
		final float y = bar.getHeight() / 2f;

		// The track runs from one thumb radius (10 px here) in to one from the end: x 420 is 6.
		final long t = SystemClock.uptimeMillis();
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 800, y, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 420, y, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 420, y, 0));
		assertEquals(2, bar.getMinValue());
		assertEquals(6, bar.getMaxValue());
		assertEquals(6, heard[1]);

		bar.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 0, y, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 300, y, 0));
		assertEquals(5, bar.getMinValue());
		assertEquals(5, heard[0]);
		// The min thumb can't pass the max thumb.
		bar.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 700, y, 0));
		assertEquals(5, bar.getMinValue());
		assertEquals(6, bar.getMaxValue());
	}
}
