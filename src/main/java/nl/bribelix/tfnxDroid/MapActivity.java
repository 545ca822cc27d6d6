/*
 * Hosts a MapFragment under the tag "map" and passes location updates, timer ticks and all menu
 * callbacks to it. Menu items the fragment does not handle fall back to the activity, where Home
 * closes the screen.
 */
package nl.bribelix.tfnxDroid;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.fragments.MapFragment;
import nl.bribelix.tfnxDroid.listeners.LocationReceiver;
import nl.bribelix.tfnxDroid.listeners.SyncCallback;

public class MapActivity extends BaseActivity {

	@Override
	public void onLocation(Location location) {
		// Locations are passed on only when the fragment implements LocationReceiver.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("map");
		if (fragment != null && fragment instanceof LocationReceiver) {
			((LocationReceiver) fragment).onLocation(location);
		}
	}

	@Override
	public void onTimerTick() {
		((SyncCallback) getSupportFragmentManager().findFragmentByTag("map")).onTick(-1, System.currentTimeMillis());
		// The fragment gets the tick with -1 and the current time, before the superclass handles
		// it.
		super.onTimerTick();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation, the fragment manager restores the fragment, so it is added only on the
		// first start to avoid a second map.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.content, new MapFragment(), "map");
			ft.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportFragmentManager().findFragmentByTag("map").onCreateOptionsMenu(menu, getMenuInflater());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		// The fragment gets the first chance at each item; only items it does not handle reach
		// Home or the superclass.
		if (!getSupportFragmentManager().findFragmentByTag("map").onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case android.R.id.home:
					finish();
					break;
				default:
					rc = super.onOptionsItemSelected(item);
					break;
			}
		}
		return rc;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		getSupportFragmentManager().findFragmentByTag("map").onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

}
