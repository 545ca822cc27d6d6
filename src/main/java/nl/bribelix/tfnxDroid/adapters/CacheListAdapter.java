/*
 * Binds each row of a geocache cursor to a row_cache view and fills it with colours, distance, a
 * bearing arrow, a rating and code line, size and type icons, status marks and a travel bug count.
 * The selected cache id is kept here, and setSelectedCacheId redraws the rows so the highlight
 * moves. The highlight also needs the activity's showsCache() to be true. Distance and bearing are
 * only written when the app knows a current location, and the arrow is turned by the activity's
 * heading. A row whose travel bug count is still unknown starts a background TravelBugCountTask.
 */
package nl.bribelix.tfnxDroid.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Locale;

import nl.bribelix.tfnxDroid.CacheListActivity;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cachetask.TravelBugCountTask;
import nl.bribelix.tfnxDroid.ui.IconTextView;
import nl.bribelix.tfnxDroid.ui.IntPair;
import nl.bribelix.tfnxDroid.ui.RotateImageView;

public class CacheListAdapter extends CursorAdapter {
	/**
	 * Difficulty and terrain are shown with one decimal, so 2 becomes "2.0" and 1.5 stays "1.5".
	 */
	private final DecimalFormat ratingFormat;

	/**
	 * Starts at -1. bindView compares it with each row's _id to choose between the selected and
	 * normal colours.
	 */
	private long selectedCacheId;
	private String distancePrefix;
	/**
	 * In both pairs, first is the row background and second is the text colour used for every text
	 * view in the row.
	 */
	private final IntPair selectedColors;
	private final IntPair normalColors;

	public CacheListAdapter(CacheListActivity activity) {
		// The adapter starts with no cursor, and flags 0 register no automatic requery or content
		// observer. bindView casts mContext to CacheListActivity, and this constructor's parameter
		// type guarantees that cast.
		super(activity, null, 0);
		this.ratingFormat = new DecimalFormat("0.0");
		this.selectedCacheId = -1;
		// Put in front of every distance text. It can be replaced through setDistancePrefix.
		this.distancePrefix = "\u00a4 ";
		this.selectedColors = new IntPair(activity.getSelectedColors());
		this.normalColors = new IntPair(activity.getNormalColors());

	}

	public long getSelectedCacheId() {
		return selectedCacheId;
	}

	public void setSelectedCacheId(long selectedCacheId) {
		this.selectedCacheId = selectedCacheId;
		// Rebinds the visible rows, so the old row loses its highlight and the new one gains it.
		notifyDataSetChanged();

	}

	public void setDistancePrefix(String distancePrefix) {
		// No redraw is triggered here, so the new prefix only shows as rows are bound again.
		this.distancePrefix = distancePrefix;

	}

