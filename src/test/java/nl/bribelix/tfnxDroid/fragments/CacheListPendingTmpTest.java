package nl.bribelix.tfnxDroid.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.CacheListActivity;
import nl.bribelix.tfnxDroid.CacheViewerMain;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.testing.ShadowSaxXml;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
/**
 * Temporary smoke test of the cache list (issue 3), moved out of the cache screen helpers' smoke tests; pending a proper test there.
 */
public class CacheListPendingTmpTest {
	private static final String AUTHORITY = "nl.bribelix.tfnxDroid.contentprovider";
	ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		Robolectric.setupContentProvider(CacheProvider.class, AUTHORITY);
		String ns = "http://www.topografix.com/GPX/1/0";
		String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx xmlns=\"" + ns + "\" version=\"1.0\">"
				+ "<wpt lat=\"52.1\" lon=\"4.5\"><time>2020-05-01T10:00:00Z</time><name>GC0001</name><desc>First</desc><url>http://x/GC0001</url><sym>Geocache</sym>"
				+ "<groundspeak:cache id=\"77\" available=\"True\" archived=\"False\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0/1\">"
				+ "<groundspeak:name>First</groundspeak:name><groundspeak:placed_by>owner</groundspeak:placed_by><groundspeak:owner id=\"9\">owner</groundspeak:owner>"
				+ "<groundspeak:type>Traditional Cache</groundspeak:type><groundspeak:container>Small</groundspeak:container>"
				+ "<groundspeak:attributes><groundspeak:attribute id=\"1\" inc=\"1\">Dogs</groundspeak:attribute>"
				+ "<groundspeak:attribute id=\"6\" inc=\"0\">Kids</groundspeak:attribute></groundspeak:attributes>"
				+ "<groundspeak:difficulty>0</groundspeak:difficulty><groundspeak:terrain>2</groundspeak:terrain>"
				+ "<groundspeak:country>NL</groundspeak:country><groundspeak:state>ZH</groundspeak:state>"
				+ "<groundspeak:short_description html=\"False\">short\nline</groundspeak:short_description>"
				+ "<groundspeak:long_description html=\"True\">long &lt;img src=\"https://img.example/a.jpg\"/&gt;</groundspeak:long_description>"
				+ "<groundspeak:encoded_hints>hint</groundspeak:encoded_hints>"
				+ "<groundspeak:logs><groundspeak:log id=\"501\"><groundspeak:date>2020-06-01T12:00:00Z</groundspeak:date>"
				+ "<groundspeak:type>Found it</groundspeak:type><groundspeak:finder id=\"3\">bob</groundspeak:finder>"
				+ "<groundspeak:text encoded=\"False\">TFTC **bold**</groundspeak:text></groundspeak:log>"
				+ "<groundspeak:log id=\"502\"><groundspeak:date>2020-06-02T12:00:00Z</groundspeak:date>"
				+ "<groundspeak:type>Write note</groundspeak:type><groundspeak:finder id=\"4\">ann</groundspeak:finder>"
				+ "<groundspeak:text encoded=\"False\">nice walk</groundspeak:text></groundspeak:log></groundspeak:logs>"
				+ "</groundspeak:cache></wpt></gpx>";
		File dir = Files.createTempDirectory("h6gpx").toFile();
		File f = new File(dir, "a.gpx");
		Files.write(f.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
		final CountDownLatch done = new CountDownLatch(1);
		HandlerThread thread = new HandlerThread("h6import");
		thread.start();
		CacheProvider.handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 7)
					done.countDown();
			}
		};
		CacheProvider.cacheDir = f;
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(CacheProvider.gpxUri).withValue("dummy", "dummy").build());
		resolver.applyBatch(AUTHORITY, ops);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		thread.quit();
		CacheProvider.handler = null;
	}

	@After
	public void tearDown() {
		TileSourceFactory.getTileSources().add(TileSourceFactory.MAPNIK);
		TileSourceFactory.getTileSources().add(TileSourceFactory.MAPNIK);
	}

	long cacheId() {
		Cursor c = resolver.query(CacheProvider.cachesUri, new String[] { "RowId as _id" }, null, null, null);
		assertNotNull(c);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	void idle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			org.robolectric.shadows.ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		}
	}

	@SuppressWarnings("unchecked")
	<T> T frag(android.support.v4.app.FragmentActivity a, Class<T> cls) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f)) return (T) f;
		return null;
	}

	@Test
	public void list() {
		CacheListActivity a = Robolectric.buildActivity(CacheListActivity.class).setup().get();
		idle();
		System.out.println("title " + a.getTitle());
		CacheListFragment lf = frag(a, CacheListFragment.class);
		assertNotNull(lf);
		assertEquals("1 caches.", a.getTitle().toString());
		lf.setFilter("zzz");
		idle();
		assertEquals("0 caches.", a.getTitle().toString());
		lf.setFilter("owner");
		idle();
		assertEquals("1 caches.", a.getTitle().toString());
		ListView lv = lf.getListView();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		View row = lv.getChildAt(0);
		assertNotNull(row);
		lf.toggleFlagMode();
		lv.performItemClick(row, 0, lv.getItemIdAtPosition(0));
		try { Thread.sleep(500); } catch (InterruptedException e) { }
		Cursor c = resolver.query(CacheProvider.cachesUri, new String[] { "UserFlag" }, null, null, null);
		c.moveToFirst();
		System.out.println("flag " + c.getInt(0));
		assertEquals(1, c.getInt(0));
		c.close();
		lf.toggleFlagMode();
		if (!a.applyCorrections()) {
			lv.performItemClick(row, 0, lv.getItemIdAtPosition(0));
			Intent next = Shadows.shadowOf(a).getNextStartedActivity();
			assertNotNull(next);
			assertEquals(Uri.withAppendedPath(CacheProvider.cachesUri, "" + cacheId()), next.getData());
		}
		// context menu delete
		final android.widget.AdapterView.AdapterContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(row, 0, cacheId());
		android.view.MenuItem item = new org.robolectric.fakes.RoboMenuItem(R.id.delete_cache) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		assertTrue(lf.onContextItemSelected(item));
		idle();
		System.out.println("after delete " + a.getTitle());
		assertEquals("0 caches.", a.getTitle().toString());
	}
}
