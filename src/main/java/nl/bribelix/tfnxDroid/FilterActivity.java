/*
 * Lets the user choose cache filters and turns them into an SQL-style where clause that the rest
 * of the app reads through static methods. A lazily built static list of Filter objects supplies
 * both the views shown on screen and the clause fragments. The chosen type letters and the
 * assembled clause are cached in static fields and stored in AppPrefs. Saving from the menu
 * rebuilds the clause for the intent's location, stores it and asks the content resolver to update
 * the filtered caches URI. getWhereClause later replaces the TYPEFILTER placeholder with a
 * CacheType condition built from the stored type letters.
 */
package nl.bribelix.tfnxDroid;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.filter.AlwaysCorrectedFilter;
import nl.bribelix.tfnxDroid.filter.AlwaysFlaggedFilter;
import nl.bribelix.tfnxDroid.filter.ContainerFilter;
import nl.bribelix.tfnxDroid.filter.CorrectedFilter;
import nl.bribelix.tfnxDroid.filter.DifficultyFilter;
import nl.bribelix.tfnxDroid.filter.DistanceFilter;
import nl.bribelix.tfnxDroid.filter.FavoritesFilter;
import nl.bribelix.tfnxDroid.filter.Filter;
import nl.bribelix.tfnxDroid.filter.FoundFilter;
import nl.bribelix.tfnxDroid.filter.FtfFilter;
import nl.bribelix.tfnxDroid.filter.LocationMatcher;
import nl.bribelix.tfnxDroid.filter.StatusFilter;
import nl.bribelix.tfnxDroid.filter.TerrainFilter;
import nl.bribelix.tfnxDroid.ui.TypeCheckBox;

public class FilterActivity extends BaseActivity
{
	/**
	 * Container of the type checkboxes. Every loop here skips child 0, and each later child that
	 * is a LinearLayout holds a checkbox as its first child.
	 */
	private LinearLayout typeFilterLayout;
	/**
	 * Built in onCreate from the intent's lat and lon extras, and used as the reference point when
	 * the clause is rebuilt on save.
	 */
	private Location location;

	/**
	 * Passes savedState along to each filter: null on a fresh start, otherwise the bundle the
	 * filters wrote in onSaveInstanceState.
	 */
	private void inflateFilters(LinearLayout parentHolder, Bundle savedState)
	{
		for (Filter filter : getFilters())
		{
			filter.createView(parentHolder, savedState);
		}
	}

