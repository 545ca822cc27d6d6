/*
 * A RelativeLayout that behaves as one Checkable by forwarding its checked state to the Checkable
 * views below it. Those views are collected once, when inflation finishes, so children added later
 * are not included. setChecked makes every collected view agree with this layout, while toggle
 * flips each view on its own.
 */
package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private boolean checked;

	private List<Checkable> checkables;

	public CheckableRelativeLayout(final Context context, final int i) {
		super(context);
		initState(null);
	}

	public CheckableRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initState(attrs);
	}

	public CheckableRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initState(attrs);
	}

	private void initState(final AttributeSet attrs) {
		checked = false;
		checkables = new ArrayList<Checkable>(5);
	}

	/**
	 * Depth-first walk; a view that is both Checkable and a ViewGroup is added, and its children
	 * are searched too.
	 */
	private void collectCheckables(final View v) {
		if (v instanceof Checkable)
			checkables.add((Checkable) v);

		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup) v;
			final int cnt = g.getChildCount();
			for (int i = 0; i < cnt; i++)
				collectCheckables(g.getChildAt(i));
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The walk starts at the children, so this layout, itself Checkable, never ends up in its
		// own list, where setChecked would call itself again.
		final int cnt = getChildCount();
		for (int i = 0; i < cnt; i++)
			collectCheckables(getChildAt(i));
	}

	@Override
	public void setChecked(final boolean checked) {
		this.checked = checked;

		for (final Checkable c : checkables)
			c.setChecked(checked);
	}

	@Override
	public void toggle() {
		checked = !checked;

		// Each child flips its own state, so a child already out of step with this layout stays
		// out of step; setChecked brings them all back in line.
		for (final Checkable c : checkables)
			c.toggle();
	}
}
