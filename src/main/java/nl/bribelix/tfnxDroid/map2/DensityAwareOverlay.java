/*
 * Base for map overlays that reads the screen density once at construction, so subclasses can
 * scale their pixel sizes by it.
 */
package nl.bribelix.tfnxDroid.map2;

import android.content.Context;

public abstract class DensityAwareOverlay extends org.osmdroid.views.overlay.Overlay {
    protected final float density;

    public DensityAwareOverlay(Context context) {
        super();
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
