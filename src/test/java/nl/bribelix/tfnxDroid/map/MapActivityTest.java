package nl.bribelix.tfnxDroid.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import nl.bribelix.tfnxDroid.MapActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.fragments.MapFragment;
import nl.bribelix.tfnxDroid.listeners.SyncCallback;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowZoomButtonsController.class)
public class MapActivityTest {

    @Test
    public void mapScreenShowsMapWithOverlaysAndButtons() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("map");
        assertTrue(fragment instanceof MapFragment);
        // the timer tick casts the fragment to SyncCallback
        assertTrue(fragment instanceof SyncCallback);
        activity.onTimerTick();

        MapView mapView = (MapView) activity.findViewById(R.id.mapView);
        assertNotNull(mapView);
        boolean clusters = false, waypoints = false;
        for (Overlay o : mapView.getOverlays()) {
            clusters |= o instanceof CacheClusterOverlay;
            waypoints |= o instanceof WaypointOverlay;
        }
        assertTrue(clusters);
        assertTrue(waypoints);
        assertNotNull(activity.findViewById(R.id.btnZoomIn));
        assertEquals(View.GONE, activity.findViewById(R.id.frm_mark).getVisibility());

        int zoom = mapView.getZoomLevel();
        activity.findViewById(R.id.btnZoomIn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(zoom + 1, mapView.getZoomLevel());

        controller.pause().stop().destroy();
        assertFalse(activity.isChangingConfigurations());
    }
}