	/**
	 * Returns true as soon as one enabled LocationMatcher matches location; before returning,
	 * every enabled LocationMatcher records its check state for that location. Returns false when
	 * none is enabled or none matches. The inner loop reads the filters field directly, which
	 * getFilters has already filled.
	 */
	public static boolean applyLocationFilters(final Location location)
	{
		for (Filter filter : getFilters())
		{
			if (filter.isEnabled() && (filter instanceof LocationMatcher))
			{
				if (((LocationMatcher) filter).matches(location))
				{
					for (Filter filter1 : filters)
					{
						if (filter1.isEnabled() && (filter1 instanceof LocationMatcher))
						{
							filter1.saveCheckState(location);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Shared by all activity instances and built once by getFilters, so the static methods work
	 * even if the activity was never created.
	 */
	private static ArrayList<Filter> filters = null;

	public static void saveWhereFilter(final Location location)
	{
		// The cache is updated first so getWhereClause sees the new clause at once; then the
		// filtered caches URI is notified and the clause is persisted.
		cachedWhereFilter = buildWhereClause(location);
		GDAKApp.getInstance().getContentResolver().update(CacheProvider.filteredCachesUri, null, null, null);
		AppPrefs.putString("PREF_WhereFilter2", cachedWhereFilter);
	}

	private static String buildWhereClause(final Location location)
	{
		// Holds one section per filter kind, indexed by getKind(). A kind outside 0..2 throws
		// inside the try, and that filter is skipped.
		String clause[] = new String[]{"", "", ""};
		Location loc = location;
		String whereClause;

		// Filters still get a location when none is given, at latitude and longitude 0.
		if (loc == null)
		{
			loc = new Location("GDAK");
			loc.setLatitude(0);
			loc.setLongitude(0);
		}

		// loop along all filters to get the section patched in as required
		for (Filter filter : getFilters())
		{
			if (filter.isEnabled())
			{
				try
				{
					// Within a section, fragments are joined with AND; for example, fragments a
					// then b give (a) AND (b).
					whereClause = filter.getWhereClause(loc);
					String orgWhere = clause[filter.getKind()];
					if (orgWhere.length() == 0)
					{
						orgWhere = "(" + whereClause + ")";
					}
					else
					{
						orgWhere += " AND (" + whereClause + ")";
					}
					clause[filter.getKind()] = orgWhere;
				}
				catch (Exception e)
				{
					// A filter whose fragment cannot be built is left out, and the others still
					// apply.
					e.printStackTrace();
				}
			}
		}

		// With sections A (kind 0), B (kind 1) and C (kind 2), the result is (((TYPEFILTER) AND B)
		// OR A') and (C). Here A' is A with every AND turned into OR, including any AND inside a
		// filter's own fragment. Empty sections simply drop their part.
		whereClause = "(TYPEFILTER)";
		if (clause[1].length() > 0)
		{
			// add type filter and 2nd section
			whereClause = "(TYPEFILTER) AND " + clause[1];
		}
		if (clause[0].length() > 0)
		{
			whereClause = "(" + whereClause + ") OR " + clause[0].replace("AND", "OR");
		}
		if (clause[2].length() > 0)
		{
			whereClause = "(" + whereClause + ") and (" + clause[2] + ")";
		}

		return whereClause;
	}

	/**
	 * Resolves the stored clause for a query. Letters F and O are removed first. If fewer than 15
	 * letters remain, TYPEFILTER becomes a CacheType list that always starts with K, so type
	 * filter TM gives CacheType in ('K','T','M'); otherwise it becomes 1=1.
	 */
	public static String getWhereClause()
	{
		int pos;
		String newWhere;
		String whereFilter = getWhereFilter();
		String typeFilter = getTypeFilter().replace("F", "").replace("O", "");

		// build type clause
		newWhere = "";
		if (typeFilter.length() < 15)
		{
			newWhere += "CacheType in ('K";
			for (pos = 0; pos < typeFilter.length(); pos++)
			{
				newWhere += "','" + typeFilter.substring(pos, pos + 1);
			}
			newWhere += "')";
		}
		whereFilter = whereFilter.replace("TYPEFILTER", TextUtils.isEmpty(newWhere) ? "1=1" : newWhere);

		return "(" + whereFilter + ")";
	}

	/**
	 * Returns the highest section of any enabled filter and stops early at 2. Otherwise, a type
	 * filter that is not exactly the full default string raises the result to 1.
	 */
	public static int getFilterLevel()
	{
		int expectedSection = 0;
		for (Filter filter : getFilters())
		{
			if (filter.isEnabled())
			{
				expectedSection = Math.max(expectedSection, filter.getSection());
				if (expectedSection == 2)
				{
					return 2;
				}
			}
		}
		if (!getTypeFilter().equals("TMURIBEZCAVWYGL"))
		{
			expectedSection = 1;
		}
		return expectedSection;
	}

	/**
	 * Null until first read; filled lazily from AppPrefs and overwritten whenever a new clause or
	 * type selection is saved.
	 */
	private static String cachedWhereFilter = null;
	private static String cachedTypeFilter = null;

	private static String getWhereFilter()
	{
		if (cachedWhereFilter == null)
		{
			cachedWhereFilter = AppPrefs.getString("PREF_WhereFilter2", "");
			// A leading " where " of 7 characters is cut off so only the condition remains.
			if (cachedWhereFilter.startsWith(" where "))
			{
				cachedWhereFilter = cachedWhereFilter.substring(7);
			}
			// A stored value without the placeholder, including the empty default, is replaced by
			// the bare placeholder so the type substitution has a target.
			if (!cachedWhereFilter.contains("TYPEFILTER"))
			{
				cachedWhereFilter = "(TYPEFILTER)";
			}
		}
		return cachedWhereFilter;
	}

	private static String getTypeFilter()
	{
		if (cachedTypeFilter == null)
		{
			// Defaults to all fifteen type letters, which getWhereClause and getFilterLevel treat
			// as no type restriction.
			cachedTypeFilter = AppPrefs.getString("PREF_TypeFilter2", "TMURIBEZCAVWYGL");
		}
		return cachedTypeFilter;
	}

	/**
	 * The order of this list is the order in which views are created and in which fragments are
	 * joined within a section.
	 */
	private static List<Filter> getFilters()
	{
		if (filters == null)
		{
			filters = new ArrayList<Filter>();
			filters.add(new FoundFilter());
			filters.add(new StatusFilter());
			filters.add(new DistanceFilter());
			filters.add(new DifficultyFilter());
			filters.add(new TerrainFilter());
			filters.add(new ContainerFilter());
			filters.add(new FavoritesFilter());
			filters.add(new FtfFilter());
			filters.add(new CorrectedFilter());
			filters.add(new AlwaysCorrectedFilter());
			filters.add(new AlwaysFlaggedFilter());
		}
		return filters;
	}

	/**
	 * Concatenates the type letter of each checked box in layout order; children that are not
	 * LinearLayouts are skipped and the loop continues.
	 */
	private String getSelectedTypes()
	{
		String typeFilter = "";
		for (int pos = 1; pos < typeFilterLayout.getChildCount(); pos++)
		{
			if (typeFilterLayout.getChildAt(pos) instanceof LinearLayout)
			{
				TypeCheckBox checkBox = (TypeCheckBox) (((LinearLayout) typeFilterLayout.getChildAt(pos)).getChildAt(0));
				if (checkBox.isChecked())
				{
					typeFilter += checkBox.getType();
				}
			}
		}
		return typeFilter;
	}

	private void initViews()
	{
		typeFilterLayout = findViewById(R.id.typeFilter);
		String typeFilter = getTypeFilter();
		for (int pos = 1; pos < typeFilterLayout.getChildCount(); pos++)
		{
			if (typeFilterLayout.getChildAt(pos) instanceof LinearLayout)
			{
				TypeCheckBox checkBox = (TypeCheckBox) (((LinearLayout) typeFilterLayout.getChildAt(pos)).getChildAt(0));
				checkBox.setChecked(typeFilter.contains(checkBox.getType()));
			}
		}
		// A tap inverts every checkbox and a long tap checks them all. Both loops stop at the
		// first child after index 0 that is not a LinearLayout.
		findViewById(R.id.btnToggleFilter).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (int pos = 1; pos < typeFilterLayout.getChildCount(); pos++)
				{
					if (typeFilterLayout.getChildAt(pos) instanceof LinearLayout)
					{
						AppCompatCheckBox checkBox = (AppCompatCheckBox) (((LinearLayout) typeFilterLayout.getChildAt(pos)).getChildAt(0));
						checkBox.setChecked(!checkBox.isChecked());
					}
					else
					{
						break;
					}
				}
			}
		});
		findViewById(R.id.btnToggleFilter).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				for (int pos = 1; pos < typeFilterLayout.getChildCount(); pos++)
				{
					if (typeFilterLayout.getChildAt(pos) instanceof LinearLayout)
					{
						AppCompatCheckBox checkBox = (AppCompatCheckBox) (((LinearLayout) typeFilterLayout.getChildAt(pos)).getChildAt(0));
						checkBox.setChecked(true);
					}
					else
					{
						break;
					}
				}
				return true;
			}

		});
	}

