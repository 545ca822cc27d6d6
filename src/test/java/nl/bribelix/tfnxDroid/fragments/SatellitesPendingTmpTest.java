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
 * Temporary smoke test of the satellite screen (issue 10), moved out of the cache screen helpers' smoke tests; pending a proper test there.
 */
public class SatellitesPendingTmpTest {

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
}
