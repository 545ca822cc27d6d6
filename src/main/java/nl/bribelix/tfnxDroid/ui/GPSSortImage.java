/*
 * An ImageView whose sortType XML attribute picks a SortType by ordinal, which callers read
 * through getType.
 */
package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import nl.bribelix.tfnxDroid.R;

public class GPSSortImage extends ImageView {

	private int sortIndex = 0;

	public enum SortType {
		GPS, NAME_ASC, NAME_DESC, FAV_DESC, FAV_ASC, UPDATE_ASC, UPDATE_DESC, CREATE_ASC, CREATE_DESC, UNDEFINED
	};

	public GPSSortImage(final Context context) {
		super(context);
	}

	public GPSSortImage(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GPSSortImage);

		// In the layout editor the index stays 0, which is GPS.
		if (!isInEditMode())
			sortIndex = a.getInt(R.styleable.GPSSortImage_sortType, 0);
		a.recycle();
	}

	public SortType getType() {
		// The attribute value is used as an ordinal, so 0 is GPS and 9 is UNDEFINED.
		return SortType.values()[sortIndex];
	}

}
