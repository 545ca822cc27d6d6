package nl.bribelix.tfnxDroid.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

/**
 * One cache of the cache database, read through CacheProvider by its row id: the caches row and
 * its memo, plus cursors of its attributes, logs and waypoints. close() releases the rows.
 */
public class Geocache {

	/** getLogs: all logs of the cache. Any other value gives no logs. */
	public static final int LOGS_ALL = 0;

	private static final String[] CACHE_COLUMNS = { "Code", "Name", "Latitude", "Longitude",
			"PlacedDate", "CacheType", "Found", "Status", "PlacedBy", "OwnerId", "OwnerName",
			"Container", "Difficulty", "Terrain", "Country", "ShortHtm", "LongHtm" };
	private static final String[] MEMO_COLUMNS = { "m.Url", "m.ShortDescription",
			"m.LongDescription", "m.Hints" };

	private final ContentResolver resolver;
	private final Uri uri;
	private Cursor cache;
	private Cursor memo;

	public Geocache(long rowId) {
		resolver = GDAKApp.getInstance().getContentResolver();
		uri = Uri.withAppendedPath(CacheProvider.cachesUri, Long.toString(rowId));
		cache = resolver.query(uri, CACHE_COLUMNS, null, null, null);
		if (cache != null)
			cache.moveToFirst();
		memo = resolver.query(Uri.withAppendedPath(uri, "memo"), MEMO_COLUMNS, null, null, null);
		if (memo != null)
			memo.moveToFirst();
	}

	private String cacheString(int column) {
		if (cache == null || cache.isAfterLast())
			return null;
		return cache.getString(column);
	}

	private String memoString(int column) {
		if (memo == null || memo.isAfterLast())
			return null;
		return memo.getString(column);
	}

	private boolean cacheFlag(int column) {
		return "1".equals(cacheString(column));
	}

	private float cacheFloat(int column) {
		String value = cacheString(column);
		return value == null ? 0 : Float.parseFloat(value);
	}

	/** Columns aId and aInc. */
	public Cursor getAttributes() {
		return resolver.query(Uri.withAppendedPath(uri, "attrs"), new String[] { "a.aId as aId",
				"a.aInc as aInc" }, null, null, "a.aId");
	}

	/** Columns _id (the log id), lDate, lType, lownerid, lBy and lText; newest first. */
	public Cursor getLogs(int logType) {
		String selection;
		if (logType == LOGS_ALL) {
			selection = "1";
		} else {
			selection = "0";
		}
		return resolver.query(Uri.withAppendedPath(uri, "logs"), new String[] {
				"l.lLogId as _id", "l.lDate as lDate", "l.lType as lType",
				"l.lownerid as lownerid", "l.lBy as lBy", "m.lText as lText" }, selection, null,
				"l.lDate desc");
	}

	/** Columns cLat, cLon, cDate, cCode, cComment, cName, cUrl and cType; null if none can be read. */
	public Cursor getWaypoints() {
		return resolver.query(Uri.withAppendedPath(uri, "waypoints2"), new String[] {
				"w.cLat as cLat", "w.cLon as cLon", "w.cDate as cDate", "w.cCode as cCode",
				"m.cComment as cComment", "w.cName as cName", "m.cUrl as cUrl",
				"w.cType as cType" }, null, null, "w.cCode");
	}

	public String getCode() {
		return cacheString(0);
	}

	public String getName() {
		return cacheString(1);
	}

	public String getLatitude() {
		return cacheString(2);
	}

	public String getLongitude() {
		return cacheString(3);
	}

	/** The placed date (yyyy-MM-dd), or null when it is missing or cannot be read. */
	public Date getDate() {
		String value = cacheString(4);
		if (value == null)
			return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	/** The one-letter cache type. */
	public String getTypeCode() {
		return cacheString(5);
	}

	public boolean isFound() {
		return cacheFlag(6);
	}

	/** "A" available, "X" archived, "T" temporarily unavailable. */
	public String getStatus() {
		String status = cacheString(7);
		return status == null || status.length() == 0 ? "A" : status;
	}

	public String getPlacedBy() {
		return cacheString(8);
	}

	public String getOwnerId() {
		return cacheString(9);
	}

	public String getOwnerName() {
		return cacheString(10);
	}

	public String getContainer() {
		return cacheString(11);
	}

	public float getDifficulty() {
		return cacheFloat(12);
	}

	public float getTerrain() {
		return cacheFloat(13);
	}

	public String getCountry() {
		return cacheString(14);
	}

	public boolean isShortDescriptionHtml() {
		return cacheFlag(15);
	}

	public boolean isLongDescriptionHtml() {
		return cacheFlag(16);
	}

	public String getUrl() {
		return memoString(0);
	}

	public String getShortDescription() {
		return memoString(1);
	}

	public String getLongDescription() {
		return memoString(2);
	}

	public String getHints() {
		return memoString(3);
	}

	public void close() {
		if (cache != null)
			cache.close();
		if (memo != null)
			memo.close();
		cache = null;
		memo = null;
	}
}
