/*
 * Opens Sygic either through an explicit main activity or through a custom-scheme URI that names a
 * coordinate for driving.
 */
package nl.bribelix.tfnxDroid.navigation;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SygicNavigation implements NavigationApp {

	@Override
	public Intent getLaunchIntent() {
		// The explicit component resolves only to that package's activity instead of letting the
		// system choose an app.
		Intent intent = new Intent(android.content.Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName("com.sygic.aura",
				"com.sygic.aura.SygicNaviActivity"));
		return intent;
	}

	@Override
	public Intent getNavigateIntent(double latitude, double longitude,
			String description) {
		DecimalFormat decimalFormat = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.ENGLISH));
		// Longitude comes before latitude here, unlike the other targets, so latitude 52.1 and
		// longitude 4.3 give coordinate|4.300000|52.100000|drive. The description is not used.
		String body = String.format("com.sygic.aura://coordinate|%s|%s|drive", decimalFormat.format(longitude), decimalFormat.format(latitude) );
		return new Intent(Intent.ACTION_VIEW,	Uri.parse(body));
	}

	@Override
	public String getName() {
		return "Sygic";
	}

}
