/*
 * Keeps a tab strip in step with one ViewPager, and setViewPager must be called first because
 * building the tabs and restyling them both read the pager and its adapter. The tabs are built
 * once, in setViewPager, as one TextView for each adapter page. The inner PageListener receives
 * the pager's scroll events and writes currentPosition and currentPositionOffset. onDraw reads
 * those two fields to place the underline, and scrollToChild uses the same values to keep the
 * current tab in view. Tab brightness follows the pager's selected item, not the scroll.
 */
package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.bribelix.tfnxDroid.R;

/**
 * Row of tabs, one a page of a ViewPager (the adapter's page titles), that scrolls along with the
 * pager and underlines the current page; a tap on a tab shows its page. The strip takes the
 * pager's page-change listener and passes each event on to the one set here.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Holds one tab for each page, in page order, so child index i is page i; scrollToChild and
	 * onDraw look tabs up by that index.
	 */
	private final LinearLayout tabsContainer;

	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegateListener;

	/**
	 * The page at the left of the current scroll, as the pager reports it; onDraw underlines this
	 * tab.
	 */
	private int currentPosition = 0;
	/**
	 * How far the scroll has moved from currentPosition toward the next page, from 0 up to 1.
	 */
	private float currentPositionOffset = 0f;

	private final Paint indicatorPaint = new Paint();
	/**
	 * 3dp in pixels; at a density of 2 this is 6 px.
	 */
	private final int indicatorHeight;
	private final int tabPadding;

	public PagerSlidingTabStrip(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Stretches the container to the strip's width when the tabs fit, so their weights can
		// share the spare space.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		// Without this a ViewGroup skips onDraw and the underline would never be painted.
		setWillNotDraw(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		indicatorHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()));
		tabPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

		final TypedValue accent = new TypedValue();
		// When the theme does not define the attribute, resolveAttribute returns false and a fixed
		// colour is used instead.
		if (context.getTheme().resolveAttribute(R.attr.colorAccent, accent, true))
			indicatorPaint.setColor(accent.data);
		else
			indicatorPaint.setColor(0xFF33B5E5);
	}

	public void setViewPager(final ViewPager pager) {
		this.pager = pager;
		// The pager's own listener is replaced here; code that needs page events sets its listener
		// through setOnPageChangeListener on the strip.
		pager.setOnPageChangeListener(new PageListener());
		buildTabs();
	}

	public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
		delegateListener = listener;
	}

	private void buildTabs() {
		tabsContainer.removeAllViews();
		final PagerAdapter adapter = pager.getAdapter();
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			// A final copy of i for the click listener, so each tab opens its own page.
			final int position = i;
			final TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					pager.setCurrentItem(position);
				}
			});
			// WRAP_CONTENT with weight 1 shares any spare width equally; when the tabs are wider
			// than the strip there is nothing to share and the strip scrolls.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
		}
		// Puts the underline on the pager's page before any scroll event has arrived.
		currentPosition = pager.getCurrentItem();
		updateTabStyles();
	}

	/**
	 * Reads the pager's current item instead of currentPosition, because during a scroll
	 * currentPosition is the page at the left, not the selected one.
	 */
	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++)
			tabsContainer.getChildAt(i).setAlpha(i == pager.getCurrentItem() ? 1.0f : 0.6f);
	}

	private void scrollToChild(final int position, final float offset) {
		final View tab = tabsContainer.getChildAt(position);
		if (tab == null)
			return;
		// For a tab at left 300 and width 200 with offset 0.5, x is 400 and the strip scrolls to
		// 200; for the first tab the max clamps the scroll to 0.
		final int x = tab.getLeft() + Math.round(offset * tab.getWidth());
		// Keeps the current tab about a tab's width from the left edge.
		scrollTo(Math.max(0, x - tab.getWidth()), 0);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// This is null when there are no tabs or the position is past the last one, and then no
		// line is drawn.
		final View current = tabsContainer.getChildAt(currentPosition);
		if (current == null)
			return;

		float left = current.getLeft();
		float right = current.getRight();

		// Slides the line toward the next tab while the pager scrolls.
		final View next = tabsContainer.getChildAt(currentPosition + 1);
		if (next != null && currentPositionOffset > 0f) {
			// Example: the current tab spans 0..200, the next spans 200..450, and the offset is
			// 0.25, so the line spans 50..262.5.
			left += (next.getLeft() - left) * currentPositionOffset;
			right += (next.getRight() - right) * currentPositionOffset;
		}

		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			scrollToChild(position, positionOffset);
			// Redraws the underline at the new offset.
			invalidate();

			if (delegateListener != null)
				delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(final int position) {
			updateTabStyles();

			if (delegateListener != null)
				delegateListener.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
			// Once the scroll stops, the offset is reset, so the line and the scroll sit exactly
			// on the settled page.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				currentPosition = pager.getCurrentItem();
				currentPositionOffset = 0f;
				scrollToChild(currentPosition, 0);
				invalidate();
			}

			if (delegateListener != null)
				delegateListener.onPageScrollStateChanged(state);
		}
	}
}
