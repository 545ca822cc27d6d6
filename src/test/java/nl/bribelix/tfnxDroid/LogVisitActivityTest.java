/*
 * Robolectric tests of the screen for writing one's own log of a visit, plus static helpers that
 * LogListActivityTest also uses. waitFor polls while running the main looper. one, cache, log and
 * logCount read single values through the content provider, and start, type and text drive the
 * screen. Saving runs partly on a background thread that updates the cache row and the find
 * counters in AppPrefs, so tests wait for those values. tearDown joins such threads so they do not
 * reach into the next test, whose setUp rebuilds the database.
 */
package nl.bribelix.tfnxDroid;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.testing.TestCaches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Writing one's own log of a visit (LogVisitActivity): from the cache screen, the template and the
 * find counters, the preview, and sending the log.
 */
@RunWith(RobolectricTestRunner.class)
public class LogVisitActivityTest {

	/**
	 * Runs before every test: builds the database file under the name AppPrefs gives and loads the
	 * test caches, such as GC1001 and GC1002, that the tests use.
	 */
	@Before
	public void setUp() throws Exception {
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
	}

	/**
	 * A save's thread marks the cache found and counts the find in the static preferences: it ends
	 * before the next test starts its own.
	 */
	@After
	public void tearDown() throws InterruptedException {
		// "Thread-" is the default name Java gives threads created without a name. Each such
		// thread is joined for up to 10 s, so a save that is still running cannot change the next
		// test's database or counters.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Thread-"))
				t.join(10000);
	}

	/** Waits (at most 10 s) until the condition holds, and fails if it never does. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds: sleep 100 ms for background threads, then run main-looper tasks due
		// within the next 100 ms, so both background work and posted UI work move on.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** One column of the first row, as text ("null" for none). */
	static String one(android.net.Uri uri, String column, String where, String... args) {
		// The projection holds a single column, which may be an expression such as count(*) or
		// several columns joined with '||'.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { column }, where, args, null);
		try {
			// A NULL value becomes "null" through String.valueOf, and an empty result becomes "no
			// row", so callers can tell the two apart.
			return c.moveToFirst() ? String.valueOf(c.getString(0)) : "no row";
		} finally {
			c.close();
		}
	}

	static String cache(String code, String column) {
		return one(CacheProvider.cachesUri, column, "Code=?", code);
	}

	static String log(String column) {
		return one(CacheProvider.logsUri, column, null);
	}

	static int logCount() {
		return Integer.parseInt(one(CacheProvider.logsUri, "count(*)", null));
	}

	/** The screen; an existing log is read by a loader, so then waits for its text. */
	static LogVisitActivity start(Intent intent, boolean existing) throws InterruptedException {
		final LogVisitActivity activity = Robolectric.buildActivity(LogVisitActivity.class, intent).setup().get();
		if (existing)
			waitFor(() -> text(activity).length() > 0);
		return activity;
	}

