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
public class H7SmokeTmpTest {

	@Test
	public void satellites() {
		SatelliteActivity a = Robolectric.buildActivity(SatelliteActivity.class).setup().get();
		Location l = new Location("gps");
		l.setLatitude(52.1);
		l.setLongitude(4.2);
		l.setBearing(12);
		l.setSpeed(5);
		l.setAltitude(10);
		l.setAccuracy(7);
		a.onLocationChanged(l);
		ShadowLooper.idleMainLooper();
		System.out.println("lat " + ((TextView) a.findViewById(R.id.gpsLat)).getText() + " or " + ((TextView) a.findViewById(R.id.gpsOrientation)).getText()
				+ " spd " + ((TextView) a.findViewById(R.id.gpsSpeed)).getText() + " decl " + ((TextView) a.findViewById(R.id.orDeclination)).getText());
		assertEquals("NNE", ((TextView) a.findViewById(R.id.gpsOrientation)).getText().toString());
		a.onGpsEvent(4);
	}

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
}
