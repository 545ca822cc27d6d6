/*
 * Drives the app's screens under Robolectric against the web service that LiveApi runs, then
 * checks GroundspeakApi's tasks and request building directly. The screen tests share one pattern:
 * a screen action starts an ApiCall for result, LiveApi.run executes that intent, LiveApi.click
 * answers the dialog it shows, and receiveResult hands the call's result code back to the screen
 * that asked. The rule tests either read the request left in the static
 * GroundspeakApi.pendingCodes or run an ApiTask with a Handler that records each message's what.
 * Preferences and the static list filter are reset around every test, and each test gets its own
 * LiveApi, which tearDown closes.
 */
package nl.bribelix.tfnxDroid.api;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static nl.bribelix.tfnxDroid.testing.LiveApi.click;
import static nl.bribelix.tfnxDroid.testing.LiveApi.count;
import static nl.bribelix.tfnxDroid.testing.LiveApi.dialogText;
import static nl.bribelix.tfnxDroid.testing.LiveApi.run;
import static nl.bribelix.tfnxDroid.testing.LiveApi.signIn;
import static nl.bribelix.tfnxDroid.testing.LiveApi.sql;
import static nl.bribelix.tfnxDroid.testing.LiveApi.text;
import static nl.bribelix.tfnxDroid.testing.LiveApi.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.bribelix.tfnxDroid.AboutActivity;
import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.CacheListActivity;
import nl.bribelix.tfnxDroid.CacheViewerMain;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.ImportActivity;
import nl.bribelix.tfnxDroid.ImportDownloadedPQ;
import nl.bribelix.tfnxDroid.LogListActivity;
import nl.bribelix.tfnxDroid.LogVisitActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.fragments.ImportCenterFragment;
import nl.bribelix.tfnxDroid.fragments.ImportPqFragment;
import nl.bribelix.tfnxDroid.fragments.ImportSingleFragment;
import nl.bribelix.tfnxDroid.start;
import nl.bribelix.tfnxDroid.testing.LiveApi;

