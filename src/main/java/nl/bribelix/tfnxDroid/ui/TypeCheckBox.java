package nl.bribelix.tfnxDroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import nl.bribelix.tfnxDroid.R;

/**
 * Check box that carries the type it stands for, from the layout attribute app:checkType: a cache
 * type letter (e.g. "T") in the type filter, a container name (e.g. "Micro") in the container
 * filter.
 */
public class TypeCheckBox extends AppCompatCheckBox {

	private final String type;

	public TypeCheckBox(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypeCheckBox);
		type = a.getString(R.styleable.TypeCheckBox_checkType);
		a.recycle();
	}

	public String getType() {
		return type;
	}
}
