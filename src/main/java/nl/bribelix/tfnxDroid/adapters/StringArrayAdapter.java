/*
 * Shows a String array in simple_list_item_1 rows, and getView sets each row's text from the array
 * given to the constructor.
 */
package nl.bribelix.tfnxDroid.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class StringArrayAdapter extends ArrayAdapter<String> {

	private final String[] items;

	public StringArrayAdapter(Context context, String[] items) {
		super(context, android.R.layout.simple_list_item_1, items);
		this.items = items;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);

		// The cast works because the root of simple_list_item_1 is a TextView.
		TextView textView = (TextView) row;

		textView.setText(items[position]);
		return textView;
	}

}
