/*
 * Shows the stored logs from the logs content provider and lets the user select, delete, export
 * and send them. Selection is kept in the provider's "selected" column, which item clicks toggle;
 * the loader callback hands each new cursor to the adapter and tells the host LogListActivity
 * whether any row is selected. Delete, export and send all walk the adapter's cursor for the
 * selected rows. Export appends CSV lines to geocaching_visits.txt in the base folder and sets
 * each row's "exported" flag, which the delete, export and send confirmations then check. The
 * adapter only exists after the first onLoadFinished, so code that reads its cursor expects a load
 * to have finished.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.FolderPicker;
import nl.bribelix.tfnxDroid.LogListActivity;
import nl.bribelix.tfnxDroid.LogVisitActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.adapters.LogListAdapter;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.ui.CheckableRelativeLayout;

public class LogListFragment extends ListFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Created on the first onLoadFinished; delete, export, send and the context menu all read its
	 * cursor.
	 */
	private LogListAdapter adapter;

	/**
	 * Appends one CSV line (cachecode,date,type,"text" ending in CRLF), then sets the row's
	 * exported flag through the provider. Any exception from the write or the update is printed
	 * and swallowed, so the caller's loop goes on with the next row.
	 */
	private void writeLogLine(OutputStreamWriter out, long logId,
			String cachecode, String date, String type, String text) {
		try {
			// A null text becomes an empty quoted field "" rather than failing in replace.
			if (text == null) {
				text = "";
			}
			out.write(cachecode);
			out.write(",");
			out.write(GroundspeakApi.formatDate(date, false, true));
			out.write(",");
			out.write(type);
			out.write(",\"");
			// Embedded quotes are doubled so the quoted field stays intact, e.g. He said "hi" is
			// written as "He said ""hi""".
			out.write(text.replace("\"", "\"\""));
			out.write("\"\r\n");
			// The flag is only set after the whole line was written; a failing write jumps to the
			// catch and leaves the row unexported.
			Uri uri = ContentUris.withAppendedId(CacheProvider.logsUri,
					logId);
			ContentValues values = new ContentValues();
			values.put("exported", true);
			getActivity().getContentResolver().update(uri, values, null, null);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Returns false at the first selected row whose exported flag differs from the argument,
	 * otherwise true. So (true) means every selected row is exported and (false) means none is;
	 * with a null cursor or no selected rows it returns true.
	 */
	private boolean areSelectedExported(boolean exported) {
		Cursor c = adapter.getCursor();
		if (c != null && c.moveToFirst()) {
			do {
				boolean selected = (c.getInt(c.getColumnIndex("selected")) == 1);
				boolean rowExported = (c.getInt(c.getColumnIndex("exported")) == 1);
				if (selected && (rowExported != exported)) {
					return false;
				}
			} while (c.moveToNext());
		}
		return true;
	}

	public void confirmDelete() {
		String message;
		if (areSelectedExported(true)) {
			message = getResources().getString(R.string.delete_own_logs);
		} else {
			message = "Some log you are about te delete are not exported yet. Do you want to continue";
		}
		new android.support.v7.app.AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.delete)
				.setMessage(message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Builds the where clause from the selected ids: separator holds the
						// opening "logid in (" for the first id and a comma after that, so ids 4
						// and 7 give "logid in (4,7)" once the ")" is added.
						String inClause = "";
						String separator = "logid in (";
						Cursor c = adapter.getCursor();
						if (c != null && c.moveToFirst()) {
							do {
								boolean selected = (c.getInt(c
										.getColumnIndex("selected")) == 1);
								if (selected) {
									long id = c.getLong(c
											.getColumnIndex("_id"));
									String logId = separator + id;
									separator = ",";
									inClause += logId;
								}
							} while (c.moveToNext());
						}

						// Only a non-empty clause holds at least one id, so no delete is issued
						// when nothing is selected.
						if (inClause.length()>0){
							inClause+=")";
							getActivity().getContentResolver()
								.delete(CacheProvider.logsUri, inClause, null);
						}
					}
				}).setNegativeButton(R.string.no, null).show();

	}

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The logid column is aliased to _id because CursorAdapter needs an _id column. That is
        // also why the "_id" reads and the context menu's info.id in this class are log ids.
        String[] projection = new String[] { "logid as _id", "cachecode",
                "name", "date", "type", "text", "selected", "exported", };
        return new android.support.v4.content.CursorLoader(getActivity(), CacheProvider.logsUri,
                projection, null, null, null);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Releases the old cursor so the adapter no longer holds it once the loader resets.
        adapter.swapCursor(null);
    }
	
	@Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader,
                               Cursor data) {
		if (adapter == null) {
			adapter = new LogListAdapter(getActivity());

		}
		if (getListAdapter() == null) {
			setListAdapter(adapter);
		}

		// Stops at the first selected row. The result goes to the activity, and the options menu
		// is invalidated so it is rebuilt for the new selection state before the cursor is swapped
		// in.
		boolean anySelected = false;
		Cursor c = data;
		if (c != null && c.moveToFirst()) {
			do {
				boolean selected = (c.getInt(c.getColumnIndex("selected")) == 1);
				if (selected) {
					anySelected = true;
					break;
				}
			} while (c.moveToNext());
		}

		((LogListActivity) getActivity()).setHasSelection(anySelected);
		getActivity().supportInvalidateOptionsMenu();
		adapter.swapCursor(data);
	}

	/**
	 * chkExported asks once whether already exported logs should be exported again, and "yes"
	 * calls back in with chkExported false. chkExisting asks whether an existing file should be
	 * deleted or appended to, and both answers call back in with both flags false. Only a call
	 * that passes every active check writes the file.
	 */
	public void exportLogs(final boolean chkExported, final boolean chkExisting) {
		// areSelectedExported(false) is false when at least one selected row already has its
		// exported flag set.
		if (chkExported && (!areSelectedExported(false))) {
			new android.support.v7.app.AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.delete)
					.setMessage("Do you want to re-export the already exported logs?")
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							exportLogs(false, chkExisting);
						}
					}).setNegativeButton(R.string.no, null).show();
			return;
		}

		try {
			final File file = new File(AppPrefs.getBaseFolder(),
					"geocaching_visits.txt");
			if (file.exists() && chkExisting) {
				new android.support.v7.app.AlertDialog.Builder(getActivity())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.delete).setMessage("File already exists.")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								file.delete();
								exportLogs(false, false);
							}
						}).setNegativeButton("Append", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								exportLogs(false, false);
							}
						}).show();
				return;
			}

			if (!file.exists()) {
				file.createNewFile();
			}

			// opened in append mode so that "Append" keeps the existing visits
			OutputStreamWriter out = new OutputStreamWriter(
					new FileOutputStream(file, true), Charset.forName("UTF-8"));
			// Rows that are not selected are skipped; each selected row goes through writeLogLine,
			// which also marks it exported.
			Cursor c = adapter.getCursor();
			try {
				if (c != null && c.moveToFirst()) {
					do {
						boolean selected = (c.getInt(c
								.getColumnIndex("selected")) == 1);
						if (selected) {
							long logId = c.getLong(c.getColumnIndex("_id"));
							String cachecode = c.getString(c
									.getColumnIndex("cachecode"));
							String date = c.getString(c.getColumnIndex("date"));
							String type = c.getString(c.getColumnIndex("type"));
							String logText = c.getString(c
									.getColumnIndex("text"));
							writeLogLine(out, logId, cachecode, date, type,
									logText);
						}
					} while (c.moveToNext());
				}
			} finally {
				// Closing in finally releases the file even if the loop throws. The file is then
				// handed to the media scanner, and the Handler, created on the thread that called
				// exportLogs, posts the completion toast from the scan callback back to that
				// thread.
				out.close();
                final Handler handler = new Handler();
                MediaScannerConnection.scanFile(getActivity(), new String[] {
                        file.getAbsolutePath() }, null,new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(final String path, final Uri uri) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Export to "+path+" completed", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                    
                });
			}
		} catch (IOException ee) {
			// Failures to create or open the file are shown as a long toast with the exception
			// message.
			Toast.makeText(getActivity(), ee.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Passes the visit folder and a ".txt" filter to FolderPicker, started for a result with
	 * request code 118.
	 */
	public void openFolderPicker() {
		Intent intent = new Intent(getActivity(), FolderPicker.class);
		intent.putExtra("Folder", AppPrefs.getVisitFolder());
		intent.putExtra("fileType", ".txt");
		startActivityForResult(intent, 118);
	}

	/**
	 * Same already-exported check as exportLogs, with "yes" calling back in with the check off. It
	 * then starts ApiCall with call 2; this method does not read the selection itself.
	 */
	public void sendLogs(boolean chkExported) {
		if (chkExported && !areSelectedExported(false)) {
			new android.support.v7.app.AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Send logs")
					.setMessage("Do you want to re-send the already exported logs?")
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendLogs(false);
						}
					}).setNegativeButton(R.string.no, null).show();
		} else {
			Intent apicall = new Intent(getActivity(), ApiCall.class);
			apicall.putExtra("call", 2);
			startActivity(apicall);
		}

	}

	/**
	 * Shows the name of the log's cache as header of the log options menu.
	 * 
	 * @param menu
	 *            The context menu that is being built
	 * @param v
	 *            The view for which the context menu is being built
	 * @param menuInfo
	 *            Extra information about the list item that was pressed
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Moves the shared adapter cursor to the pressed row so its "name" can head the menu.
		adapter.getCursor().moveToPosition(info.position);
		menu.setHeaderTitle(adapter.getCursor().getString(
				adapter.getCursor().getColumnIndex("name")));

		getActivity().getMenuInflater()
				.inflate(R.menu.log_options, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Edits or deletes the log for which the context menu was shown.
	 * 
	 * @param item
	 *            The context menu item that was selected.
	 * @return the result of the base class handling
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.id is the adapter row id, i.e. the _id alias of logid, so the uri addresses that
		// log.
		Uri uri = ContentUris.withAppendedId(CacheProvider.logsUri, info.id);
		switch (item.getItemId()) {
		case R.id.edit_log: {
			Intent intent = new Intent(getActivity(), LogVisitActivity.class);
			intent.setData(uri);
			startActivity(intent);
			break;
		}
		case R.id.delete_log: {
			// Deletes the single log straight away, with no confirmation and no exported check,
			// unlike confirmDelete.
			getActivity().getContentResolver().delete(uri, null, null);
			break;
		}
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Hooks up the list view and starts loading the logs.
	 *
	 * @param savedInstanceState
	 *            the previous saved state of the fragment
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemClickListener(this);

        // Starts (or reconnects to) the loader with id -3; its callbacks are the methods above.
        getLoaderManager().initLoader(-3, null, this);

		setEmptyText(getResources().getString(R.string.logList_no_items));
		registerForContextMenu(getListView());
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Reads the row view's current checked state and stores the opposite in the provider; the
		// view itself is not changed here.
		boolean checked = ((CheckableRelativeLayout) v).isChecked();
		Uri uri = ContentUris.withAppendedId(CacheProvider.logsUri, id);
		ContentValues values = new ContentValues();
		values.put("selected", !checked);
		getActivity().getContentResolver().update(uri, values, null, null);
	}
}
