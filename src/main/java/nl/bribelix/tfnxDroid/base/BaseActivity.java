package nl.bribelix.tfnxDroid.base;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.listeners.LocationCallback;
import nl.bribelix.tfnxDroid.listeners.LocationReceiver;

/**
 * Base of the app's screens. It applies the theme, shows the Up arrow when asked, receives the
 * location fixes from GDAKApp while resumed and hands them to onLocation, and calls onTimerTick
 * once a second while resumed.
 */
public abstract class BaseActivity extends AppCompatActivity implements LocationCallback, LocationReceiver {

	public boolean active = false;
	private Location lastLocation = null;
	private final Handler timerHandler = new Handler();
	private final Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			onTimerTick();
		}
	};

	protected boolean showHomeAsUp() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContentCache.applyTheme(this);
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		if (bar != null && showHomeAsUp()) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	protected void onStop() {
		active = false;
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GDAKApp.getInstance().setListener(this);
		timerHandler.postDelayed(timerTask, 1000);
	}

	@Override
	protected void onPause() {
		timerHandler.removeCallbacks(timerTask);
		GDAKApp.getInstance().setListener(null);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && showHomeAsUp()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onTimerTick() {
		timerHandler.postDelayed(timerTask, 1000);
	}

	public void refreshMenu() {
		supportInvalidateOptionsMenu();
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * The display mode that ContentCache.setOrientation restores after a task: 'S' follows the system.
	 */
	public char getDisplayMode() {
		return 'S';
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		onLocation(location);
	}

	@Override
	public void onLocation(Location location) {
	}

	@Override
	public void onGpsEvent(int event) {
	}

	@Override
	public void onLocationLost() {
	}
}
