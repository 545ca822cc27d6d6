/*
 * Computes a projected point from a start location, a bearing and a distance, and offers it as a
 * new waypoint of a cache. The start comes from the intent or from a picker dialog, which offers
 * the current location, an existing waypoint of the cache, or manual coordinates. Every edit, loss
 * of focus or new start calls updateResult. updateResult passes the start, the bearing and the
 * distance converted to kilometres to GeoIntersections.destinationPoint. The "Use" button hands
 * the result to WaypointActivity under the next free waypoint code and then closes.
 */
package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.model.GeoIntersections;
import nl.bribelix.tfnxDroid.model.GeocacheEntry;
import nl.bribelix.tfnxDroid.ui.LocationView;

public class Projection extends BaseActivity {

    private EditText bearingEdit;
    private EditText distanceEdit;
    private LocationView fromView;
    private LocationView resultView;
    /**
     * Taken from the "cache" extra; used to load that cache's waypoints and to ask for the next
     * waypoint code.
     */
    private String cacheCode;
    private Spinner unitSpinner;
    /**
     * Shared by the bearing and distance fields, so any finished edit recomputes the result.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            updateResult();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };

    /**
     * On focus the whole text is selected, so typing replaces it. On focus loss the result is
     * recomputed.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                EditText edit = (EditText) v;
                edit.setSelection(0, edit.getText().toString().length());
            } else {
                updateResult();
            }
        }
    };

    private final View.OnClickListener pickFromListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
            b.setTitle("Pick a method");
            // The order of these labels matches switch cases 0, 1 and 2 below.
            final String[] locationMethods = new String[]{"Current Location",
                    "Existing waypoint", "Manual"};
            b.setItems(locationMethods, new DialogInterface.OnClickListener() {

                @SuppressLint("InflateParams")
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case 0:
                            fromView.setLocation(GDAKApp.getInstance().getLastLocation());
                            updateResult();
                            break;
                        case 1:
                            final ArrayList<GeocacheEntry> list = ContentCache.loadWaypoints(
                                    Projection.this, cacheCode);
                            final ArrayList<GeocacheEntry> matchingEntries = new ArrayList<GeocacheEntry>();
                            for (GeocacheEntry entry : list) {
                                Location loc = entry.getLocation();
                                // Waypoints at exactly 0,0 are left out of the list as having no
                                // coordinates.
                                if (loc.getLatitude() == 0 && loc.getLongitude() == 0)
                                    continue;
                                matchingEntries.add(entry);
                            }
                            // names is filled in the same order as matchingEntries, so the
                            // dialog's index id selects the matching entry.
                            final CharSequence[] names = new CharSequence[matchingEntries.size()];
                            for (int i = 0; i < names.length; i++) {
                                names[i] = matchingEntries.get(i).getCode();
                            }
                            AlertDialog.Builder b = new AlertDialog.Builder(Projection.this);
                            b.setTitle("Pick a waypoint");
                            b.setItems(names, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    fromView.setLocation(matchingEntries.get(id).getLocation());
                                    updateResult();
                                }

                            });
                            b.show();
                            break;
                        case 2:

                            final ActionBar bar = getSupportActionBar();
                            assert (bar != null);
                            // The inflater comes from the action bar's themed context, so the
                            // inflated coordinate layout uses that theme.
                            LayoutInflater inflater = (LayoutInflater) bar.getThemedContext().getSystemService(
                                    LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.dialog_edit_coordinates, null);
                            final LocationView coordsView = layout.findViewById(R.id.coords);
                            // The manual editor starts with the current start point; cancelling
                            // leaves the start unchanged.
                            coordsView.setLocation(fromView.getLocation());
                            coordsView.setEditMode(true);
                            AlertDialog.Builder b2 = new AlertDialog.Builder(Projection.this);
                            b2.setView(layout);
                            b2.setTitle("Coordinates");
                            b2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    fromView.setLocation(coordsView.getLocation());
                                    updateResult();
                                }

                            });
                            b2.setNegativeButton(R.string.cancel, null);
                            b2.create().show();
                        default:
                            break;
                    }
                }
            });
            b.create().show();
        }
    };

    private void updateResult() {
        try {
            // Any exception is ignored, so the last result stays shown. For example,
            // Double.parseDouble throws NumberFormatException while a field is empty or holds only
            // "-".
            resultView.setLocation(GeoIntersections.destinationPoint(fromView.getLocation(),
                    Double.parseDouble(bearingEdit.getEditableText().toString()),
                    getDistanceKm()));
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * The result is in kilometres: 500 "Meter" gives 0.5, 1000 "Feet"
     * gives 0.3048, 2 "Miles" gives 3.218. A unit not listed here is returned unconverted.
     */
    private double getDistanceKm() {
        double distance = Double.parseDouble(distanceEdit.getEditableText().toString());
        // Units are matched by the spinner's displayed text, so the unit names in the layout must
        // match these labels exactly.
        String unit = unitSpinner.getSelectedItem().toString();
        switch (unit) {
            case "Feet":
                distance = distance * 0.0003048;
                break;
            case "Meter":
                distance = distance / 1000;
                break;
            case "Miles":
                distance = distance * 1.609;
                break;
            case "Yards":
                distance = distance * 0.0009144;
                break;
        }
        return distance;
    }

    @Override
    protected boolean showHomeAsUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.projection);
        // Both extras are read through getExtras(), so this screen expects to be started with an
        // extras bundle.
        cacheCode = getIntent().getExtras().getString("cache");
        fromView = findViewById(R.id.from);
        Location location = (Location) getIntent().getExtras().get("location");
        if (location != null)
            fromView.setLocation(location);
        findViewById(R.id.btnFrom).setOnClickListener(pickFromListener);

        bearingEdit = findViewById(R.id.bearing);
        // Both fields start at "0", so the first result is the start point itself: bearing 0,
        // distance 0.
        bearingEdit.setText("0");
        bearingEdit.setOnFocusChangeListener(focusListener);
        bearingEdit.addTextChangedListener(textWatcher);

        distanceEdit = findViewById(R.id.distance);
        distanceEdit.setText("0");
        distanceEdit.addTextChangedListener(textWatcher);
        distanceEdit.setOnFocusChangeListener(focusListener);

        unitSpinner = findViewById(R.id.spinner1);
        // When the stored unit preference contains "mi_f", the spinner's item at index 2 is
        // preselected; otherwise the layout's default selection stays.
        String dUnits = AppPrefs.getString("distance_unit_preference", "km__m");
        if (dUnits.contains("mi_f")) {
            unitSpinner.setSelection(2);
        }

        resultView = findViewById(R.id.result);

        findViewById(R.id.btnUse).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent result = new Intent(Projection.this, WaypointActivity.class);
                // A new code is taken from ContentCache for the cache, and WaypointActivity
                // receives it together with the projected location and "from" set to "Proj".
                String wpCode = ContentCache.nextWaypointCode(Projection.this, cacheCode);
                result.putExtra("cache", cacheCode);
                result.putExtra("code", wpCode);
                result.putExtra("location", resultView.getLocation());
                result.putExtra("from", "Proj");
                startActivity(result);
                finish();
            }

        });
        // Computes the first result once all views and listeners are set up.
        updateResult();
    }

}
