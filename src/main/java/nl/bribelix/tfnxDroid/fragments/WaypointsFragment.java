/*
 * The fragment shows a cache's waypoints and variables in two cursor-backed lists, fed by cursors
 * that the hosting CacheViewerBase activity loads (ids 0, 2, 3 and 4) and reports through onTick.
 * In default order the waypoint list shows the activity's cursor 2. The other sort modes swap in
 * this fragment's own loader -6, whose SQL order is built from lastLocation. Cursors 3 and 4
 * refresh the correction map and the variable list, and together with cursor 2 they can insert one
 * "Virtual Stage" waypoint per load for a corrected code that no listed waypoint has. Context
 * menus on both lists view, edit, delete, navigate to or copy rows, and location updates either
 * redraw distances or re-sort.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.CrossLines;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.Projection;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.VariableEditor;
import nl.bribelix.tfnxDroid.WaypointActivity;
import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.listeners.LocationReceiver;
import nl.bribelix.tfnxDroid.model.CorrectionEntry;
import nl.bribelix.tfnxDroid.model.Substitution;
import nl.bribelix.tfnxDroid.ui.IntPair;

public class WaypointsFragment extends LoadTimeFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, CacheViewerBase.CorrectionsListener, LocationReceiver {

	/**
	 * SORT_DEFAULT shows the activity's cursor 2, and the other two modes use loader -6 ordered by
	 * distance to lastLocation. SORT_DISTANCE follows location updates, while SORT_WAYPOINT keeps
	 * the anchor fixed on a chosen waypoint.
	 */
	private final int SORT_DEFAULT = 0;
	private final int SORT_DISTANCE = 1;
	private final int SORT_WAYPOINT = 2;

	/**
	 * Set once cursor 2 has arrived and cleared by onRefresh; the corrections path creates the
	 * virtual stage only after it is set. virtualStageCreated limits the insert to one per refresh
	 * cycle.
	 */
	private boolean cursorsLoaded = false;
	private boolean virtualStageCreated = false;
	private int sortMode = SORT_DEFAULT;
	/**
	 * Serves both as the origin for each row's distance and bearing and as the anchor of the
	 * loader -6 sort order. In SORT_WAYPOINT it holds the chosen waypoint's position, so rows then
	 * show distances from that waypoint.
	 */
	private Location lastLocation;

	private WaypointAdapter waypointAdapter = null;
	private VariableAdapter variableAdapter;
	/**
	 * Keyed by waypoint code, matched against column 1 of the waypoint rows; it stays null until
	 * the first cursor 3 or 4 tick.
	 */
	private HashMap<String, CorrectionEntry> correctionsByCode = null;
	/**
	 * Computed variable values from the activity, set on attach and by onCorrectionsChanged, read
	 * by VariableAdapter.
	 */
	private ArrayList<Substitution> variableDefs = null;

	/**
	 * Null in layouts without the switch button; there the variable container's visibility follows
	 * the variable count instead.
	 */
	private View switchButton;
	private View variableContainer;
	private ListView variableList;

	/**
	 * The loader is destroyed first so that initLoader builds a new one with the new anchor,
	 * because initLoader would otherwise reuse the existing -6 loader and its old sort order.
	 */
	private void setSortMode(int newSortMode, Location location) {
		getLoaderManager().destroyLoader(-6);
		sortMode = newSortMode;
		// lastLocation is set before the switch because the distance sort order built in onCreateLoader
		// reads it.
		lastLocation = location;

		switch (newSortMode) {
		case SORT_DEFAULT:
			waypointAdapter.swapCursor(((CacheViewerBase)getActivity()).getLoadedCursor(2));
			break;
		default:
			getLoaderManager().initLoader(-6, null, this);
			break;
		}
	}

	/**
	 * Opens WaypointActivity to create a new "Reference Point" waypoint in this cache, with a
	 * freshly generated code and prefilled with the given location and name.
	 */
	private void openReferencePoint(Location location, String name) {
		String code = ((CacheViewerBase)getActivity()).generateWaypointCode();
		String cacheCode = ((CacheViewerBase)getActivity()).getCacheCode();

		Intent intent = new Intent().setClass(getActivity(), WaypointActivity.class);
		
		intent.putExtra("cache", cacheCode);
		intent.putExtra("code", code);
		intent.putExtra("name", name);
		intent.putExtra("type", "Reference Point");
		intent.putExtra("location", location);
		intent.putExtra("from", "Compass");
		startActivity(intent);
	}

	/**
	 * Needs a non-empty waypoint list and at least one correction. It inserts a row only for the
	 * first correction code, in HashMap iteration order, that no listed waypoint uses, then
	 * notifies the cache's waypoints URI so observers reload. For example, with listed codes
	 * "01","02" and corrections for "02","03", only "03" is inserted.
	 */
	private synchronized void createVirtualStage() {
		if (waypointAdapter.getCount() == 0 || correctionsByCode.size() == 0)
			return;
		if (virtualStageCreated)
			return;

		// The flag is set before the insert, so a failed insert is not retried until onRefresh
		// clears it.
		virtualStageCreated = true;

		try {
			for (Map.Entry<String, CorrectionEntry> entry : correctionsByCode
					.entrySet()) {
				if (isUnusedCode(entry.getKey())) {
					ContentValues wp = new ContentValues();
					
					wp.put("cParent",
							((CacheViewerBase)getActivity()).getCacheCode());
					wp.put("cCode", entry.getKey());
					wp.put("cType", "Virtual Stage");

					getActivity().getContentResolver().insert(
							CacheProvider.waypointsUri, wp);

					Uri wps = Uri.withAppendedPath(
							((CacheViewerBase)getActivity()).getCacheUri(),
							"waypoints");
					getActivity().getContentResolver().notifyChange(wps, null);
					break;
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Scans every adapter row and compares column 1 (cCode) exactly; an empty list returns true.
	 * CursorAdapter.getItem moves the shared cursor to each position in turn.
	 */
	private boolean isUnusedCode(String code) {

		for (int i = 0; i < waypointAdapter.getCount(); i++) {
			Cursor c = (Cursor) waypointAdapter.getItem(i);
			String foundCode = c.getString(1);

			if (foundCode.contentEquals(code))
				return false;
		}
		return true;
	}

	/**
	 * Builds loader -6. The column order matters: bindView and the context menu read code, name,
	 * lat, lon and comment as columns 1, 2, 4, 5 and 6. Without a location the sort order is null
	 * and the provider's own order applies.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri = Uri.withAppendedPath(((CacheViewerBase)getActivity())
				.getCacheUri(), "waypoints");

		String[] projection = new String[] { "w.RowId as _id",
				"w.cCode",
				"w.cName",
				"w.cType",
				"w.cLat",
				"w.cLon",
				"m.cComment",
				"w.proximity" };

		String sortOrder = null;

		// Order by the approximate squared distance to the last location
		if (lastLocation != null) {

			// 69.1 approximates miles per degree of latitude, and a longitude difference is scaled
			// by cos(latitude), with latitude/57.3 giving radians. The squared sum rises with
			// distance, so no square root is needed. At latitude 52, cos(0.9075)≈0.616, so a point
			// 0.01° north scores 0.691²≈0.477 and one 0.01° east scores (0.691×0.616)²≈0.181, and
			// the eastern point sorts first.
			sortOrder = "(69.1 * (clat - %f)) * (69.1 * (clat - %f)) +"
					+ "(69.1 * (%f - clon) *" + " %f ) *"
					+ " (69.1 * (%f - clon) *" + " %f )";

			// Locale.US keeps a dot as the decimal separator; a comma locale would break the SQL
			// expression.
			sortOrder = String.format(Locale.US, sortOrder,
					lastLocation.getLatitude(), lastLocation.getLatitude(),
					lastLocation.getLongitude(),
					Math.cos(lastLocation.getLatitude() / 57.3),
					lastLocation.getLongitude(),
					Math.cos(lastLocation.getLatitude() / 57.3));
		}

		return new CursorLoader(getActivity(), baseUri, projection, null, null,
				sortOrder);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both adapters start without a cursor here; their data arrives through onTick or loader
		// -6.
		View view = inflater.inflate(R.layout.fragment_waypoints, container,
				false);
		variableContainer = view.findViewById(R.id.varView);

		final FloatingActionButton addWpButton = view
				.findViewById(R.id.btnAddWP);
		addWpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CacheViewerBase)getActivity()).addWaypoint();

			}
		});

		final FloatingActionButton addVarButton = view
				.findViewById(R.id.btnAddVar);

		addVarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				Intent intent = new Intent(getActivity(), VariableEditor.class);

				String gcCode = ((CacheViewerBase)getActivity()).getCacheCode();
				intent.putExtra("cache", gcCode);
				startActivity(intent);
			}
		});

		switchButton = view.findViewById(R.id.btnSwitch);
		// Only some layouts have the switch button
		if (switchButton != null) {
			switchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Button btn = (Button) v;

					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v
							.getLayoutParams();
					// Flipping ALIGN_PARENT_BOTTOM and ALIGN_PARENT_TOP moves the button to the
					// other edge, and exactly one of the two add buttons stays visible.
					// requestLayout on the parent applies the changed rules.
					if (lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE) {
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
								RelativeLayout.TRUE);
						btn.setText(R.string.wps);
						addVarButton.setVisibility(View.VISIBLE);

						addWpButton.setVisibility(View.GONE);
					} else {
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
								RelativeLayout.TRUE);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
						btn.setText(R.string.vars);
						addVarButton.setVisibility(View.GONE);
						addWpButton.setVisibility(View.VISIBLE);
					}
					v.getParent().requestLayout();
				}
			});
		}

		waypointAdapter = new WaypointAdapter(getActivity());
		setListAdapter(waypointAdapter);

		variableAdapter = new VariableAdapter(getActivity());

		variableList = view.findViewById(R.id.listVars);
		variableList.setAdapter(variableAdapter);

		return view;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Registering as the corrections listener also returns the current substitutions; onDetach
		// unregisters and drops them.
		variableDefs = ((CacheViewerBase)getActivity()).setCorrectionsListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		((CacheViewerBase)getActivity()).setCorrectionsListener(null);
		variableDefs = null;
	}

	@Override
	public void onUpdate(int cursorId, long loadTime) {
		// A reload starting for cursor 2, 3 or 4 empties the lists through onRefresh until the new
		// data ticks in.
		switch (cursorId) {
		case 2:
		case 3:
		case 4:
			onRefresh();
		}
	}

	@Override
	public void onTick(int cursorId, long refreshTime) {
		
		switch (cursorId) {
		// A tick of cursor 0 prompts staleness checks of the waypoint, correction and variable
		// cursors.
		case 0:
			((CacheViewerBase)getActivity()).reloadIfStale(2);
			((CacheViewerBase)getActivity()).reloadIfStale(3);
			((CacheViewerBase)getActivity()).reloadIfStale(4);
			break;
		}

		// Ticks older than the fragment's last load time are ignored.
		if (refreshTime < lastLoadTime)
			return;

		switch (cursorId) {

		case 2:
			// A sorted list shows loader -6's cursor, which follows the waypoints by itself.
			if (waypointAdapter != null && sortMode == SORT_DEFAULT) {
				waypointAdapter.swapCursor(((CacheViewerBase)getActivity())
						.getLoadedCursor(cursorId));
				waypointAdapter.notifyDataSetChanged();
			}
			cursorsLoaded = true;
			// The virtual stage needs both waypoints and corrections, so whichever of cursor 2 or
			// cursors 3/4 arrives second triggers it, through this null check here and
			// cursorsLoaded below.
			if (correctionsByCode != null)
				createVirtualStage();
			break;
		case 4:
			Cursor c = ((CacheViewerBase)getActivity()).getLoadedCursor(cursorId);

			// Without a switch button the variables are only shown when there are any
			if (switchButton == null && variableContainer != null
					&& c != null) {
				variableContainer.setVisibility(c.getCount() > 0 ? View.VISIBLE
						: View.GONE);
			}

			// Cursor 4 falls through to case 3, so new variables also refresh the correction map.
			variableAdapter.swapCursor(c);
			// fall through
		case 3:
			correctionsByCode = ((CacheViewerBase)getActivity()).getCorrectionsByCode();
			if (waypointAdapter != null)
				try {
					waypointAdapter.notifyDataSetChanged();
					if (cursorsLoaded)
						createVirtualStage();
				} catch (Exception e) {
				}

			break;
		}
	}

	@Override
	public void onLocation(Location location) {
		// The default mode only rebinds rows with new distances, and SORT_DISTANCE reruns loader
		// -6 around the new position. SORT_WAYPOINT ignores updates, which keeps its anchor on the
		// chosen waypoint.
		switch (sortMode) {
		case SORT_DEFAULT:
			lastLocation = location;
			waypointAdapter.notifyDataSetChanged();
			break;
		case SORT_DISTANCE:
			lastLocation = location;
			getLoaderManager().restartLoader(-6, null, this);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			Uri baseUri = Uri.withAppendedPath(((CacheViewerBase)getActivity())
					.getCacheUri(), "waypoints");
			// info.id is the row id of whichever list was long-pressed, so both URIs are built and
			// only the one that matches the menu item is used.
			final Uri wpUri = ContentUris.withAppendedId(baseUri, info.id);

			final Uri vrUri = ContentUris.withAppendedId(
					CacheProvider.valuesUri, info.id);

			// A variable row is deleted whatever the waypoint list holds.
			if (item.getItemId() == R.id.delete_var) {
				getActivity().getContentResolver().delete(vrUri, null, null);
				return true;
			}

			// The row shown at that position: the sorted lists come from loader -6, not from the
			// activity's cursor.
			Cursor c = waypointAdapter.getCursor();
			// The method returns false when the waypoint cursor is missing or empty. A position no
			// longer in the cursor consumes the item without acting.
			if (c != null && c.moveToFirst()) {
				if (!c.moveToPosition(info.position)) {
					return true;
				}

				// The row's columns 4 and 5 give the location used by sorting, navigation,
				// projection, intersection and copying.
				Location location = new Location("GDAK");
				location.setLatitude(c.getDouble(4));
				location.setLongitude(c.getDouble(5));
				final String waypointName = c.getString(2);
				final String shortCode = c.getString(1);
				final String gcCode = ((CacheViewerBase)getActivity()).getCacheCode();

				switch (item.getItemId()) {
				// This anchors the distance sort at the pressed waypoint instead of the device
				// position.
				case R.id.sortWp:
					setSortMode(SORT_WAYPOINT, location);
					return true;

				case R.id.view_wp:
					Intent intent = new Intent(getActivity(),
							WaypointActivity.class);
					intent.setData(wpUri);
					intent.putExtra("from", "view");
					intent.putExtra("cache", ((CacheViewerBase)getActivity())
							.getCacheCode());
					startActivity(intent);
					return true;
				case R.id.navigate_wp:
					ContentCache.openNavigation(getActivity(), location,
							waypointName);
					return true;
				case R.id.projection:
					intent = new Intent(getActivity(), Projection.class);
					intent.putExtra("cache", ((CacheViewerBase)getActivity())
							.getCacheCode());
					intent.putExtra("location", location);
					startActivity(intent);
					return true;
				case R.id.edit_wp:
					intent = new Intent(getActivity(),
							WaypointActivity.class);
					intent.setData(wpUri);
					intent.putExtra("from", "view");
					intent.putExtra("edit", "true");

					intent.putExtra("cache", ((CacheViewerBase)getActivity())
							.getCacheCode());
					startActivity(intent);
					return true;
				case R.id.delete_wp:
					// The delete runs on a background thread through the application's resolver.
					// It removes the waypoint row, then the formulas whose cCode and cParent match
					// the code and cache captured before the thread starts.
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							GDAKApp.getInstance().getContentResolver()
									.delete(wpUri, null, null);

							String where = "cCode=? and cParent=?";
							String[] values = new String[] {shortCode, gcCode};
							GDAKApp.getInstance()
									.getContentResolver()
									.delete(CacheProvider.formulasUri,
											where, values);
						}
					});
					t.start();
					return true;
				case R.id.intersection:
					intent = new Intent(getActivity(), CrossLines.class);
					intent.putExtra("location", location);
					intent.putExtra("cache", ((CacheViewerBase)getActivity())
							.getCacheCode());

					startActivity(intent);
					return true;
				case R.id.copy:
					openReferencePoint(location, waypointName);
					return true;
				case R.id.copyOrg:
					// The original coordinates come from the LatOriginal and LonOriginal columns
					// of cache cursor 0. The menu offers this item only when HasCorrected is 1.
					Cursor cur = ((CacheViewerBase)getActivity()).getLoadedCursor(0);
					if (cur != null && cur.moveToFirst()) {

						Location original = new Location("GDAK");

						original.setLatitude(cur.getDouble(cur
								.getColumnIndex("LatOriginal")));
						original.setLongitude(cur.getDouble(cur
								.getColumnIndex("LonOriginal")));
						openReferencePoint(original, waypointName);
					}
					return true;
					
				}
			} else {
				return false;
			}

		} catch (NullPointerException e) {
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The activity's last fix seeds distances before any location update arrives.
		lastLocation = ((BaseActivity)getActivity()).getLastLocation();

		getListView().setOnItemClickListener(this);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// setSortMode needs waypointAdapter, which is created in onCreateView. The saved
		// location replaces the one read from the activity.
		if (savedInstanceState != null) {
			setSortMode(savedInstanceState.getInt("sort"),
					savedInstanceState.getParcelable("location"));
		}
		registerForContextMenu(getListView());

		variableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clicked, int position,
					long id) {
				// A tap opens the variable editor on the values row with the tapped id.
				Uri uri = ContentUris
						.withAppendedId(CacheProvider.valuesUri, id);
				Intent intent = new Intent(getActivity(), VariableEditor.class);
				intent.setData(uri);
				startActivity(intent);
			}
		});

		registerForContextMenu(variableList);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.wp_list_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sortDefault:
			setSortMode(SORT_DEFAULT, ((BaseActivity)getActivity()).getLastLocation());
			return true;
		case R.id.sortDistance:
			setSortMode(SORT_DISTANCE, ((BaseActivity)getActivity()).getLastLocation());
			return true;
		case R.id.addVar:
			Intent intent = new Intent(getActivity(), VariableEditor.class);

			String gcCode = ((CacheViewerBase)getActivity()).getCacheCode();
			intent.putExtra("cache", gcCode);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		((CacheViewerBase)getActivity()).selectWaypoint(id);
		waypointAdapter.notifyDataSetChanged();
		getListView().invalidate();

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This callback and onLoadFinished serve only loader -6, the sorted modes.
		waypointAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		waypointAdapter.swapCursor(data);
	}

	// Adapters
	private class WaypointAdapter extends CursorAdapter {

		/**
		 * The adapter has no cursor and no flags at first, so it does not requery on its own;
		 * cursors are always swapped in from outside.
		 */
		WaypointAdapter(Context context) {
			super(context, null, 0);

		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			// The selected row gets the panel background and text colors, and every other row is
			// transparent with the normal text colors. IntPair.first is used as background and
			// second as text color.
			try {
				IntPair colors;
				final long wpid = c.getLong(c.getColumnIndex("_id"));
				if (((CacheViewerBase)WaypointsFragment.this.getActivity()).getSelectedWaypointId() == wpid) {
					colors = ((CacheViewerBase)WaypointsFragment.this.getActivity()).getPanelColors();
					view.setBackgroundColor(colors.first);
				} else {
					colors = ((CacheViewerBase)WaypointsFragment.this.getActivity()).getTextColors();
					view.setBackgroundColor(Color.TRANSPARENT);
				}

				TextView nameText = view.findViewById(R.id.wpName);
				nameText.setTextColor(colors.second);
				TextView commentText = view
						.findViewById(R.id.wpComment);
				commentText.setTextColor(colors.second);
				TextView codeText = view.findViewById(R.id.wpCode);
				codeText.setTextColor(colors.second);
				TextView distanceText = view
						.findViewById(R.id.txtDistance);
				distanceText.setTextColor(colors.second);
				TextView bearingText = view
						.findViewById(R.id.txtBearing);
				bearingText.setTextColor(colors.second);

				TextView wfLat = view.findViewById(R.id.wpflan);
				wfLat.setTextColor(colors.second);
				TextView wfLon = view.findViewById(R.id.wpflon);
				wfLon.setTextColor(colors.second);

				CorrectionEntry entry = null;

				if (correctionsByCode != null)
					entry = correctionsByCode.get(c.getString(1));

				// This follows cursor position, so in a sorted list whichever row sorts first
				// shows no code.
				if (c.getPosition() == 0) {
					codeText.setText("");
				} else {
					codeText.setText(c.getString(1));
				}

				nameText.setText(c.getString(2));
				commentText.setText(c.getString(6));

				double lat = c.getDouble(4);
				double lon = c.getDouble(5);

				Location ll = new Location("GDAK");
				ll.setLatitude(lat);
				ll.setLongitude(lon);

				// Without a known location the row shows no distance or bearing.
				if (lastLocation == null) {
					distanceText.setText("");
					bearingText.setText("");
				} else {
					// bearingTo ranges from -180 to 180, and adding 360 maps negatives to compass
					// degrees, so -90 becomes 270.
					int bearing = Math.round(lastLocation.bearingTo(ll));
					if (bearing < 0)
						bearing += 360;

					float distance = lastLocation.distanceTo(ll);
					CharSequence disText = ContentCache
							.formatDistance(distance);

					distanceText.setText(disText);
					bearingText.setText(String.format(Locale.US, "%d °", bearing));
				}
				// Corrected coordinates appear only for an enabled correction with this row's
				// code.
				if (entry != null && entry.enabled) {
					wfLat.setVisibility(View.VISIBLE);
					wfLon.setVisibility(View.VISIBLE);
					wfLat.setText(entry.latitude);
					wfLon.setText(entry.longitude);
				} else {
					wfLat.setVisibility(View.GONE);
					wfLon.setVisibility(View.GONE);

				}
			} catch (Exception ex) {
			}
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(R.layout.row_wp, parent, false);
		}
	}

	/**
	 * Binds variable rows, with name, stored value and comment in columns 2, 3 and 4, and adds the
	 * computed value from variableDefs.
	 */
	private class VariableAdapter extends CursorAdapter {

		VariableAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(R.layout.row_var, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			TextView nameText = view.findViewById(R.id.textName);
			TextView newValueText = view
					.findViewById(R.id.textNameValue);
			TextView valueText = view.findViewById(R.id.textValue);
			TextView commentText = view.findViewById(R.id.textComment);

			String key = c.getString(2);
			String newValue = null;

			// When names repeat, the last matching substitution wins.
			if (variableDefs != null) {
				for (int i = 0; i < variableDefs.size(); i++) {
					Substitution s = variableDefs.get(i);
					if (s.name.contentEquals(key)) {
						newValue = s.value;
					}
				}
			}

			nameText.setText(key);

			String value = c.getString(3);

			String finalText = null;
			// The computed value shows in parentheses only when it differs from the stored value
			// and is an integer. A stored "x" with a computed "42" shows "(42)", while an equal or
			// non-integer result leaves the field blank.
			if (newValue != null && !newValue.contentEquals(value)) {
				if (ContentCache.isInteger(newValue)) {
					finalText = String.format("(%s)", newValue);
				}
			}
			if (finalText != null) {
				newValueText.setText(finalText);
			} else {
				newValueText.setText("");
			}
			valueText.setText(c.getString(3));
			commentText.setText(c.getString(4));
		}
	}

	@Override
	public void onRefresh() {
		// Clearing both flags lets the next cursor 2 and cursor 3/4 ticks create a virtual stage
		// again.
		cursorsLoaded = false;
		virtualStageCreated = false;
		waypointAdapter.swapCursor(null);
		variableContainer.setVisibility(View.GONE);
		variableAdapter.swapCursor(null);
	}

	@Override
	public void onCorrectionsChanged(ArrayList<Substitution> substitutions) {
		// The rebind makes the variable rows show the new computed values.
		variableDefs = substitutions;
		if (variableAdapter != null)
			variableAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The sort mode and its anchor location are restored in onActivityCreated.
		outState.putInt("sort", sortMode);
		outState.putParcelable("location", lastLocation);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		MenuInflater inflater = getActivity().getMenuInflater();
		// The variable menu takes its header from activity cursor 4, and the waypoint menu reads
		// the adapter's cursor so that sorted lists get the right row.
		if (v.getId() == R.id.listVars) {
			inflater.inflate(R.menu.var_item_menu, menu);

			Cursor c = ((CacheViewerBase)getActivity()).getLoadedCursor(4);
			c.moveToPosition(info.position);
			menu.setHeaderTitle(c.getString(2));
		} else {
			inflater.inflate(R.menu.wp_item_menu, menu);
			Cursor c = waypointAdapter.getCursor();
			c.moveToPosition(info.position);

			menu.setHeaderTitle(c.getString(2));
			// A row with id -1 is not a stored waypoint row, so view, edit and delete are hidden
			// for it. It keeps copy, and keeps copyOrg only when cache cursor 0 reports
			// HasCorrected as 1.
			if (info.id == -1) {
				menu.findItem(R.id.view_wp).setVisible(false);
				menu.findItem(R.id.delete_wp).setVisible(false);
				menu.findItem(R.id.edit_wp).setVisible(false);

				Cursor k = ((CacheViewerBase)getActivity()).getLoadedCursor(0);

				if (k != null && k.moveToFirst()) {
					int hasCorrected = k.getInt(k
							.getColumnIndex("HasCorrected"));
					if (hasCorrected != 1)
						menu.findItem(R.id.copyOrg).setVisible(false);
				} else {
					menu.findItem(R.id.copyOrg).setVisible(false);
				}

			} else {
				// Stored waypoints offer no copy items.
				menu.findItem(R.id.copy).setVisible(false);
				menu.findItem(R.id.copyOrg).setVisible(false);
			}
			if (AppPrefs.getDefaultNav().equals("<none>"))
				menu.findItem(R.id.navigate_wp).setVisible(false);
		}

	}
}
