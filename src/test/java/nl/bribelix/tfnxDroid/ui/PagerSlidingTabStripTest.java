package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The tab strip shows one tab a page and switches pages; the pager's swiping can be turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class PagerSlidingTabStripTest {

	private static class Pages extends PagerAdapter {
		private final String[] titles = { "Summary", "Logs", "Map" };

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return titles[position];
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			final TextView page = new TextView(container.getContext());
			page.setText(titles[position]);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return view == object;
		}
	}

	@Test
	public void tabsFollowThePages() {
		final Context context = RuntimeEnvironment.getApplication();
		final ToggleViewPager pager = new ToggleViewPager(context);
		pager.setAdapter(new Pages());
		final PagerSlidingTabStrip tabs = new PagerSlidingTabStrip(context, null);
		tabs.setViewPager(pager);
		final int[] selected = { -1 };
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				selected[0] = position;
			}
		});

		final LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
		assertEquals(3, strip.getChildCount());
		assertEquals("Logs", ((TextView) strip.getChildAt(1)).getText().toString());

		strip.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, selected[0]);
	}

	@Test
	public void swipingCanBeTurnedOff() {
		final ToggleViewPager pager = new ToggleViewPager(RuntimeEnvironment.getApplication());
		pager.setAdapter(new Pages());
		pager.setSwipeable(false);
		final long t = SystemClock.uptimeMillis();
		assertFalse(pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		pager.setCurrentItem(1);
		assertEquals(1, pager.getCurrentItem());
	}
}
