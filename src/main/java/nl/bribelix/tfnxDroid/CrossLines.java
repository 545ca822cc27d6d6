/*
 * Computes where two lines cross, each line given by a from point and a to point, and lets the
 * user save that point as a waypoint of a cache. Each of the four points can be set from the last
 * known location, from an existing waypoint of the cache, or by manual entry. Every change
 * recalculates the result view through GeoIntersections.intersect. The cache code and an optional
 * start location come from the intent extras, and the Use button opens WaypointActivity with a
 * code from ContentCache.nextWaypointCode.
 */
package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.model.GeocacheEntry;
import nl.bribelix.tfnxDroid.model.GeoIntersections;
import nl.bribelix.tfnxDroid.ui.LocationView;

/**
 * Suppressed because the dialog layouts here are inflated with a null parent.
 */
@SuppressLint("InflateParams")
public class CrossLines extends BaseActivity {

	private LocationView from1View, from2View, to1View, to2View,
			resultView;
	/**
	 * Taken from the "cache" extra; it selects which waypoints are offered and which cache the new
	 * waypoint belongs to.
	 */
	private String cacheCode;

	/**
	 * Maps the pressed button to its LocationView; any other id returns without showing a dialog.
	 */
	private final View.OnClickListener pickMethodListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LocationView work;
			switch (v.getId()) {
			case R.id.btnFrom1:
				work = CrossLines.this.findViewById(R.id.from1);
				break;
			case R.id.btnTo1:
				work = CrossLines.this.findViewById(R.id.to1);
				break;
			case R.id.btnFrom2:
				work = CrossLines.this.findViewById(R.id.from2);
				break;
			case R.id.btnTo2:
				work = CrossLines.this.findViewById(R.id.to2);
				break;
			default:
				return;
			}
			Context ctx = v.getContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("Pick a method");
			// A final copy, because the nested dialog listeners capture the view they write to.
			final LocationView target = work;
			builder.setItems(new CharSequence[] { "Current Location", "Existing waypoint", "Manual" },
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								target.setLocation(GDAKApp.getInstance().getLastLocation());
								CrossLines.this.updateResult();
								break;
							case 1:
								ArrayList<GeocacheEntry> wps = ContentCache.loadWaypoints(
										CrossLines.this, cacheCode);
								// Filter out waypoints without coordinates
								final ArrayList<GeocacheEntry> filtered2 = new ArrayList<GeocacheEntry>();
								for (GeocacheEntry wp : wps) {
									Location l = wp.getLocation();
									// A waypoint at exactly latitude 0 and longitude 0 is treated
									// as having no coordinates and is left out.
									if (l.getLatitude() == 0 && l.getLongitude() == 0)
										continue;
									filtered2.add(wp);
								}
								// Labels are waypoint codes in filtered2 order, so the picked
								// index which2 maps straight back to filtered2.
								CharSequence[] items2 = new CharSequence[filtered2.size()];
								for (int i = 0; i < items2.length; i++) {
									items2[i] = filtered2.get(i).getCode();
								}
								AlertDialog.Builder builder2 = new AlertDialog.Builder(CrossLines.this);
								builder2.setTitle("Pick a waypoint");
								builder2.setItems(items2, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog2,
											int which2) {
										target.setLocation(filtered2.get(which2).getLocation());
										CrossLines.this.updateResult();
									}
								});
								builder2.create().show();
								break;
							case 2:
								ActionBar actionBar = CrossLines.this
										.getSupportActionBar();
								assert (actionBar != null);
								// The action bar's themed context gives the inflated dialog view
								// the action bar's theme.
								LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext()
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View dialogView = inflater.inflate(
										R.layout.dialog_edit_coordinates, null);
								final LocationView coordsView = dialogView
										.findViewById(R.id.coords);
								// The dialog starts from the target's current location. Only OK
								// writes the edited value back, and Cancel leaves the target
								// unchanged.
								coordsView.setLocation(target.getLocation());
								coordsView.setEditMode(true);
								AlertDialog.Builder builder3 = new AlertDialog.Builder(CrossLines.this);
								builder3.setView(dialogView);
								builder3.setTitle("Coordinates");
								builder3.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog3,
											int which3) {
										target.setLocation(coordsView.getLocation());
										CrossLines.this.updateResult();
									}
								});
								builder3.setNegativeButton(R.string.cancel, null);
								builder3.show();
								break;
							default:
								break;
							}
						}
			});
			builder.create().show();
		}
	};

	private void openHelp() {
		Intent intent = new Intent().setClass(this, HelpActivity.class);
		intent.putExtra("page", "intersections");
		this.startActivity(intent);
	}

	/**
	 * Any exception while reading the four points or computing the intersection is ignored, so the
	 * result view keeps its previous location.
	 */
	private void updateResult() {
		try {
			resultView.setLocation(GeoIntersections.intersect(from1View.getLocation(), to1View
					.getLocation(), from2View.getLocation(), to2View.getLocation()));
		} catch (Exception e) {
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean showHomeAsUp() {
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.crosslines);

		Bundle extras = getIntent().getExtras();
		cacheCode = extras.getString("cache");
		// The "location" extra is optional; when it is absent, all four views receive null.
		Location where = getIntent().getExtras().get("location") != null ? (Location) getIntent()
				.getExtras().get("location") : null;
		from1View = findViewById(R.id.from1);
		from1View.setLocation(where);
		from2View = findViewById(R.id.from2);
		from2View.setLocation(where);
		to1View = findViewById(R.id.to1);
		to1View.setLocation(where);
		to2View = findViewById(R.id.to2);
		to2View.setLocation(where);
		resultView = findViewById(R.id.result);

		View control = findViewById(R.id.btnFrom1);
		control.setOnClickListener(pickMethodListener);
		control = findViewById(R.id.btnFrom2);
		control.setOnClickListener(pickMethodListener);
		control = findViewById(R.id.btnTo1);
		control.setOnClickListener(pickMethodListener);
		control = findViewById(R.id.btnTo2);
		control.setOnClickListener(pickMethodListener);

		control = findViewById(R.id.btnUse);
		control.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the cache, the new code, the current result location and "from" = "Proj"
				// to WaypointActivity, then finishes so back does not return here.
				Intent intent = new Intent(CrossLines.this, WaypointActivity.class);
				String code = ContentCache.nextWaypointCode(CrossLines.this, cacheCode);
				intent.putExtra("cache", cacheCode);
				intent.putExtra("code", code);
				intent.putExtra("location", resultView.getLocation());
				intent.putExtra("from", "Proj");
				CrossLines.this.startActivity(intent);
				finish();
			}
		});

		// HelpActivity.shouldShowHelp decides whether the "intersections" help page opens when the
		// screen starts.
		if (HelpActivity.shouldShowHelp(this, "intersections")) {
			openHelp();
		}
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses R.id.help as the item id, which onOptionsItemSelected matches to open the help
		// page.
		menu.add(0, R.id.help, 0, "Help").setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch (item.getItemId()) {
		case R.id.help:
			openHelp();
			break;
		default:
			// Any other item, such as home-as-up enabled by showHomeAsUp, is left to the base
			// class.
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

}
