/*
 * Supplies a heading to subclasses through onBearing from one of two sources. A location fix with
 * a bearing and a speed above 10 km/h stops the orientation sensor and passes on the GPS bearing.
 * Other fixes start the sensor, whose readings are corrected for screen rotation and averaged over
 * the last ten samples as unit vectors. A fast mode keeps the GPS source in use until ten slow
 * fixes in a row arrive, so the source does not flap around the threshold. onResume resets the
 * mode state and starts the sensor only if isCompassEnabled, and onPause unregisters it.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ImageView;

import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.listeners.LocationReceiver;

/**
 *
 * fragment class for compass
 *
 */

public abstract class CompassFragment extends BaseFragment implements SensorEventListener, LocationReceiver {

    private SensorManager sensorManager;
    private final int sampleCount = 10;
    /**
     * Ring buffers of the last ten readings as sine and cosine; onCreate fills them with the
     * vector for 0 degrees.
     */
    private final double[] sinSamples = new double[sampleCount];
    private final double[] cosSamples = new double[sampleCount];
    private boolean compassActive = false;
    /**
     * Highest accuracy seen so far; once it exceeds 1, readings of accuracy 0 are dropped.
     */
    private int maxAccuracy = 0;


    private boolean fastMode = false;
    /**
     * Outside fast mode, counts fast fixes toward entering it; inside fast mode, counts down slow
     * fixes before leaving it.
     */
    private int fastCount = 0;

    /**
     * Starts at -1 so the first reading lands in slot 0; it is not reset on resume, so old samples
     * stay.
     */
    private int sampleIndex = -1;

    /**
     * Receives degrees: either the GPS bearing or the averaged compass heading, which lies between
     * -180 and 180.
     */
    abstract void onBearing(float azimuth);

    abstract void onAccuracy(int accuracy);

    protected abstract boolean isCompassEnabled();


    private Display display;
    /**
     * Converts the display's rotation constant into degrees to add to the sensor azimuth.
     */
    private int displayRotation() {
        int rotation = 0;
        switch (this.display.getRotation()) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            case Surface.ROTATION_0:
            default:
                break;
        }
        return rotation;
    }


    /**
     * Runs on the UI thread: compassActive becomes true only when the runnable runs, then the
     * underlay turns green and orientation updates are requested at UI rate.
     */
    void startCompass() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CompassFragment.this.compassActive = true;
                ImageView view = getActivity().findViewById(R.id.compass_underlay);
                if (view != null) {
                    view.setImageResource(R.drawable.compass_underlay_green);
                }
                sensorManager.registerListener(CompassFragment.this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                        SensorManager.SENSOR_DELAY_UI);
            }
        });
    }

    @Override
    public void onLocation(Location location) {
        // 10 / 3.6 converts 10 km/h to about 2.78 m/s, the unit getSpeed uses.
        if (location.hasBearing() && location.hasSpeed() && (location.getSpeed() > (10 / 3.6))) {
            if (this.compassActive) {
                stopCompass();
            }
            // Outside fast mode, fast fixes are counted and slow ones do not reset the count, so
            // the tenth fast fix since onResume, or since fast mode last ended, switches it on;
            // before that, fast fixes already use the GPS bearing.
            if (!this.fastMode) {
                this.fastCount++;
                if (this.fastCount == 10)
                    this.fastMode = true;
            }

            onBearing(location.getBearing());
        } else {
            if (this.fastMode) {
                // In fast mode, a fix missing bearing or speed, or exactly at the threshold,
                // resets the count to 10. Only slow fixes with both values count down, so the
                // tenth in a row reaches 0, leaves fast mode and restarts the compass.
                if (!location.hasBearing() || !location.hasSpeed() || (location.getSpeed() >= (10 / 3.6)))
                    this.fastCount = 10;
                else
                    this.fastCount--;
                if (this.fastCount > 0)
                    return;
                this.fastMode = false;
            }
            if (!this.compassActive) {
                startCompass();
            }
        }
    }

    /**
     * The underlay reset is posted to the UI thread, but the flag and the listener change at once
     * on the calling thread; without an activity, only the visual step is skipped.
     */
    void stopCompass() {
        if (getActivity() != null) {
            final ImageView underlay = getActivity().findViewById(R.id.compass_underlay);
            if (underlay != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        underlay.setImageResource(R.drawable.compass_underlay);
                    }
                });
            }
        }
        this.compassActive = false;
        if (this.sensorManager != null)
            this.sensorManager.unregisterListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The buffers start as ten vectors for 0 degrees, so early headings are pulled toward it:
        // a first reading of 90 gives atan2(0.1, 0.9), about 6.3 degrees.
        for (int i = 0; i < sampleCount; i++) {
            sinSamples[i] = 0;
            cosSamples[i] = 1.0;
        }
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        this.display = wm.getDefaultDisplay();
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public void onSensorChanged(SensorEvent event) {
        // onAccuracy sees every event, including ones dropped by the next check.
        onAccuracy(event.accuracy);
        maxAccuracy = Math.max(maxAccuracy, event.accuracy);
        // ignore unreliable measurements
        if ((event.accuracy == 0) && (maxAccuracy > 1))
            return;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                double bearing = event.values[0];
                // Adding the rotation can push the value past 360 degrees; taking sine and cosine
                // makes that harmless.
                bearing += displayRotation();
                double sintot = 0;
                double costot = 0;
                sampleIndex++;
                sampleIndex %= sampleCount;
                double angle = Math.toRadians(bearing);
                cosSamples[sampleIndex] = Math.cos(angle);
                sinSamples[sampleIndex] = Math.sin(angle);
                // Averaging sines and cosines instead of raw angles handles wraparound: 350 and 10
                // average to 0, not 180.
                for (int i = 0; i < sampleCount; i++) {
                    sintot += sinSamples[i];
                    costot += cosSamples[i];
                }
                sintot /= sampleCount;
                costot /= sampleCount;
                // atan2 gives -180 to 180 degrees after conversion, so onBearing can receive
                // negative headings.
                angle = Math.atan2(sintot, costot);
                onBearing((float) Math.toDegrees(angle));
                break;
            default:
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // When isCompassEnabled is false, the sensor is not started here and starts only on the
        // first slow fix, through onLocation.
        this.compassActive = false;
        this.fastMode = false;
        this.fastCount = 0;
        if (this.isCompassEnabled()) {
            startCompass();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // compassActive is left as it was; onResume clears it.
        if (this.sensorManager != null)
            this.sensorManager.unregisterListener(this);
    }
}