/**
 * The web API's jobs from the app's screens, then the rules they rest on, against the stand-in
 * service each test starts (testing.LiveApi). Its data: caches around Utrecht; alice, signed in,
 * is a premium member with 42 finds.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveApiTest {

	/**
	 * The current test's service; its base URL is used to build the sign-in addresses the tests
	 * follow.
	 */
	private LiveApi api;
	/**
	 * The what codes of the messages the last executed task sent, in the order sent; execute
	 * clears it before each run.
	 */
	private final List<Integer> messages = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestDb.resetPrefs();
		// A static list filter; it is reset so a test that left it on cannot hide caches from the
		// next list title check.
		CacheListActivity.flaggedOnly = false;
		api = new LiveApi();
	}

	@After
	public void tearDown() throws Exception {
		api.close();
		TestDb.resetPrefs();
	}

	/**
	 * Opens the cache list and waits for its title, which is set only once the count arrives, e.g.
	 * "7 caches." after seven rows were inserted.
	 */
	private static CacheListActivity startList(String title) throws InterruptedException {
		CacheListActivity list = open(CacheListActivity.class, null);
		waitFor(() -> title.equals(String.valueOf(list.getSupportActionBar().getTitle())));
		assertEquals(title, String.valueOf(list.getSupportActionBar().getTitle()));
		return list;
	}

	/** The import screen as the map opens it, at its centre (Utrecht). */
	private static ImportActivity startImport() throws InterruptedException {
		// Opening the list first and seeing "0 caches." makes every import start from an empty
		// database.
		startList("0 caches.");
		ImportActivity activity = open(ImportActivity.class, new Intent().putExtra("lat", 52.0907).putExtra("lon", 5.1214));
		// The tabs are added after setup, so more than one fragment must be present before page
		// can find a tab.
		waitFor(() -> activity.getSupportFragmentManager().getFragments().size() > 1);
		return activity;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist when it
		// is returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static Intent forResult(Activity activity) {
		// Consumes the next intent started for result; callers pass it to run or open another
		// screen with it.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private static void type(View view, int id, String text) {
		((EditText) view.findViewById(id)).setText(text);
	}

	private static View page(ImportActivity activity, Class<?> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		// A missing tab fails the test naming the fragment type, rather than later with a null
		// view.
		throw new AssertionError(type + " not shown");
	}

	@Test
	public void signInFromTheListMenu() throws Exception {
		CacheListActivity list = startList("0 caches.");
		list.onOptionsItemSelected(new RoboMenuItem(R.id.list_signin));
		EnableAPI page = open(EnableAPI.class, shadowOf(list).getNextStartedActivity());
		WebView web = (WebView) page.findViewById(R.id.webView1);
		// The sign-in page loads the service's signin path.
		assertEquals(api.base + "signin", shadowOf(web).getLastLoadedUrl());
		// where the page's link for alice leads: a redirect with a new token
		HttpURLConnection go = (HttpURLConnection) new URL(api.base + "signin/go?user=alice").openConnection();
		// Not following the redirect keeps the Location header readable; it carries the new token.
		go.setInstanceFollowRedirects(false);
		String redirect = go.getHeaderField("Location");
		// The page's client must take over the redirect URL and store its token, which then equals
		// AppPrefs' token.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertEquals(Uri.parse(redirect).getQueryParameter("token"), AppPrefs.getToken());

		// A sign-in starts a profile fetch; running it and feeding its result back lets the page
		// greet the user and close.
		IntentForResult profile = shadowOf(page).getNextStartedActivityForResult();
		ApiCall call = run(profile.intent);
		shadowOf(page).receiveResult(profile.intent, shadowOf(call).getResultCode(), shadowOf(call).getResultIntent());
		assertEquals("Hello alice", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
		View about = open(AboutActivity.class, null).getWindow().getDecorView();
		// The About screen shows the name, account type and status that profile fetch stored.
		assertEquals("alice Premium Online", text(about, R.id.userName) + " " + text(about, R.id.acountType) + " " + text(about, R.id.apiStatus));
	}

	@Test
	public void importAroundThePositionPagesAndShowsTheLimits() throws Exception {
		ImportActivity activity = startImport();
		View center = page(activity, ImportCenterFragment.class);
		type(center, R.id.radius, "5");
		type(center, R.id.maxCaches, "12");
		((CheckBox) center.findViewById(R.id.importFounds)).setChecked(true);
		((CheckBox) center.findViewById(R.id.chkLite)).setChecked(false);
		// An empty type list counts as no types chosen, so the request must carry no type filter.
		AppPrefs.setImportCacheTypes("");
		center.findViewById(R.id.btnImportCenter).performClick();
		// no cache type chosen: no type filter
		assertFalse(((String) GroundspeakApi.pendingCodes).contains("GeocacheType"));
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ApiCall call = run(started.intent);
		// paging: 11 caches within 5 km are not archived, in pages of 10, 1 and none
		assertEquals("5989 11 6000", dialogText(R.id.cachesLeft) + " " + dialogText(R.id.cachesDaily) + " " + dialogText(R.id.cachesMax));
		// the figures stand out from the dialog behind them (the default, light theme)
		TypedValue background = new TypedValue();
		LiveApi.dialog().getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		TextView figure = (TextView) LiveApi.dialog().findViewById(R.id.cachesLeft);
		// 4.5:1 is the WCAG AA minimum contrast ratio for normal text.
		assertTrue(ColorUtils.calculateContrast(figure.getCurrentTextColor(), background.data) > 4.5);
		click(BUTTON_POSITIVE);
		// Handing the result back finishes the import screen; the list then counts the 11 stored
		// caches.
		shadowOf(activity).receiveResult(started.intent, shadowOf(call).getResultCode(), null);
		assertTrue(activity.isFinishing());
		startList("11 caches.");
	}

	@Test
	public void aLiteCacheIsFetchedInFullWhenItsScreenOpens() throws Exception {
		startList("0 caches.");
		// The cache has only a code and the name 'old'; opening it must fetch the full cache,
		// which replaces the name and leaves IsLite at 0.
		sql("insert into Caches (Code, Name) values ('GC1A013', 'old')");
		sql("insert into CacheMemo (Code) values ('GC1A013')");
		Uri cache = Uri.withAppendedPath(CacheProvider.cachesUri, sql("select RowId from Caches"));
		CacheViewerMain viewer = open(CacheViewerMain.class, new Intent().setData(cache));
		// The viewer starts its fetch after opening, so the test waits until an intent with a call
		// extra is queued before running it.
		waitFor(() -> shadowOf(viewer).peekNextStartedActivityForResult().intent.hasExtra("call"));
		run(forResult(viewer));
		assertEquals("Far Away Hill 0", sql("select Name||' '||IsLite from Caches"));
	}

	@Test
	public void pocketQueriesAreListedDownloadedAndImported() throws Exception {
		ImportActivity activity = startImport();
		page(activity, ImportPqFragment.class).findViewById(R.id.btnRefresh).performClick();
		// The list refresh must end with RESULT_OK before the list can fill.
		assertEquals(Activity.RESULT_OK, shadowOf(run(forResult(activity))).getResultCode());
		// the two available queries, newest first, both selected as new: the older one is left out
		ListView list = (ListView) page(activity, ImportPqFragment.class).findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Utrecht centre", text(list.getChildAt(1), R.id.pqName));
		// Clicking Utrecht centre clears its selection, so only Weekend trip is downloaded.
		shadowOf(list).performItemClick(1);
		View load = page(activity, ImportPqFragment.class).findViewById(R.id.btnLoad);
		waitFor(load::isEnabled);
		load.performClick();
		assertTrue(activity.isFinishing());
		// The download runs in the background and keeps a .downloading marker; the folder is read
		// only after the marker is gone.
		waitFor(() -> !new File(AppPrefs.getBaseFolder(), ".downloading").exists());
		assertEquals("[Weekend trip.zip]", Arrays.toString(new File(AppPrefs.getBaseFolder(), "pqs").list()));

		ImportActivity again = startImport();
		// A new import screen finds the downloaded file and offers to import it.
		assertEquals("PQ's are found. Do you want to import them?", dialogText(android.R.id.message));
		click(BUTTON_POSITIVE);
		ImportDownloadedPQ importer = open(ImportDownloadedPQ.class, forResult(again));
		waitFor(importer::isFinishing);
		// The four codes come from the Weekend trip file.
		assertEquals("GC1A007,GC1A008,GC1A009,GC1A013", sql("select group_concat(Code) from (select Code from Caches order by Code)"));
	}

	@Test
	public void listMenuRefreshesAndUpdatesTheListedCaches() throws Exception {
		startList("0 caches.");
		// The rows hold only codes, so every other column checked below must come from the
		// refresh.
		for (String code : new String[] { "GC1A001", "GC1A002", "GC1A003", "GC1A004", "GC1A005", "GC1A006", "GC1A008" }) {
			sql("insert into Caches (Code) values ('" + code + "')");
			sql("insert into CacheMemo (Code) values ('" + code + "')");
		}
		CacheListActivity list = startList("7 caches.");
		// a lite import left the parser in lite mode; the refresh is stored in full
		CacheProvider.useLite = true;
		list.onOptionsItemSelected(new RoboMenuItem(R.id.list_refresh));
		run(shadowOf(list).getNextStartedActivity());
		click(BUTTON_POSITIVE);
		// Each row reads code, type, container, difficulty, terrain, Found, IsOwner and IsLite:
		// alice found GC1A001, owns GC1A004, and every row ends in IsLite 0.
		assertEquals("GC1A001 T Small 1.5 2.0 1 0 0,GC1A002 M Regular 3.0 2.5 0 0 0,GC1A003 U Micro 4.0 1.5 0 0 0,GC1A004 R Virtual 2.0 1.0 0 1 0,"
				+ "GC1A005 E Other 1.0 1.0 0 0 0,GC1A006 B Small 2.5 3.0 0 0 0,GC1A008 I Small 2.0 2.0 0 0 0", sql("select group_concat(v) from (select "
				+ "Code||' '||CacheType||' '||Container||' '||Difficulty||' '||Terrain||' '||Found||' '||IsOwner||' '||IsLite v from Caches order by Code)"));
		assertTrue(sql("select LongDescription from CacheMemo where Code='GC1A001'").contains("112 m"));
		// GC1A001 has 4 logs; ordered newest first, the first row is alice's Found it log 100001.
		assertEquals("4 100001 Found it alice Nice view, TFTC!", sql("select (select count(*) from Logs where lParent='GC1A001')||' '||lLogId"
				+ "||' '||lType||' '||lBy||' '||lText from Logs join LogMemo using (lParent, lLogId) where lParent='GC1A001' order by lDate desc"));
		assertEquals("http://img.example/liveapi/gc1a001-view.jpg", sql("select iImage from CacheImages where iCode='GC1A001'"));
		assertEquals("S11A002 Physical Stage Stage 1 52.0885 Count the bridges", sql("select cCode||' '||cType||' '||cName||' '||cLat"
				+ "||' '||cComment from Waypoints join WayMemo using (cParent, cCode) where cCode='S11A002'"));
		// alice's corrected coordinates of the puzzle, the listed ones kept aside
		assertEquals("1 52.08512 5.1302 52.084 5.128", sql("select HasCorrected||' '||Latitude||' '||Longitude||' '||LatOriginal"
				+ "||' '||LonOriginal from Caches where Code='GC1A003'"));

		// With every cache marked A, the update shows which caches the service reports otherwise:
		// only GC1A006 ends with status T.
		sql("update Caches set Status='A'");
		list.onOptionsItemSelected(new RoboMenuItem(R.id.list_update));
		assertEquals(Activity.RESULT_OK, shadowOf(run(shadowOf(list).getNextStartedActivity())).getResultCode());
		assertEquals("GC1A006", sql("select group_concat(Code) from Caches where Status='T'"));
	}

	@Test
	public void logsAreSentAsLogAndAsFieldNotes() throws Exception {
		startList("0 caches.");
		LogVisitActivity visit = open(LogVisitActivity.class, new Intent().putExtra("cache", "GC1A002"));
		Spinner type = (Spinner) visit.findViewById(R.id.spinnerType);
		// The type is chosen by its label's position in the adapter, so the test does not depend
		// on the order of the list.
		type.setSelection(((ArrayAdapter<CharSequence>) type.getAdapter()).getPosition("Found it"));
		visit.onOptionsItemSelected(new RoboMenuItem(R.id.send));
		IntentForResult send = shadowOf(visit).getNextStartedActivityForResult();
		ApiCall call = run(send.intent);
		click(BUTTON_POSITIVE);
		waitFor(call::isFinishing);
		shadowOf(visit).receiveResult(send.intent, shadowOf(call).getResultCode(), null);
		assertTrue(visit.isFinishing());
		// The sent log is marked exported.
		assertEquals(1, count(CacheProvider.logsUri, "exported = 1"));

		// a second log; the log list sends the selected ones as field notes (the sent one again)
		ContentValues log = new ContentValues();
		log.put("cachecode", "GC1A004");
		log.put("type", "Write note");
		log.put("date", "2024-05-01T10:00");
		log.put("selected", 1);
		// Inserted through the provider with selected set, so the log list picks it up together
		// with the sent one.
		visit.getContentResolver().insert(CacheProvider.logsUri, log);
		LogListActivity logs = open(LogListActivity.class, null);
		waitFor(() -> ((ListView) logs.findViewById(android.R.id.list)).getCount() == 2);
		logs.onOptionsItemSelected(new RoboMenuItem(R.id.send));
		// Confirms sending the selected logs; the field note call is then run and its own dialog
		// answered with the neutral button.
		click(BUTTON_POSITIVE);
		call = run(shadowOf(logs).getNextStartedActivity());
		click(BUTTON_NEUTRAL);
		waitFor(call::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
		// Both logs are now exported, the first one counted once.
		assertEquals(2, count(CacheProvider.logsUri, "exported = 1"));

		// the daily profile refresh: the log counted as a find, and a find not sent yet is added
		log.put("type", "Found it");
		visit.getContentResolver().insert(CacheProvider.logsUri, log);
		// 86460000 ms is one day plus one minute, so the last profile check is over a day old and
		// ContentCache.init refreshes it.
		AppPrefs.putLong("LastUserCheck2", System.currentTimeMillis() - 86460000L);
		ContentCache.init(visit);
		// Worked count: alice's 42 finds, plus the sent Found it log, plus the Found it log not
		// yet sent, gives 44.
		waitFor(() -> AppPrefs.getString("FC_FIND_COUNT1", "").equals("44"));
		assertEquals("44", AppPrefs.getString("FC_FIND_COUNT1", ""));
	}

	@Test
	public void coordInfoLinkOpensTheCacheOverTheList() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://coord.info/GC1A007"));
		start s = open(start.class, link);
		// The link starts a fetch of GC1A007 before anything is shown.
		IntentForResult fetch = shadowOf(s).getNextStartedActivityForResult();
		ApiCall call = run(fetch.intent);
		click(BUTTON_POSITIVE);
		shadowOf(s).receiveResult(fetch.intent, shadowOf(call).getResultCode(), null);
		assertTrue(s.isFinishing());
		Intent opened = shadowOf(s).getNextStartedActivity();
		assertEquals(CacheViewerMain.class.getName(), opened.getComponent().getClassName());
		// The viewer opens on the row id of the cache just fetched.
		assertEquals(sql("select RowId from Caches where Code='GC1A007'"), opened.getData().getLastPathSegment());
		// The list is started after the viewer.
		assertEquals(CacheListActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		// without a network the link only says so
		shadowOf((ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(open(start.class, link).isFinishing());
		assertEquals("Sorry, no network available for GDAK", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anExpiredTokenOffersANewSignIn() throws Exception {
		// Stores the token EXPIRED as the signed-in token, so the service rejects the next call.
		signIn("EXPIRED", "bob", 1);
		ImportActivity activity = startImport();
		View single = page(activity, ImportSingleFragment.class);
		type(single, R.id.txtCode, "GC1A001");
		single.findViewById(R.id.btnImportSingle).performClick();
		ApiCall call = run(forResult(activity));
		assertEquals("Your API token has been expired. Do you want to get a new one?", dialogText(android.R.id.message));
		click(BUTTON_POSITIVE);
		// Accepting the offer finishes the call and opens the sign-in page from it.
		assertTrue(call.isFinishing());
		// the sign-in page; a sign-in that fails closes it
		EnableAPI page = open(EnableAPI.class, shadowOf(call).getNextStartedActivity());
		WebView web = (WebView) page.findViewById(R.id.webView1);
		// A done URL with a token the service does not accept.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, api.base + "signin/done?token=WRONG");
		// The profile check comes back canceled, and the page closes.
		shadowOf(page).receiveResult(forResult(page), Activity.RESULT_CANCELED, null);
		assertTrue(page.isFinishing());
	}

	// ---- the rules ----

	/** Runs a task as ApiCall's thread does, keeping the messages it sends. */
	private void execute(GroundspeakApi.ApiTask task) {
		messages.clear();
		// A handler on the main looper, as the call screen uses, so messages queue rather than run
		// at once.
		task.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		});
		task.execute();
		// Idling delivers the queued messages before the caller reads the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills in the Center tab and presses Import. */
	private static JSONObject centerRequest(String caches, String days) throws Exception {
		ImportActivity host = startImport();
		View tab = page(host, ImportCenterFragment.class);
		type(tab, R.id.radius, "5");
		type(tab, R.id.maxCaches, caches);
		type(tab, R.id.txtDays, days);
		tab.findViewById(R.id.btnImportCenter).performClick();
		// The started intent is consumed but not run; the request is read from pendingCodes, where
		// pressing Import left it.
		forResult(host);
		return new JSONObject((String) GroundspeakApi.pendingCodes);
	}

	@Test
	public void centerTabRequests() throws Exception {
		// Miles, so the radius of 5 is converted to metres.
		AppPrefs.putString("distance_unit_preference", "mi");
		// Worked halving: stored 3 and 8 become difficulties 1.5 and 4 in the request.
		AppPrefs.setImportDiffMin(3);
		AppPrefs.setImportDiffMax(8);
		AppPrefs.setImportUseLite(false);
		AppPrefs.setImportCacheTypes("Traditional Caches|Earthcaches");
		JSONObject request = centerRequest("25", "7");
		// The two chosen type names become the type ids 2 and 137.
		assertEquals("[2,137]", request.getJSONObject("GeocacheType").getJSONArray("GeocacheTypeIds").toString());
		// Pages hold 10 caches even though 25 were asked for.
		assertEquals(10, request.getInt("MaxPerPage"));
		// Worked conversion: 5 mi × 1609.344 = 8046.72 m, sent as 8046.
		assertEquals(8046, request.getJSONObject("PointRadius").getInt("DistanceInMeters"));
		// Caches alice has found are left out unless founds are asked for.
		assertEquals("[\"alice\"]", request.getJSONObject("NotFoundByUsers").getJSONArray("UserNames").toString());
		assertEquals("{\"MinDifficulty\":1.5,\"MaxDifficulty\":4}", request.getJSONObject("Difficulty").toString());
		JSONObject range = request.getJSONObject("CachePublishedDate").getJSONObject("Range");
		// Stripping non-digits from each date string leaves its milliseconds: the end lies within
		// a day ahead of now and the start exactly 7 days before the end.
		long end = Long.parseLong(range.getString("EndDate").replaceAll("\\D", "")), now = System.currentTimeMillis();
		assertTrue(end > now && end - now <= 86400000L && end - Long.parseLong(range.getString("StartDate").replaceAll("\\D", "")) == 7 * 86400000L);
		// a basic member: no D/T or type filters
		signIn("ALICE", "bob", 1);
		request = centerRequest("3", "");
		assertFalse(request.has("Difficulty") || request.has("Terrain") || request.has("GeocacheType"));
	}

	@Test
	public void expiredTokenAndNoAnswerAreErrorsInEveryCall() throws Exception {
		ContentResolver resolver = startList("0 caches.").getContentResolver();
		AppPrefs.putString("token", "EXPIRED");
		ContentValues log = new ContentValues();
		log.put("type", "Found it");
		log.put("date", "2024-05-01T10:00");
		log.put("selected", 1);
		resolver.insert(CacheProvider.logsUri, log);
		Context app = RuntimeEnvironment.getApplication();
		// Seven tasks, each sent with the expired token; the inserted selected log gives
		// FieldNoteTask something to send.
		GroundspeakApi.ApiTask[] tasks = { new GroundspeakApi.ProfileTask(null), new GroundspeakApi.PocketQueryListTask(null, app),
				new GroundspeakApi.MoreGeocachesTask(null, resolver, 10, 5, 0, true), new GroundspeakApi.SingleCacheTask(null, resolver, "GC1A001"),
				new GroundspeakApi.CacheSearchTask(null, resolver), new GroundspeakApi.GeocacheStatusTask(null, resolver),
				new GroundspeakApi.FieldNoteTask(app, null, true) };
		for (GroundspeakApi.ApiTask task : tasks) {
			// MoreGeocachesTask reads a JSON request from pendingCodes; the others read an array
			// of codes.
			GroundspeakApi.setPendingCodes(task instanceof GroundspeakApi.MoreGeocachesTask ? "{}" : new String[] { "GC1A001" });
			execute(task);
			// Every task must report status 3; the class name labels a failure.
			assertEquals(task.getClass().getSimpleName(), 3, task.getStatusCode());
			assertTrue(messages + "", messages.contains(GroundspeakApi.MSG_ERROR) && !messages.contains(1) && !messages.contains(3));
		}
		// No log was marked exported by the rejected field note call.
		assertEquals(0, count(CacheProvider.logsUri, "exported = 1"));
		// no answer at all: an error, not success
		AppPrefs.putString("api_url", "http://127.0.0.1:1/");
		execute(new GroundspeakApi.FieldNoteTask(app, null, true));
		assertEquals("[5, 2]", messages.toString());
	}

	@Test
	public void notesAcceptedBeforeTheConnectionDropsAreNotSentAgain() throws Exception {
		ContentResolver resolver = startList("0 caches.").getContentResolver();
		for (String code : new String[] { "GC1A002", "GC1A004" }) {
			ContentValues log = new ContentValues();
			log.put("cachecode", code);
			log.put("type", "Write note");
			log.put("date", "2024-05-01T10:00");
			log.put("selected", 1);
			resolver.insert(CacheProvider.logsUri, log);
		}
		GroundspeakApi.FieldNoteTask task = new GroundspeakApi.FieldNoteTask(RuntimeEnvironment.getApplication(), null, false);
		messages.clear();
		task.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				messages.add(msg.what);
				// the service can't be reached once the first note is in
				if (msg.what == 6) {
					AppPrefs.putString("api_url", "http://127.0.0.1:1/");
				}
				return true;
			}
		});
		task.execute();
		// 5 at the start, 6 after the first note, 2 when the second fails; only the first note
		// stays exported.
		assertEquals("[5, 6, 2]", messages.toString());
		assertEquals(1, count(CacheProvider.logsUri, "exported = 1"));
	}

	@Test
	public void pocketQueryDateWithAPlusOffset() throws Exception {
		// The date carries a +0200 offset; it is stored as 1700000001000, the offset not added.
		new GroundspeakApi.PocketQueryListTask(null, startList("0 caches.")).parseResponse(new JSONObject("{\"PocketQueryList\":[{\"GUID\":"
				+ "\"b\",\"Name\":\"Plus\",\"IsDownloadAvailable\":true,\"DateLastGenerated\":\"/Date(1700000001000+0200)/\",\"PQCount\":6,\"FileSizeInBytes\":11}]}"));
		assertEquals(1, count(CacheProvider.pqsUri, "name = 'Plus' and date = 1700000001000"));
	}
}
