package nl.bribelix.tfnxDroid.api;

import static nl.bribelix.tfnxDroid.testing.LiveApi.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.ImportActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.fragments.ImportCenterFragment;
import nl.bribelix.tfnxDroid.testing.LiveApi;

/**
 * Rules of the web API client: the Center tab's request, paging, status code 3, how an answer is
 * stored, sign-in and profile, pocket-query dates. Answers come from the stand-in service
 * (stubs/liveapi) started on this machine; alice (premium, 42 finds) is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroundspeakApiRulesTest {

	private ContentResolver resolver;
	private LiveApi api;
	private final List<Integer> messages = new ArrayList<>();
	private final List<Integer> pages = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestDb.resetPrefs();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		api = new LiveApi("alice=ALICE");
		LiveApi.signIn("ALICE", "alice", 3);
	}

	@After
	public void tearDown() throws Exception {
		api.close();
		TestDb.resetPrefs();
	}

	/** Runs a task as ApiCall's thread does, keeping the messages it sends. */
	private <T extends GroundspeakApi.ApiTask> T run(T task) {
		messages.clear();
		pages.clear();
		task.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
				if (msg.what == GroundspeakApi.MSG_PAGE_DONE) {
					pages.add(msg.arg1);
				}
			}
		});
		task.execute();
		ShadowLooper.idleMainLooper();
		return task;
	}

	/** A lite search around Utrecht, as the Center tab builds it. */
	private static String search(int meters) {
		return "{\"AccessToken\":\"{ACCESSTOKEN}\",\"IsLite\":true,\"MaxPerPage\":10,\"GeocacheLogCount\":30,\"PointRadius\":{\"DistanceInMeters\":"
				+ meters + ",\"Point\":{\"Latitude\":52.0907,\"Longitude\":5.1214}},\"GeocacheExclusions\":{\"Archived\":false}}";
	}

	/** Fills in the Center tab (opened at Utrecht as the list opens it) and presses Import. */
	private static JSONObject centerRequest(String radius, String caches, String days, boolean refused) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class).putExtra("lat", 52.0907).putExtra("lon", 5.1214);
		ImportActivity host = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		View tab = null;
		for (Fragment f : host.getSupportFragmentManager().getFragments()) {
			tab = f instanceof ImportCenterFragment ? f.getView() : tab;
		}
		((EditText) tab.findViewById(R.id.radius)).setText(radius);
		((EditText) tab.findViewById(R.id.maxCaches)).setText(caches);
		((EditText) tab.findViewById(R.id.maxLogs)).setText("5");
		((EditText) tab.findViewById(R.id.txtDays)).setText(days);
		tab.findViewById(R.id.btnImportCenter).performClick();
		if (refused) {
			// nothing starts; the field is set to what may be sent, and the next press sends it
			assertNull(shadowOf(host).getNextStartedActivity());
			assertEquals("3", ((EditText) tab.findViewById(R.id.maxCaches)).getText().toString());
			tab.findViewById(R.id.btnImportCenter).performClick();
		}
		assertEquals(4, shadowOf(host).getNextStartedActivity().getIntExtra("call", 0));
		return new JSONObject((String) GroundspeakApi.pendingCodes);
	}

	@Test
	public void centerTabRequests() throws Exception {
		AppPrefs.putString("distance_unit_preference", "mi");
		AppPrefs.setImportDiffMin(3);
		AppPrefs.setImportDiffMax(8);
		AppPrefs.setImportFound(false);
		AppPrefs.setImportUseLite(false);
		AppPrefs.setImportCacheTypes("");
		// premium, no cache type chosen: no type filter
		JSONObject request = centerRequest("5", "25", "7", false);
		assertFalse(request.has("GeocacheType"));
		assertEquals(10, request.getInt("MaxPerPage"));
		assertEquals(8046, request.getJSONObject("PointRadius").getInt("DistanceInMeters"));
		assertEquals("[\"alice\"]", request.getJSONObject("NotFoundByUsers").getJSONArray("UserNames").toString());
		assertEquals("{\"MinDifficulty\":1.5,\"MaxDifficulty\":4}", request.getJSONObject("Difficulty").toString());
		JSONObject range = request.getJSONObject("CachePublishedDate").getJSONObject("Range");
		long end = Long.parseLong(range.getString("EndDate").replaceAll("\\D", ""));
		assertEquals(7 * 86400000L, end - Long.parseLong(range.getString("StartDate").replaceAll("\\D", "")));
		assertTrue(end > System.currentTimeMillis() && end - System.currentTimeMillis() <= 86400000L);

		AppPrefs.setImportCacheTypes("Traditional Caches|Earthcaches");
		assertEquals("[2,137]", centerRequest("5", "25", "7", false).getJSONObject("GeocacheType").getJSONArray("GeocacheTypeIds").toString());

		// a basic member gets 3 full caches at most, and no D/T or type filters
		LiveApi.signIn("ALICE", "bob", 1);
		request = centerRequest("2", "5", "", true);
		assertEquals(3, request.getInt("MaxPerPage"));
		assertFalse(request.has("Difficulty") || request.has("Terrain") || request.has("GeocacheType") || request.has("CachePublishedDate"));
	}

	@Test
	public void pagingStopsAtTheCountOrWhenAPageAddsNothing() {
		// 11 caches lie within 5 km: a page of 10, then 1, then an empty page ends it
		GroundspeakApi.setPendingCodes(search(5000));
		run(new GroundspeakApi.MoreGeocachesTask(null, resolver, 25, 5, 0, true));
		assertEquals("[10, 11]", pages.toString());
		assertTrue(messages.contains(GroundspeakApi.MSG_COMPLETE_GC));
		assertEquals("11|1", one("select count(*)||'|'||min(IsLite) from Caches"));
		GroundspeakApi.setPendingCodes(search(5000));
		run(new GroundspeakApi.MoreGeocachesTask(null, resolver, 10, 5, 0, true));
		assertEquals("[10]", pages.toString());
		// nothing within 1 m: no further page is asked for
		GroundspeakApi.setPendingCodes(search(1));
		assertNull(run(new GroundspeakApi.MoreGeocachesTask(null, resolver, 25, 5, 0, true)).getErrorMessage());
		assertEquals("[0]", pages.toString());
	}

	@Test
	public void anAnswerIsStoredInFullWithTypesSizesLogsWaypointsAndCorrections() {
		// a lite import left the parser in lite mode; a refresh by codes is stored in full
		CacheProvider.replaceExisting = true;
		GroundspeakApi.setPendingCodes(new String[] { "GC1A001", "GC1A002", "GC1A003", "GC1A004", "GC1A005", "GC1A008" });
		assertNull(run(new GroundspeakApi.CacheSearchTask(null, resolver)).getErrorMessage());
		assertEquals("GC1A001 T Small 1.5 2.0 1 0,GC1A002 M Regular 3.0 2.5 0 0,GC1A003 U Micro 4.0 1.5 0 0,"
				+ "GC1A004 R Virtual 2.0 1.0 0 1,GC1A005 E Other 1.0 1.0 0 0,GC1A008 I Small 2.0 2.0 0 0",
				one("select group_concat(v) from (select Code||' '||CacheType||' '||Container||' '||Difficulty||' '||Terrain"
						+ "||' '||Found||' '||IsOwner v from Caches order by Code)"));
		assertEquals("0", one("select max(IsLite) from Caches"));
		assertTrue(one("select LongDescription from CacheMemo where Code='GC1A001'").contains("112 m"));
		assertEquals("1:1,6:1,32:0", one("select group_concat(aId||':'||aInc) from (select * from Attributes where aCode='GC1A001' order by aId)"));
		assertEquals("4 100001 Found it alice Nice view, TFTC!", one("select (select count(*) from Logs where lParent='GC1A001')||' '||l.lLogId"
				+ "||' '||lType||' '||lBy||' '||lText from Logs l join LogMemo m using (lParent, lLogId) where lParent='GC1A001' order by lDate desc"));
		assertEquals("http://img.example/liveapi/gc1a001-log.jpg", one("select iImage from LogImages where iLogid=100001"));
		assertEquals("http://img.example/liveapi/gc1a001-view.jpg", one("select iImage from CacheImages where iCode='GC1A001'"));
		assertEquals("S11A002 Physical Stage Stage 1 52.0885 Count the bridges", one("select cCode||' '||cType||' '||cName||' '||cLat"
				+ "||' '||cComment from Waypoints join WayMemo using (cParent, cCode) where cCode='S11A002'"));
		// alice's corrected coordinates of the puzzle, the listed ones kept aside
		assertEquals("1 52.08512 5.1302 52.084 5.128", one("select HasCorrected||' '||Latitude||' '||Longitude||' '||LatOriginal"
				+ "||' '||LonOriginal from Caches where Code='GC1A003'"));
	}

	@Test
	public void everyCallReportsAnExpiredTokenAsStatusCode3() {
		AppPrefs.putString("token", "EXPIRED");
		ContentValues log = new ContentValues();
		log.put("cachecode", "GC1A002");
		log.put("type", "Found it");
		log.put("date", "2024-05-01T10:00");
		log.put("selected", 1);
		Uri logUri = resolver.insert(CacheProvider.logsUri, log);
		GroundspeakApi.ApiTask[] tasks = { new GroundspeakApi.ProfileTask(null),
				new GroundspeakApi.PocketQueryListTask(null, RuntimeEnvironment.getApplication()),
				new GroundspeakApi.MoreGeocachesTask(null, resolver, 10, 5, 0, true), new GroundspeakApi.SingleCacheTask(null, resolver, "GC1A001"),
				new GroundspeakApi.CacheSearchTask(null, resolver), new GroundspeakApi.GeocacheStatusTask(null, resolver),
				new GroundspeakApi.FieldNoteTask(RuntimeEnvironment.getApplication(), null, true),
				new CreateFieldNoteTask(RuntimeEnvironment.getApplication(), null, logUri, true) };
		for (GroundspeakApi.ApiTask task : tasks) {
			GroundspeakApi.setPendingCodes(task instanceof GroundspeakApi.MoreGeocachesTask ? search(5000) : new String[] { "GC1A001" });
			run(task);
			String name = task.getClass().getSimpleName();
			assertEquals(name, 3, task.getStatusCode());
			assertTrue(name, messages.contains(GroundspeakApi.MSG_ERROR));
			assertFalse(name, messages.contains(GroundspeakApi.MSG_COMPLETE_API) || messages.contains(GroundspeakApi.MSG_COMPLETE_GC));
		}
		assertEquals(0, LiveApi.count(resolver, CacheProvider.logsUri, "exported = 1"));
	}

	@Test
	public void failedSignInClosesThePage() {
		EnableAPI page = Robolectric.buildActivity(EnableAPI.class).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webView1);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, api.base + "signin/done?token=WRONG");
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(page.isFinishing());
	}

	@Test
	public void theProfileIsFetchedOnceADayAndCountsLocalUnsentFinds() throws Exception {
		ContentValues v = new ContentValues();
		v.put("cachecode", "GC1");
		v.put("type", "Found it");
		v.put("exported", false);
		resolver.insert(CacheProvider.logsUri, v);
		v.put("cachecode", "GC2");
		v.put("exported", true);
		resolver.insert(CacheProvider.logsUri, v);
		AppPrefs.putLong("LastUserCheck2", System.currentTimeMillis() - 3600000L);
		ContentCache.init(RuntimeEnvironment.getApplication());
		Thread.sleep(1000);
		assertEquals("", AppPrefs.getString2("FC_FIND_COUNT1", ""));
		AppPrefs.putLong("LastUserCheck2", System.currentTimeMillis() - 86460000L);
		ContentCache.init(RuntimeEnvironment.getApplication());
		LiveApi.waitFor(() -> !AppPrefs.getString2("FC_FIND_COUNT1", "").isEmpty());
		assertEquals("43", AppPrefs.getString2("FC_FIND_COUNT1", ""));
	}

	@Test
	public void pocketQueryDatesWithAnyOffset() throws Exception {
		new GroundspeakApi.PocketQueryListTask(null, RuntimeEnvironment.getApplication()).parseResponse(new JSONObject("{\"PocketQueryList\":["
				+ "{\"GUID\":\"b\",\"Name\":\"Plus\",\"IsDownloadAvailable\":true,\"DateLastGenerated\":\"/Date(1700000001000+0200)/\",\"PQCount\":6,\"FileSizeInBytes\":11},"
				+ "{\"GUID\":\"c\",\"Name\":\"None\",\"IsDownloadAvailable\":true,\"DateLastGenerated\":\"/Date(1700000002000)/\",\"PQCount\":7,\"FileSizeInBytes\":12}]}"));
		assertEquals(1, LiveApi.count(resolver, CacheProvider.pqsUri, "name = 'Plus' and date = 1700000001000"));
		assertEquals(1, LiveApi.count(resolver, CacheProvider.pqsUri, "name = 'None' and date = 1700000002000"));
	}
}
