/*
 * Robolectric tests of the screen that lists one's own logs. Each test inserts rows into the logs
 * table through the content provider with addLog. It then opens LogListActivity with start, which
 * waits until the list shows the expected number of rows, and drives its menus, context menu,
 * dialogs and activity results. Results are checked against the row views and against the table,
 * which logs reads. The database is rebuilt before each test, and the waiting and single-value
 * queries come from LogVisitActivityTest's static helpers.
 */
package nl.bribelix.tfnxDroid;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.fragments.LogListFragment;
import nl.bribelix.tfnxDroid.testing.TestCaches;

import static nl.bribelix.tfnxDroid.LogVisitActivityTest.cache;
import static nl.bribelix.tfnxDroid.LogVisitActivityTest.one;
import static nl.bribelix.tfnxDroid.LogVisitActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list of one's own logs (LogListActivity): its rows, editing, deleting, sending, exporting and
 * importing visits files.
 */
@RunWith(RobolectricTestRunner.class)
public class LogListActivityTest {

	/**
	 * Runs before every test: builds the database file under the name AppPrefs gives and loads the
	 * test caches that the assertions look up by code, such as GC1001 whose list name reads
	 * Windmill View.
	 */
	@Before
	public void setUp() throws Exception {
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
	}

	/**
	 * Inserts one log row through the content provider and returns the id parsed from the Uri the
	 * insert gives back; contextMenuEditsThatLog builds its expected edit Uri from that id.
	 * exported and selected are stored as the ints passed, 0 or 1 in these tests.
	 */
	static long addLog(String code, String name, String date, String type, String text, int exported, int selected) {
		ContentValues v = new ContentValues();
		v.put("cachecode", code);
		v.put("name", name);
		v.put("date", date);
		v.put("type", type);
		v.put("text", text);
		v.put("exported", exported);
		v.put("selected", selected);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(CacheProvider.logsUri, v));
	}

	/**
	 * group_concat joins the column over all log rows with '|', so two rows GC1001 and GC1002 give
	 * "GC1001|GC1002". The column may be any SQL expression, for example several columns joined
	 * with '|' to check a whole row at once.
	 */
	static String logs(String column) {
		return one(CacheProvider.logsUri, "group_concat(" + column + ", '|')", null);
	}

	/**
	 * setup() runs the activity through create, start and resume; rows then arrive later, so the
	 * helper polls until the adapter holds exactly rows entries and fails after waitFor's limit.
	 */
	static LogListActivity start(Intent intent, int rows) throws InterruptedException {
		final LogListActivity activity = Robolectric.buildActivity(LogListActivity.class, intent).setup().get();
		waitFor(() -> list(activity).getCount() == rows);
		return activity;
	}

	static LogListFragment fragment(LogListActivity activity) {
		return (LogListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.logFragment);
	}

	/**
	 * The list is measured and laid out at a fixed 480 by 800 pixels on each call, because a
	 * ListView that was never laid out has no child views and getChildAt would return null.
	 */
	static ListView list(LogListActivity activity) {
		ListView list = fragment(activity).getListView();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A new menu is built on every call so onPrepareOptionsMenu reflects the current selection; a
	 * menu kept from an earlier call would show stale enabled states.
	 */
	static RoboMenu menu(LogListActivity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Clicks the positive button of the most recent dialog, then idles the main looper so work
	 * posted by the click has run before the caller asserts.
	 */
	static void clickPositive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void launcherOpensTheListOfOwnLogs() throws Exception {
		// The null name is left for the screen to fill in from the cache with that code. selected
		// 1 should show as a checked box.
		addLog("GC1001", null, "2021-03-14T10:30", "Found it", "TFTC", 0, 1);
		// This date carries a trailing Z, yet it is shown in the same MM-dd HH:mm form as the
		// first one.
		addLog("GC1002", "Canal Puzzle", "2021-03-15T08:05Z", "Didn't find it", "", 1, 0);
		CacheListActivity launcher = Robolectric.buildActivity(CacheListActivity.class).setup().get();
		launcher.onOptionsItemSelected(new RoboMenuItem(R.id.list_logs));
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		final LogListActivity activity = start(intent, 2);
		// The first launch also opens HelpActivity on the "Logs" page.
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("Logs", help.getStringExtra("page"));

		// the empty name is looked up in the caches
		waitFor(() -> text(list(activity).getChildAt(0), R.id.txtCacheName).length() > 0);
		View found = list(activity).getChildAt(0);
		assertEquals("GC1001|Windmill View|03-14 10:30", text(found, R.id.txtGCCode) + "|" + text(found, R.id.txtCacheName) + "|" + text(found, R.id.txtDate));
		ImageView icon = (ImageView) found.findViewById(R.id.logIcon);
		assertEquals(R.drawable.log_found, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// A found log's icon has a transparent background, while the DNF row below gets a red one.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) icon.getBackground()).getColor());
		assertTrue(((CheckBox) found.findViewById(R.id.logSelected)).isChecked());
		View dnf = list(activity).getChildAt(1);
		assertEquals("GC1002|Canal Puzzle|03-15 08:05", text(dnf, R.id.txtGCCode) + "|" + text(dnf, R.id.txtCacheName) + "|" + text(dnf, R.id.txtDate));
		icon = (ImageView) dnf.findViewById(R.id.logIcon);
		assertEquals(R.drawable.log_notfound, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(Color.RED, ((ColorDrawable) icon.getBackground()).getColor());
		assertFalse(((CheckBox) dnf.findViewById(R.id.logSelected)).isChecked());

		// A second launch opens no help page: the loop drains every started activity and checks
		// that none has a "page" extra.
		LogListActivity again = start(intent, 2);
		for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null;)
			assertFalse(next.toString(), next.hasExtra("page"));
	}

	@Test
	public void contextMenuEditsThatLog() throws Exception {
		final long id = addLog("GC1003", "Old Harbour", "2021-03-14T10:30", "Write note", "old", 1, 1);
		LogListActivity activity = start(new Intent(), 1);
		// Menu info for row position 0, carrying the log's id. The anonymous RoboMenuItem returns
		// it from getMenuInfo because the fragment reads the chosen row from there.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list(activity).getChildAt(0), 0, id);
		fragment(activity).onContextItemSelected(new RoboMenuItem(R.id.edit_log) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContentUris.withAppendedId(CacheProvider.logsUri, id), edit.getData());
		LogVisitActivity visit = LogVisitActivityTest.start(edit, true);
		assertEquals("old", LogVisitActivityTest.text(visit).getText().toString());
		assertEquals("Write note", LogVisitActivityTest.type(visit, null).getSelectedItem());
		LogVisitActivityTest.text(visit).setText("new");
		visit.onOptionsItemSelected(new RoboMenuItem(R.id.save_log));
		// After the edit the text is new and exported goes from 1 back to 0, while the type and
		// date are kept.
		assertEquals("new|Write note|2021-03-14T10:30|0", logs("text||'|'||type||'|'||date||'|'||exported"));
	}

	@Test
	public void menuFollowsTheSelectionDeleteAsksAndSendStartsApiCall() throws Exception {
		addLog("GC1001", "Windmill View", "2021-03-14T10:30", "Found it", "", 0, 0);
		addLog("GC1002", "Canal Puzzle", "2021-03-15T10:30", "Write note", "", 0, 0);
		final LogListActivity activity = start(new Intent(), 2);
		// With no row selected, delete and export start out disabled.
		assertFalse(menu(activity).findItem(R.id.delete_log).isEnabled());
		assertFalse(menu(activity).findItem(R.id.export).isEnabled());
		ListView list = list(activity);
		// Clicking the first row selects it, which should enable delete, export and send. The menu
		// is polled because the change is not seen at once.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		waitFor(() -> menu(activity).findItem(R.id.delete_log).isEnabled());
		assertTrue(menu(activity).findItem(R.id.delete_log).isEnabled());
		assertTrue(menu(activity).findItem(R.id.export).isEnabled());
		assertTrue(menu(activity).findItem(R.id.send).isEnabled());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.send));
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(ApiCall.class.getName(), send.getComponent().getClassName());
		// send hands the work to ApiCall, with the call extra the test expects, 2.
		assertEquals(2, send.getIntExtra("call", 0));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete_log));
		// Delete asks first: both rows are still there until the positive button is clicked, and
		// then only the selected GC1001 is gone.
		assertEquals("GC1001|GC1002", logs("cachecode"));
		clickPositive();
		assertEquals("GC1002", logs("cachecode"));
	}

	@Test
	public void exportWritesTheSelectedLogsAndMarksThemExported() throws Exception {
		// Only this row is selected, and its text holds double quotes so that the CSV quoting is
		// exercised.
		addLog("GC1001", "Windmill View", "2021-03-14T10:30", "Found it", "say \"hi\"", 0, 1);
		addLog("GC1002", "Canal Puzzle", "2021-03-15T10:30", "Write note", "not this", 0, 0);
		// The old file is removed so the read below sees only this export.
		File file = new File(AppPrefs.getBaseFolder(), "geocaching_visits.txt");
		file.delete();
		LogListActivity activity = start(new Intent(), 2);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.export));
		// One line per selected log: code, date formatted by GroundspeakApi, type, and the text in
		// quotes with inner quotes doubled, ending in CRLF. The unselected GC1002 is not written.
		assertEquals("GC1001," + GroundspeakApi.formatDate("2021-03-14T10:30", false, true) + ",Found it,\"say \"\"hi\"\"\"\r\n",
				new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Only the exported row has exported set to 1.
		assertEquals("1|0", logs("exported"));
	}

	@Test
	public void importReadsQuotedAndEmptyFieldsWithEitherLineEnd() throws Exception {
		// The same file is imported once with LF and once with CRLF line ends. Each pass first
		// deletes all logs and marks GC1002 found, so the DNF import can be seen to clear it.
		for (String eol : new String[] { "\n", "\r\n" }) {
			RuntimeEnvironment.getApplication().getContentResolver().delete(CacheProvider.logsUri, null, null);
			ContentValues found = new ContentValues();
			found.put("Found", 1);
			RuntimeEnvironment.getApplication().getContentResolver().update(CacheProvider.cachesUri, found, "Code='GC1002'", null);
			File file = new File(Files.createTempDirectory("visits").toFile(), "geocache_visits.txt");
			// The first record's quoted text holds a comma, doubled quotes and a line break. The
			// second has an empty last field, and the third is unquoted.
			Files.write(file.toPath(), ("GC1001,2021-03-14T10:30Z,Found it,\"TFTC, \"\"great\"\"" + eol + "line two\"" + eol
					+ "GC1002,2021-03-15T08:05Z,Didn't find it," + eol
					+ "GC1003,2021-03-16T09:00Z,Write note,plain" + eol).getBytes(StandardCharsets.UTF_8));

			final LogListActivity activity = start(new Intent(), 0);
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.import_logs));
			// Import asks FolderPicker for a result, limited to .txt files. The chosen path comes
			// back in the "File" extra.
			IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(FolderPicker.class.getName(), pick.intent.getComponent().getClassName());
			assertEquals(".txt", pick.intent.getStringExtra("fileType"));
			shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("File", file.getPath()));
			waitFor(() -> list(activity).getCount() == 3);
			assertEquals("GC1001|GC1002|GC1003", logs("cachecode"));
			assertEquals("2021-03-14T10:30Z|2021-03-15T08:05Z|2021-03-16T09:00Z", logs("date"));
			assertEquals("Found it|Didn't find it|Write note", logs("type"));
			// The embedded line break keeps the line end used in the file, and the empty field
			// becomes empty text between the separators.
			assertEquals("TFTC, \"great\"" + eol + "line two||plain", logs("text"));
			// The imported find marks GC1001 found; the DNF clears the Found flag that was set on
			// GC1002.
			assertEquals("1|0", cache("GC1001", "Found") + "|" + cache("GC1002", "Found"));
			// The picked file's folder is remembered as the visit folder.
			assertEquals(file.getParent(), AppPrefs.getVisitFolder());
		}
	}
}
