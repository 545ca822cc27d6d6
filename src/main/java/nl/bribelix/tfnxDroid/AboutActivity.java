/*
 * Fills the about screen with the app's version name from the package manager and the API status.
 * When an access token exists it also shows the saved user's name, a membership label, the pocket
 * query download state and whether the base folder is writable. Without a token the whole account
 * block is hidden, while the API status line is still filled in.
 */
package nl.bribelix.tfnxDroid;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nl.bribelix.tfnxDroid.api.AuthUser;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.base.BaseActivity;

public class AboutActivity extends BaseActivity {


	@Override
	protected boolean showHomeAsUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_screen);
		try {
			// If the package lookup fails, the version view keeps whatever text the layout gives
			// it; the exception is only printed.
			final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
			final String version = String.format("Version: %s", packageInfo.versionName);
			TextView tv = this.findViewById(R.id.version);
			tv.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (GroundspeakApi.hasAccessToken()) {
			AuthUser user = AppPrefs.getSavedUser();
			TextView name = this.findViewById(R.id.userName);
			name.setText(user.getName());
			String type;
			// Maps the saved user's membership type to a label. Any value other than 0 to 3 is shown
			// as "Unknown (n)".
			switch (user.getMemberType()) {
			case 0:
				type = "Guest";
				break;
			case 1:
				type = "Basic";
				break;
			case 2:
				type = "Charter";
				break;
			case 3:
				type = "Premium";
				break;
			default:
				type = String.format("Unknown (%s)", user.getMemberType());
			}
			TextView accountType = this.findViewById(R.id.acountType);
			accountType.setText(type);
			// A running download is checked first, so with a download running and zips present the
			// label reads "Download in progress", not "PQ's ready to import".
			final String pqStatus = ContentCache.isDownloading() ? "Download in progress" : ContentCache.hasPqZips() ? "PQ's ready to import" : "Idle";
			TextView pq = this.findViewById(R.id.pqStatus);
			pq.setText(pqStatus);
			final String dirStatus = ContentCache.isWritable(AppPrefs.getBaseFolder()) ? "Writable" : "Read only";
			TextView dir = this.findViewById(R.id.dirStatus);
			dir.setText(dirStatus);
		} else {
			this.findViewById(R.id.llAccountInfo).setVisibility(View.GONE);
		}
		// canCallApi decides "Online" first; with no API access but a stored token the label is
		// "Offline", and with neither it is "Not logged in".
		final String apiStatus = GroundspeakApi.canCallApi() ? "Online" : GroundspeakApi.hasAccessToken() ? "Offline" : "Not logged in";
		TextView api = this.findViewById(R.id.apiStatus);
		api.setText(apiStatus);
	}
}
