/*
 * Fills the cache summary screen from three cursor loaders against the current cache's content
 * URI. Loader 8 fetches the cache's main row from the "memo" path. When it finishes,
 * onLoadFinished restarts loader 5 (attributes, "attrs") and loader 9 (custom fields, "custom")
 * and then binds the row through bindCache. onCreateView looks up the views once into fields, and
 * the bind methods write to those fields, so binding needs the view to exist first.
 * bindCustomFields reads back the user notes text that bindCache wrote and appends to it, and it
 * alone sets the notes label's visibility, while whether hints appear encoded or decoded is held
 * in one static flag shared by all instances.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.StaleDataException;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import nl.bribelix.tfnxDroid.CacheViewerBase;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cachetask.TravelBugCountTask;
import nl.bribelix.tfnxDroid.ui.IconTextView;
import nl.bribelix.tfnxDroid.ui.LocationView;

/**
 * 
 * ui for cache summary screen
 *
 */
public class CacheSummaryFragment extends CacheBaseFragment {
	private ImageView sizeIcon;
	private ImageView difficultyIcon;
	private ImageView terrainIcon;

	private TextView codeText;

	private TextView cacheNoteText;
	private TextView cacheNoteLabel;

	private TextView titleText;
	private TextView statusText;
	private TextView hintText;
	private TextView placedByText;
	private TextView placedDateText;
	private LocationView coordinatesView;
	private LocationView correctedLocationView;
	private View correctedCoordinatesView;
	private TextView favoritesText;
	private IconTextView bugsText;
	private TextView countyText;
	private TextView countyLabel;
	private TextView stateText;
	private TextView stateLabel;
	private TextView sizeText;
	private TextView userNotesText;
	private TextView userNotesLabel;

	private ImageView cccButton;

	/**
	 * Static, so the choice carries across every instance and every rebind; when true, bindCache
	 * passes the stored hint through ContentCache.rot13 before showing it.
	 */
	public static boolean hintsDecoded = true;

