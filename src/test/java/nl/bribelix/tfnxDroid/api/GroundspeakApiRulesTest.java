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
import android.database.Cursor;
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
import nl.bribelix.tfnxDroid.ImportActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.fragments.ImportCenterFragment;
import nl.bribelix.tfnxDroid.testing.LiveApi;

/**
 * Rules of the web API client: the Center tab's request, paging, status codes, how an answer is
 * stored, the pocket-query list's dates and the profile's find count. The answers come from the
 * stand-in service (stubs/liveapi) started on this machine; alice (premium, 42 finds) is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroundspeakApiRulesTest {

	private ContentResolver resolver;
	private LiveApi api;
	private final List<Integer> messages = new ArrayList<>();
	private final List<Integer> pages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
			if (msg.what == GroundspeakApi.MSG_PAGE_DONE) {
				pages.add(msg.arg1);
			}
		}
	};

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

	/** Runs a task as ApiCall's thread does, with the messages it sends kept. */
	private <T extends GroundspeakApi.ApiTask> T run(T task) {
		messages.clear();
		pages.clear();
		task.setHandler(handler);
		task.execute();
		ShadowLooper.idleMainLooper();
		return task;
	}

	private static String search(int meters) {
		return "{\"AccessToken\":\"{ACCESSTOKEN}\",\"IsLite\":true,\"MaxPerPage\":10,\"GeocacheLogCount\":30,\"TrackableLogCount\":0,"
				+ "\"PointRadius\":{\"DistanceInMeters\":" + meters + ",\"Point\":{\"Latitude\":52.0907,\"Longitude\":5.1214}},"
				+ "\"GeocacheExclusions\":{\"Archived\":false}}";
	}

	/** The Center tab of the import screen, opened at Utrecht as the list's menu opens it. */
	private static View centerTab(ImportActivity[] host) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class).putExtra("lat", 52.0907).putExtra("lon", 5.1214);
		host[0] = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		for (Fragment f : host[0].getSupportFragmentManager().getFragments()) {
			if (f instanceof ImportCenterFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no Center tab");
	}

	private static JSONObject importRequest(View tab, ImportActivity host) throws Exception {
		tab.findViewById(R.id.btnImportCenter).performClick();
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(4, started.getIntExtra("call", 0));
		return new JSONObject((String) GroundspeakApi.pendingCodes);
	}

	@Test
	public void centerTabRequestForAPremiumMember() throws Exception {
		AppPrefs.putString("distance_unit_preference", "mi");
		AppPrefs.setImportDiffMin(3);
		AppPrefs.setImportDiffMax(8);
		AppPrefs.setImportCacheTypes("");
		AppPrefs.setImportFound(false);
		AppPrefs.setImportUseLite(false);
		ImportActivity[] host = new ImportActivity[1];
		View tab = centerTab(host);
		((EditText) tab.findViewById(R.id.radius)).setText("5");
		((EditText) tab.findViewById(R.id.maxCaches)).setText("25");
		((EditText) tab.findViewById(R.id.maxLogs)).setText("5");
		((EditText) tab.findViewById(R.id.txtDays)).setText("7");

		// no cache type chosen: no type filter
		JSONObject request = importRequest(tab, host[0]);
		assertFalse(request.has("GeocacheType"));
		assertEquals(10, request.getInt("MaxPerPage"));
		assertEquals(5, request.getInt("GeocacheLogCount"));
		assertFalse(request.getBoolean("IsLite"));
		assertEquals(8046, request.getJSONObject("PointRadius").getInt("DistanceInMeters"));
		assertEquals(52.0907, request.getJSONObject("PointRadius").getJSONObject("Point").getDouble("Latitude"), 1e-9);
		assertEquals("[\"alice\"]", request.getJSONObject("NotFoundByUsers").getJSONArray("UserNames").toString());
		assertEquals(1.5, request.getJSONObject("Difficulty").getDouble("MinDifficulty"), 1e-9);
		assertEquals(4.0, request.getJSONObject("Difficulty").getDouble("MaxDifficulty"), 1e-9);
		assertFalse(request.getJSONObject("GeocacheExclusions").getBoolean("Archived"));
		JSONObject range = request.getJSONObject("CachePublishedDate").getJSONObject("Range");
		long end = Long.parseLong(range.getString("EndDate").replaceAll("\\D", ""));
		long start = Long.parseLong(range.getString("StartDate").replaceAll("\\D", ""));
		assertEquals(7 * 86400000L, end - start);
		assertTrue(end > System.currentTimeMillis() && end - System.currentTimeMillis() <= 86400000L);

		AppPrefs.setImportCacheTypes("Traditional Caches|Earthcaches");
		request = importRequest(tab, host[0]);
		assertEquals("[2,137]", request.getJSONObject("GeocacheType").getJSONArray("GeocacheTypeIds").toString());
	}

	@Test
	public void centerTabRequestForABasicMember() throws Exception {
		LiveApi.signIn("ALICE", "bob", 1);
		AppPrefs.setImportUseLite(false);
		ImportActivity[] host = new ImportActivity[1];
		View tab = centerTab(host);
		((EditText) tab.findViewById(R.id.radius)).setText("2");
		((EditText) tab.findViewById(R.id.maxCaches)).setText("5");
		((EditText) tab.findViewById(R.id.maxLogs)).setText("5");
		// more than 3 full caches is refused and set back to 3
		tab.findViewById(R.id.btnImportCenter).performClick();
		assertNull(shadowOf(host[0]).getNextStartedActivityForResult());
		assertEquals("3", ((EditText) tab.findViewById(R.id.maxCaches)).getText().toString());

		JSONObject request = importRequest(tab, host[0]);
		assertEquals(3, request.getInt("MaxPerPage"));
		assertEquals(2000, request.getJSONObject("PointRadius").getInt("DistanceInMeters"));
		assertFalse(request.has("Difficulty") || request.has("Terrain") || request.has("GeocacheType"));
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
		GroundspeakApi.MoreGeocachesTask none = run(new GroundspeakApi.MoreGeocachesTask(null, resolver, 25, 5, 0, true));
		assertEquals("[0]", pages.toString());
		assertNull(none.getErrorMessage());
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

		assertEquals("100001 Found it alice Nice view, TFTC!", one("select l.lLogId||' '||lType||' '||lBy||' '||lText from Logs l"
				+ " join LogMemo m on m.lParent=l.lParent and m.lLogId=l.lLogId where l.lParent='GC1A001' order by lDate desc"));
		assertEquals("4", one("select count(*) from Logs where lParent='GC1A001'"));
		assertEquals("http://img.example/liveapi/gc1a001-log.jpg", one("select iImage from LogImages where iLogid=100001"));
		assertEquals("http://img.example/liveapi/gc1a001-view.jpg", one("select iImage from CacheImages where iCode='GC1A001'"));

		assertEquals("S11A002 Physical Stage Stage 1 52.0885 Count the bridges", one("select w.cCode||' '||cType||' '||cName||' '||cLat"
				+ "||' '||cComment from Waypoints w join WayMemo m on m.cParent=w.cParent and m.cCode=w.cCode where w.cCode='S11A002'"));
		assertEquals("PK1A001", one("select cCode from Waypoints where cParent='GC1A001'"));

		// alice's corrected coordinates of the puzzle, the listed ones kept aside
		assertEquals("1 52.08512 5.1302 52.084 5.128", one("select HasCorrected||' '||Latitude||' '||Longitude||' '||LatOriginal"
				+ "||' '||LonOriginal from Caches where Code='GC1A003'"));
	}

	@Test
	public void everyCallReportsAnExpiredTokenAsStatusCode3() throws Exception {
		AppPrefs.putString("token", "EXPIRED");
		ContentValues log = new ContentValues();
		log.put("cachecode", "GC1A002");
		log.put("type", "Found it");
		log.put("text", "TFTC");
		log.put("date", "2024-05-01T10:00");
		log.put("selected", 1);
		Uri logUri = resolver.insert(CacheProvider.logsUri, log);
		String[] codes = { "GC1A001" };

		List<GroundspeakApi.ApiTask> tasks = new ArrayList<>();
		tasks.add(new GroundspeakApi.ProfileTask(null));
		tasks.add(new GroundspeakApi.PocketQueryListTask(null, RuntimeEnvironment.getApplication()));
		tasks.add(new GroundspeakApi.MoreGeocachesTask(null, resolver, 10, 5, 0, true));
		tasks.add(new GroundspeakApi.SingleCacheTask(null, resolver, "GC1A001"));
		tasks.add(new GroundspeakApi.CacheSearchTask(null, resolver));
		tasks.add(new GroundspeakApi.GeocacheStatusTask(null, resolver));
		tasks.add(new GroundspeakApi.FieldNoteTask(RuntimeEnvironment.getApplication(), null, true));
		tasks.add(new CreateFieldNoteTask(RuntimeEnvironment.getApplication(), null, logUri, true));
		for (GroundspeakApi.ApiTask task : tasks) {
			GroundspeakApi.setPendingCodes(task instanceof GroundspeakApi.MoreGeocachesTask ? search(5000) : codes);
			run(task);
			String name = task.getClass().getSimpleName();
			assertEquals(name, 3, task.getStatusCode());
			assertTrue(name, messages.contains(GroundspeakApi.MSG_ERROR));
			assertFalse(name, messages.contains(GroundspeakApi.MSG_COMPLETE_API) || messages.contains(GroundspeakApi.MSG_COMPLETE_GC));
		}
		try (Cursor c = resolver.query(logUri, new String[] { "exported" }, null, null, null)) {
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
		}
	}

	@Test
	public void failedSignInClosesThePage() {
		EnableAPI page = Robolectric.buildActivity(EnableAPI.class).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webView1);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, api.base + "signin/done?token=WRONG");
		Intent profile = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(profile, Activity.RESULT_CANCELED, null);
		assertTrue(page.isFinishing());
	}

	@Test
	public void theProfileIsFetchedOnceADay() throws Exception {
		AppPrefs.putLong("LastUserCheck2", System.currentTimeMillis() - 3600000L);
		AppPrefs.putString("GC_NAME", "");
		nl.bribelix.tfnxDroid.ContentCache.init(RuntimeEnvironment.getApplication());
		Thread.sleep(1000);
		assertEquals("", AppPrefs.getString2("GC_NAME", ""));

		AppPrefs.putLong("LastUserCheck2", System.currentTimeMillis() - 86400000L - 60000L);
		nl.bribelix.tfnxDroid.ContentCache.init(RuntimeEnvironment.getApplication());
		LiveApi.waitFor(() -> "alice".equals(AppPrefs.getString2("GC_NAME", "")));
		assertEquals("alice", AppPrefs.getString2("GC_NAME", ""));
	}

	@Test
	public void pocketQueryDatesWithAnyOffset() throws Exception {
		JSONObject json = new JSONObject("{\"PocketQueryList\":["
				+ "{\"GUID\":\"a\",\"Name\":\"Minus\",\"IsDownloadAvailable\":true,\"DateLastGenerated\":\"/Date(1700000000000-0000)/\",\"PQCount\":5,\"FileSizeInBytes\":10},"
				+ "{\"GUID\":\"b\",\"Name\":\"Plus\",\"IsDownloadAvailable\":true,\"DateLastGenerated\":\"/Date(1700000001000+0200)/\",\"PQCount\":6,\"FileSizeInBytes\":11},"
				+ "{\"GUID\":\"c\",\"Name\":\"None\",\"IsDownloadAvailable\":true,\"DateLastGenerated\":\"/Date(1700000002000)/\",\"PQCount\":7,\"FileSizeInBytes\":12}]}");
		new GroundspeakApi.PocketQueryListTask(null, RuntimeEnvironment.getApplication()).parseResponse(json);
		try (Cursor c = resolver.query(CacheProvider.pqsUri, new String[] { "name", "date" }, null, null, "name")) {
			assertEquals(3, c.getCount());
			c.moveToFirst();
			assertEquals("Minus", c.getString(0));
			assertEquals(1700000000000L, c.getLong(1));
			c.moveToNext();
			assertEquals(1700000002000L, c.getLong(1));
			c.moveToNext();
			assertEquals(1700000001000L, c.getLong(1));
		}
	}

	@Test
	public void profileAddsLocalUnsentFinds() throws Exception {
		ContentValues v = new ContentValues();
		v.put("cachecode", "GC1");
		v.put("type", "Found it");
		v.put("exported", false);
		resolver.insert(CacheProvider.logsUri, v);
		v.put("cachecode", "GC2");
		v.put("exported", true);
		resolver.insert(CacheProvider.logsUri, v);
		GroundspeakApi.ProfileTask task = run(new GroundspeakApi.ProfileTask(null));
		AuthUser user = task.getProfile();
		assertEquals("alice", user.getName());
		assertEquals(3, user.getId());
		assertEquals(43, user.getTimestamp());
	}
}
