/*
 * Edits one log of a cache: its type, date and text, plus whether the log template is used. On
 * start, the log is either the intent's data URI or an unexported log for the "cache" extra. If
 * one exists, it is loaded through a CursorLoader; otherwise a new log is started for today with
 * find stats from the preferences. loadCacheInfo picks the list of log types from the cache's type
 * and ownership, and sets which type counts as a find. The finds counts in stats are adjusted
 * whenever the found state flips, with wasFound holding the last state. Saving inserts or updates
 * the log row and, for a find or a "Didn't find it", updates the cache's Found flag on a
 * background thread; sending saves first, then starts ApiCall with request 105.
 */
package nl.bribelix.tfnxDroid;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.github.rjeschke.txtmark.Processor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

public class LogVisitActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private Spinner						typeSpinner;
	private Button						dateButton;
	private EditText					commentEdit;
	private ArrayAdapter<CharSequence>	typeAdapter;
	private String						cacheCode;
	/**
	 * Null until an existing log is found or the first save inserts one, after which saves update
	 * this row.
	 */
	private Uri							logUri;
	/**
	 * Read from the loaded row; when true, sending asks for confirmation first.
	 */
	private boolean						exported;
	/**
	 * Holds finds and dayFinds; kept in step with the chosen type through adjust, and saved with
	 * the log.
	 */
	private LogVisitData				stats;
	private String						cacheName;
	private String						cacheOwner;
	/**
	 * Its listener writes every change to AppPrefs, including the programmatic setChecked calls
	 * made on load and when a template is applied.
	 */
	private CheckBox					useTemplate;

	private final DatePickerDialog.OnDateSetListener	dateListener	= new DatePickerDialog.OnDateSetListener() {
																			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
																				Calendar cal = Calendar.getInstance();
																				cal.set(year, monthOfYear, dayOfMonth);
																				setLogDate(cal.getTime());
																			}
																		};
	/**
	 * Set by setLogDate, either for today on a new log or from the loaded row; the date dialog
	 * reads it.
	 */
	private Date										logDate;
	/**
	 * The type that counts as a find: "Found it", or "Attended" for event caches.
	 */
	private String										foundType		= "Found it";
	/**
	 * Whether stats already count this log as a find; adjust is called only when the chosen type's
	 * state differs from it.
	 */
	private boolean										wasFound		= false;

	/**
	 * Replaces each placeholder in the stored template. **LOG** is substituted last, so
	 * placeholders typed into the log text stay literal. Example: the template "**LOG**
	 * (#**FINDS**)" with text TFTC and 12 finds gives "TFTC (#12)". A null owner or name becomes
	 * "".
	 */
	public static String expandTemplate(String logText, Date logDate, LogVisitData stats, String name, String owner) {
		String template = AppPrefs.getLogTemplate();
		String dateString = DateFormat.getDateFormat(GDAKApp.getInstance()).format(logDate);
		String timeString = DateFormat.getTimeFormat(GDAKApp.getInstance()).format(logDate);
		String expanded;

		expanded = template.replace("**DATE**", dateString);
		expanded = expanded.replace("**TIME**", timeString);
		expanded = expanded.replace("**DATETIME**", dateString + " " + timeString);
		expanded = expanded.replace("**USER**", AppPrefs.getSavedUser().getName());
		// stats.finds holds the total finds and stats.dayFinds the finds for the day, matching the
		// finds/dayfinds columns.
		expanded = expanded.replace("**FINDS**", "" + stats.finds);
		expanded = expanded.replace("**DAYFINDS**", "" + stats.dayFinds);
		expanded = expanded.replace("**OWNER**", owner == null ? "" : owner);
		expanded = expanded.replace("**NAME**", name == null ? "" : name);
		expanded = expanded.replace("**LOG**", logText);
		return expanded;
	}

	private void showLogDialog(String logText) {
		LogDialogFragment.newInstance(logText).show(getSupportFragmentManager(), "showLog");
	}

	/**
	 * Keeps the field and the button label in step; the label uses the device's date format.
	 */
	private void setLogDate(Date date) {
		logDate = date;
		dateButton.setText(DateFormat.getDateFormat(this).format(date));
	}

	/**
	 * Looks up the cache by code. Caches whose type starts with E, C, J or Z are treated as
	 * events. Owners get the owner lists, events get the event list with "Attended" as the found
	 * type, and any other cache keeps the adapter already set. Name and owner are also read here,
	 * but a loaded log's own values replace them afterwards.
	 */
	private void loadCacheInfo() {

		Cursor cursor = getContentResolver().query(CacheProvider.cachesUri,
			new String[] { "CacheType", "Name", "OwnerName", "IsOwner" }, "Code=?", new String[] { cacheCode }, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					cacheName = cursor.getString(1);
					cacheOwner = cursor.getString(2);
					String cacheType = cursor.getString(0);
					boolean isEvent;

					// These cache types get the event log types
					if (cacheType.length() > 0) {
						switch (cacheType.charAt(0)) {
							case 'E':
							case 'C':
							case 'J':
							case 'Z':
								isEvent = true;
								break;

							default:
								isEvent = false;
								break;
						}
					}
					else {
						isEvent = false;
					}

					// IsOwner is read by column name, the other columns by their position in the
					// projection.
					if (cursor.getInt(cursor.getColumnIndex("IsOwner")) == 1) {
						if (isEvent) {
							typeAdapter = ArrayAdapter.createFromResource(this, R.array.ownerEventLogTypes, android.R.layout.simple_spinner_item);
							typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							typeSpinner.setAdapter(typeAdapter);
							foundType = "Attended";
						}
						else {
							typeAdapter = ArrayAdapter.createFromResource(this, R.array.ownerLogTypes, android.R.layout.simple_spinner_item);
							typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							typeSpinner.setAdapter(typeAdapter);
						}
					}
					else if (isEvent) {
						// Non-owners of ordinary caches fall through with no change, keeping the
						// visitTypes list from onCreate and "Found it".
						typeAdapter = ArrayAdapter.createFromResource(this, R.array.eventVisitTypes, android.R.layout.simple_spinner_item);
						typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						typeSpinner.setAdapter(typeAdapter);
						foundType = "Attended";
					}
				}
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
		}
	}

	private void showHelp() {
		Intent intent = new Intent().setClass(this, HelpActivity.class);
		intent.putExtra("page", "LogVisit2");
		startActivity(intent);
	}

	/**
	 * Brings stats up to date with the current type, then replaces the edit text with the expanded
	 * template, so the template text becomes the log text itself.
	 */
	private void applyTemplate() {
		String text = commentEdit.getText().toString();
		boolean isFound = typeSpinner.getSelectedItem().toString().equals(foundType);
		if (isFound != wasFound)
			stats.adjust(isFound);
		wasFound = isFound;
		text = expandTemplate(text, logDate, stats, cacheName, cacheOwner);
		commentEdit.setText(text);
	}

	/**
	 * Stores all fields and the current stats. usetemplate is 1 or 0 from the checkbox, or -1 once
	 * the template has been applied and the checkbox disabled; onLoadFinished reads -1 back as a
	 * disabled checkbox.
	 */
	private void saveLog() {
		int useTemplateInt;
		ContentValues values = new ContentValues();
		final String logType = typeSpinner.getSelectedItem().toString();
		boolean isFound = logType.equals(foundType);
		values.put("type", logType);
		values.put("text", commentEdit.getText().toString());
		values.put("date", GroundspeakApi.dateFormat.format(logDate));
		values.put("exported", false);
		if (isFound != wasFound)
			stats.adjust(isFound);
		wasFound = isFound;

		values.put("finds", stats.finds);
		values.put("dayfinds", stats.dayFinds);

		if (useTemplate.isEnabled())
			useTemplateInt = useTemplate.isChecked() ? 1 : 0;
		else
			useTemplateInt = -1;
		values.put("usetemplate", useTemplateInt);
		values.put("owner", cacheOwner);
		values.put("name", cacheName);
		// The first save also stores the cache code and marks the log selected; the returned URI
		// makes every later save, and sending, use the same row.
		if (logUri == null) {
			values.put("cachecode", cacheCode);
			values.put("selected", 1);
			logUri = getContentResolver().insert(CacheProvider.logsUri, values);
		}
		else
			getContentResolver().update(logUri, values, null, null);

		if (isFound || logType.equals("Didn't find it")) {

			// The code is copied to a final local so the background thread uses the value from the
			// time of saving.
			final String code = cacheCode;
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean found = (logType.compareTo(foundType) == 0);
					SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					Date now = new Date();

					ContentValues values = new ContentValues();
					values.put("Found", found ? 1 : 0);
					// Stamps the cache with the time of saving, written as yyyy-MM-dd HH:mm:ss in
					// the US locale.
					values.put("LastGDAKDate", apiDateFormat.format(now));
					getContentResolver().update(CacheProvider.cachesUri, values, "Code = ?", new String[] { code });
				}
			}).start();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		String[] projection = new String[] { "cachecode", "type", "text", "date", "exported", "usetemplate", "finds", "name", "owner",
				"dayfinds" };
		// Loads just the row at logUri; onLoadFinished expects that row to exist.
		return new CursorLoader(this, logUri, projection, null, null, null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Reads the single loaded row into the views. loadCacheInfo must run before the spinner is
	 * set, so the type's position is looked up in the list for this cache. Null finds counts
	 * become 0, and a null name or owner becomes "".
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		cursor.moveToFirst();
		exported = cursor.getInt(cursor.getColumnIndex("exported")) == 1;
		cacheCode = cursor.getString(cursor.getColumnIndex("cachecode"));
		loadCacheInfo();
		String type = cursor.getString(cursor.getColumnIndex("type"));
		typeSpinner.setSelection(typeAdapter.getPosition(type));
		commentEdit.setText(cursor.getString(cursor.getColumnIndex("text")));
		try {
			setLogDate(GroundspeakApi.dateFormat.parse(cursor.getString(cursor.getColumnIndex("date"))));
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		int templateEnabled = cursor.getInt(cursor.getColumnIndex("usetemplate"));
		useTemplate.setEnabled(templateEnabled != -1);
		useTemplate.setChecked(templateEnabled == 1);
		// These replace the new LogVisitData made in onCreate with the counts saved with this log.
		stats.finds = cursor.isNull(cursor.getColumnIndex("finds")) ? 0 : cursor.getInt(cursor
				.getColumnIndex("finds"));
		stats.dayFinds = cursor.isNull(cursor.getColumnIndex("dayfinds")) ? 0 : cursor.getInt(cursor
				.getColumnIndex("dayfinds"));
		// Taken from the stored type, so stats are only adjusted if the user changes between a
		// find and a non-find.
		wasFound = type.contentEquals(foundType);
		// The name and owner saved with the log win over the values loadCacheInfo just read from
		// the caches table.
		cacheName = cursor.getString(cursor.getColumnIndex("name"));
		cacheOwner = cursor.getString(cursor.getColumnIndex("owner"));
		if (cacheName == null)
			cacheName = "";
		if (cacheOwner == null)
			cacheOwner = "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// 105 is the request used when starting ApiCall; a successful send closes this screen with
		// RESULT_OK.
		switch (requestCode) {
			case 105:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_visit);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		typeSpinner = findViewById(R.id.spinnerType);
		dateButton = findViewById(R.id.btnDate);
		commentEdit = findViewById(R.id.editComment);

		typeAdapter = ArrayAdapter.createFromResource(this, R.array.visitTypes, android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);

		useTemplate = findViewById(R.id.useTemplate);

		// The listener is set before the initial setChecked, so that call writes the same
		// preference value back.
		useTemplate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPrefs.setUseTemplate(isChecked);
			}
		});
		useTemplate.setChecked(AppPrefs.isUseTemplate());

		dateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dialog id 0 is handled by onCreateDialog, which starts the picker at logDate.
				showDialog(0);
			}
		});

		// A data URI points at a log to edit; without one, the "cache" extra must be present.
		logUri = getIntent().getData();
		if (logUri == null) {
			// Reuse an unexported log for this cache if there is one
			Cursor cursor = getContentResolver().query(CacheProvider.logsUri, new String[] { "logid" },
				"cachecode=? and exported = 0",
				new String[] { getIntent().getExtras().getString("cache") }, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst())
						logUri = ContentUris.withAppendedId(CacheProvider.logsUri, cursor.getLong(0));
				}
				finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
		// An existing log is filled in later by onLoadFinished; a new log starts now with today's
		// date and the stored find stats.
		if (logUri != null) {
			stats = new LogVisitData();
			getSupportLoaderManager().initLoader(-4, null, this);
		}
		else {
			cacheCode = getIntent().getExtras().getString("cache");
			setLogDate(new Date());
			stats = AppPrefs.getFindStats();
		}
		// For an existing log, cacheCode is not set yet here; onLoadFinished calls this again once
		// the row supplies the code.
		loadCacheInfo();

		if (HelpActivity.shouldShowHelp(this, "LogVisit2")) {
			showHelp();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 0:
				Calendar calendar = Calendar.getInstance();
				// The picker opens on the log's current day, month and year.
				calendar.setTime(logDate);
				return new DatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
		}

		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.log_visit_menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back always asks first; "yes" leaves with RESULT_OK and without saving, and "no"
				// keeps the screen open.
				new AlertDialog.Builder(LogVisitActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning).setMessage("Do you want to exit without saving?")
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								setResult(RESULT_OK);
								finish();
							}
						}).setNegativeButton(R.string.no, null).show();
				break;
			// Other keys return false without passing the event to the superclass.
			default:
				rc = false;
		}
		return rc;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		switch (item.getItemId()) {
			case R.id.help:
				rc = true;
				showHelp();
				break;

			case R.id.save_log:
				rc = true;
				saveLog();
				finish();
				break;

			case R.id.send:
				rc = true;
				// Both branches save before sending, so logUri exists and the sent row holds the
				// current edits.
				if (exported) {
					new AlertDialog.Builder(LogVisitActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.delete)
							.setMessage("You are sending a log that is already exported. Are you sure?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									saveLog();
									Intent intent = new Intent(LogVisitActivity.this, ApiCall.class);
									intent.putExtra("call", 1);
									intent.setData(logUri);
									startActivityForResult(intent, 105);
								}
							}).setNegativeButton(R.string.no, null).show();
				}
				else {
					saveLog();
					Intent intent = new Intent(this, ApiCall.class);
					intent.putExtra("call", 1);
					intent.setData(logUri);
					startActivityForResult(intent, 105);
				}
				break;

			case R.id.preview:
				rc = true;
				String text = commentEdit.getText().toString();
				// Preview updates stats like a save does, so **FINDS** and **DAYFINDS** match the
				// chosen type.
				boolean isFound = typeSpinner.getSelectedItem().toString().equals(foundType);
				if (isFound != wasFound)
					stats.adjust(isFound);
				wasFound = isFound;
				if (useTemplate.isChecked())
					text = expandTemplate(text, logDate, stats, cacheName, cacheOwner);
				// The text is rendered as Markdown, and any remaining line breaks are turned into
				// HTML breaks for the dialog.
				showLogDialog(Processor.process(text, true).replace("\n", "<br />"));
				break;

			case R.id.applyTemplate:
				rc = true;
				applyTemplate();
				// The template is now part of the text, so the checkbox is cleared and disabled,
				// and the menu is rebuilt to hide this item.
				useTemplate.setChecked(false);
				useTemplate.setEnabled(false);
				supportInvalidateOptionsMenu();
				break;

			default:
				rc = super.onOptionsItemSelected(item);
				break;
		}
		return rc;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.send).setVisible(GroundspeakApi.canCallApi());
		// Applying the template is offered only while the checkbox is still enabled.
		menu.findItem(R.id.applyTemplate).setVisible(useTemplate.isEnabled());
		return super.onPrepareOptionsMenu(menu);
	}
}