	/**
	 * Tapping the hint flips the flag and applies ContentCache.rot13 to the text currently shown,
	 * so later binds follow the new choice without reloading.
	 */
	private final OnClickListener hintToggleListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			hintsDecoded = !hintsDecoded;
			TextView text = (TextView) v;
			String textValue = text.getText().toString();
			text.setText(ContentCache.rot13(textValue));
		}
	};

	/**
	 * 
	 * sets information into proper controls
	 * 
	 * @param data
	 */
	@SuppressLint("DefaultLocale")
	private void bindCache(Cursor data) {
		// A null button means onCreateView has not run yet, so the view fields are not set and
		// nothing can be bound.
		if (cccButton == null)
			return;
		if (data == null)
			return;
		// The cursor must be moved onto its first row, the only one read; an empty cursor or a
		// SQLException leaves every view as it was.
		try {
			if (!data.moveToFirst())
				return;
		} catch (SQLException ex) {
			return;
		}
		final String code = data.getString(data.getColumnIndex("Code"));

		cccButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("cccapp://" + code));
					CacheSummaryFragment.this.startActivity(intent);
				} catch (NullPointerException e) {
				}
			}
		});

		// 'O' is kept when the CacheType value is null or empty, because either makes the charAt
		// call throw and the catch swallows it.
		char cacheType = 'O';
		try {
			cacheType = data.getString(data.getColumnIndex("CacheType")).charAt(0);
		} catch (Exception e) {
		}
		String favPoints = data.getString(data.getColumnIndex("FavPoints"));
		favoritesText.setText(favPoints);

		// HasTravelBug 0 hides the count. Otherwise a NumTravelBug of -1 means the count is not
		// stored yet: a TravelBugCountTask is queued for the host activity's cache id (the host
		// must be a CacheViewerBase), and the count view keeps its current visibility until a
		// later bind sees a real number.
		long hasBugs = data.getLong(data.getColumnIndex("HasTravelBug"));
		if (hasBugs == 0) {
			bugsText.setVisibility(View.GONE);
		} else {
			long numBugs = data.getLong(data.getColumnIndex("NumTravelBug"));
			if (numBugs == -1) {
				long cacheId = ((CacheViewerBase) getActivity()).getCacheId();
				if (cacheId != -1) {
					GDAKApp.getInstance().runInBackground(new TravelBugCountTask(cacheId));
				}
			} else {
				bugsText.setVisibility(View.VISIBLE);
				bugsText.setText(Long.toString(numBugs));
			}
		}

		// setCompoundDrawables draws with the drawable's own bounds, so the icon is given a 30 dp
		// square here before it is placed left of the title.
		Drawable cacheIcon = getResources().getDrawable(ContentCache.getDrawableId(cacheType));
		assert cacheIcon != null;
		cacheIcon.setBounds(0, 0, ContentCache.dpToPx(30), ContentCache.dpToPx(30));

		codeText.setText(code);
		String note = data.getString(data.getColumnIndex("GcNote"));
		cacheNoteText.setText(note);
		// A null or empty note hides both the note text and its label.
		int visible = TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE;
		cacheNoteText.setVisibility(visible);
		cacheNoteLabel.setVisibility(visible);
		titleText.setText(data.getString(data.getColumnIndex("Name")));
		titleText.setCompoundDrawables(cacheIcon, null, null, null);

		// Only the first letter counts: 'A' shows Available, 'T' Unavailable, and any other letter
		// Archived.
		char stat = data.getString(data.getColumnIndex("Status")).charAt(0);
		switch (stat) {
		case 'A':
			statusText.setText("Available");
			break;
		case 'T':
			statusText.setText("Unavailable");
			break;
		default:
			statusText.setText("Archived");
			break;
		}
		placedByText.setText(data.getString(data.getColumnIndex("PlacedBy")));
		placedDateText.setText(data.getString(data.getColumnIndex("PlacedDate")));

		Location location = new Location("GDAK");
		location.setLatitude(data.getDouble(data.getColumnIndex("Latitude")));
		location.setLongitude(data.getDouble(data.getColumnIndex("Longitude")));
		coordinatesView.setLocation(location);

		// Only HasCorrected equal to 1 shows the second location view, filled from LatOriginal and
		// LonOriginal; any other value hides it.
		if (data.getInt(data.getColumnIndex("HasCorrected")) == 1) {
			correctedCoordinatesView.setVisibility(View.VISIBLE);
			location.setLatitude(data.getDouble(data.getColumnIndex("LatOriginal")));
			location.setLongitude(data.getDouble(data.getColumnIndex("LonOriginal")));
			correctedLocationView.setLocation(location);
		} else {
			correctedCoordinatesView.setVisibility(View.GONE);
		}

		// State and county each show with their label only when non-empty; otherwise both are
		// hidden, and any earlier text stays in the hidden view.
		if (!TextUtils.isEmpty(data.getString(data.getColumnIndex("State")))) {
			stateText.setText(data.getString(data.getColumnIndex("State")));
			stateText.setVisibility(View.VISIBLE);
			stateLabel.setVisibility(View.VISIBLE);
		} else {
			stateText.setVisibility(View.GONE);
			stateLabel.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(data.getString(data.getColumnIndex("County")))) {
			countyText.setText(data.getString(data.getColumnIndex("County")));
			countyText.setVisibility(View.VISIBLE);
			countyLabel.setVisibility(View.VISIBLE);
		} else {
			countyText.setVisibility(View.GONE);
			countyLabel.setVisibility(View.GONE);
		}
		// Each non-empty user field adds a labelled entry, later ones on new lines; for example
		// UserData "a" and User3 "c" give "User data 1:a\nUser data 3:c", and with only User2 set
		// the text starts with a newline.
		String userNotes = "";
		if (!TextUtils.isEmpty(data.getString(data.getColumnIndex("UserData")))) {
			userNotes = "User data 1:" + data.getString(data.getColumnIndex("UserData"));
		}
		if (!TextUtils.isEmpty(data.getString(data.getColumnIndex("User2")))) {
			userNotes = userNotes + "\nUser data 2:" + data.getString(data.getColumnIndex("User2"));
		}
		if (!TextUtils.isEmpty(data.getString(data.getColumnIndex("User3")))) {
			userNotes = userNotes + "\nUser data 3:" + data.getString(data.getColumnIndex("User3"));
		}
		if (!TextUtils.isEmpty(data.getString(data.getColumnIndex("User4")))) {
			userNotes = userNotes + "\nUser data 4:" + data.getString(data.getColumnIndex("User4"));
		}
		userNotesText.setText(userNotes);
		// Lower-casing with the English locale keeps the lookup key independent of the device
		// language; any exception from the lookup, such as from an empty size, falls back to the
		// icon stored under 'o'.
		String size = data.getString(data.getColumnIndex("Container")).toLowerCase(Locale.ENGLISH);
		try {
			sizeIcon.setImageResource(ContentCache.sizeIcons.get(size.charAt(0)));
		} catch (Exception e) {
			sizeIcon.setImageResource(ContentCache.sizeIcons.get('o'));
		}
		sizeText.setText(size);

		double difficulty = data.getDouble(data.getColumnIndex("Difficulty"));
		// The rating runs in half steps from 1. For example, 1.0 maps to index 0, 2.5 to 3 and 5.0
		// to 8. A rating below 1 (0 when unknown) has no icon, so the image is cleared.
		difficultyIcon.setImageResource(starIcon(difficulty));
		double terrain = data.getDouble(data.getColumnIndex("Terrain"));
		terrainIcon.setImageResource(starIcon(terrain));
		// The hint is read in its stored form and decoded only while hintsDecoded is true, so a
		// toggle made on another cache carries over to this one.
		String hint = data.getString(data.getColumnIndex("Hints"));
		if (hintsDecoded) {
			hint = ContentCache.rot13(hint);
		}
		hintText.setText("");
		hintText.setText(hint);

	}

	/**
	 * The cast truncates toward zero, so an off-grid rating rounds down: 1.7 gives 0.7 / 0.5 =
	 * 1.4, so index 1. The array is read only in the true branch, so a rating below 1 never lets a
	 * negative index reach it.
	 */
	private static int starIcon(double rating) {
		int index = (int) ((rating - 1) / 0.5);
		return rating >= 1 ? ContentCache.starIcons[index] : 0;
	}

	/**
	 * 
	 * sets attribute information into proper controls
	 * 
	 * @param data
	 */
	private void bindAttributes(Cursor data) {
		// The symbol rows are looked up in the activity, not in this fragment's view; if the first
		// row is absent, the attributes are not shown.
		LinearLayout linLayout = getActivity().findViewById(R.id.linearLayoutSymbols01);
		if (linLayout == null)
			return;
		// Both rows are cleared first so a rebind does not add the symbols twice; this happens
		// even when the cursor then turns out empty.
		linLayout.removeAllViews();
		((LinearLayout) getActivity().findViewById(R.id.linearLayoutSymbols02)).removeAllViews();

		// Each symbol takes a 32 dp square with a 3 dp gap to its right and below.
		final int imageDimen = ContentCache.dpToPx(32);
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageDimen, imageDimen);
		layoutParams.rightMargin = ContentCache.dpToPx(3);
		layoutParams.bottomMargin = ContentCache.dpToPx(3);

		// Both children of a negated symbol get these top-left rules, so the red overlay is drawn
		// exactly on top of the icon.
		final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageDimen, imageDimen);
		imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Theme mode 0 selects the light icon set; every other mode uses the default set.
		int[] icons = ContentCache.getThemeMode() == 0 ? ContentCache.attributeIconsLight
				: ContentCache.attributeIcons;
		if ((data == null) || !data.moveToFirst())
			return;
		int cnt = 0;
		do {
			cnt++;
			try {

				ImageView image = new ImageView(getActivity());
				// aId is 1-based, so aId 1 picks icons[0]; an id of 0 or one past the end of the
				// array throws, and the catch skips that symbol, but cnt has already counted it.
				image.setImageResource(icons[data.getInt(data.getColumnIndex("aId")) - 1]);
				// aInc 0 marks an attribute that does not apply: the icon is stacked under the red
				// overlay in a RelativeLayout instead of being added alone.
				if (data.getInt(data.getColumnIndex("aInc")) == 0) {
					RelativeLayout layout = new RelativeLayout(getActivity());
					ImageView neg = new ImageView(getActivity());
					neg.setImageResource(R.drawable.gc_attribute_red);

					layout.addView(image, imageParams);
					layout.addView(neg, imageParams);

					linLayout.addView(layout, layoutParams);
				} else {
					linLayout.addView(image, layoutParams);
				}
			} catch (IndexOutOfBoundsException ex) {
			}
			// continue on the second row after seven symbols
			if (cnt == 7) {
				// Every symbol after the seventh goes to this second row; there is no third row.
				linLayout = getActivity().findViewById(R.id.linearLayoutSymbols02);
			}
		} while (data.moveToNext());
	}

	/**
	 * binds custom data fields to user data
	 * @param data
	 */
	private void bindCustomFields(Cursor data) {
		// Starts from the notes text bindCache wrote, so the custom fields appear after the user
		// data lines.
		String userData = userNotesText.getText().toString();
		if ((data != null) && (data.moveToFirst())) {
			// Column 0 is skipped. Each later non-empty column adds "name: value" on a new line
			// after any text already there, e.g. "User data 1:a" plus a column Colour holding
			// "red" gives "User data 1:a\nColour: red".
			for (int i = 1; i < data.getColumnCount(); i++) {
				if (!TextUtils.isEmpty(data.getString(i))) {
					if (!TextUtils.isEmpty(userData)) {
						userData += "\n";
					}
					userData += data.getColumnName(i);
					userData += ": ";
					userData += data.getString(i);
				}
			}
			// The text is set only when the cursor has a row, but the label's visibility is always
			// recomputed from the combined text.
			userNotesText.setText(userData);
		}
		userNotesLabel.setVisibility(TextUtils.isEmpty(userData) ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getLoaderId() {
		return 8;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = null;
		Uri uri = null;
		// Each id selects a sub-path of the cache URI and its columns. An unknown id leaves the
		// URI null, and null is then returned, as it also is when the CursorLoader constructor
		// throws.
		switch (id) {
		case 8: {
			uri = Uri.withAppendedPath(getCacheUri(), "memo");
			projection = new String[] { "Hints", "Terrain", "Difficulty", "Container", "UserData", "User2", "User3",
					"User4", "County", "State", "LonOriginal", "LatOriginal", "HasCorrected", "Latitude",
					"Longitude", "PlacedDate", "PlacedBy", "Status", "Name", "GcNote", "NumTravelBug",
					"HasTravelBug", "FavPoints", "CacheType", "c.Code" };
		}
			break;

		case 5: {
			uri = Uri.withAppendedPath(getCacheUri(), "attrs");
			projection = new String[] { "aId", "aInc" };
		}
			break;
		case 9: {
			uri = Uri.withAppendedPath(getCacheUri(), "custom");
			// bindCustomFields treats every returned column after the first as a named field.
			projection = new String[] { "d.*" };
		}
		}
		CursorLoader loader = null;
		if (uri != null) {
			try {
				loader = new CursorLoader(getActivity(), uri, projection, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cache_summary, container, false);

		cccButton = v.findViewById(R.id.cccButton);
		// The button stays visible only if some activity can handle a bare cccapp URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("cccapp://"));
		PackageManager packageManager = getActivity().getPackageManager();
		if (packageManager.resolveActivity(intent, 0) == null) {
			cccButton.setVisibility(View.GONE);
		}
		codeText = v.findViewById(R.id.textViewCode);
		cacheNoteText = v.findViewById(R.id.textCacheNote);
		cacheNoteLabel = v.findViewById(R.id.labelCacheNote);
		titleText = v.findViewById(R.id.textViewTitle);
		statusText = v.findViewById(R.id.textViewCacheStatus);
		hintText = v.findViewById(R.id.textViewHint);
		hintText.setOnClickListener(this.hintToggleListener);
		placedByText = v.findViewById(R.id.textViewCache_by);
		placedDateText = v.findViewById(R.id.textViewHidden);
		coordinatesView = v.findViewById(R.id.textCoordinatesView);
		coordinatesView.setClickable(true);
		correctedCoordinatesView = v.findViewById(R.id.corrected_coordinates);
		countyText = v.findViewById(R.id.textViewCounty);
		countyLabel = v.findViewById(R.id.labelCounty);
		stateText = v.findViewById(R.id.textViewState);
		stateLabel = v.findViewById(R.id.labelState);
		sizeText = v.findViewById(R.id.textViewSize);
		correctedLocationView = v.findViewById(R.id.textCoordinatesCorrectedView);
		correctedLocationView.setClickable(true);
		userNotesText = v.findViewById(R.id.textUserNotes);
		userNotesLabel = v.findViewById(R.id.labelUserNotes);

		sizeIcon = v.findViewById(R.id.imageViewSize);
		difficultyIcon = v.findViewById(R.id.imageViewDifficulty);
		terrainIcon = v.findViewById(R.id.imageViewTerrain);
		favoritesText = v.findViewById(R.id.txtFavorites);
		bugsText = v.findViewById(R.id.txtBugs);

		return v;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A StaleDataException thrown while a cursor is read during binding abandons this update
		// without reporting it.
		try {
			switch (loader.getId()) {
			case 8: {
				// The attribute and custom-field loaders start only once the main row has arrived.
				// They are restarted, so a cache switched to in this screen gets its own rows.
				getLoaderManager().restartLoader(5, null, CacheSummaryFragment.this);
				getLoaderManager().restartLoader(9, null, CacheSummaryFragment.this);
				bindCache(data);
			}
				break;
			case 5:
				bindAttributes(data);
				break;
			case 9:
				bindCustomFields(data);
				break;
			}
		} catch (StaleDataException e) {
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds an "Edit coords" item with id edit_cache before whatever the base class adds.
		menu.add(0, R.id.edit_cache, 0, "Edit coords");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
