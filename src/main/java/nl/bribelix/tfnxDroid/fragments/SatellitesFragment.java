/*
 * Shows GPS details as a CompassFragment subclass: onLocation fills the position, time, altitude,
 * declination, course, speed and accuracy fields from each fix. onBearing turns the satellite
 * status view with the compass bearing, and onGpsEvent counts the visible and used satellites. It
 * feeds that list to both the status and the signal-strength views. All views are bound in
 * onCreateView, so these callbacks expect the view to exist. The sync and sensor-accuracy
 * callbacks take no action here.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.ui.GpsSnrView;
import nl.bribelix.tfnxDroid.ui.GpsStatusView;

public class SatellitesFragment extends CompassFragment {
    private TextView latView;
    private TextView lonView;
    private TextView timeView;
    private TextView declinationView;
    private TextView bearingView;
    private TextView orientationView;
    private TextView altitudeView;
    private TextView speedView;
    private TextView accuracyView;
    private TextView satellitesView;
    private TextView ttffView;
    private GpsSnrView snrView;
    private GpsStatusView statusView;

    /**
     * Seventeen entries with N repeated at the end, so bearings just below 360 round up to N again
     * without a modulo.
     */
    private final int[] compassLabels = new int[]{R.string.value_N, R.string.value_NNE, R.string.value_NE, R.string.value_ENE, R.string.value_E, R.string.value_ESE, R.string.value_SE, R.string.value_SSE, R.string.value_S, R.string.value_SSW, R.string.value_SW, R.string.value_WSW, R.string.value_W, R.string.value_WNW, R.string.value_NW, R.string.value_NNW, R.string.value_N};

    // maps a bearing to one of the 16 compass point labels
    private String compassPoint(float bearing) {
        // Shifts by half a 22.5° sector and truncates, e.g. 100° gives (100+11.25)/22.5 = 4.94,
        // index 4, value_E; 350° gives 16.05, index 16, N.
        return getActivity().getString(compassLabels[(int) ((bearing + 22.5 / 2) / (22.5))]);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_satellites, container, false);
        snrView = view.findViewById(R.id.gpsSnrView);
        statusView = view.findViewById(R.id.gpsStatusView);

        latView = view.findViewById(R.id.gpsLat);
        lonView = view.findViewById(R.id.gpsLon);
        declinationView = view.findViewById(R.id.orDeclination);
        speedView = view.findViewById(R.id.gpsSpeed);
        altitudeView = view.findViewById(R.id.gpsAlt);
        timeView = view.findViewById(R.id.gpsTime);
        bearingView = view.findViewById(R.id.gpsBearing);
        accuracyView = view.findViewById(R.id.gpsAccuracy);
        orientationView = view.findViewById(R.id.gpsOrientation);
        satellitesView = view.findViewById(R.id.gpsSats);
        ttffView = view.findViewById(R.id.gpsTtff);

        return view;
    }

    @Override
    void onBearing(float bearing) {
        // The compass bearing turns the status view, while the GPS course below fills only the
        // text fields.
        statusView.setYaw(bearing);
    }

    @Override
    public void onTick(int i, long time) {

    }

    @Override
    public void onLocation(Location location) {
        // Calls the parent first so CompassFragment also handles the fix before the fields are
        // filled.
        super.onLocation(location);
        if (location.hasAccuracy()) {
            accuracyView.setText(String.format("%.0f",
                    location.getAccuracy()));
        } else {
            accuracyView.setText(getString(R.string.value_none));
        }
        latView.setText(String.format("%.5f%s",
                location.getLatitude(), getString(R.string.unit_degree)));
        lonView.setText(String.format("%.5f%s",
                location.getLongitude(), getString(R.string.unit_degree)));
        // Location time is milliseconds since the epoch, formatted as date and time of day.
        timeView.setText(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS",
                location.getTime()));
        if (location.hasAltitude()) {
            altitudeView.setText(String.format("%.0f",
                    location.getAltitude()));
            // Declination is only computed when the fix has an altitude, using the fix's position,
            // altitude and time; without one it shows value_none.
            GeomagneticField f = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)location.getAltitude(), location.getTime());
            float declination = f.getDeclination();
            declinationView.setText(String.format("%.0f%s",declination, getString(R.string.unit_degree)));
        } else {
            altitudeView.setText(getString(R.string.value_none));
            declinationView.setText(getString(R.string.value_none));
        }
        if (location.hasBearing()) {
            bearingView.setText(String.format("%.0f%s",
                    location.getBearing(), getString(R.string.unit_degree)));
            // The orientation label comes from the GPS course, not from the compass sensor.
            orientationView.setText(compassPoint(location.getBearing()));
        } else {
            bearingView.setText(getString(R.string.value_none));
            orientationView.setText(getString(R.string.value_none));
        }
        if (location.hasSpeed()) {
            // Speed is in m/s, and 3.6 turns it into km/h, e.g. 10 m/s is shown as 36.
            speedView.setText(String.format("%.0f",
                    location.getSpeed() * 3.6));
        } else {
            speedView.setText(getString(R.string.value_none));
        }

    }

    @Override
    protected boolean isCompassEnabled() {
        return true;
    }

    @Override
    public void onUpdate(int i, long time) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    void onAccuracy(int accuracy) {

    }

    public void onGpsEvent(int event) {
        // Only satellite-status events are handled, and only when a LocationManager exists and
        // location access is permitted.
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            LocationManager locationManager = GDAKApp.getInstance().getLocationManager();
            if (locationManager != null && GDAKApp.getInstance().isLocationPermitted()) {
                GpsStatus status = locationManager.getGpsStatus(null);
                int numSatellites = 0;
                int numUsedSatellites = 0;
                Iterable<GpsSatellite> satellites = status.getSatellites();
                // Counts every satellite and those used in the fix; 9 visible with 5 used shows
                // "5/9".
                for (GpsSatellite sat : satellites) {
                    numSatellites++;
                    if (sat.usedInFix()) {
                        numUsedSatellites++;
                    }
                }
                satellitesView.setText(String.valueOf(numUsedSatellites) + "/" + String.valueOf(numSatellites));
                // Time to first fix is in milliseconds, and integer division gives whole seconds,
                // e.g. 12345 shows 12.
                ttffView.setText(String.valueOf(status.getTimeToFirstFix() / 1000));
                statusView.setSatellites(satellites);
                snrView.setSatellites(satellites);

            }
        }
    }

}
