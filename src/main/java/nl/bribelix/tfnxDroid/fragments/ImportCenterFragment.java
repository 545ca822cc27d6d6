/*
 * Builds a search around a center point from the form's fields and hands it to ApiCall.
 * onCreateView fills each control from AppPrefs and from the activity's lat and lon extras. The
 * import button runs validateInput, which either refuses (sometimes resetting a field) or clamps
 * values and passes. Only after it passes are the fields written back to AppPrefs and startImport
 * called. startImport reads the same controls again, nests the filters as maps, serializes them
 * with Gson into GroundspeakApi.setPendingCodes and starts ApiCall; chosen cache types live only
 * in AppPrefs as a '|'-joined list of names, which startImport maps to ids through cacheTypeIds.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.ui.LocationView;
import nl.bribelix.tfnxDroid.ui.RangeSeekBar;

public class ImportCenterFragment extends Fragment {

	private CheckBox foundsCheck;
	private CheckBox liteCheck;
	private CheckBox daysCheck;
	private EditText daysInput;
	private LocationView centerView;
	private EditText radiusInput;
	private EditText maxCachesInput;
	private EditText maxLogsInput;
	private RangeSeekBar difficultyBar;
	private RangeSeekBar terrainBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.import_center, container, false);

		// Bundle.getDouble returns 0.0 for a missing key, so an absent lat or lon puts that
		// coordinate of the center at 0 degrees.
		Bundle bundle = getActivity().getIntent().getExtras();
		double lat = bundle.getDouble("lat");
		double lon = bundle.getDouble("lon");
		Location location = new Location("GDAK");
		location.setLatitude(lat);
		location.setLongitude(lon);

		centerView = view.findViewById(R.id.center);
		centerView.setLocation(location);
		centerView.setEditMode(true);
		radiusInput = view.findViewById(R.id.radius);
		radiusInput.setText(AppPrefs.getImportRadius());
		// Any distance unit other than km__m counts as miles. startImport reads the same
		// preference to choose its meter conversion, so the label and the conversion agree only
		// while both tests match.
		if (!AppPrefs.getString("distance_unit_preference", "km__m").contentEquals("km__m")) {
			((TextView) view.findViewById(R.id.txtRadius)).setText("Mi");
		}
		maxCachesInput = view.findViewById(R.id.maxCaches);
		maxCachesInput.setText(AppPrefs.getImportCaches());
		maxLogsInput = view.findViewById(R.id.maxLogs);
		maxLogsInput.setText(AppPrefs.getImportLogs());

		difficultyBar = view.findViewById(R.id.difficulty);
		final TextView difMinView = view.findViewById(R.id.difMin);
		final TextView difMaxView = view.findViewById(R.id.difMax);
		final DecimalFormat decimalFormat = new DecimalFormat("0.0");
		difficultyBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
			@Override
			public void onRangeSeekBarValuesChanged(int minValue, int maxValue) {
				// Bar positions are integer half steps: position 3 shows as 1.5 and position 10 as
				// 5.0.
				difMinView.setText(decimalFormat.format(minValue * 0.5));
				difMaxView.setText(decimalFormat.format(maxValue * 0.5));
			}
		});
		difficultyBar.setMinValue(AppPrefs.getImportDiffMin());
		difficultyBar.setMaxValue(AppPrefs.getImportDiffMax());

		terrainBar = view.findViewById(R.id.terrain);
		final TextView terMinView = view.findViewById(R.id.terMin);
		final TextView terMaxView = view.findViewById(R.id.terMax);
		terrainBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
			@Override
			public void onRangeSeekBarValuesChanged(int minValue, int maxValue) {
				terMinView.setText(decimalFormat.format(minValue * 0.5));
				terMaxView.setText(decimalFormat.format(maxValue * 0.5));
			}
		});
		terrainBar.setMinValue(AppPrefs.getImportTerMin());
		terrainBar.setMaxValue(AppPrefs.getImportTerMax());

		foundsCheck = view.findViewById(R.id.importFounds);
		foundsCheck.setChecked(AppPrefs.isImportFound());
		liteCheck = view.findViewById(R.id.chkLite);
		liteCheck.setChecked(AppPrefs.isImportUseLite());
		daysCheck = view.findViewById(R.id.chkDays);
		daysInput = view.findViewById(R.id.txtDays);
		// Typing any text checks the days box and clearing the field unchecks it. The box can also
		// be checked by hand while the field is empty, which validateInput refuses. Neither the
		// box nor the number is read from or written to AppPrefs here.
		daysInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String days = daysInput.getText().toString();
				daysCheck.setChecked(days.length() > 0);
			}

		});

		view.findViewById(R.id.cacheTypes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCacheTypeDialog();
			}
		});
		view.findViewById(R.id.btnImportCenter).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Preferences are written only after validation passes and after validateInput's
				// clamping, so 8000 caches in full mode is saved as 6000.
				if (validateInput()) {
					AppPrefs.setImportRadius(radiusInput.getEditableText().toString());
					AppPrefs.setImportCaches(maxCachesInput.getEditableText().toString());
					AppPrefs.setImportLogs(maxLogsInput.getEditableText().toString());
					AppPrefs.setImportDiffMin(difficultyBar.getMinValue());
					AppPrefs.setImportDiffMax(difficultyBar.getMaxValue());
					AppPrefs.setImportTerMin(terrainBar.getMinValue());
					AppPrefs.setImportTerMax(terrainBar.getMaxValue());
					AppPrefs.setImportFound(foundsCheck.isChecked());
					AppPrefs.setImportUseLite(liteCheck.isChecked());

					startImport();
				}
			}

			private boolean validateInput() {
				// Checks run in this order and the first one that fails decides. Each refusing
				// branch leaves ok false; the limit branches also rewrite the field, so pressing
				// import again with the reset value passes. The final branch clamps silently and
				// still returns true, and startImport then reads the clamped text.
				boolean ok = false;

				if (centerView.hasInvalidCoordinates()) {
					Toast.makeText(getActivity(), "The center is not valid!", Toast.LENGTH_SHORT).show();
				} else if (radiusInput.getText().toString().equals("") || maxCachesInput.getText().toString().equals("")
						|| maxLogsInput.getText().toString().equals("")) {
					Toast.makeText(getActivity(), "Please fill all numbers!", Toast.LENGTH_SHORT).show();
				} else if (!liteCheck.isChecked() && !GroundspeakApi.isPremiumMember()
						&& Integer.parseInt(maxCachesInput.getText().toString()) > 3) {
					// Without lite mode and for a basic member, more than 3 full caches are
					// refused and the field is reset to 3.
					new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Limits").setMessage("Basic members have a download limit of 3 full-caches per day!")
							.show();
					maxCachesInput.setText("3");
				} else if (Integer.parseInt(maxLogsInput.getText().toString()) > 30) {
					new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Limits").setMessage("You cannot import more then 30 logs per cache!").show();
					maxLogsInput.setText("30");
				} else {
					// Caps when passing: lite mode allows up to 10000 caches and full mode up to
					// 6000. For example, 7500 in full mode becomes 6000 and the import proceeds.
					if (liteCheck.isChecked()) {
						if (Integer.parseInt(maxCachesInput.getText().toString()) > 10000) {
							maxCachesInput.setText("10000");
						}
					} else if (Integer.parseInt(maxCachesInput.getText().toString()) > 6000) {
						maxCachesInput.setText("6000");
					}

					// Days above 30 become 30 and the import proceeds; that setText also fires
					// afterTextChanged, which keeps the box checked.
					if (daysCheck.isChecked()) {
						String days = daysInput.getText().toString();
						if (days.length() == 0) {
							Toast.makeText(getActivity(), "Number of days is not filled!", Toast.LENGTH_LONG).show();
							return ok;
						}
						int intDays = Integer.parseInt(days);
						if (intDays > 30) {
							daysInput.setText("30");
						}

					}
					ok = true;
				}
				return ok;
			}
		});

		// These controls are hidden for a basic member, and startImport leaves out the Terrain,
		// Difficulty and GeocacheType filters under the same condition. Keep both tests in step.
		if (!GroundspeakApi.isPremiumMember()) {
			view.findViewById(R.id.cacheTypes).setVisibility(View.GONE);
			view.findViewById(R.id.diff).setVisibility(View.GONE);
			view.findViewById(R.id.terr).setVisibility(View.GONE);
			view.findViewById(R.id.textView5).setVisibility(View.GONE);
			view.findViewById(R.id.textView6).setVisibility(View.GONE);
			view.findViewById(R.id.textView7).setVisibility(View.GONE);
		}

		return view;
	}

	private void startImport() {
		// Gson writes each map key as a JSON field name, nested maps as nested objects and int
		// arrays as JSON arrays, so renaming a key changes the request that is sent.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("AccessToken", "{ACCESSTOKEN}");
		params.put("IsLite", liteCheck.isChecked());
		int max = Integer.parseInt(maxCachesInput.getEditableText().toString());
		// One page holds at most 10 caches: 4 stays 4 and 25 becomes 10. The full requested count
		// travels separately in the count extra.
		params.put("MaxPerPage", max < 10 ? max : 10);
		params.put("GeocacheLogCount", Integer.parseInt(maxLogsInput.getEditableText().toString()));
		params.put("TrackableLogCount", 0);

		Map<String, Object> pointRadius = new HashMap<String, Object>();
		// Kilometers are multiplied by 1000; miles are multiplied by 1609.344 and truncated, so 5
		// mi becomes 8046 meters.
		if (AppPrefs.getString("distance_unit_preference", "km__m").contentEquals("km__m")) {
			pointRadius.put("DistanceInMeters", Integer.parseInt(radiusInput.getEditableText().toString()) * 1000);
		} else {
			pointRadius.put("DistanceInMeters", (int) (Integer.parseInt(radiusInput.getEditableText().toString()) * 1609.344f));
		}

		Map<String, Object> point = new HashMap<String, Object>();
		point.put("Latitude", centerView.getLocation().getLatitude());
		point.put("Longitude", centerView.getLocation().getLongitude());
		pointRadius.put("Point", point);
		params.put("PointRadius", pointRadius);

		// With found caches unchecked, the stored GC_NAME is sent as the single user name. If that
		// name was never stored, the array holds an empty string.
		if (!foundsCheck.isChecked()) {
			Map<String, Object> notFound = new HashMap<String, Object>();
			notFound.put("UserNames", new String[] { AppPrefs.getString("GC_NAME", "") });
			params.put("NotFoundByUsers", notFound);
		}

		if (GroundspeakApi.isPremiumMember()) {

			Map<String, Object> diffTerr = new HashMap<String, Object>();
			// Half steps again: terrain positions 2 and 8 are sent as 1.0 and 4.0.
			diffTerr.put("MinTerrain", terrainBar.getMinValue() * 0.5);
			diffTerr.put("MaxTerrain", terrainBar.getMaxValue() * 0.5);
			params.put("Terrain", diffTerr);

			diffTerr = new HashMap<String, Object>();
			diffTerr.put("MinDifficulty", difficultyBar.getMinValue() * 0.5);
			diffTerr.put("MaxDifficulty", difficultyBar.getMaxValue() * 0.5);
			params.put("Difficulty", diffTerr);

			// Every name in the stored '|'-separated list must be a key of cacheTypeIds, because
			// each get() result is unboxed into an int. No type chosen (an empty list) sends no
			// type filter.
			String types = AppPrefs.getImportCacheTypes();
			if (types.length() > 0) {
				String[] cacheTypes = types.split("\\|");
				int[] ids = new int[cacheTypes.length];
				for (int i = 0; i < cacheTypes.length; i++) {
					ids[i] = cacheTypeIds.get(cacheTypes[i]);
				}
				Map<String, Object> cacheType = new HashMap<String, Object>();
				cacheType.put("GeocacheTypeIds", ids);
				params.put("GeocacheType", cacheType);
			}
		}

		Map<String, Object> exclude = new HashMap<String, Object>();
		exclude.put("Archived", false);
		params.put("GeocacheExclusions", exclude);

		if (daysCheck.isChecked()) {
			long time = new Date().getTime();
			// Integer division by the 86,400,000 ms of a day drops the time of day, giving
			// midnight UTC of the current UTC date. end is the next midnight and start lies the
			// chosen number of days before it, so 7 days covers the seven days ending at
			// tomorrow's midnight.
			Date midnight = new Date((time / (1000 * 60 * 60 * 24)) * (1000 * 60 * 60 * 24));
			Calendar end = Calendar.getInstance();
			end.setTime(midnight);
			end.add(Calendar.DAY_OF_YEAR, 1);
			Calendar start = (Calendar) end.clone();
			start.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(daysInput.getText().toString()));

			Map<String, Object> pubDate = new HashMap<String, Object>();
			// Both bounds are sent as /Date(milliseconds)/ strings rather than as numbers.
			pubDate.put("StartDate", "/Date(" + start.getTimeInMillis() + ")/");
			pubDate.put("EndDate", "/Date(" + end.getTimeInMillis() + ")/");
			Map<String, Object> published = new HashMap<String, Object>();
			published.put("Range", pubDate);
			params.put("CachePublishedDate", published);
		}

		// The JSON is handed to GroundspeakApi rather than put in the intent. The intent carries
		// only the full cache count, the log count, a trackable count of 0 and the lite flag.
		GroundspeakApi.setPendingCodes(new Gson().toJson(params));
		Intent intent = new Intent().setClass(getActivity(), ApiCall.class);
		intent.putExtra("call", 4);
		intent.putExtra("count", max);
		intent.putExtra("logCount", Integer.parseInt(maxLogsInput.getEditableText().toString()));
		intent.putExtra("tbCount", 0);
		intent.putExtra("useLite", liteCheck.isChecked());
		startActivityForResult(intent, 114);
	}

	/**
	 * Maps each selectable type name to the numeric id sent in GeocacheTypeIds. Its keys must
	 * match cacheTypeNames exactly, since the stored names are looked up here.
	 */
	private final static Map<String, Integer> cacheTypeIds;

	static {
		Map<String, Integer> tmp = new HashMap<String, Integer>();
		tmp.put("Traditional Caches", 2);
		tmp.put("Multi-caches", 3);
		tmp.put("Virtual Caches", 4);
		tmp.put("Letterbox Hybrids", 5);
		tmp.put("Event Caches", 6);
		tmp.put("Unknown (Mystery) Caches", 8);
		tmp.put("Project APE Caches", 9);
		tmp.put("Webcam Caches", 11);
		tmp.put("Locationless (Reverse) Caches", 12);
		tmp.put("Cache In Trash Out Events", 13);
		tmp.put("Earthcaches", 137);
		tmp.put("Mega-Event Caches", 453);
		tmp.put("Geocache Courses", 605);
		tmp.put("GPS Adventures Exhibit", 1304);
		tmp.put("Wherigo Caches", 1858);
		tmp.put("Lost and Found Event Caches", 3653);
		tmp.put("Groundspeak HQ", 3773);
		tmp.put("Groundspeak Lost and Found Celebration", 3774);
		tmp.put("Groundspeak Block Party", 4738);
		cacheTypeIds = Collections.unmodifiableMap(tmp);
	}

	/**
	 * Sets the order of the dialog's entries and the order in which chosen names are stored; each
	 * entry must be a key of cacheTypeIds.
	 */
	private final String[] cacheTypeNames = { "Traditional Caches", "Multi-caches", "Virtual Caches", "Letterbox Hybrids", "Event Caches",
			"Unknown (Mystery) Caches", "Project APE Caches", "Webcam Caches", "Locationless (Reverse) Caches", "Cache In Trash Out Events",
			"Earthcaches", "Mega-Event Caches", "Geocache Courses", "GPS Adventures Exhibit", "Wherigo Caches", "Lost and Found Event Caches",
			"Groundspeak HQ", "Groundspeak Lost and Found Celebration", "Groundspeak Block Party" };

	private void showCacheTypeDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Pick cache types");

		String oldTypes = AppPrefs.getImportCacheTypes();
		// compare whole names, "Event Caches" is also part of other type names
		List<String> oldTypeList = Arrays.asList(oldTypes.split("\\|"));
		// checked[i] follows cacheTypeNames[i]. An empty stored list splits into one empty string
		// that matches no name, so every box starts unchecked.
		final boolean[] checked = new boolean[cacheTypeNames.length];
		for (int i = 0; i < checked.length; i++) {
			checked[i] = oldTypeList.contains(cacheTypeNames[i]);
		}

		builder.setMultiChoiceItems(cacheTypeNames, checked, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Changes live only in this array until OK is pressed; closing the dialog any
				// other way leaves the stored list unchanged.
				checked[which] = isChecked;
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Joins the chosen names with '|' in list order and drops the trailing separator.
				// Choosing Traditional and Earthcaches stores Traditional Caches|Earthcaches,
				// which startImport turns into ids 2 and 137; choosing nothing stores an empty
				// string.
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < cacheTypeNames.length; i++) {
					if (checked[i]) {
						b.append(cacheTypeNames[i]);
						b.append('|');
					}
				}
				if (b.length() > 0) {
					b.deleteCharAt(b.length() - 1);
				}
				AppPrefs.setImportCacheTypes(b.toString());
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
