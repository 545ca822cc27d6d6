package nl.bribelix.tfnxDroid.map;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * osmdroid's MapView drives a framework ZoomButtonsController on every zoom change; under
 * Robolectric its zoom controls are never inflated, so these setters are made no-ops for tests.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
