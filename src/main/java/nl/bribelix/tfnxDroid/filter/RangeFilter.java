package nl.bribelix.tfnxDroid.filter;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.ui.RangeSeekBar;

/**
 * Filter whose value is picked on a RangeSeekBar in integer positions worth 0.5 each. bounds holds
 * the values last written to preferences.
 */
public abstract class RangeFilter extends Filter {
	private RangeSeekBar seekBar;

	private final Bounds bounds = new Bounds();

	@Override
	public void saveState(final Bundle bundle) {

		// The title is part of each key so several range filters can share one Bundle. Skipped
		// when no view has been created.
		if (seekBar != null) {
			bundle.putInt("PREF2" + getTitle() + "MAX", seekBar.getMaxValue());
			bundle.putInt("PREF2" + getTitle() + "MIN", seekBar.getMinValue());
		}

		super.saveState(bundle);
	}

	@Override
	protected void fillView(final LinearLayout container, final Bundle savedState) {
		LayoutInflater.from(container.getContext()).inflate(R.layout.rangeseekbar, container);

		seekBar = container.findViewById(R.id.range);

		final TextView minText = container.findViewById(R.id.rangeMin);
		final TextView maxText = container.findViewById(R.id.rangeMax);

		final DecimalFormat fmt = new DecimalFormat("0.0");

		// Listener for when values change.....
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {

			@Override
			public void onRangeSeekBarValuesChanged(final int min, final int max) {
				// Positions are half steps: position 7 shows "3.5".
				minText.setText(fmt.format(min * 0.5));
				maxText.setText(fmt.format(max * 0.5));
			}
		});

		// Find previous settings.....
		final Bounds b = new Bounds();

		// Without saved state for this filter, the range comes from preferences. Otherwise it comes
		// from the keys written by saveState.
		if (savedState == null || !savedState.containsKey("PREF2" + getTitle() + "MAX"))
			AppPrefs.loadRange(getTitle(), b);
		else {
			b.max = savedState.getInt("PREF2" + getTitle() + "MAX");
			b.min = savedState.getInt("PREF2" + getTitle() + "MIN");
		}

		seekBar.setMaxValue(b.max);
		seekBar.setMinValue(b.min);
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public void saveCheckState(final Location l) {
		try {
			bounds.min = seekBar.getMinValue();
			bounds.max = seekBar.getMaxValue();
			AppPrefs.saveRange(bounds, getTitle());
		} catch (final NullPointerException e) {
			// seekBar is null when the view was never filled or was cleared
		}

		super.saveCheckState(l);
	}

	@Override
	public void clearViews() {
		seekBar = null;
		super.clearViews();
	}

	/**
	 * Uses the live seek bar while shown, else the bounds stored by the last saveCheckState (2..10
	 * when none); either way a position counts 0.5.
	 */
	double getMax() {
		return ((seekBar == null) ? AppPrefs.loadRange(getTitle(), bounds).max : seekBar.getMaxValue()) * 0.5;
	}

	double getMin() {
		return ((seekBar == null) ? AppPrefs.loadRange(getTitle(), bounds).min : seekBar.getMinValue()) * 0.5;
	}

	public class Bounds {
		public int min;
		public int max;
	}
}
