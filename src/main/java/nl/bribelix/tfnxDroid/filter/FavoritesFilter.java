/*
 * Compares the FavPoints column against a whole number using ">=" or "<=". The spinner and text
 * field are used while shown; otherwise the operator and value loaded from preferences apply,
 * defaulting to ">=" and "10". saveCheckState copies the widget contents into those fields and
 * into preferences, and clearViews drops the widgets. saveState writes the same keys to the
 * instance bundle, and fillView prefers those keys over preferences when the bundle contains them.
 */
package nl.bribelix.tfnxDroid.filter;

import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;

import nl.bribelix.tfnxDroid.AppPrefs;

public class FavoritesFilter extends Filter implements LocationMatcher {

	private Spinner operatorSpinner;
	private EditText valueInput;
	private String savedValue;
	private String savedOperator;

	public FavoritesFilter() {
		loadValue();
		loadOperator();
	}

	private String loadValue() {
		savedValue = AppPrefs.getString("PREF2" + getTitle() + "Value", "10");
		return savedValue;
	}

	private String loadOperator() {
		savedOperator = AppPrefs.getString("PREF2" + getTitle() + "Type", ">=");
		return savedOperator;
	}

	@Override
	protected String getTitle() {
		return "Favorites";
	}

	@Override
	public String getWhereClause(Location location) {
		// Starting at 0 means empty or unparseable text gives a threshold of 0 instead of an
		// exception.
		int value = 0;
		String operator;
		if (valueInput != null) {
            try {
                value = Integer.parseInt(valueInput.getText().toString());
            } catch (NumberFormatException parseError) {
                // keep 0
            }
			operator = operatorSpinner.getSelectedItem().toString();
		} else {
            try {
                value = Integer.parseInt(savedValue);
            } catch (NumberFormatException parseError) {
                // keep 0
            }
			operator = savedOperator;
		}
		// No space is inserted between the operator and the number. For example, "<=" and 5 give
		// "FavPoints <=5".
		return "FavPoints " + operator + value;
	}

	/**
	 * Skipped when no view has been created.
	 */
	@Override
	public void saveState(Bundle applicationState) {
		if (operatorSpinner != null) {
			applicationState.putString("PREF2" + getTitle() + "Type", operatorSpinner
					.getSelectedItem().toString());
			// The raw text is stored, even if empty. fillView puts it back into the field as is.
			applicationState.putString("PREF2" + getTitle() + "Value", valueInput.getText().toString());
		}
		super.saveState(applicationState);
	}

	@Override
	protected void fillView(LinearLayout layout, Bundle applicationState) {
		LayoutParams widthContent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams weightParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		operatorSpinner = new Spinner(layout.getContext());
		String[] items = { ">=", "<=" };
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(layout.getContext(),
				android.R.layout.simple_spinner_item, items);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		operatorSpinner.setAdapter(spinnerArrayAdapter);
		layout.addView(operatorSpinner, widthContent);

		valueInput = new EditText(layout.getContext());
		weightParams.weight = 1;
		valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout.addView(valueInput, weightParams);

		String operator, value;
		// A restored bundle with this filter's keys overrides the saved values.
		if (applicationState == null || !applicationState.containsKey("PREF2" + getTitle() + "Type")) {
			operator = savedOperator;
			value = savedValue;
		} else {
			operator = applicationState.getString("PREF2" + getTitle() + "Type");
			value = applicationState.getString("PREF2" + getTitle() + "Value");
		}
		// The spinner selection is found by the operator's position among the adapter's two items.
		operatorSpinner.setSelection(spinnerArrayAdapter.getPosition(operator));
		valueInput.setText(value);
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public void saveCheckState(Location location) {
		if (operatorSpinner != null) {
			savedOperator = operatorSpinner.getSelectedItem().toString();
			savedValue = valueInput.getText().toString();
            // Empty input is stored as "0" so that later parsing yields 0.
            if (TextUtils.isEmpty(savedValue))
                savedValue = "0";
			AppPrefs.putString("PREF2" + getTitle() + "Type", savedOperator);
			AppPrefs.putString("PREF2" + getTitle() + "Value", savedValue);
		}
		super.saveCheckState(location);
	}

	@Override
	public boolean matches(Location location) {
		// Always false, so a change of location never makes this filter report additional results.
		return false;
	}

	@Override
	public void clearViews() {
        operatorSpinner = null;
        valueInput = null;
        super.clearViews();
    }
}
