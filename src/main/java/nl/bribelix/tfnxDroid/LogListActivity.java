/*
 * Shows the user's own logs through a LogListFragment and imports more logs from a CSV file. Most
 * menu actions are passed to that fragment. A pick result with request code 118 supplies a file
 * path, which starts an ImportTask off the UI thread while a progress dialog stays up. The task
 * reads every row of the file, inserts all rows into the logs table in one call, and then sets the
 * Found flag of each cache named by a "Found it" or "Didn't find it" row. The send, delete and
 * export items are enabled from the flag set through setHasSelection.
 */
package nl.bribelix.tfnxDroid;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.fragments.LogListFragment;

public class LogListActivity extends BaseActivity {

	/**
	 * Shown in importLogFile and dismissed in finishImport; the task also updates its message from
	 * the worker thread by posting to the UI thread.
	 */
	private ProgressDialog	progressDialog;
	private LogListFragment	logFragment;
	/**
	 * Defaults to false, so send, delete and export start disabled until setHasSelection(true) is
	 * called.
	 */
	private boolean			hasSelection;

	/**
	 * A missing file only shows a toast; otherwise the orientation is locked and a non-cancelable
	 * progress dialog is shown before the task starts, so the dialog exists when the task posts
	 * its first message.
	 */
	private void importLogFile(File file) {
		if (!file.exists()) {
			Toast.makeText(this, "File not found.", Toast.LENGTH_LONG).show();
		}
		else {
			ContentCache.setAutoOrientation(this);
			progressDialog = ProgressDialog.show(this, "Import", "Importing Logs", true, false);
			// The file becomes files[0] in doInBackground; any further files would be ignored.
			new ImportTask().execute(file);
		}
	}

	private void showHelp() {
		Intent intent = new Intent().setClass(this, HelpActivity.class);
		intent.putExtra("page", "Logs");
		startActivity(intent);
	}

