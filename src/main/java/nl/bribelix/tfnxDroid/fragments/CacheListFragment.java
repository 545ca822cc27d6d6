/*
 * Shows the stored caches as a list, loaded from the cache content provider through a cursor
 * loader with id -1. The query joins an optional text filter with the where clause kept by
 * FilterActivity, and it is sorted by SortPref relative to the tracked location. Startup, refresh,
 * resetList and setFilter all start or restart that same loader, and onLoadFinished receives its
 * result. onLoadFinished creates the adapter on the first result, restores any saved scroll
 * position, and updates the title and the static count. When the activity shows a cache itself,
 * that first load also opens the first row. A click opens a cache, or in flag mode flips that
 * cache's UserFlag through the provider.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import nl.bribelix.tfnxDroid.CacheListActivity;
import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.CacheViewerMain;
import nl.bribelix.tfnxDroid.FilterActivity;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.LocationTracker;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.adapters.CacheListAdapter;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.sort.SortPref;

public class CacheListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	/**
	 * loading is true from onCreateLoader until onLoadFinished ends. loaded becomes true on the
	 * first finished load, and from then on setFilter restarts the loader itself instead of only
	 * storing the text.
	 */
	private boolean loading;
	private boolean loaded;
	/**
	 * -1 means there is no scroll position to restore. onActivityCreated sets it from saved state,
	 * and onLoadFinished uses it once and then clears it.
	 */
	private int listPos = -1;
	private int listTop;
	private final LocationTracker locator = LocationTracker.getInstance();

	private CacheListAdapter cacheAdapter = null;
	/**
	 * These three are static, so every instance shares them and they outlive a recreated fragment.
	 */
	static private boolean flagMode = false;
	static private boolean hasData=false;
	static private int cacheCount=0;

	/**
	 * Detaching the adapter makes the next onLoadFinished attach cacheAdapter again, because
	 * getListAdapter() is then null. refresh(false) reloads without reapplying location filters.
	 */
	public void resetList() {
		setListAdapter(null);
		refresh(false);
	}

	/**
	 * Substring that onCreateLoader matches against Code, Name and OwnerName. Null or empty means
	 * no text condition.
	 */
	public String filter;

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		loading = true;
		final String[] PROJECTION = new String[] { "RowId as _id",
				"Code", "Name", "Latitude",
				"Longitude", "CacheType",
				"Found", "Status",
				"HasCorrected", "IsOwner",
				"UserFlag", "FavPoints",
				"difficulty", "terrain",
				"Container", "HasTravelBug",
				"NumTravelBug",

		};

		String whereFilter = null;
		String[] whereFilterArgs = null;
		// For filter "ab", the value "%ab%" is bound to all three placeholders. Any % or _ typed
		// by the user acts as a LIKE wildcard.
		if (!TextUtils.isEmpty(filter)) {
			whereFilter = "(Code like ? or Name like ? or OwnerName like ?)";
			String filterValue = "%" + filter + "%";
			whereFilterArgs = new String[]{filterValue, filterValue, filterValue};
		}
		String bottomFilter = FilterActivity.getWhereClause();
		if (!TextUtils.isEmpty(bottomFilter)) {
			if (whereFilter != null) {
				// The FilterActivity clause is wrapped in parentheses so its own "or" terms cannot
				// bind with the text clause. It is pasted in as-is, while the three bound
				// arguments belong only to the text clause.
				whereFilter += " and (" + bottomFilter + ")";
			} else {
				whereFilter = bottomFilter;
			}
		}

        // The order depends on the current location, so a restart after the location changes also
        // re-sorts the list.
        String sortOrder = SortPref.getOrderClause(locator.getLocation());

		return new android.support.v4.content.CursorLoader(getActivity(), CacheProvider.cachesUri, PROJECTION, whereFilter,
				whereFilterArgs, sortOrder);
	}

	@SuppressLint("NewApi")
	public void openCache(final long cacheId) {
		// In a two-pane activity the cache opens in place, and the adapter records the id so the
		// row can be marked. Otherwise CacheViewerMain is started with the caches/<id> URI, and
		// exceptions from the launch are only printed.
		if (((CacheListActivity) getActivity()).showsCache()) {
			cacheAdapter.setSelectedCacheId(cacheId);
			((CacheViewerBase) getActivity()).openCache(cacheId);
		} else {
			try {
				Intent launchIntent = new Intent();
				launchIntent.setClass(getActivity(), CacheViewerMain.class);
				launchIntent.setData(ContentUris.withAppendedId(
						CacheProvider.cachesUri, cacheId));
				startActivity(launchIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updateLocation(Location l) {
		locator.setLocation(l, this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}


	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		try {

			// cacheAdapter is still null if the loader resets before any load has finished. The
			// NullPointerException is swallowed, and hasData then keeps its old value.
			cacheAdapter.swapCursor(null);
			hasData=false;
		} catch (NullPointerException e) {

		}

	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		loaded = true;
		boolean callOpen = false;
		// The adapter is created only on the first finished load, so callOpen can be true only
		// then.
		if (cacheAdapter == null) {
			cacheAdapter = new CacheListAdapter(
					(CacheListActivity) getActivity());
			callOpen = ((CacheListActivity) getActivity()).showsCache();
		}

		if (getListAdapter() == null) {
			setListAdapter(cacheAdapter);
		}

		cacheAdapter.swapCursor(data);
		// listPos and listTop come from onSaveInstanceState. Resetting listPos to -1 stops later
		// reloads from jumping back to that position.
		if (listPos != -1) {
			getListView().setSelectionFromTop(listPos, listTop);
			listPos = -1;
		}
		hasData=data!=null;
		// Example: a result of 42 rows sets cacheCount to 42 and the title to "42 caches.".
		// getCacheCount reads the same static value.
		cacheCount=cacheAdapter.getCount();

		if (getActivity() != null) {
			getActivity().setTitle(cacheCount+ " caches.");
		}
		// on first load, open the first cache when nothing is selected yet
		if (callOpen) {
			// -1 means nothing is selected yet. For an empty cursor, moveToFirst fails, the id
			// stays -1, and nothing is opened.
			if (cacheAdapter.getSelectedCacheId() == -1) {
				if (data != null)
					if (data.moveToFirst()) {
						cacheAdapter.setSelectedCacheId(data.getLong(data
								.getColumnIndex("_id")));
					}
				if (cacheAdapter.getSelectedCacheId() != -1) {

					openCache(cacheAdapter.getSelectedCacheId());
				}
			}
		}
		loading = false;

        assert getActivity() != null;
        // setFilter raises filterChanged, so the activity hears once the filtered result has
        // arrived.
        if(((CacheListActivity)getActivity()).filterChanged)
            ((CacheListActivity)getActivity()).onFilterLoaded();

	}

	/**
	 * Scans the cursor for the row whose column 0 (_id) equals the selected id. If the third row
	 * matches, pos is 2. An empty cursor throws CursorIndexOutOfBoundsException, and a missing
	 * adapter or cursor throws NullPointerException; both are swallowed, so nothing moves.
	 */
	public void scrollToCurrent() {
		int pos = 0;


		try {
			Cursor c = cacheAdapter.getCursor();

			c.moveToFirst();
			do{
				if (c.getLong(0) == cacheAdapter.getSelectedCacheId())
					break;
				pos++;
			}
			while (c.moveToNext());


			// If the row at pos is on screen, only a redraw is requested; otherwise the list
			// jumps to pos.
			if(getListView().getChildAt(pos - getListView().getFirstVisiblePosition())!=null){
				cacheAdapter.notifyDataSetChanged();
			}
			else
				getListView().setSelection(pos);

		}catch(NullPointerException e){}  catch(CursorIndexOutOfBoundsException  e){ } ;




	}


	public Location getLocation() {
		return locator.getLocation();

	}

	public boolean isLoading() {
		return loading;
	}

	public CacheListAdapter getAdapter() {
		return cacheAdapter;
	}

	public boolean isFlagMode() {
		return flagMode;
	}

	public void disableFlagMode() {
		flagMode = false;
	}

	public void toggleFlagMode() {
		flagMode = !flagMode;
	}

	public boolean hasData() {
		return hasData;
	}
	public int getCacheCount(){return cacheCount;}


	/**
	 * Returns early when the text equals the current filter, or when there is no filter and the
	 * new text is empty. Before the first load, only the field changes, and the initial
	 * onCreateLoader picks it up.
	 */
	public void setFilter(String filter) {
		if ((this.filter != null && filter.equals(this.filter))
				|| (this.filter == null && TextUtils.isEmpty(filter)))
			return;
		this.filter = filter;

        ((CacheListActivity) getActivity()).filterChanged = true;

		if (loaded) {
			// start the loader, or restart it if it already exists

			if (getLoaderManager().getLoader(-1) == null) {
				getLoaderManager().initLoader(-1, null, this);
			} else {
				getLoaderManager().restartLoader(-1, null, this);
			}

		}
	}

	public void refresh(final boolean checkLocation) {

		final CacheListFragment fragment = this;
		// The work runs on the UI thread, so callers on any thread may use this. With checkLocation
		// true, the location filter is saved before the loader restarts, so the new where clause
		// applies.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				// Any exception from the filter or loader calls is swallowed, so a failed refresh
				// leaves the current list in place.
				try {


					if (checkLocation) {
						if (FilterActivity.applyLocationFilters(locator.getLocation())) {
							FilterActivity.saveWhereFilter(locator.getLocation());
						}
					}
					if (fragment.getLoaderManager()
							.getLoader(-1) == null) {
						fragment.getLoaderManager().initLoader(-1, null, fragment);
					} else {
						fragment.getLoaderManager().restartLoader(-1, null, fragment);
					}
				} catch (Exception e) {

				}

			}
		});
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The hosting activity must implement AbsListView.OnScrollListener and
        // View.OnTouchListener, or these casts throw.
        getListView().setOnScrollListener((AbsListView.OnScrollListener) getActivity());

        getListView().setOnItemClickListener(this);

		getListView().setFastScrollEnabled(true);

		getListView().setOnTouchListener((View.OnTouchListener) getActivity());
		registerForContextMenu(getListView());
		// On a fresh start with no tracked location, the app's current location is seeded first.
		// The where filter is saved for it before initLoader, so the first query already uses it.
		if (savedInstanceState == null) {
			if (locator.getLocation() == null) {
				locator.setLocation(GDAKApp.getInstance().getCurrentLocation(), this);
				FilterActivity.saveWhereFilter(locator.getLocation());
			}
		} else {
			listPos = savedInstanceState.getInt("LIST_POS");
			listTop = savedInstanceState.getInt("LIST_TOP");
		}
		// initLoader reuses an existing loader with id -1 instead of creating a new query.
		getLoaderManager().initLoader(-1, null, this);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();


        // Removes the listeners set in onActivityCreated, so the old list view no longer calls
        // into the activity.
        getListView().setOnScrollListener(null);
		getListView().setOnTouchListener(null);
        getListView().setOnItemClickListener(null);

	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the first visible position and that row's top offset in pixels. The offset is 0
        // when the list has no child views.
        outState.putInt("LIST_POS", getListView().getFirstVisiblePosition());
        View firstRow = getListView().getChildAt(0);
        outState.putInt("LIST_TOP", firstRow != null ? firstRow.getTop() : 0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.cache_list_item, menu);
    }

    /**
     * Deletes the pressed cache (caches/<id>); the provider's change notice reloads the list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_cache) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            getActivity().getContentResolver().delete(ContentUris.withAppendedId(CacheProvider.cachesUri, info.id), null, null);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            final long id) {

        if (!flagMode) {
            openCache(id);
        } else {
            // flag mode: toggle the user flag of the clicked cache
            final Uri uri = ContentUris.withAppendedId(CacheProvider.cachesUri, id);
            // Flag mode reads the current UserFlag on the calling thread. A null cursor means
            // nothing changes.
            Cursor c = GDAKApp.getInstance().getContentResolver()
                    .query(uri, new String[]{"UserFlag"}, null, null, null);
            if (c != null) {
                c.moveToFirst();
                // 1 - value flips the flag: 0 becomes 1 and 1 becomes 0.
                int newFlagValue = 1 - c.getInt(c.getColumnIndex("UserFlag"));
                c.close();
                final ContentValues cv = new ContentValues();
                cv.put("UserFlag", newFlagValue);
                // Only the write runs on a new thread. The read has already finished above.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        GDAKApp.getInstance().getContentResolver()
                                .update(uri, cv, null, null);

                    }
                }).start();
            }

        }
    }


}