	@SuppressWarnings("unchecked")
	static Spinner type(Activity activity, String type) {
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerType);
		if (type != null)
			spinner.setSelection(((ArrayAdapter<CharSequence>) spinner.getAdapter()).getPosition(type));
		return spinner;
	}

	static EditText text(Activity activity) {
		return (EditText) activity.findViewById(R.id.editComment);
	}

	@Test
	public void logFromTheCacheScreenIsStoredReusedAndMarksTheCache() throws Exception {
		// The row id of GC1001 builds the content Uri that opens the cache screen.
		long id = Long.parseLong(cache("GC1001", "RowId"));
		CacheViewerMain viewer = Robolectric.buildActivity(CacheViewerMain.class, new Intent(RuntimeEnvironment.getApplication(),
				CacheViewerMain.class).setData(ContentUris.withAppendedId(CacheProvider.cachesUri, id))).setup().get();
		assertTrue(viewer.onOptionsItemSelected(new RoboMenuItem(R.id.logVisit)));
		Intent logVisit = shadowOf(viewer).getNextStartedActivity();
		assertEquals("GC1001", logVisit.getStringExtra("cache"));

		LogVisitActivity visit = start(logVisit, false);
		// A regular cache offers six log types and preselects "Found it".
		assertEquals(6, type(visit, null).getCount());
		assertEquals("Found it", type(visit, null).getSelectedItem());
		visit.findViewById(R.id.btnDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2021, Calendar.MARCH, 14);
		// The date is chosen through the dialog's positive button, as a user would. The button
		// below then shows it in the device's short date format.
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		Calendar day = Calendar.getInstance();
		day.set(2021, Calendar.MARCH, 14);
		assertEquals(DateFormat.getDateFormat(visit).format(day.getTime()), ((Button) visit.findViewById(R.id.btnDate)).getText().toString());
		text(visit).setText("TFTC");
		visit.onOptionsItemSelected(new RoboMenuItem(R.id.save_log));
		assertTrue(visit.isFinishing());
		// The saved row has exported 0, and finds and dayfinds 1 because the counters started from
		// nothing. Name and owner are copied from the cache.
		assertEquals("GC1001|Found it|TFTC|0|1|1|Windmill View|alice", one(CacheProvider.logsUri,
				"cachecode||'|'||type||'|'||text||'|'||exported||'|'||finds||'|'||dayfinds||'|'||name||'|'||owner", null));
		assertTrue(log("date").startsWith("2021-03-14T"));
		// The cache flag and the counter are updated by the save's background thread, so the test
		// waits for them.
		waitFor(() -> AppPrefs.getFindStats().finds == 1);
		assertEquals("1", cache("GC1001", "Found"));
		// LastGDAKDate begins with today's date in yyyy-MM-dd form.
		assertTrue(cache("GC1001", "LastGDAKDate").startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd ").format(new Date())));
		assertEquals(1, AppPrefs.getFindStats().finds);

		// the unexported log is opened again; made a DNF, it takes the find back
		visit = start(logVisit, true);
		assertEquals("TFTC", text(visit).getText().toString());
		assertEquals("Found it", type(visit, null).getSelectedItem());
		type(visit, "Didn't find it");
		visit.onOptionsItemSelected(new RoboMenuItem(R.id.save_log));
		assertEquals(1, logCount());
		assertEquals("Didn't find it|0", log("type||'|'||finds"));
		waitFor(() -> AppPrefs.getFindStats().finds == 0);
		assertEquals("0", cache("GC1001", "Found"));
		assertEquals(0, AppPrefs.getFindStats().finds);

		// Back asks first and leaves without saving
		visit = start(logVisit, true);
		text(visit).setText("changed");
		// onKeyDown returns true, consuming Back, and shows the question instead of finishing.
		assertTrue(visit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Do you want to exit without saving?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		assertFalse(visit.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(visit.isFinishing());
		// Leaving through the dialog keeps the stored text; "changed" is dropped.
		assertEquals("TFTC", log("text"));
	}

	@Test
	public void eventCacheOffersEventTypesAndAttendedCountsAsFound() throws Exception {
		ContentValues event = new ContentValues();
		// CacheType "E" makes GC1002 an event, so the spinner offers event log types.
		event.put("CacheType", "E");
		RuntimeEnvironment.getApplication().getContentResolver().update(CacheProvider.cachesUri, event, "Code=?", new String[] { "GC1002" });
		LogVisitActivity visit = start(new Intent().putExtra("cache", "GC1002"), false);
		assertEquals("Will Attend", type(visit, null).getSelectedItem());
		type(visit, "Attended");
		visit.onOptionsItemSelected(new RoboMenuItem(R.id.save_log));
		// Saving "Attended" marks the cache found through the background thread, and the log
		// records one find.
		waitFor(() -> "1".equals(cache("GC1002", "Found")));
		assertEquals("1", cache("GC1002", "Found"));
		assertEquals("1", log("finds"));
	}

	@Test
	public void templateFillsEveryField() {
		AppPrefs.setLogTemplate("**DATE**|**TIME**|**DATETIME**|**USER**|**FINDS**|**DAYFINDS**|**OWNER**|**NAME**|**LOG**");
		AppPrefs.putString("GC_NAME", "me");
		LogVisitData stats = new LogVisitData();
		stats.finds = 12;
		stats.dayFinds = 3;
		// Day and time are formatted with the same DateFormat helpers as the expected text, so the
		// assertion holds in any locale and time zone.
		Date date = new Date(1615717800000L);
		String day = DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(date);
		String time = DateFormat.getTimeFormat(RuntimeEnvironment.getApplication()).format(date);
		// Each placeholder is filled in order. The **NAME** typed inside the log text stays as
		// written, so text put in through **LOG** is not expanded again.
		assertEquals(day + "|" + time + "|" + day + " " + time + "|me|12|3|alice|Mill|TFTC **NAME**",
				LogVisitActivity.expandTemplate("TFTC **NAME**", date, stats, "Mill", "alice"));
		// A null name and owner are filled in as empty strings.
		assertEquals(day + "|" + time + "|" + day + " " + time + "|me|12|3|||x", LogVisitActivity.expandTemplate("x", date, stats, null, null));
	}

	@Test
	public void applyTemplateWritesItIntoTheText() throws Exception {
		// The find counter starts at 5, so logging this find makes it 6. All six count as today's
		// finds, as the expected "(6 today)" shows.
		AppPrefs.addFinds(5);
		AppPrefs.setLogTemplate("#**FINDS** (**DAYFINDS** today) **NAME**: **LOG**");
		LogVisitActivity visit = start(new Intent().putExtra("cache", "GC1002"), false);
		text(visit).setText("Solved");
		visit.onOptionsItemSelected(new RoboMenuItem(R.id.applyTemplate));
		assertEquals("#6 (6 today) Canal Puzzle: Solved", text(visit).getText().toString());
		// Once the template is applied, the useTemplate box is disabled and the apply item is
		// hidden from the menu, so it cannot be applied twice.
		assertFalse(((CheckBox) visit.findViewById(R.id.useTemplate)).isEnabled());
		RoboMenu menu = new RoboMenu(visit);
		visit.onCreateOptionsMenu(menu);
		visit.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.applyTemplate).isVisible());
		visit.onOptionsItemSelected(new RoboMenuItem(R.id.save_log));
		// The stored row keeps the counts shown in the text, and usetemplate is stored as -1, as
		// the test expects.
		assertEquals("#6 (6 today) Canal Puzzle: Solved|6|6|-1", log("text||'|'||finds||'|'||dayfinds||'|'||usetemplate"));
	}

	@Test
	public void logSentAgainAfterAFailedCallCountsTheFindOnce() throws Exception {
		AppPrefs.addFinds(5);
		LogVisitActivity visit = start(new Intent().putExtra("cache", "GC1002"), false);
		type(visit, "Found it");
		visit.onOptionsItemSelected(new RoboMenuItem(R.id.send));
		// send first saves the log: a row with a logid exists, and ApiCall gets its Uri and the
		// call extra 1.
		IntentForResult send = shadowOf(visit).getNextStartedActivityForResult();
		assertEquals(ApiCall.class.getName(), send.intent.getComponent().getClassName());
		assertEquals(1, send.intent.getIntExtra("call", 0));
		assertEquals(ContentUris.withAppendedId(CacheProvider.logsUri, Long.parseLong(log("logid"))), send.intent.getData());
		// A cancelled call leaves the screen open so the user can send again.
		shadowOf(visit).receiveResult(send.intent, Activity.RESULT_CANCELED, null);
		assertFalse(visit.isFinishing());
		// the first save's thread marks the cache found before the user sends again
		waitFor(() -> AppPrefs.getFindStats().finds == 6);
		visit.onOptionsItemSelected(new RoboMenuItem(R.id.send));
		send = shadowOf(visit).getNextStartedActivityForResult();
		shadowOf(visit).receiveResult(send.intent, Activity.RESULT_OK, null);
		assertTrue(visit.isFinishing());
		// Two saves and two sends still leave one row, with finds 6, not 7: the find is counted
		// once.
		assertEquals(1, logCount());
		assertEquals("6|6", log("finds||'|'||dayfinds"));
		waitFor(() -> AppPrefs.getFindStats().finds == 6);
		assertEquals(6, AppPrefs.getFindStats().finds);
	}

	@Test
	public void previewShowsMarkdownAndSmileysAndSurvivesRecreation() throws Exception {
		ActivityController<LogVisitActivity> controller = Robolectric.buildActivity(LogVisitActivity.class,
				new Intent().putExtra("cache", "GC1001")).setup();
		// "**great**" should become bold and "[:)]" a smiley image in the preview.
		text(controller.get()).setText("A **great** find [:)]");
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.preview));
		ShadowLooper.idleMainLooper();
		String html = preview(controller.get());
		assertTrue(html, html.contains("A <strong>great</strong> find <img src='icon_smile.gif'"));
		// After recreation the "showLog" dialog fragment comes back and shows the same HTML.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		assertEquals(html, preview(controller.get()));
	}

	/**
	 * Finds the preview dialog fragment by its "showLog" tag and returns the HTML last loaded into
	 * its WebView.
	 */
	static String preview(LogVisitActivity activity) {
		LogDialogFragment dialog = (LogDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showLog");
		WebView web = (WebView) dialog.getDialog().findViewById(R.id.webView1);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
