/*
 * Builds intents for the google.navigation scheme, and the navigate intent carries the target
 * coordinates plus the description as the query label.
 */
package nl.bribelix.tfnxDroid.navigation;

import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GoogleNavigation implements NavigationApp {

	@Override
	public Intent getLaunchIntent() {
		return new Intent(Intent.ACTION_VIEW,Uri.parse("google.navigation:"));
	}

	@Override
	public Intent getNavigateIntent(double latitude, double longitude,
			String description) {
		Intent intent = null;
		// The fixed decimals and English symbols keep a dot as the separator, so the comma in ll
		// only separates latitude and longitude.
		DecimalFormat decimalFormat = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.ENGLISH));
		try {
			// URL-encoding the description keeps spaces and ampersands from breaking the query
			// string.
			String body = String.format("google.navigation:ll=%s,%s&q=%s", decimalFormat.format(latitude), decimalFormat.format(longitude), URLEncoder.encode(description, "UTF-8"));
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(body));
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, intent is still null, so the method returns null and callers must
			// allow for that.
			e.printStackTrace();
		}
		return intent;
	}

	@Override
	public String getName() {
		return "Google Navigation";
	}

}
