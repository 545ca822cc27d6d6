/*
 * Shows the stored pocket queries newest first, using a CursorLoader and a CursorAdapter that
 * draws each row's checkmark from the cursor rather than from view state. A tap only writes to the
 * provider, and the Load button's enabled state is recomputed from each cursor the loader
 * delivers. Refresh starts ApiCall to fetch the list. Load queues PqDownloadTask on the app's
 * background runner and closes the activity at once, so the download outlives this fragment.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.cachetask.ContextTask;
import nl.bribelix.tfnxDroid.ui.CheckableRelativeLayout;

/**
 * Lists the rows of CacheProvider.pqsUri. Tapping a row toggles its stored "selected" flag, and
 * Load downloads the selected queries in the background and closes the activity with result code
 * 114.
 */
public class ImportPqFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	
	private PqAdapter adapter;
	private View loadButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.import_pqs, container, false);
		
		view.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	Intent intent = new Intent().setClass(getActivity(), ApiCall.class);
	    		intent.putExtra("call", 5);
	    		startActivityForResult(intent, 112);
	        }});
		loadButton = view.findViewById(R.id.btnLoad);
		loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		return view;
	}
	
	private void finishWithResult() {
		// No data Intent is attached; the chosen rows exist only in the provider's "selected"
		// column. The marker keeps the half-written zips from being imported until the download
		// ends; ImportActivity then offers to import them.
		ContentCache.createDownloadMarker();
		GDAKApp.getInstance().runInBackground(new PqDownloadTask());
		getActivity().setResult(114);
		getActivity().finish();
	}
	
	/**
	 * Walks the whole cursor and stops at the first row whose selected column is 1; a null or
	 * empty cursor means nothing is selected.
	 */
	private boolean hasSelection() {
		Cursor cursor = adapter.getCursor();
		if (cursor == null || !cursor.moveToFirst()) {
			return false;
		}
		
		do {
			if (cursor.getInt(cursor.getColumnIndex("selected")) == 1) {
				return true;
			}
		} while (cursor.moveToNext());
		
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemClickListener(this);
		getLoaderManager().initLoader(-5, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] from = {"_id", "name", "date", "size", "count", "selected"};
		return new CursorLoader(getActivity(), CacheProvider.pqsUri, from, null, null, "date desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The adapter is created on the first load and attached to the list once; later loads only
		// swap in the new cursor.
		if (adapter == null) {
			adapter = new PqAdapter(getActivity());
		}
		
		if (getListAdapter() == null) {
	        setListAdapter(adapter);
		}
		
		adapter.swapCursor(cursor);
		// Recomputed on every load, so the button follows taps once a cursor reflecting them
		// arrives.
		loadButton.setEnabled(hasSelection());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The new value is the opposite of what the row currently shows, which bindView set from
		// the selected column. The row view itself is not changed here.
		boolean newState = !((CheckableRelativeLayout) view).isChecked();

		Uri row = ContentUris.withAppendedId(CacheProvider.pqsUri, id);
		ContentValues values = new ContentValues();
		values.put("selected", newState);
		getActivity().getContentResolver().update(row, values, null, null);
	}
	
	/**
	 * Downloads the zip of every selected pocket query into the pqs folder, then removes the
	 * download marker.
	 */
	private static class PqDownloadTask extends ContextTask {
		@Override
		public void run() {
			try {
				// The query runs when the task runs, so it downloads the rows selected at that
				// moment, matching the flag as the string 1. The class is static, so it holds no
				// reference to the fragment whose activity finishes right after queueing it.
				Cursor c = getContext().getContentResolver().query(CacheProvider.pqsUri, new String[] {"guid", "name"}, "selected=?", new String[] {"1"}, null);
				if (c != null) {
					try {
						while (c.moveToNext()) {
							// Column 0 is guid and column 1 is name, following the projection
							// order. An IOException from any download leaves the loop, so later
							// queries are skipped, yet the finally blocks still close the cursor
							// and clear the marker.
							GroundspeakApi.downloadPocketQuery(c.getString(0), c.getString(1));
						}
					} finally {
						c.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				ContentCache.clearDownloadMarker();
			}
		}
	}

	private class PqAdapter extends CursorAdapter {

		private final DecimalFormat sizeFormat;
		private final SimpleDateFormat dateFormat;
		
		public PqAdapter(Context context) {
			super(context, null, 0);
			// Takes the US number symbols so sizes always use a dot as decimal separator, whatever
			// the device locale.
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			DecimalFormatSymbols symbols = null;
			if (nf instanceof DecimalFormat) { 
			    symbols = ((DecimalFormat) nf).getDecimalFormatSymbols();
			}
			
			sizeFormat = new DecimalFormat("0.00");
			if (symbols != null) {
				sizeFormat.setDecimalFormatSymbols(symbols);
			}
			
			dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView name = view.findViewById(R.id.pqName);
			TextView date = view.findViewById(R.id.pqDate);
			TextView size = view.findViewById(R.id.pqSize);
			TextView number = view.findViewById(R.id.pqNumber);
			
			name.setText(cursor.getString(cursor.getColumnIndex("name")));
			// date holds epoch milliseconds, shown as a day in the device's default time zone.
			date.setText(dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("date")))));
			// Size is stored in bytes and divided by 1048576 with two decimals, so 2621440 shows
			// as 2.50 Mb.
			size.setText(sizeFormat.format(cursor.getInt(cursor.getColumnIndex("size")) / 1048576.0) + " Mb");
			number.setText(cursor.getString(cursor.getColumnIndex("count")));
			((CheckableRelativeLayout) view).setChecked(cursor.getInt(cursor.getColumnIndex("selected")) == 1);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.row_pq, parent, false);
		}
	}
}
