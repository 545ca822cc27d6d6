/*
 * Builds intents for a plain geo: URI, which any app that views that scheme can handle.
 */
package nl.bribelix.tfnxDroid.navigation;

import android.content.Intent;
import android.net.Uri;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GeneralNavigation implements NavigationApp {

	@Override
	public Intent getLaunchIntent() {
		return new Intent( Intent.ACTION_VIEW, Uri.parse("geo:"));
	}

	@Override
	public Intent getNavigateIntent(double latitude, double longitude,
			String description) {
		// The six fixed decimals and English symbols keep a dot as the decimal separator on any
		// locale, so 52.1 becomes 52.100000 and a comma never splits the pair.
		DecimalFormat decimalFormat = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.ENGLISH));
		// The description is not used.
		String body = String.format("geo:%s,%s", decimalFormat.format(latitude), decimalFormat.format(longitude) );
		return new Intent(Intent.ACTION_VIEW, Uri.parse(body));
	}

	@Override
	public String getName() {
		return "General";
	}

}
