/*
 * Lists the logs of the cache that the hosting CacheViewerBase has open, newest first. Rows reach
 * the adapter two ways: this fragment's own CursorLoader on <cache uri>/logs, and the
 * LoadTimeFragment callbacks, which take the activity's cursor for loader 1. The log text filter
 * lives in the activity. The options menu sets or clears it through a dialog, and the warning view
 * shows while it is active. LogAdapter renders each log's text as HTML after resolving images,
 * bracket codes and Markdown. It also formats the date, chooses an icon by log type, and adds an
 * edit button to the user-note row.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.fragments.images.HtmlImageGetter;

@SuppressLint("InflateParams")
public class CacheLogsFragment extends LoadTimeFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Created in onCreateView. onRefresh, onLoaderReset and onLoadFinished use it without a null
	 * check.
	 */
	private LogAdapter logAdapter = null;
	/**
	 * Shown while the activity has a log filter, hidden otherwise. onTick sets it.
	 */
	private View warningView;

	@Override
	public void onRefresh() {
		// Empties the list until the next cursor arrives.
		logAdapter.swapCursor(null);
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Logs are read from the "logs" sub-path of the cache's URI, e.g. caches/<id>/logs.
		Uri uri = Uri.withAppendedPath(((CacheViewerBase) getActivity()).getCacheUri(),
				"logs");

		// The log id is exposed as _id, the column CursorAdapter needs for row ids.
		final String[] PROJECTION = new String[] { "l.lLogId as _id",
				"lType", "lBy", "lDate",
				"lText", "lTime" };

		String whereFilter = null;
		String[] whereFilterArgs = null;
		String filter = ((CacheViewerBase) getActivity()).getLogFilter();
		// A null filter returns all logs. An empty string from the dialog becomes "%%", which
		// matches every row with non-null lText.
		if (filter != null) {
			whereFilter = "lText like ?";
			String filterValue = "%" + filter + "%";
			whereFilterArgs = new String[] { filterValue };
		}
		// Newest date first, and within one day the latest time first.
		String sortOrder = "lDate desc, lTime desc";
		return new android.support.v4.content.CursorLoader(getActivity(), uri, PROJECTION, whereFilter,
				whereFilterArgs, sortOrder);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View rv = inflater.inflate(R.layout.log_list, container, false);
		warningView = rv.findViewById(R.id.textWarning);
		// The adapter starts with no cursor. Rows appear only after a cursor is swapped in.
		logAdapter = new LogAdapter(getActivity());
		setListAdapter(logAdapter);

		return rv;
	}

	@Override
	public void onTick(int loaderId, long loadTime) {
		// A tick for loader 0 lets the activity reload the logs. A tick for loader 1 replaces the
		// list data with the activity's cursor. The null check covers ticks that arrive before
		// onCreateView.
		if (loaderId == 0) {
			((CacheViewerBase) getActivity()).reloadIfStale(1);
		}
		if (loaderId == 1 && logAdapter != null) {
			CacheViewerBase cvb = (CacheViewerBase) getActivity();
			if (cvb.getLogFilter() == null) {
				warningView.setVisibility(View.GONE);
			} else {
				warningView.setVisibility(View.VISIBLE);
			}
			// swapCursor replaces the adapter's cursor and returns the old one without closing it.
			logAdapter.swapCursor(cvb.getLoadedCursor(loaderId));
			logAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onUpdate(int loaderId, long loadTime) {
		// When loader 1 is reset, the cursor taken in onTick is dropped.
		if (loaderId == 1) {
			onRefresh();
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		logAdapter.swapCursor(null);

	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader,
			Cursor cursor) {
		logAdapter.swapCursor(cursor);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.cache_logs_options, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.searchLogs:

			// The dialog layout is inflated with the action bar's themed context.
			ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
			assert ab != null;
			LayoutInflater inflater = (LayoutInflater) ab.getThemedContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 View layout =  inflater.inflate(R.layout.dialog_search_logs,null);
			final EditText searchText = layout.findViewById(R.id.searchTerm);
			
			AlertDialog.Builder b = new  AlertDialog.Builder(getActivity());
			b.setView(layout);

			b.setTitle("Search");
			b.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// OK passes the typed text, even when it is empty. Clear passes null,
							// which removes the filter and hides the warning on the next tick.
							String searchTerm = searchText.getEditableText().toString();
							((CacheViewerBase) getActivity()).setLogFilter(searchTerm);
						}
					});
			b.setNegativeButton("Clear",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							((CacheViewerBase) getActivity()).setLogFilter(null);
						}
					});

			AlertDialog alert = b.create();
			// Pre-fills the field with the filter currently in force.
			String filter = ((CacheViewerBase)getActivity()).getLogFilter();
			if(filter!=null)
				searchText.setText(filter);
			alert.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class LogAdapter extends android.support.v4.widget.CursorAdapter {

		/**
		 * lDate is stored as yyyy-MM-dd. Locale.US keeps parsing independent of the device locale.
		 */
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);

		LogAdapter(final Context ctx) {
			super(ctx, null, 0);
		}

		@Override
		public void bindView(final View view, final Context ctx,
				final Cursor cursor) {

			TextView logName = view.findViewById(R.id.logName);
			ImageView logIcon = view.findViewById(R.id.logIcon);
			TextView logText = view.findViewById(R.id.logText);
			// CRLF is replaced before a bare LF. Otherwise "a\r\nb" would become "a\r<br />b" and
			// keep a stray carriage return.
			String text = cursor.getString(cursor.getColumnIndex("lText"))
					.replace("\r\n", "<br />").replace("\n", "<br />");
			text = ContentCache.resolveFileImages(text);
			text = ContentCache.expandBracketCodes(text);
			// txtmark turns any Markdown in the text into HTML before it is rendered.
			text = com.github.rjeschke.txtmark.Processor.process(text, true);

			// The row with _id Long.MAX_VALUE is the user's note and is the only one with an edit
			// button. Rows are recycled, so the else branch must hide the button again.
			if (cursor.getLong(cursor.getColumnIndex("_id")) == Long.MAX_VALUE) {
				view.findViewById(R.id.btnEdit)
						.setVisibility(View.VISIBLE);
				view.findViewById(R.id.btnEdit)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								((CacheViewerBase) getActivity()).openNoteEditor();
							}
						});
			} else {
				view.findViewById(R.id.btnEdit)
						.setVisibility(View.GONE);
			}
			try {
				// If the date does not parse, the exception is printed and logName is not set
				// here.
				Date logDate = dateFormat.parse(cursor
						.getString(cursor.getColumnIndex("lDate")));
				// Shows the date in the device's numeric format with the year, followed by ": "
				// and the author.
				logName.setText(DateUtils.formatDateTime(view.getContext(),
						logDate.getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_YEAR
								| DateUtils.FORMAT_NUMERIC_DATE) + ": "
						+ cursor.getString(cursor.getColumnIndex("lBy")));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// A long press copies the rendered text of the log, not its HTML source, to the
			// clipboard.
			logText.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					if (v instanceof TextView) {
						TextView tv = (TextView) v;
						ClipboardManager clipboard = (ClipboardManager) v
								.getContext().getSystemService(
										Context.CLIPBOARD_SERVICE);
						clipboard.setText(tv.getText());
						Toast.makeText(v.getContext(),
								"Copied text to clipboard",
								Toast.LENGTH_SHORT).show();
					}
					return true;
				}

			});

			try {
				// HtmlImageGetter is given the list width minus 48 dp as the width for images.
				logText.setText(Html.fromHtml(
						(text),
						new HtmlImageGetter(logText, CacheLogsFragment.this.getListView()
								.getWidth() - ContentCache.dpToPx(48))
						, null));

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}

			// lType is matched exactly. Several note types share log_note, and any unlisted type
			// gets ic_home.
			switch (cursor.getString(cursor.getColumnIndex("lType"))) {
			case "Found it":
				logIcon.setImageResource(R.drawable.log_found);
				break;
			case "Didn't find it":
				logIcon.setImageResource(R.drawable.log_notfound);
				break;

			case "Enable Listing":
				logIcon.setImageResource(R.drawable.log_enable);
				break;

			case "Announcement":
				logIcon.setImageResource(R.drawable.log_announcement);
				break;
			case "Needs Archived":
				logIcon.setImageResource(R.drawable.log_retractlisting);
				break;
			case "Needs Maintenance":
				logIcon.setImageResource(R.drawable.log_needsmaintenance);
				break;
			case "Owner Maintenance":
				logIcon.setImageResource(R.drawable.log_ownermaintenance);
				break;

			case "Post Reviewer Note":
				logIcon.setImageResource(R.drawable.log_note);
				break;
			case "Publish Listing":
				logIcon.setImageResource(R.drawable.log_published);
				break;

			case "Temporarily Disable Listing":
				logIcon.setImageResource(R.drawable.log_disable);
				break;
			case "Will Attend":
				logIcon.setImageResource(R.drawable.log_willattend);
				break;

			case "Write note":
				logIcon.setImageResource(R.drawable.log_note);
				break;

			case "Usernote":
				logIcon.setImageResource(R.drawable.log_note);
				break;
			case "Webcam Photo Taken":
				logIcon.setImageResource(R.drawable.log_image_taken);
				break;
			case "Archive":
				logIcon.setImageResource(R.drawable.log_archived);
				break;
			case "Attended":
				logIcon.setImageResource(R.drawable.log_attended);
				break;

			case "Update Coordinates":
				logIcon.setImageResource(R.drawable.log_ipdatecoordinates);
				break;
			default:
				logIcon.setImageResource(R.drawable.ic_home);
			}

		}

		@Override
		public View newView(final Context ctx, final Cursor cursor,
				final ViewGroup parent) {
			// Inflates a bare row_log view, and bindView fills it for each cursor row.
			return LayoutInflater.from(ctx).inflate(R.layout.row_log, parent,
					false);
		}

	}

}
