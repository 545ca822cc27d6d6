package nl.bribelix.tfnxDroid.base;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import nl.bribelix.tfnxDroid.ContentCache;

/**
 * Base of the app's preference screens: it applies the app's theme, as BaseActivity does for the
 * other screens.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContentCache.applyTheme(this);
		super.onCreate(savedInstanceState);
	}
}
