package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with an icon beside its text (android:drawableLeft and the like in the layout), the icon
 * scaled to the height of one line of text, e.g. the travel-bug icon before the count.
 */
public class IconTextView extends TextView {

	public IconTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		fitIcons();
	}

	private void fitIcons() {
		final int size = getLineHeight();
		final Drawable[] icons = getCompoundDrawables();
		for (final Drawable icon : icons) {
			if (icon != null && icon.getIntrinsicHeight() > 0)
				icon.setBounds(0, 0, icon.getIntrinsicWidth() * size / icon.getIntrinsicHeight(), size);
		}
		setCompoundDrawables(icons[0], icons[1], icons[2], icons[3]);
	}
}
