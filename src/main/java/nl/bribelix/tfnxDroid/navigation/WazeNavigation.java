/*
 * Opens Waze by its waze: scheme, and navigation goes through an http link that carries the
 * coordinates and a navigate flag.
 */
package nl.bribelix.tfnxDroid.navigation;

import android.content.Intent;
import android.net.Uri;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class WazeNavigation implements NavigationApp {

	@Override
	public Intent getLaunchIntent() {
		return new Intent(Intent.ACTION_VIEW,Uri.parse("waze:"));
	}

	@Override
	public Intent getNavigateIntent(double latitude, double longitude,
			String description) {
		DecimalFormat decimalFormat = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.ENGLISH));
		// Latitude 52.1 and longitude 4.3 give the query ll=52.100000,4.300000&navigate=yes, and
		// the description is not used.
		String body = String.format("http://waze.to/?ll=%s,%s&navigate=yes", decimalFormat.format(latitude), decimalFormat.format(longitude) );
		return new Intent(Intent.ACTION_VIEW, Uri.parse(body));
	}

	@Override
	public String getName() {
		return "Waze";
	}

}
