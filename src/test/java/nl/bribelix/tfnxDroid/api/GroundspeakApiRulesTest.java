package nl.bribelix.tfnxDroid.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.testing.ShadowSaxXml;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

/**
 * Rules of the web API client that need no server: the pocket-query list's dates, the profile's
 * find count, field notes with nothing selected, and the service address setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class GroundspeakApiRulesTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		Robolectric.setupContentProvider(CacheProvider.class, "nl.bribelix.tfnxDroid.contentprovider");
	}

	@After
	public void tearDown() {
		// GDAKApp.onCreate, run before every test, takes three entries out of the static tile
		// source list and puts one in; two are put back so that the next test's start finds them.
		TileSourceFactory.getTileSources().add(TileSourceFactory.MAPNIK);
		TileSourceFactory.getTileSources().add(TileSourceFactory.MAPNIK);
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
		GroundspeakApi.ProfileTask task = new GroundspeakApi.ProfileTask(null);
		task.parseResponse(new JSONObject(
				"{\"Profile\":{\"User\":{\"UserName\":\"bob\",\"FindCount\":10,\"MemberType\":{\"MemberTypeId\":3}}}}"));
		AuthUser user = task.getProfile();
		assertEquals("bob", user.getName());
		assertEquals(3, user.getId());
		assertEquals(11, user.getTimestamp());
		assertEquals("bob", AppPrefs.getString2("GC_NAME", ""));
	}

	@Test
	public void fieldNotesWithNothingSelectedComplete() {
		final List<Integer> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		new GroundspeakApi.FieldNoteTask(RuntimeEnvironment.getApplication(), handler, true).execute();
		ShadowLooper.idleMainLooper();
		assertTrue(messages.toString(), messages.contains(GroundspeakApi.MSG_COMPLETE_API));
		assertTrue(messages.toString(), !messages.contains(GroundspeakApi.MSG_ERROR));
	}

	@Test
	public void serviceAddressIsASetting() {
		assertEquals("https://api.groundspeak.com/LiveV6/Geocaching.svc/", GroundspeakApi.getApiUrl());
		AppPrefs.putString("api_url", "http://127.0.0.1:8080/");
		assertEquals("http://127.0.0.1:8080/", GroundspeakApi.getApiUrl());
	}
}