	public void setHasSelection(boolean hasSelection) {
		this.hasSelection = hasSelection;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the lower 16 bits carry the request code
		int actionCode = requestCode & 0xffff;
		// A cancelled pick, or any other request, goes to the superclass with the full code, whose
		// upper bits route a fragment's result to that fragment. On RESULT_OK the intent is
		// expected to carry extras.
		if (actionCode == 118 && resultCode == RESULT_OK) {
			// A null "File" extra ends the pick without importing anything.
			String filePath = data.getExtras().getString("File");
			if (filePath != null) {
				File file = new File(filePath);
				// The picked file's folder is stored so the next pick can start there.
				AppPrefs.setVisitFolder(file.getParent());
				importLogFile(file);
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContentCache.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_list);
		if (HelpActivity.shouldShowHelp(this, "Logs")) {
			showHelp();
		}
		logFragment = (LogListFragment) getSupportFragmentManager().findFragmentById(R.id.logFragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.own_log_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		switch (item.getItemId()) {
			case R.id.help:
				rc = true;
				showHelp();
				break;

			case R.id.delete_log:
				rc = true;
				logFragment.confirmDelete();
				break;

			case R.id.send:
				rc = true;
				logFragment.sendLogs(true);
				break;

			case R.id.import_logs:
				rc = true;
				logFragment.openFolderPicker();
				break;

			case R.id.export:
				rc = true;
				logFragment.exportLogs(true, true);
				break;

			default:
				rc = super.onOptionsItemSelected(item);
				break;
		}
		return rc;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Send is only shown when the API can be called, and is only enabled when there is a
		// selection.
		menu.findItem(R.id.send).setVisible(GroundspeakApi.canCallApi());
		// hasSelection is only changed through setHasSelection, so these items are enabled according to the
		// last value passed there.
		menu.findItem(R.id.send).setEnabled(hasSelection);
		menu.findItem(R.id.delete_log).setEnabled(hasSelection);
		menu.findItem(R.id.export).setEnabled(hasSelection);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs readLogFile on a worker thread and, on the UI thread, dismisses the dialog and restores
	 * the orientation when it ends.
	 */
	private class ImportTask extends AsyncTask<File, Void, Void> {
		private void readLogFile(File from) {

			BufferedReader bufferedReader = null;
			try {
				List<ContentValues> contentValues = new ArrayList<>();
				ArrayList<String> dnfCodes = new ArrayList<>();
				ArrayList<String> foundCodes = new ArrayList<>();
				bufferedReader = new BufferedReader(new FileReader(from));

				// The first row is read before the loop and each next row at the end of it; null
				// means end of file or a row that could not be read, and it stops the import.
				ContentValues contents = readLogRow(bufferedReader);

				// The dialog may only be touched on the UI thread, so the message change is posted
				// there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.setMessage("Reading file");
					}
				});

				while (contents != null) {
					contentValues.add(contents);

					// Only these two exact types mark caches; a row of any other type is inserted
					// but leaves the cache's Found flag alone.
					if (contents.getAsString("type").equals("Found it")) {
						foundCodes.add(contents.getAsString("cachecode"));
					}
					else if (contents.getAsString("type").equals("Didn't find it")) {
						dnfCodes.add(contents.getAsString("cachecode"));
					}
					contents = readLogRow(bufferedReader);
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.setMessage("Writing logs");
					}
				});

				ContentValues[] contentArray = new ContentValues[contentValues.size()];
				contentValues.toArray(contentArray);
				// All rows are inserted together after the whole file is read, so if the read
				// stops early, the rows read before that point are still stored.
				getContentResolver().bulkInsert(CacheProvider.logsUri, contentArray);
				// The "Didn't find it" update runs second, so a code listed under both types ends
				// with Found = 0.
				updateFoundCodes(foundCodes, 1);
				updateFoundCodes(dnfCodes, 0);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (bufferedReader != null)
						bufferedReader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Builds one IN selection for all codes, doubling single quotes: codes A1 and B'2 give
		 * Code in('A1','B''2'), and all matching caches get Found = found. An empty list makes no
		 * update.
		 */
		private void updateFoundCodes(ArrayList<String> codes, int found) {
			if (codes.size() > 0) {
				StringBuilder foundSelection = new StringBuilder("Code in(");
				for (String code : codes) {
					foundSelection.append('\'');
					foundSelection.append(code.replace("'", "''"));
					foundSelection.append('\'');
					foundSelection.append(',');
				}
				// Drops the trailing comma; the size check above ensures at least one code was
				// appended.
				foundSelection.setLength(foundSelection.length() - 1);
				foundSelection.append(')');

				ContentValues foundValues = new ContentValues();
				foundValues.put("Found", found);
				getContentResolver().update(CacheProvider.cachesUri, foundValues, foundSelection.toString(), null);
			}
		}

		/**
		 * Reads exactly four fields per row, in the order cachecode, date, type, text. An
		 * exception of any kind, such as end of file partway through a row or a bad quote, yields
		 * null, so a partial row is not kept.
		 */
		private ContentValues readLogRow(BufferedReader bufferedReader) {
			ContentValues logValues;
			try {
				logValues = new ContentValues(4);
				logValues.put("cachecode", readCsvField(bufferedReader));
				logValues.put("date", readCsvField(bufferedReader));
				logValues.put("type", readCsvField(bufferedReader));
				logValues.put("text", readCsvField(bufferedReader));
			}
			catch (Exception e) {
				logValues = null;
			}
			return logValues;
		}

		// Reads one CSV field; a quoted field may contain separators and line breaks
		private String readCsvField(BufferedReader from) throws IOException {
			// Example: the input "a""b", gives a"b. An unquoted field like xy, gives xy, and a
			// field that is just a comma or a line break gives "".
			StringBuilder buf = new StringBuilder();
			char inp[] = new char[1];
			boolean inQuote = false;

			// End of file before the first character is reported as EOFException, which readLogRow
			// turns into the end of the import.
			if (from.read(inp) == -1) {
				throw new EOFException();
			}

			if (inp[0] == '"') {
				inQuote = true;
			}
			else if (inp[0] == ',' || inp[0] == '\n') {
				// An empty field; an empty last field ends at the line break.
				return "";
			}
			else if (inp[0] == '\r') {
				// A carriage return is taken as the start of a CR LF pair, so the next character
				// is skipped without being checked.
				from.skip(1);
				return "";
			}
			else {
				buf.append(inp);
			}
			while (true) {
				// End of file inside a field also throws, so a row's last field must end with a
				// line break for that row to be read.
				if (from.read(inp) == -1) {
					throw new EOFException();
				}
				if (inQuote) {
					if (inp[0] != '"') {
						buf.append(inp);
					}
					else {
						// After a quote, a second quote is an escaped quote. A comma or line end
						// closes the field, and anything else throws IllegalStateException, which
						// drops the row.
						if (from.read(inp) == -1) {
							throw new EOFException();
						}
						if (inp[0] == '"')
							buf.append('"');
						else if (inp[0] == ',' || inp[0] == '\n') {
							break;
						}
						else if (inp[0] == '\r') {
							from.skip(1);
							break;
						}
						else {
							throw new IllegalStateException();
						}
					}
				}
				else {
					if (inp[0] == ',' || inp[0] == '\n') {
						break;
					}
					else if (inp[0] == '\r') {
						from.skip(1);
						break;
					}
					else {
						buf.append(inp);
					}
				}
			}

			return buf.toString();
		}

		/**
		 * The body of doInBackground; the file list always comes from importLogFile with one
		 * element.
		 */
		protected Void runImport(File... files) {
			readLogFile(files[0]);
			return null;
		}

		@Override
		protected Void doInBackground(File... files) {
			return runImport(files);
		}

		protected void finishImport(Void result) {
			// The dialog is dismissed whether or not the import succeeded, and the orientation
			// locked for the import is released.
			progressDialog.dismiss();
			ContentCache.setOrientation(LogListActivity.this, getDisplayMode());
			// Runs after the dialog is dismissed and the orientation restored, whatever the import
			// did.
			super.onPostExecute(result);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishImport(result);
		}
	}
}
