package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by swipe can be switched off (e.g. while a page needs the drags itself);
 * setCurrentItem still works then.
 */
public class ToggleViewPager extends ViewPager {

	private boolean swipeable = true;

	public ToggleViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeable(final boolean swipeable) {
		this.swipeable = swipeable;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		return swipeable && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		return swipeable && super.onTouchEvent(event);
	}
}
