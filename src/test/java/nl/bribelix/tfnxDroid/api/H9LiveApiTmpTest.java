package nl.bribelix.tfnxDroid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.testing.ShadowSaxXml;

/** Temporary (h9): the app's API tasks against stubs/liveapi/server.py on port 8766. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class H9LiveApiTmpTest {
	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		Robolectric.setupContentProvider(CacheProvider.class, "nl.bribelix.tfnxDroid.contentprovider");
		AppPrefs.putString("api_url", "http://127.0.0.1:8766/LiveV6/Geocaching.svc/");
		AppPrefs.putString("token", "ALICETOKEN");
	}

	@After
	public void tearDown() {
		TileSourceFactory.getTileSources().add(TileSourceFactory.MAPNIK);
		TileSourceFactory.getTileSources().add(TileSourceFactory.MAPNIK);
	}

	private String one(String sql) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(AppPrefs.getBaseFolder(), AppPrefs.getDbName() + "/sqlite.db3").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = d.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			d.close();
		}
	}

	@Test
	public void everything() throws Exception {
		GroundspeakApi.ProfileTask profile = new GroundspeakApi.ProfileTask(null);
		profile.execute();
		assertEquals(null, profile.getErrorMessage());
		assertEquals("alice", AppPrefs.getString2("GC_NAME", ""));

		GroundspeakApi.setPendingCodes("{\"AccessToken\":\"{ACCESSTOKEN}\",\"IsLite\":false,\"MaxPerPage\":5,\"GeocacheLogCount\":10,\"TrackableLogCount\":0,"
				+ "\"PointRadius\":{\"DistanceInMeters\":5000,\"Point\":{\"Latitude\":52.0907,\"Longitude\":5.1214}},\"GeocacheExclusions\":{\"Archived\":false}}");
		GroundspeakApi.MoreGeocachesTask more = new GroundspeakApi.MoreGeocachesTask(null, resolver, 12, 10, 0, false);
		more.execute();
		assertEquals(null, more.getErrorMessage());
		System.out.println("H9 limits " + more.getFetchedCount() + " " + more.getAvailableCount() + " " + more.getTotalCount());
		assertEquals("11", one("select count(*) from caches"));
		assertEquals("1", one("select Found from caches where code='GC1A001'"));
		assertEquals("1", one("select HasCorrected from caches where code='GC1A003'"));
		System.out.println("H9 corrected " + one("select Latitude||' '||LatOriginal from caches where code='GC1A003'"));
		assertEquals("4", one("select count(*) from logs where lParent='GC1A001'"));
		assertEquals("http://img.example/liveapi/gc1a001-view.jpg", one("select iImage from CacheImages where iCode='GC1A001'"));
		assertEquals("1", one("select count(*) from LogImages where iLogid=100001"));
		assertEquals("2", one("select count(*) from Waypoints where cParent='GC1A002'"));
		assertEquals("U", one("select CacheType from caches where code='GC1A003'"));

		GroundspeakApi.SingleCacheTask single = new GroundspeakApi.SingleCacheTask(null, resolver, "GC1A013");
		single.execute();
		assertEquals(null, single.getErrorMessage());
		assertEquals("Far Away Hill", one("select Name from caches where code='GC1A013'"));

		GroundspeakApi.setPendingCodes(new String[] { "GC1A006", "GC1A001" });
		GroundspeakApi.GeocacheStatusTask st = new GroundspeakApi.GeocacheStatusTask(null, resolver);
		st.execute();
		assertEquals(null, st.getErrorMessage());
		assertEquals("T", one("select Status from caches where code='GC1A006'"));

		GroundspeakApi.PocketQueryListTask pql = new GroundspeakApi.PocketQueryListTask(null, RuntimeEnvironment.getApplication());
		pql.execute();
		assertEquals(null, pql.getErrorMessage());
		try (Cursor c = resolver.query(CacheProvider.pqsUri, new String[] { "name", "guid", "date", "count" }, null, null, "name")) {
			assertEquals(2, c.getCount());
		}
		AppPrefs.getBaseFolder().mkdirs();
		GroundspeakApi.downloadPocketQuery("a3d9e2b7-55c1-4f0e-8b6d-2c4e6f8a0b1c", "Weekend trip");
		File zip = new File(AppPrefs.getBaseFolder(), "pqs/Weekend trip.zip");
		assertTrue(zip.exists());
		final CountDownLatch done = new CountDownLatch(1);
		HandlerThread thread = new HandlerThread("h9import");
		thread.start();
		CacheProvider.handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 7)
					done.countDown();
			}
		};
		CacheProvider.cacheDir = zip;
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(CacheProvider.zipUri).withValue("dummy", "dummy").build());
		resolver.applyBatch("nl.bribelix.tfnxDroid.contentprovider", ops);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		thread.quit();
		assertEquals("I", one("select CacheType from caches where code='GC1A008'"));
		assertEquals("1", one("select count(*) from Waypoints where cParent='GC1A013'"));

		ContentValues v = new ContentValues();
		v.put("cachecode", "GC1A012");
		v.put("type", "Found it");
		v.put("text", "TFTC from the test");
		v.put("date", "2026-12-01T10:00");
		v.put("selected", 1);
		v.put("exported", false);
		resolver.insert(CacheProvider.logsUri, v);
		GroundspeakApi.FieldNoteTask notes = new GroundspeakApi.FieldNoteTask(RuntimeEnvironment.getApplication(), null, true);
		notes.execute();
		assertEquals(null, notes.getErrorMessage());
		profile = new GroundspeakApi.ProfileTask(null);
		profile.execute();
		System.out.println("H9 finds " + profile.getProfile().getTimestamp());
		assertEquals(43, profile.getProfile().getTimestamp());

		AppPrefs.putString("token", "WRONG");
		profile = new GroundspeakApi.ProfileTask(null);
		profile.execute();
		assertEquals(3, profile.getStatusCode());
	}
}
