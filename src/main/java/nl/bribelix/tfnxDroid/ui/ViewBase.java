package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the app's hand-drawn views: the three View constructors, so that they can be built in
 * code and inflated from layouts.
 */
public abstract class ViewBase extends View {

	public ViewBase(final Context context) {
		super(context);
	}

	public ViewBase(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewBase(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
}
