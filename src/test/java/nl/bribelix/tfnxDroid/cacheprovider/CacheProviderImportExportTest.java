/*
 * Imports GPX files, a zip and a web API XML answer through CacheProvider under Robolectric, then
 * reads the SQLite file directly to check what was stored. The helpers wpt, cache and gpx build
 * GPX text with one cache, its two attributes and one log; tests write it to a temporary folder
 * and pass it to TestCaches.importFile, while TestCaches.load reads prepared files. setUp creates
 * the database file before registering the provider, and tearDown clears the provider's static
 * handler. The other tests use the ContentResolver for deletes, updates, queries and the GPX
 * export, which is checked by importing it again.
 */
package nl.bribelix.tfnxDroid.cacheprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static nl.bribelix.tfnxDroid.testing.Looping.waitFor;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.testing.TestCaches;
import nl.bribelix.tfnxDroid.cacheprovider.geocachexml.GeocacheDataParser;
import nl.bribelix.tfnxDroid.export.GpxExporter;

/**
 * The GPX import's rules (cache types, containers, status, waypoints, logs, attributes, a second
 * import, a broken file, unreadable times), the web API's XML import, the GPX export, the delete of
 * a cache, the find counter and the waypoint and log queries.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheProviderImportExportTest {

	/**
	 * The authority the provider is registered under; applyBatch needs it too.
	 */
	private static final String AUTHORITY = "nl.bribelix.tfnxDroid.contentprovider";
	private ContentResolver resolver;
	private File dir;

	/**
	 * A waypoint with fixed longitude 4.5 and time; body is placed inside the element, so a cache
	 * or comment can be nested.
	 */
	static String wpt(String ns, String lat, String name, String desc, String sym, String body) {
		return "<wpt lat=\"" + lat + "\" lon=\"4.5\"><time>2020-05-01T10:00:00Z</time><name>" + name
				+ "</name><desc>" + desc + "</desc><url>http://x/" + name + "</url><sym>" + sym + "</sym>"
				+ body + "</wpt>";
	}

	/**
	 * One cache with id 77: attribute 1 on, attribute 6 off, and a single Found it log 501 by bob.
	 */
	static String cache(String ns, String name, String type, String owner) {
		return "<groundspeak:cache id=\"77\" available=\"True\" archived=\"False\" xmlns:groundspeak=\"" + ns + "\">"
				+ "<groundspeak:name>" + name + "</groundspeak:name><groundspeak:placed_by>" + owner
				+ "</groundspeak:placed_by><groundspeak:owner id=\"9\">" + owner + "</groundspeak:owner>"
				+ "<groundspeak:type>" + type + "</groundspeak:type><groundspeak:container>Small</groundspeak:container>"
				+ "<groundspeak:attributes><groundspeak:attribute id=\"1\" inc=\"1\">Dogs</groundspeak:attribute>"
				+ "<groundspeak:attribute id=\"6\" inc=\"0\">Kids</groundspeak:attribute></groundspeak:attributes>"
				+ "<groundspeak:difficulty>1.5</groundspeak:difficulty><groundspeak:terrain>2</groundspeak:terrain>"
				+ "<groundspeak:country>NL</groundspeak:country><groundspeak:state>ZH</groundspeak:state>"
				+ "<groundspeak:short_description html=\"False\">short</groundspeak:short_description>"
				+ "<groundspeak:long_description html=\"True\">long &amp; more</groundspeak:long_description>"
				+ "<groundspeak:encoded_hints>hint</groundspeak:encoded_hints>"
				+ "<groundspeak:logs><groundspeak:log id=\"501\"><groundspeak:date>2020-06-01T12:00:00Z</groundspeak:date>"
				+ "<groundspeak:type>Found it</groundspeak:type><groundspeak:finder id=\"3\">bob</groundspeak:finder>"
				+ "<groundspeak:text encoded=\"False\">TFTC</groundspeak:text></groundspeak:log></groundspeak:logs>"
				+ "</groundspeak:cache>";
	}

	/**
	 * Three waypoints: parking PK0001, cache GC0001 and final FN0001 at wpLat; a latitude that is
	 * not a number breaks only the third.
	 */
	static String gpx(String version, String cacheNs, String cacheName, String wpLat) {
		String ns = "http://www.topografix.com/GPX/1/" + version;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx xmlns=\"" + ns + "\" version=\"1." + version + "\">"
				// a plain waypoint before the first cache
				+ wpt(ns, "52.0", "PK0001", "Parking", "Parking Area", "")
				+ wpt(ns, "52.1", "GC0001", cacheName, "Geocache", cache(cacheNs, cacheName, "Traditional Cache", "owner"))
				+ wpt(ns, wpLat, "FN0001", "Final", "Final Location", "<cmt>at the tree</cmt>")
				+ "</gpx>";
	}

	@Before
	public void setUp() throws Exception {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The database file must exist before the provider is set up to use it.
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		Robolectric.setupContentProvider(CacheProvider.class, AUTHORITY);
		dir = Files.createTempDirectory("h4gpx").toFile();
	}

	@After
	public void tearDown() {
		// The static handler would otherwise outlive this test and reach the next one.
		CacheProvider.handler = null;
	}

	private SQLiteDatabase db() {
		// Opened read-only on the file path, bypassing the provider, so the checks see what was
		// committed.
		return SQLiteDatabase.openDatabase(new File(AppPrefs.getBaseFolder(), AppPrefs.getDbName() + "/sqlite.db3").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
	}

	private String one(String sql, String... args) {
		SQLiteDatabase d = db();
		try (Cursor c = d.rawQuery(sql, args)) {
			// Gives the first column of the first row, or null when there is no row.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			// Each call opens and closes its own handle, so no connection is held between queries.
			d.close();
		}
	}

	private File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void cacheTypesContainersAndStatus() throws Exception {
		String ns = "http://www.topografix.com/GPX/1/0";
		// Thirteen type names and their one-letter codes; Unknown Cache and Mystery Cache both map
		// to U.
		String[][] types = { { "Traditional Cache", "T" }, { "Multi-cache", "M" }, { "Unknown Cache", "U" },
				{ "Mystery Cache", "U" }, { "Earthcache", "R" }, { "Event Cache", "E" }, { "Mega-Event Cache", "Z" },
				{ "Giga-Event Cache", "J" }, { "Cache In Trash Out Event", "C" }, { "Virtual Cache", "V" },
				{ "Webcam Cache", "W" }, { "Wherigo Cache", "I" }, { "Letterbox Hybrid", "B" } };
		StringBuilder text = new StringBuilder("<gpx xmlns=\"" + ns + "\">");
		for (int i = 0; i < types.length; i++) {
			// Codes run GC000A to GC000M; the container is renamed Size0 to Size12, so each
			// container string must be stored as given.
			text.append(wpt(ns, "52.1", "GC000" + (char) ('A' + i), "c", "Geocache",
					cache("http://www.groundspeak.com/cache/1/0/1", "c", types[i][0], "owner").replace("Small", "Size" + i)));
		}
		TestCaches.importFile(CacheProvider.gpxUri, write("types.gpx", text.append("</gpx>").toString()));
		for (int i = 0; i < types.length; i++) {
			String code = "GC000" + (char) ('A' + i);
			assertEquals(types[i][0], types[i][1], one("select CacheType from caches where code=?", code));
			assertEquals("Size" + i, one("select Container from caches where code=?", code));
		}
		// caches.gpx: available, and archived and unavailable
		TestCaches.load();
		assertEquals("Small", one("select Container from caches where code='GC1001'"));
		assertEquals("A", one("select Status from caches where code='GC1001'"));
		assertEquals("X", one("select Status from caches where code='GC1003'"));
	}

	@Test
	public void logsAndAttributesOnAndOff() throws Exception {
		TestCaches.load();
		assertEquals("1", one("select aInc from attributes where aCode='GC1001' and aId=1"));
		assertEquals("0", one("select aInc from attributes where aCode='GC1001' and aId=6"));
		// The log's columns, joined with '|', as read from the prepared file.
		assertEquals("Found it|bob|21|2020-06-01 12:00:00|0",
				one("select lType||'|'||lBy||'|'||lownerid||'|'||lDate||'|'||lEncoded from logs where lLogId=9001"));
		assertEquals("No luck today", one("select lText from logmemo where lLogId=9002"));
		// a newer file replaces the attribute set and adds its log to the ones kept
		TestCaches.importFile(TestCaches.copy("caches11.gpx", dir));
		// The newer file leaves only attribute 1, now off.
		assertEquals("1:0", one("select group_concat(aId||':'||aInc) from attributes where aCode='GC1001'"));
		// Log 9004 is added while 9001 and 9002 are kept.
		assertEquals("9001,9002,9004", one("select group_concat(lLogId) from (select lLogId from logs where lParent='GC1001' order by lLogId)"));
	}

	@Test
	public void reimportKeepsCorrectedCoordinatesFoundAndOwnWaypoints() throws Exception {
		TestCaches.load();
		SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(AppPrefs.getBaseFolder(), AppPrefs.getDbName() + "/sqlite.db3").getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		// A corrected latitude, a find and a user-edited waypoint, all of which must survive the
		// re-import.
		d.execSQL("update caches set HasCorrected=1, Latitude='52.5', Found=1 where code='GC1001'");
		d.execSQL("update waypoints set cByUser=1, cLat=52.7 where cCode='PK1001'");
		d.close();
		TestCaches.importFile(TestCaches.copy("caches11.gpx", dir));
		assertEquals("Windmill View Revisited", one("select Name from caches where code='GC1001'"));
		// The corrected 52.5 stays in Latitude while the file's 52.01 goes to LatOriginal.
		assertEquals("52.5", one("select Latitude from caches where code='GC1001'"));
		assertEquals("52.01", one("select LatOriginal from caches where code='GC1001'"));
		assertEquals("1", one("select Found from caches where code='GC1001'"));
		assertEquals("52.7", one("select cLat from waypoints where cCode='PK1001'"));
		assertEquals("Park here", one("select cComment from waymemo where cCode='PK1001'"));
	}

	@Test
	public void malformedFileLeavesDatabaseUsable() throws Exception {
		// well-formed, so the count pass succeeds and the import pass fails at the third waypoint
		String bad = gpx("0", "http://www.groundspeak.com/cache/1/0/1", "Bad", "x");
		TestCaches.importFile(CacheProvider.gpxUri, write("bad.gpx", bad));
		// a writer on another thread must not wait for a transaction left open by the import
		ExecutorService ex = Executors.newSingleThreadExecutor();
		// The insert runs on another thread, so it would block on a transaction the failed import
		// kept open.
		Future<Uri> f = ex.submit(() -> {
			ContentValues v = new ContentValues();
			v.put("cParent", "GC0002");
			v.put("cCode", "XX0002");
			v.put("cType", "Reference Point");
			return resolver.insert(CacheProvider.waypointsUri, v);
		});
		// The 10 s bound turns a blocked writer into a TimeoutException and a failed test.
		assertNotNull(f.get(10, TimeUnit.SECONDS));
		// A good file still imports afterwards, overwriting GC0001's name.
		TestCaches.importFile(CacheProvider.gpxUri, write("good.gpx", gpx("0", "http://www.groundspeak.com/cache/1/0/1", "Good", "52.2")));
		assertEquals("Good", one("select Name from caches where code='GC0001'"));
	}

	@Test
	public void unreadableTimesAreStoredEmpty() throws Exception {
		String ns = "http://www.topografix.com/GPX/1/0";
		File file = new File(dir, "pq.zip");
		// A zip holding a cache file and a waypoint file.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("pq.gpx"));
			out.write(gpx("0", "http://www.groundspeak.com/cache/1/0/1", "First", "52.2")
					.replace("2020-05-01T10:00:00Z", "unknown").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("pq-wpts.gpx"));
			out.write(("<gpx xmlns=\"" + ns + "\">" + wpt(ns, "52.3", "ST0001", "Stage", "Stage", "<cmt>at the gate</cmt>")
					.replace("2020-05-01T10:00:00Z", "unknown") + "</gpx>").getBytes(StandardCharsets.UTF_8));
		}
		TestCaches.importFile(CacheProvider.zipUri, file);
		// The unreadable time leaves PlacedDate empty.
		assertEquals("First|", one("select Name||'|'||PlacedDate from caches where code='GC0001'"));
		// The stage from the second entry is stored under GC0001 with an empty date.
		assertEquals("GC0001|", one("select cParent||'|'||cDate from waypoints where cCode='ST0001'"));
	}

	@Test
	public void waypointsAndLogsFollowSelectionAndOrder() throws Exception {
		TestCaches.importFile(CacheProvider.gpxUri, write("a.gpx", gpx("0", "http://www.groundspeak.com/cache/1/0/1", "First", "52.2")));
		// The cache's row id plus /waypoints2; its query names columns through the alias w.
		Uri waypoints = Uri.withAppendedPath(CacheProvider.cachesUri, rowId("GC0001") + "/waypoints2");
		try (Cursor c = resolver.query(waypoints, new String[] { "w.cCode as cCode" }, "w.cCode = 'FN0001'",
				null, null)) {
			assertEquals(1, c.getCount());
		}
		// Inserted newest first, so ascending order can only come from the sort argument.
		for (String date : new String[] { "2020-02-01", "2020-01-01" }) {
			ContentValues v = new ContentValues();
			v.put("cachecode", "GC0001");
			v.put("date", date);
			resolver.insert(CacheProvider.logsUri, v);
		}
		try (Cursor c = resolver.query(CacheProvider.logsUri, new String[] { "date" }, null, null, "date")) {
			assertTrue(c.moveToFirst());
			assertEquals("2020-01-01", c.getString(0));
		}
	}

	private long rowId(String code) {
		try (Cursor c = resolver.query(CacheProvider.cachesUri, new String[] { "RowId as _id" }, "Code=?",
				new String[] { code }, null)) {
			assertTrue(c.moveToFirst());
			return c.getLong(0);
		}
	}

	@Test
	public void deleteCacheRemovesItsRows() throws Exception {
		TestCaches.importFile(CacheProvider.gpxUri, write("a.gpx", gpx("0", "http://www.groundspeak.com/cache/1/0/1", "First", "52.2")));
		// The delete by row URI reports one row.
		assertEquals(1, resolver.delete(Uri.withAppendedPath(CacheProvider.cachesUri, "" + rowId("GC0001")), null, null));
		assertEquals("0", one("select count(*) from caches where code='GC0001'"));
		assertEquals("0", one("select count(*) from logs where lParent='GC0001'"));
		assertEquals("0", one("select count(*) from logmemo where lParent='GC0001'"));
		assertEquals("0", one("select count(*) from attributes where aCode='GC0001'"));
		assertEquals("0", one("select count(*) from cachememo where code='GC0001'"));
		// None of the cache's six tables keeps a row for it.
		assertEquals("0", one("select count(*) from waypoints where cParent='GC0001'"));
	}

	@Test
	public void markingFoundRaisesTheFindCounter() throws Exception {
		TestCaches.importFile(CacheProvider.gpxUri, write("a.gpx", gpx("0", "http://www.groundspeak.com/cache/1/0/1", "First", "52.2")));
		long before = AppPrefs.getFindStats().finds;
		ContentValues v = new ContentValues();
		v.put("Found", 1);
		resolver.update(Uri.withAppendedPath(CacheProvider.cachesUri, "" + rowId("GC0001")), v, null, null);
		// Updating Found through the row URI raises the stored find count by exactly one.
		assertEquals(before + 1, AppPrefs.getFindStats().finds);
	}

	@Test
	public void exportWritesGpxThatImportsAgain() throws Exception {
		TestCaches.importFile(CacheProvider.gpxUri, write("a.gpx", gpx("0", "http://www.groundspeak.com/cache/1/0/1", "First", "52.2")));
		ContentValues v = new ContentValues();
		// Type Q, which the export must write by name.
		v.put("CacheType", "Q");
		resolver.update(CacheProvider.cachesUri, v, "Code=?", new String[] { "GC0001" });
		File out = new File(dir, "export.gpx");
		Cursor c = resolver.query(CacheProvider.cachesUri, new String[] { "RowId as _id" }, null, null, null);
		new GpxExporter().exportGpx(c, null, out, true, 0);
		// the export writes in the background: the file is read once it is whole
		waitFor(() -> TestCaches.read(out).trim().endsWith("</gpx>"));
		c.close();
		String text = TestCaches.read(out);
		// No field may be written as the word null.
		assertFalse(text, text.contains("null"));
		// Type Q is written as Groundspeak HQ Cache.
		assertTrue(text, text.contains("Geocache|Groundspeak HQ Cache"));
		assertTrue(text, text.contains("TFTC"));
		assertTrue(text, text.contains("FN0001"));
		resolver.delete(Uri.withAppendedPath(CacheProvider.cachesUri, "" + rowId("GC0001")), null, null);
		// Deleting the cache first makes the import of the exported file create it again.
		TestCaches.importFile(CacheProvider.gpxUri, out);
		assertEquals("First", one("select Name from caches where code='GC0001'"));
		assertEquals("1", one("select count(*) from logs where lParent='GC0001'"));
		// The escaped &amp; comes back as a plain ampersand.
		assertEquals("long & more", one("select LongDescription from cachememo where code='GC0001'"));
	}

	@Test
	public void apiXmlStoresCacheWithImages() throws Exception {
		String n1 = "http://www.geocaching.com/Geocaching.Live/data";
		String xml = "<?xml version=\"1.1\"?><GetGeocacheDataResponse xmlns=\"" + n1
				+ "\" xmlns:a=\"http://schemas.datacontract.org/2004/07/Tucson.Geocaching.WCF.API.Geocaching.Types\""
				+ " xmlns:c=\"http://schemas.datacontract.org/2004/07/Groundspeak.API.AuthorizationLib\">"
				+ "<Status><StatusCode>0</StatusCode><StatusMessage>OK</StatusMessage></Status>"
				+ "<CacheLimits><c:CachesLeft>5</c:CachesLeft><c:CurrentCacheCount>1</c:CurrentCacheCount><c:MaxCacheCount>6</c:MaxCacheCount></CacheLimits>"
				+ "<Geocaches><a:Geocache><a:AdditionalWaypoints/><a:Archived>false</a:Archived>"
				+ "<a:Attributes><a:Attribute><a:AttributeTypeID>1</a:AttributeTypeID><a:IsOn>true</a:IsOn></a:Attribute></a:Attributes>"
				+ "<a:Available>true</a:Available><a:CacheType><a:GeocacheTypeId>3773</a:GeocacheTypeId></a:CacheType>"
				+ "<a:Code>GC0009</a:Code><a:ContainerType><a:ContainerTypeName>Small</a:ContainerTypeName></a:ContainerType>"
				+ "<a:Country>NL</a:Country><a:Difficulty>1.5</a:Difficulty><a:EncodedHints>h</a:EncodedHints>"
				+ "<a:FavoritePoints>0</a:FavoritePoints><a:GUID>g</a:GUID><a:GeocacheLogs/><a:GeocacheNote/>"
				+ "<a:HasbeenFoundbyUser>false</a:HasbeenFoundbyUser><a:ID>9</a:ID>"
				+ "<a:Images><a:ImageData><a:Description>d</a:Description><a:ImageGuid>ig</a:ImageGuid><a:Name>pic</a:Name>"
				+ "<a:Url>http://img/1.jpg</a:Url></a:ImageData></a:Images>"
				+ "<a:IsPremium>false</a:IsPremium><a:Latitude>52.1</a:Latitude><a:LongDescription>l</a:LongDescription>"
				+ "<a:LongDescriptionIsHtml>true</a:LongDescriptionIsHtml><a:Longitude>4.3</a:Longitude><a:Name>Api</a:Name>"
				+ "<a:Owner><a:Id>7</a:Id><a:UserName>o</a:UserName></a:Owner><a:PlacedBy>o</a:PlacedBy>"
				+ "<a:ShortDescription>s</a:ShortDescription><a:ShortDescriptionIsHtml>false</a:ShortDescriptionIsHtml>"
				+ "<a:State>ZH</a:State><a:Terrain>2</a:Terrain><a:TrackableCount>0</a:TrackableCount><a:Url>u</a:Url>"
				+ "<a:UTCPlaceDate>2010-05-01T00:00:00</a:UTCPlaceDate><a:UserWaypoints/></a:Geocache></Geocaches>"
				+ "</GetGeocacheDataResponse>";
		// The parser, lite flag and input stream are static fields the provider reads when a batch
		// is applied.
		CacheProvider.importer = new GeocacheDataParser();
		CacheProvider.useLite = false;
		CacheProvider.pendingStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// Applying a batch on cachesUri is what drives the parse here; the inserted dummy value
		// itself is not checked.
		ops.add(ContentProviderOperation.newInsert(CacheProvider.cachesUri).withValue("dummy", "dummy").build());
		resolver.applyBatch(AUTHORITY, ops);
		assertEquals(1, CacheProvider.importer.getGeocacheCount());
		// Type id 3773 is stored as Q.
		assertEquals("Q", one("select CacheType from caches where code='GC0009'"));
		// The cache's image URL is kept in CacheImages.
		assertEquals("http://img/1.jpg", one("select iImage from CacheImages where iCode='GC0009'"));
		assertEquals("1", one("select count(*) from attributes where aCode='GC0009'"));
	}
}
