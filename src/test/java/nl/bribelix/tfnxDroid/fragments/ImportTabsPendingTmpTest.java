package nl.bribelix.tfnxDroid.fragments;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import android.location.Location;

import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.ImportActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.SatelliteActivity;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
/**
 * Temporary smoke tests of the import tabs (issues 4 and 9), moved out of the cache screen helpers' smoke tests; pending proper tests there.
 */
public class ImportTabsPendingTmpTest {

	@Test
	public void importTabs() throws Exception {
		java.lang.reflect.Field pf = AppPrefs.class.getDeclaredField("prefs");
		pf.setAccessible(true);
		pf.set(null, null);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "abc").putInt("GC_TYPE", 3).commit();
		System.out.println("canCall " + GroundspeakApi.canCallApi());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class).putExtra("lat", 52.0).putExtra("lon", 4.0);
		ImportActivity a = Robolectric.buildActivity(ImportActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			System.out.println("frag " + f + " view " + (f.getView() != null));
		ImportCenterFragment c = null;
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof ImportCenterFragment) c = (ImportCenterFragment) f;
		assertNotNull(c);
		View v = c.getView();
		System.out.println("dif " + ((TextView) v.findViewById(R.id.difMin)).getText() + ".." + ((TextView) v.findViewById(R.id.difMax)).getText());
		AppPrefs.setImportCacheTypes("");
		v.findViewById(R.id.btnImportCenter).performClick();
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(ApiCall.class.getName(), next.getComponent().getClassName());
		assertEquals(4, next.getIntExtra("call", 0));
		System.out.println("request " + GroundspeakApi.pendingCodes);
		assertFalse(((String) GroundspeakApi.pendingCodes).contains("GeocacheType"));
		AppPrefs.setImportCacheTypes("Traditional Caches|Earthcaches");
		v.findViewById(R.id.btnImportCenter).performClick();
		System.out.println("request " + GroundspeakApi.pendingCodes);
		assertTrue(((String) GroundspeakApi.pendingCodes).contains("\"GeocacheTypeIds\":[2,137]"));
	}

	@Test
	public void pqLoad() throws Exception {
		java.lang.reflect.Field pf = AppPrefs.class.getDeclaredField("prefs");
		pf.setAccessible(true);
		pf.set(null, null);
		final byte[] zip = "PK-zip-bytes".getBytes("UTF-8");
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		final String[] asked = new String[1];
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
				asked[0] = ex.getRequestURI().toString();
				byte[] body = ("{\"Status\":{\"StatusCode\":0,\"StatusMessage\":\"OK\",\"ExceptionDetails\":\"\",\"Warnings\":[]},\"ZippedFile\":\""
						+ java.util.Base64.getEncoder().encodeToString(zip) + "\"}").getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "abc").putInt("GC_TYPE", 3)
				.putString("api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
		AppPrefs.getBaseFolder().mkdirs();
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("guid", "g1");
		cv.put("name", "My PQ");
		cv.put("date", 1000L);
		cv.put("count", 12);
		cv.put("size", 2621440);
		RuntimeEnvironment.getApplication().getContentResolver().insert(nl.bribelix.tfnxDroid.cacheprovider.CacheProvider.pqsUri, cv);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class).putExtra("lat", 52.0).putExtra("lon", 4.0);
		ImportActivity a = Robolectric.buildActivity(ImportActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		ImportPqFragment f = null;
		for (Fragment x : a.getSupportFragmentManager().getFragments())
			if (x instanceof ImportPqFragment) f = (ImportPqFragment) x;
		assertNotNull(f);
		for (int n = 0; n < 50 && f.getListAdapter() == null; n++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
		assertEquals(1, f.getListAdapter().getCount());
		android.widget.ListView lv = f.getListView();
		lv.measure(0, 0); lv.layout(0, 0, 480, 800);
		View row = f.getListAdapter().getView(0, null, lv);
		System.out.println("row " + ((TextView) row.findViewById(R.id.pqName)).getText() + " " + ((TextView) row.findViewById(R.id.pqSize)).getText() + " checked " + ((android.widget.Checkable) row).isChecked());
		assertTrue(f.getView().findViewById(R.id.btnLoad).isEnabled());
		f.getView().findViewById(R.id.btnLoad).performClick();
		assertTrue(a.isFinishing());
		assertEquals(114, Shadows.shadowOf(a).getResultCode());
		for (int n = 0; n < 50 && new java.io.File(AppPrefs.getBaseFolder(), ".downloading").exists(); n++) Thread.sleep(100);
		assertFalse(new java.io.File(AppPrefs.getBaseFolder(), ".downloading").exists());
		server.stop(0);
		System.out.println("asked " + asked[0]);
		assertTrue(asked[0].contains("pocketQueryGuid=g1"));
		java.io.File out = new java.io.File(AppPrefs.getBaseFolder(), "pqs/My PQ.zip");
		assertTrue(out.exists());
		assertArrayEquals(zip, java.nio.file.Files.readAllBytes(out.toPath()));
	}

	@Test
	public void singleAndGpx() throws Exception {
		java.lang.reflect.Field pf = AppPrefs.class.getDeclaredField("prefs");
		pf.setAccessible(true);
		pf.set(null, null);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "abc").putInt("GC_TYPE", 1).commit();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ImportActivity.class).putExtra("lat", 52.0).putExtra("lon", 4.0);
		ImportActivity a = Robolectric.buildActivity(ImportActivity.class, i).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.pager);
		System.out.println("pages " + pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		ImportSingleFragment sf = null;
		ImportGpxFragment gf = null;
		for (Fragment x : a.getSupportFragmentManager().getFragments()) {
			if (x instanceof ImportSingleFragment) sf = (ImportSingleFragment) x;
			if (x instanceof ImportGpxFragment) gf = (ImportGpxFragment) x;
		}
		assertNotNull(sf);
		((TextView) sf.getView().findViewById(R.id.txtCode)).setText("GC1234");
		sf.getView().findViewById(R.id.btnImportSingle).performClick();
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(3, next.getIntExtra("call", 0));
		assertEquals("GC1234", next.getStringExtra("cache"));
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		for (Fragment x : a.getSupportFragmentManager().getFragments())
			if (x instanceof ImportGpxFragment) gf = (ImportGpxFragment) x;
		assertNotNull(gf);
		assertFalse(gf.getView().findViewById(R.id.btnImportGPX).isEnabled());
		gf.getView().findViewById(R.id.btnSelect).performClick();
		next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(".gpx;.zip", next.getStringExtra("fileType"));
		java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "x/a.zip");
		f.getParentFile().mkdirs();
		f.createNewFile();
		Shadows.shadowOf(a).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("File", f.getAbsolutePath()));
		ShadowLooper.idleMainLooper();
		assertEquals(f.getParent(), AppPrefs.getGpxFolder());
		assertTrue(gf.getView().findViewById(R.id.btnImportGPX).isEnabled());
		gf.getView().findViewById(R.id.btnImportGPX).performClick();
		next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals("nl.bribelix.tfnxDroid.ImportZIPFile", next.getComponent().getClassName());
		assertEquals(f.getAbsolutePath(), next.getStringExtra("file"));
	}
}
