/*
 * Builds a "Container in (...)" SQL condition from a set of type checkboxes inflated from a layout
 * resource. Checked states are stored in preferences as the toString of a FilterItem list, for
 * example "[3|A|true, 4|B|false]", and loadItems parses that back. readItems and mapChildrenByType
 * walk containerLayout, so they need fillView to have run first. getWhereClause catches the
 * NullPointerException they throw without a view and falls back to the stored items. fillView and
 * saveCheckState both write the list under the same preference key.
 */
package nl.bribelix.tfnxDroid.filter;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.ui.TypeCheckBox;

public class ContainerFilter extends Filter {

	private ArrayList<FilterItem> items = null;
	private RelativeLayout containerLayout;

	public ContainerFilter() {
		loadItems();
	}

	private void loadItems() {
		// An empty preference leaves items untouched. Any parse failure resets items to null.
		String itemString = AppPrefs.getString("PREF2" + getTitle()
				+ "Values", "");
		if (itemString.length() > 0) {
			items = new ArrayList<FilterItem>();
			try {
				// The outer brackets of the list's toString are cut off before splitting on
				// commas. The space after each comma ends up in front of the id, which trim
				// removes.
				String strings[] = itemString.substring(1, itemString.length() - 1)
						.split(",");
				for (String item : strings) {
					String splitted[] = item.split("\\|");
					items.add(new FilterItem(Integer.parseInt(splitted[0].trim()), 
                            splitted[1], Boolean.parseBoolean(splitted[2].trim())));
				}
			} catch (Exception e) {
				e.printStackTrace();
				items = null;
			}
		}
	}

	/**
	 * Collects the live state of each TypeCheckBox child in child order and skips other views. It
	 * throws NullPointerException while containerLayout is unset.
	 */
	private ArrayList<FilterItem> readItems() {
		ArrayList<FilterItem> items = new ArrayList<FilterItem>();
		for (int i = 0, len = containerLayout.getChildCount(); i < len; ++i) {
			View child = containerLayout.getChildAt(i);
			if (child instanceof TypeCheckBox) {
				TypeCheckBox box = (TypeCheckBox) child;
				items.add(new FilterItem(box.getId(), box.getType(), box
						.isChecked()));
			}
		}
		return items;
	}

	/**
	 * If two boxes share a type, the later child replaces the earlier one in the map.
	 */
	private Map<String, TypeCheckBox> mapChildrenByType() {
		Map<String, TypeCheckBox> boxMap = new HashMap<String, TypeCheckBox>();
		for (int i = 0, len = containerLayout.getChildCount(); i < len; ++i) {
			View child = containerLayout.getChildAt(i);
			if (child instanceof TypeCheckBox) {
				boxMap.put(((TypeCheckBox) child).getType(),
						(TypeCheckBox) child);
			}
		}
		return boxMap;
	}

	@Override
	protected String getTitle() {
		return "Container";
	}

	@Override
	public String getWhereClause(Location location) {
		// Stored items are reloaded on every call, but the live boxes still win whenever the view
		// exists.
		loadItems();
        ArrayList<FilterItem> containers;
        try {
            containers = readItems();
        } catch (NullPointerException ex) {
            if (items == null)
                loadItems();
            // Nothing stored: the layout's defaults, all boxes unchecked.
            containers = (items == null) ? new ArrayList<FilterItem>() : items;
        }

        StringBuilder builder = new StringBuilder();
        // The leading empty literal keeps the list valid when nothing is checked. With A and B
        // checked the result is "Container in ('', 'A', 'B')". With none checked it is "Container
        // in ('')".
        builder.append("Container in (''");
        for (FilterItem item : containers) {
            if (item.isChecked())
                builder.append(", '").append(item.getType()).append('\'');
        }
        builder.append(')');
        return builder.toString();
	}

    @Override
    protected void fillView(LinearLayout layout, Bundle applicationState) {
        LayoutInflater.from(layout.getContext()).inflate(R.layout.filter_container, layout);
        containerLayout = layout.findViewById(R.id.filterContainers);

        // With nothing stored, the layout's own initial checked states become the item list and
        // are set back on each box found by id.
        if (items == null) {
            items = readItems();
            for (FilterItem item : items) {
                ((TypeCheckBox) containerLayout.findViewById(item
                        .getId())).setChecked(item.isChecked());
            }
        } else {
            Map<String, TypeCheckBox> boxMap = mapChildrenByType();
            // Stored types that have no matching box in the inflated layout are removed. The other
            // boxes get their stored state.
            for (Iterator<FilterItem> it = items.iterator(); it.hasNext(); ) {
                FilterItem item = it.next();
                TypeCheckBox checkBox = boxMap.get(item.getType());
                if (checkBox == null)
                    it.remove();
                else
                    checkBox.setChecked(item.isChecked());
            }
        }
        // Writes the reconciled list back so that dropped types also leave the preference.
        AppPrefs.putString("PREF2" + getTitle() + "Values", items.toString());
    }

    @Override
	public int getKind() {
		return 1;
	}

	@Override
	public void saveCheckState(Location location) {
		// Needs the view, because readItems dereferences containerLayout.
		items = readItems();
		AppPrefs.putString("PREF2" + getTitle() + "Values", items.toString());
		super.saveCheckState(location);
	}
}
