/*
 * Base class for the filters here. It owns an enable checkbox with an option row beneath it, while
 * subclasses supply the title, the option widgets via fillView and the SQL condition via
 * getWhereClause. The enabled flag is loaded from preferences under the title at construction.
 * While the checkbox exists it is the live source, and saveCheckState writes it back. createView
 * builds the widgets, and clearViews drops the checkbox reference so isEnabled returns to the
 * stored flag.
 */
package nl.bribelix.tfnxDroid.filter;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import nl.bribelix.tfnxDroid.AppPrefs;

@SuppressLint("InlinedApi")
public abstract class Filter {

    private AppCompatCheckBox checkBox;

    public abstract String getWhereClause(Location location);

    protected abstract String getTitle();

    public void saveState(Bundle applicationState) {
        try {
            applicationState.putBoolean("PREF2" + getTitle() + "STATUS", checkBox.isChecked());
        } catch (NullPointerException ex) {
            // checkBox is null when no view is shown
        }
    }

    protected abstract void fillView(LinearLayout layout, Bundle applicationState);

    public abstract int getKind();

    /**
     * Subclasses override this section number, for example with 0 or 1.
     */
    public int getSection() {
        return 2;
    }

    private boolean enabled;

    /**
     * The constructor calls the abstract getTitle before subclass fields are initialized, so each
     * getTitle must not depend on instance state.
     */
    Filter() {
        loadEnabled();
    }

    private boolean loadEnabled() {
        return enabled = AppPrefs.getStatus(getTitle());
    }

    public void saveCheckState(Location location) {
        if (checkBox != null) {
            enabled = checkBox.isChecked();
            AppPrefs.setStatus(getTitle(), enabled);
        }
    }

    public boolean isEnabled() {
        // Prefers the live checkbox so that unsaved toggles count.
        if (checkBox != null)
            return checkBox.isChecked();
        else
            return enabled;
    }

    public void createView(final LinearLayout mainLayout, Bundle applicationState) {
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        checkBox = new AppCompatCheckBox(mainLayout.getContext());

        checkBox.setText(getTitle());
        checkBox.setLayoutParams(layoutParams);
        mainLayout.addView(checkBox);

        final LinearLayout firstContainer = new LinearLayout(mainLayout.getContext());
        firstContainer.setOrientation(LinearLayout.HORIZONTAL);

        mainLayout.addView(firstContainer, layoutParams);
        // fillView gets the restored bundle so that each subclass can restore its own keys.
        fillView(firstContainer, applicationState);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                firstContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });

        // A bundle holding this filter's status key overrides the stored flag. Otherwise
        // loadEnabled also refreshes the enabled field.
        boolean isChecked = applicationState == null || !applicationState.containsKey("PREF2" + getTitle() + "STATUS")
                ? loadEnabled()
                : applicationState.getBoolean("PREF2" + getTitle() + "STATUS");

        // Visibility is set explicitly because setChecked(false) on a new, unchecked box does not
        // fire the listener.
        firstContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        checkBox.setChecked(isChecked);
    }

    public void clearViews() {
        checkBox = null;
    }
}
