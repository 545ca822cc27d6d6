/*
 * Shows the available sort types as GPSSortImage views nested in LinearLayouts and highlights the
 * one that SortPref currently holds. A tap on any image ends the screen with RESULT_OK and the
 * tapped type's ordinal in the "sort" extra. While resumed, the activity is the app's location
 * listener, but its callbacks do nothing.
 */
package nl.bribelix.tfnxDroid;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import nl.bribelix.tfnxDroid.listeners.LocationCallback;
import nl.bribelix.tfnxDroid.sort.SortPref;
import nl.bribelix.tfnxDroid.ui.GPSSortImage;

public class SetSortActivity extends Activity implements LocationCallback {

    /**
     * All three LocationCallback methods are empty, so events received while this screen is the
     * listener are ignored.
     */
    @Override
    public void onGpsEvent(int event) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onLocationLost() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, because window features must be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sort_methods_layout);
        LinearLayout layout = findViewById(R.id.sort_main);
        GPSSortImage.SortType current = SortPref.getSortOrder();
        // Only the image for the current sort type gets the border background; nothing is
        // highlighted when no image matches.
        View used = findSortImage(current, layout);
        if (used != null && used instanceof GPSSortImage) {
            used.setBackgroundResource(R.drawable.border);
        }
        addClickHandlers(layout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: this activity is the location listener while resumed, and null
        // is set when paused.
        GDAKApp.getInstance().setListener(null);
    }

    @Override
    protected void onResume() {
        GDAKApp.getInstance().setListener(this);
        super.onResume();
    }

    /**
     * Depth-first search through nested LinearLayouts that returns the first image of the given
     * type in child order. Children inside other kinds of container are not searched.
     */
    private View findSortImage(GPSSortImage.SortType type, LinearLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof GPSSortImage) {
                GPSSortImage image = (GPSSortImage) view;
                if (image.getType() == type) {
                    return view;
                }
            } else if (view instanceof LinearLayout) {
                View found = findSortImage(type, (LinearLayout) view);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Walks the same nested LinearLayouts as findSortImage and puts a listener on every
     * GPSSortImage it finds.
     */
    private void addClickHandlers(LinearLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof GPSSortImage) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent result = new Intent();
                        // Only the enum ordinal is returned, so the receiver must map it back
                        // using the same SortType declaration order.
                        result.putExtra("sort", ((GPSSortImage)v).getType().ordinal());
                        setResult(RESULT_OK, result);
                        finish();
                    }

                });
            } else if (view instanceof LinearLayout) {
                addClickHandlers((LinearLayout) view);
            }
        }
    }

}