	@Override
	protected boolean showHomeAsUp()
	{
		return true;
	}

	@Override
	protected void onCreate(final Bundle savedState)
	{
		super.onCreate(savedState);
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.filter_screen);
		initViews();

		LinearLayout parent = findViewById(R.id.llFilters);
		inflateFilters(parent, savedState);

		Bundle extras = getIntent().getExtras();
		// Missing extras read as 0.0.
		double lat = extras.getDouble("lat");
		double lon = extras.getDouble("lon");
		location = new Location("GDAK");
		location.setLatitude(lat);
		location.setLongitude(lon);	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.save, Menu.NONE, R.string.save), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		// The filter objects are static and outlive this activity, so their views are cleared
		// before a later instance creates new ones.
		for (Filter filter : getFilters())
		{
			filter.clearViews();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.save)
		{
			// type filter
			String typeFilter = getSelectedTypes();
			// A type selection is written to AppPrefs and the cache only when it changed.
			if (!typeFilter.equals(getTypeFilter()))
			{
				AppPrefs.putString("PREF_TypeFilter2", typeFilter);
				cachedTypeFilter = typeFilter;
			}

			String newWhere = buildWhereClause(location );
			// When the clause changed, every filter records its check state for the save location.
			if (!newWhere.equals(getWhereFilter()))
			{
				AppPrefs.putString("PREF_WhereFilter2", newWhere);
				cachedWhereFilter = newWhere;
				for (Filter filter : filters)
				{
					filter.saveCheckState(location );
				}
			}
			// This builds and stores the clause again from the location passed in the intent.
			saveWhereFilter(location );
			setResult(RESULT_OK);
			finish();
			return true;
		}
		else if (item.getItemId() == android.R.id.home)
		{
			// The home button leaves both prefs untouched and reports RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		// Uses the static list directly, which onCreate has already filled through inflateFilters.
		for (Filter filter : filters)
		{
			filter.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}
}