	public String getDistancePrefix() {
		return distancePrefix;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Kept so a TravelBugCountTask can be started for this row further down.
		long cacheId = cursor.getLong(cursor.getColumnIndex("_id"));
		int rowForeGroundColor;

		// A row is highlighted only when showsCache() is true and its _id equals
		// selectedCacheId. Both branches set colours because views are reused between rows.
		if (((CacheListActivity) mContext).showsCache() && (cursor.getLong(cursor.getColumnIndex("_id")) == selectedCacheId)) {
			view.setBackgroundColor(selectedColors.first);
			rowForeGroundColor = selectedColors.second;
		} else {
			view.setBackgroundColor(normalColors.first);
			rowForeGroundColor = normalColors.second;
		}

		TextView nameText = view.findViewById(R.id.cacheName);
		nameText.setTextColor(rowForeGroundColor);
		TextView codeText = view.findViewById(R.id.cacheCode);
		codeText.setTextColor(rowForeGroundColor);
		ImageView cacheIcon = view.findViewById(R.id.cacheIcon);
		ImageView correctedIcon = view.findViewById(R.id.correctedIcon);
		TextView txtDistance = view.findViewById(R.id.cacheDistance);
		txtDistance.setTextColor(rowForeGroundColor);
		RotateImageView cacheSelector = view.findViewById(R.id.cacheSelector);
		TextView txtFavorites = view.findViewById(R.id.txtFavorites);
		txtFavorites.setTextColor(rowForeGroundColor);
		IconTextView txtBugs = view.findViewById(R.id.txtBugs);
		txtBugs.setTextColor(rowForeGroundColor);
		ImageView imageSort = view.findViewById(R.id.imageSort);
		ImageView cacheSize = view.findViewById(R.id.cacheSize);

		// Only carries the row's coordinates so that bearingTo and distanceTo can be used.
		Location cacheLocation = new Location("GDAK");

		cacheLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
		cacheLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));

		Location myLocation = GDAKApp.getInstance().getCurrentLocation();

		if (myLocation != null) {
			float bearingTo = myLocation.bearingTo(cacheLocation);

			// bearingTo gives degrees east of true north in -180..180, and getHeading() is
			// subtracted before the arrow is turned.
			bearingTo -= ((CacheListActivity) mContext).getHeading();

			// The arrow gets the bearing relative to the heading. For example, a cache at bearing
			// 90 seen with heading 30 gives an arrow at 60.
			cacheSelector.setDirection(bearingTo);

			// The distance is in metres and is formatted by ContentCache.formatDistance.
			float distance = cacheLocation.distanceTo(myLocation);

			txtDistance.setText(String.format("%s%s", distancePrefix, ContentCache.formatDistance(distance)));
		}

		nameText.setText(cursor.getString(cursor.getColumnIndex("Name")));

		// Difficulty 1.5, Terrain 3 and code GC12AB give "1.5/3.0 | GC12AB".
		String cacheCode = "";

		cacheCode += ratingFormat.format(cursor.getFloat(cursor.getColumnIndex("Difficulty")));
		cacheCode += "/";
		cacheCode += ratingFormat.format(cursor.getFloat(cursor.getColumnIndex("Terrain")));
		cacheCode += " | ";
		cacheCode += cursor.getString(cursor.getColumnIndex("Code"));

		codeText.setText(cacheCode);

		try {
			String container = cursor.getString(cursor.getColumnIndex("Container"));

			// The size icon is chosen by the first lowercased letter of Container, so "Small"
			// looks up 's'. Any exception, such as one from a null or empty Container, falls back
			// to the 'o' entry.
			cacheSize.setImageResource(ContentCache.sizeIcons.get(container.toLowerCase(Locale.US).charAt(0)));
		} catch (Exception e) {
			cacheSize.setImageResource(ContentCache.sizeIcons.get('o'));
		}

		boolean userFlag = cursor.getInt(cursor.getColumnIndex("UserFlag")) == 1;

		if (userFlag) {
			// Flagged rows show the code in white on blue, which overrides the row text colour set
			// above. The else branch only clears the background, so the text keeps the row colour.
			codeText.setBackgroundColor(Color.BLUE);
			codeText.setTextColor(Color.WHITE);
		} else {
			codeText.setBackgroundColor(Color.TRANSPARENT);
		}

		// The sort indicator is shown only while the app holds a cached location. INVISIBLE keeps
		// its space in the layout.
		if (GDAKApp.getInstance().getCachedLocation() != null) {
			imageSort.setVisibility(View.VISIBLE);
		} else {
			imageSort.setVisibility(View.INVISIBLE);
		}

		Character status = cursor.getString(cursor.getColumnIndex("Status")).charAt(0);
		boolean isOwner = cursor.getInt(cursor.getColumnIndex("IsOwner")) == 1;

		// The icon background is green for owned caches, red for any status other than 'A', and
		// transparent otherwise. The Found check below then overrides all of these with yellow, so
		// an owned and found cache shows yellow.
		if (isOwner) {

			cacheIcon.setBackgroundColor(Color.GREEN);
		} else {
			if (status != 'A') {
				cacheIcon.setBackgroundColor(Color.RED);
			} else {
				cacheIcon.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		// Only status 'X' is struck through. The flag is cleared in every other case because row
		// views are reused.
		if (status == 'X') {
			nameText.setPaintFlags(nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			nameText.setPaintFlags(nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}

		char cacheType;

		try {
			// A null or empty CacheType throws here and falls back to type 'O'.
			cacheType = cursor.getString(cursor.getColumnIndex("CacheType")).charAt(0);
		} catch (Exception ce) {
			cacheType = 'O';
		}

		boolean hasFound = cursor.getInt(cursor.getColumnIndex("Found")) == 1;

		if (hasFound) {
			cacheIcon.setBackgroundColor(Color.YELLOW);
		}

		boolean hasCorrected = cursor.getInt(cursor.getColumnIndex("HasCorrected")) == 1;

		if (hasCorrected) {
			correctedIcon.setVisibility(View.VISIBLE);
		} else {
			correctedIcon.setVisibility(View.GONE);
		}

		cacheIcon.setImageResource(ContentCache.getDrawableId(cacheType));

		txtFavorites.setText(cursor.getString(cursor.getColumnIndex("FavPoints")));

		// Any non-zero HasTravelBug shows the count view. A NumTravelBug of -1 means the count
		// still has to be fetched.
		boolean hasTravelBug = (cursor.getLong(cursor.getColumnIndex("HasTravelBug")) != 0);

		if (!hasTravelBug) {
			txtBugs.setVisibility(View.GONE);
		} else {
			txtBugs.setVisibility(View.VISIBLE);

			long numTravelBugs = cursor.getLong(cursor.getColumnIndex("NumTravelBug"));

			if (numTravelBugs != -1) {
				txtBugs.setText(String.format("%s", numTravelBugs));
			} else {
				// count not known yet: look it up in the background
				GDAKApp.getInstance().runInBackground(new TravelBugCountTask(cacheId));

			}
		}

	}

	@Override
	protected void finalize() throws Throwable {

		super.finalize();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.row_cache, parent, false);
	}
}
