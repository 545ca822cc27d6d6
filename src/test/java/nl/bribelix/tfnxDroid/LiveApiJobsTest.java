package nl.bribelix.tfnxDroid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import nl.bribelix.tfnxDroid.api.EnableAPI;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.fragments.ImportCenterFragment;
import nl.bribelix.tfnxDroid.fragments.ImportPqFragment;
import nl.bribelix.tfnxDroid.fragments.ImportSingleFragment;
import nl.bribelix.tfnxDroid.testing.LiveApi;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static nl.bribelix.tfnxDroid.testing.LiveApi.click;
import static nl.bribelix.tfnxDroid.testing.LiveApi.dialogText;
import static nl.bribelix.tfnxDroid.testing.LiveApi.one;
import static nl.bribelix.tfnxDroid.testing.LiveApi.result;
import static nl.bribelix.tfnxDroid.testing.LiveApi.runUntilDialog;
import static nl.bribelix.tfnxDroid.testing.LiveApi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web API's jobs from the app's screens, against the stand-in service started on this machine
 * (stubs/liveapi: caches around Utrecht; alice is a premium member with 42 finds).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveApiJobsTest {

	private LiveApi api;

	@Before
	public void setUp() throws Exception {
		TestDb.resetPrefs();
		CacheListActivity.flaggedOnly = false;
		api = new LiveApi("alice=ALICE");
	}

	@After
	public void tearDown() throws Exception {
		api.close();
		TestDb.resetPrefs();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static <T extends Fragment> T page(ImportActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError(type + " not shown");
	}

	private static CacheListActivity startList(String title) throws InterruptedException {
		CacheListActivity list = Robolectric.buildActivity(CacheListActivity.class).setup().get();
		waitFor(() -> title.equals(String.valueOf(list.getSupportActionBar().getTitle())));
		assertEquals(title, String.valueOf(list.getSupportActionBar().getTitle()));
		return list;
	}

	/** The import screen as the list's menu opens it at the list's position (Utrecht). */
	private static ImportActivity startImport() throws InterruptedException {
		CacheListActivity list = startList("0 caches.");
		Location here = new Location("gps");
		here.setLatitude(52.0907);
		here.setLongitude(5.1214);
		list.onLocationChanged(here);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.list_import));
		ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		waitFor(() -> false);
		return activity;
	}

	@Test
	public void signInFromTheListMenu() throws Exception {
		CacheListActivity list = startList("0 caches.");
		list.onOptionsItemSelected(new RoboMenuItem(R.id.list_signin));
		EnableAPI page = Robolectric.buildActivity(EnableAPI.class, shadowOf(list).getNextStartedActivity()).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webView1);
		assertEquals(api.base + "signin", shadowOf(web).getLastLoadedUrl());
		// what the WebView does: follow the page's link for alice, which redirects with a new token
		String html = new Scanner(new URL(api.base + "signin").openStream(), "UTF-8").useDelimiter("\\A").next();
		HttpURLConnection go = (HttpURLConnection) new URL(api.base + html.replaceFirst("(?s).*href=\"/([^\"]*=alice)\".*", "$1")).openConnection();
		go.setInstanceFollowRedirects(false);
		String redirect = go.getHeaderField("Location");
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertEquals(Uri.parse(redirect).getQueryParameter("token"), AppPrefs.getToken());

		IntentForResult profile = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(8, profile.intent.getIntExtra("call", 0));
		ApiCall call = LiveApi.run(profile.intent);
		shadowOf(page).receiveResult(profile.intent, result(call), shadowOf(call).getResultIntent());
		assertEquals("Hello alice", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("alice Premium Online", text(about, R.id.userName) + " " + text(about, R.id.acountType) + " " + text(about, R.id.apiStatus));
	}

	@Test
	public void importAroundThePositionPagesAndShowsTheLimits() throws Exception {
		LiveApi.signIn("ALICE", "alice", 3);
		ImportActivity activity = startImport();
		View center = page(activity, ImportCenterFragment.class).getView();
		((EditText) center.findViewById(R.id.radius)).setText("5");
		((EditText) center.findViewById(R.id.maxCaches)).setText("12");
		((EditText) center.findViewById(R.id.maxLogs)).setText("5");
		((CheckBox) center.findViewById(R.id.importFounds)).setChecked(true);
		((CheckBox) center.findViewById(R.id.chkLite)).setChecked(false);
		AppPrefs.setImportCacheTypes("");
		center.findViewById(R.id.btnImportCenter).performClick();

		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ApiCall call = runUntilDialog(started.intent);
		// 11 caches within 5 km are not archived: pages of 10, 1 and none
		assertEquals("5989 11 6000", dialogText(R.id.cachesLeft) + " " + dialogText(R.id.cachesDaily) + " " + dialogText(R.id.cachesMax));
		click(BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, result(call));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		startList("11 caches.");
	}

	@Test
	public void singleTabImportsAndALiteCacheIsRefreshedWhenOpened() throws Exception {
		LiveApi.signIn("ALICE", "alice", 3);
		ImportActivity activity = startImport();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		waitFor(() -> false);
		View single = page(activity, ImportSingleFragment.class).getView();
		((EditText) single.findViewById(R.id.txtCode)).setText("GC1A013");
		single.findViewById(R.id.btnImportSingle).performClick();
		runUntilDialog(shadowOf(activity).getNextStartedActivityForResult().intent);
		click(BUTTON_POSITIVE);
		assertEquals("Far Away Hill|0", one("select Name||'|'||IsLite from Caches where Code='GC1A013'"));

		// a lite cache, as a lite import leaves it, is fetched in full when its screen opens
		LiveApi.exec("update Caches set IsLite=1, Name='old' where Code='GC1A013'");
		Intent open = new Intent().setData(Uri.withAppendedPath(CacheProvider.cachesUri, one("select RowId from Caches where Code='GC1A013'")));
		CacheViewerMain viewer = Robolectric.buildActivity(CacheViewerMain.class, open).setup().get();
		waitFor(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null);
		Intent refresh = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals("3 GC1A013", refresh.getIntExtra("call", 0) + " " + refresh.getStringExtra("cache"));
		runUntilDialog(refresh);
		assertEquals("Far Away Hill|0", one("select Name||'|'||IsLite from Caches where Code='GC1A013'"));
	}

	@Test
	public void pocketQueriesAreListedDownloadedAndImported() throws Exception {
		LiveApi.signIn("ALICE", "alice", 3);
		ImportActivity activity = startImport();
		ImportPqFragment pqs = page(activity, ImportPqFragment.class);
		pqs.getView().findViewById(R.id.btnRefresh).performClick();
		assertEquals(Activity.RESULT_OK, result(LiveApi.run(shadowOf(activity).getNextStartedActivityForResult().intent)));
		// the two available queries, newest first, both selected when new: the older one is left out
		ListView list = pqs.getListView();
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Utrecht centre", ((TextView) list.getChildAt(1).findViewById(R.id.pqName)).getText().toString());
		shadowOf(list).performItemClick(1);
		View load = pqs.getView().findViewById(R.id.btnLoad);
		waitFor(load::isEnabled);
		load.performClick();
		assertTrue(activity.isFinishing());
		waitFor(() -> !new File(AppPrefs.getBaseFolder(), ".downloading").exists());
		assertEquals("[Weekend trip.zip]", java.util.Arrays.toString(new File(AppPrefs.getBaseFolder(), "pqs").list()));

		// the import screen then offers to import the downloaded query
		ImportActivity again = startImport();
		assertEquals("PQ's are found. Do you want to import them?", dialogText(android.R.id.message));
		click(BUTTON_POSITIVE);
		ImportDownloadedPQ importer = Robolectric.buildActivity(ImportDownloadedPQ.class,
				shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
		waitFor(importer::isFinishing);
		assertEquals("GC1A007,GC1A008,GC1A009,GC1A013", one("select group_concat(Code) from (select Code from Caches order by Code)"));
	}

	@Test
	public void listMenuRefreshesAndUpdatesTheListedCaches() throws Exception {
		LiveApi.signIn("ALICE", "alice", 3);
		startList("0 caches.");
		LiveApi.addCache("GC1A002", "old name");
		LiveApi.addCache("GC1A006", "old name");
		CacheListActivity list = startList("2 caches.");

		list.onOptionsItemSelected(new RoboMenuItem(R.id.list_refresh));
		Intent refresh = shadowOf(list).getNextStartedActivity();
		assertEquals(6, refresh.getIntExtra("call", 0));
		runUntilDialog(refresh);
		click(BUTTON_POSITIVE);
		assertEquals("Canal Multi|0|2", one("select Name||'|'||IsLite||'|'||(select count(*) from Waypoints where cParent=Code) from Caches where Code='GC1A002'"));

		LiveApi.exec("update Caches set Status='A', NumTravelBug=-1 where Code='GC1A006'");
		list.onOptionsItemSelected(new RoboMenuItem(R.id.list_update));
		Intent update = shadowOf(list).getNextStartedActivity();
		assertEquals(7, update.getIntExtra("call", 0));
		assertEquals(Activity.RESULT_OK, result(LiveApi.run(update)));
		assertEquals("T|0", one("select Status||'|'||NumTravelBug from Caches where Code='GC1A006'"));
	}

	@Test
	public void logsAreSentAsLogAndAsFieldNotes() throws Exception {
		LiveApi.signIn("ALICE", "alice", 3);
		startList("0 caches.");
		LiveApi.addCache("GC1A002", "Canal Multi");
		// one log, from its own screen, sent as a log
		LogVisitActivity visit = Robolectric.buildActivity(LogVisitActivity.class, new Intent().putExtra("cache", "GC1A002")).setup().get();
		Spinner type = (Spinner) visit.findViewById(R.id.spinnerType);
		type.setSelection(((ArrayAdapter<CharSequence>) type.getAdapter()).getPosition("Found it"));
		visit.onOptionsItemSelected(new RoboMenuItem(R.id.send));
		IntentForResult send = shadowOf(visit).getNextStartedActivityForResult();
		assertEquals(1, send.intent.getIntExtra("call", 0));
		ApiCall call = runUntilDialog(send.intent);
		click(BUTTON_POSITIVE);
		waitFor(call::isFinishing);
		shadowOf(visit).receiveResult(send.intent, result(call), null);
		assertTrue(visit.isFinishing());

		// another log, then the selected logs from the log list as field notes (the sent one again)
		ContentValues log = new ContentValues();
		log.put("cachecode", "GC1A004");
		log.put("type", "Write note");
		log.put("text", "Nice place");
		log.put("date", "2024-05-01T10:00");
		log.put("selected", 1);
		visit.getContentResolver().insert(CacheProvider.logsUri, log);
		LogListActivity logs = Robolectric.buildActivity(LogListActivity.class).setup().get();
		waitFor(() -> false);
		logs.onOptionsItemSelected(new RoboMenuItem(R.id.send));
		click(BUTTON_POSITIVE);
		Intent sendAll = shadowOf(logs).getNextStartedActivity();
		assertEquals(2, sendAll.getIntExtra("call", 0));
		call = runUntilDialog(sendAll);
		click(BUTTON_NEUTRAL);
		waitFor(call::isFinishing);
		assertEquals(Activity.RESULT_OK, result(call));
		try (android.database.Cursor c = visit.getContentResolver().query(CacheProvider.logsUri, new String[] { "exported" }, null, null, null)) {
			assertEquals(2, c.getCount());
			while (c.moveToNext()) {
				assertEquals(1, c.getInt(0));
			}
		}
		// only the log counted as a find
		GroundspeakApi.ProfileTask profile = new GroundspeakApi.ProfileTask(null);
		profile.execute();
		assertEquals(43, profile.getProfile().getTimestamp());
	}

	@Test
	public void coordInfoLinkOpensTheCacheOverTheList() throws Exception {
		LiveApi.signIn("ALICE", "alice", 3);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://coord.info/GC1A007"));
		start s = Robolectric.buildActivity(start.class, link).setup().get();
		IntentForResult fetch = shadowOf(s).getNextStartedActivityForResult();
		assertEquals("GC1A007", fetch.intent.getStringExtra("cache"));
		ApiCall call = runUntilDialog(fetch.intent);
		click(BUTTON_POSITIVE);
		shadowOf(s).receiveResult(fetch.intent, result(call), null);
		assertTrue(s.isFinishing());
		Intent opened = shadowOf(s).getNextStartedActivity();
		assertEquals(CacheViewerMain.class.getName(), opened.getComponent().getClassName());
		assertEquals(one("select RowId from Caches where Code='GC1A007'"), opened.getData().getLastPathSegment());
		assertEquals(CacheListActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		// without a network the link only says so
		shadowOf((ConnectivityManager) s.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start offline = Robolectric.buildActivity(start.class, link).setup().get();
		assertEquals("Sorry, no network available for GDAK", ShadowToast.getTextOfLatestToast());
		assertTrue(offline.isFinishing());
	}

	@Test
	public void anExpiredTokenOffersANewSignIn() throws Exception {
		LiveApi.signIn("EXPIRED", "bob", 1);
		ImportActivity activity = startImport();
		View single = page(activity, ImportSingleFragment.class).getView();
		((EditText) single.findViewById(R.id.txtCode)).setText("GC1A001");
		single.findViewById(R.id.btnImportSingle).performClick();
		ApiCall call = runUntilDialog(shadowOf(activity).getNextStartedActivityForResult().intent);
		assertEquals("Your API token has been expired. Do you want to get a new one?", dialogText(android.R.id.message));
		click(BUTTON_POSITIVE);
		assertEquals(EnableAPI.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
		assertTrue(call.isFinishing());
	}
}
