/*
 * Exposes two SQLite stores, the cache database (CacheDatabase) and the app database
 * (GsakAppDbHelper), through content URIs, and routes each URI through uriMatcher to a table, join
 * or union chosen per case. Every entry point opens the databases lazily when cacheDb is null,
 * runs its SQL and then notifies the resolver so cursors registered on the URI requery. Imports
 * hand their input through the public static pending fields, which must be set before applyBatch
 * or bulkInsert is called on the matching URI. A FileObserver on the database file, or an update
 * on closeUri, closes both stores, and the next call reopens them.
 */
package nl.bribelix.tfnxDroid.cacheprovider;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.CacheListActivity;
import nl.bribelix.tfnxDroid.FilterActivity;
import nl.bribelix.tfnxDroid.cacheprovider.geocachexml.GeocacheDataParser;
import nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx.GpxFileImporter;
import nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx.PqImporter;
import nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx.ZipImporter;

public class CacheProvider extends ContentProvider {

	public static final Uri waypointsUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/waypoints");
	public static final Uri cachesUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/caches");
	public static final Uri filteredCachesUri = Uri.withAppendedPath(
			cachesUri, "filtered");
	public static final Uri memoUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/memo2");
	public static final Uri configUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/config");
	public static final Uri logsUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/logs");

	public static final Uri pqsUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/pqs");

	public static final Uri gpxUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/gpx");

	public static final Uri zipUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/zip");

	public static final Uri formulasUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/formulas");
	public static final Uri valuesUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/values");

	/**
	 * An update on this URI closes both databases instead of changing data.
	 */
	public static final Uri closeUri = Uri
			.parse("content://nl.bribelix.tfnxDroid.contentprovider/close");

	private static final UriMatcher uriMatcher;
	/**
	 * Match codes only need to be distinct; the numbering carries no order.
	 */
	private static final int cacheList = 1;
	private static final int cacheId = 2;
	private static final int logList = 3;
	private static final int logId = 4;
	private static final int cacheAttrs = 5;
	private static final int cacheMemo = 6;
	private static final int cacheLogs = 7;
	private static final int cacheWaypoints = 8;
	private static final int cacheWaypoints2 = 19;
	private static final int cacheWaypointId = 9;
	private static final int cacheImages = 10;
	private static final int cacheLogImages = 23;
	private static final int filteredCacheList = 11;
	private static final int pqlist = 12;
	private static final int pqid = 13;
	private static final int gpxfile = 20;
	private static final int formulalist = 14;
	private static final int formulaid = 15;
	private static final int valuelist = 16;
	private static final int valueid = 17;
	private static final int close = 18;
	private static final int cacheCustom = 21;
	private static final int fconfig = 22;
	private static final int zipfile = 24;
	private static final int allwaypoints = 25;

	private static final int cachememo = 26;
	/**
	 * Null whenever the stores are closed; each public entry point tests it and calls
	 * openDatabases, so a close is undone by the next request.
	 */
	private CacheDatabase cacheDb;
	private GsakAppDbHelper mainDb;
	/**
	 * Checked by detachCacheDatabase so that detach is issued only while the flag is set.
	 */
	private boolean cacheDbAttached = false;
	private FileObserver fileObserver = null;

	static {
		// Paths not registered below match as NO_MATCH, which every switch sends to its default
		// branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "caches",
				cacheList);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"caches/filtered", filteredCacheList);
		// Any single segment matches here, so caches/abc reaches cacheId, and rowIdOf rejects it
		// later.
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "caches/*",
				cacheId);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"caches/*/attrs", cacheAttrs);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"caches/*/memo", cacheMemo);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"caches/*/logs", cacheLogs);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"caches/*/waypoints", cacheWaypoints);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"caches/*/waypoints2", cacheWaypoints2);
		// The # pattern accepts digits only, so the waypoint id taken from this path is always
		// numeric.
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"caches/*/waypoints/#", cacheWaypointId);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "logs",
				logList);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "logs/#",
				logId);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"caches/*/images", cacheImages);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"caches/*/logimages", cacheLogImages);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "pqs", pqlist);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "gpx", gpxfile);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "pqs/#", pqid);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "formulas",
				formulalist);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"formulas/*", formulaid);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "values",
				valuelist);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "values/*",
				valueid);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "close", close);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider",
				"caches/*/custom", cacheCustom);

		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "config",
				fconfig);
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "zip", zipfile);

		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "waypoints",
				allwaypoints);
		// The wildcard accepts any code; query escapes it with sqlEscapeString and update either
		// binds or escapes it.
		uriMatcher.addURI("nl.bribelix.tfnxDroid.contentprovider", "memo2/*",
				cachememo);
	}

	/**
	 * Round-trips the segment through long so only a plain number reaches the SQL text: "007"
	 * becomes "7", while "7x", "" or a value past Long.MAX_VALUE throws NumberFormatException
	 * before any database call.
	 */
	private static String rowIdOf(String segment) {
		return Long.toString(Long.parseLong(segment));
	}

	/**
	 * Builds the file path from AppPrefs, replaces any previous watcher so only one observer is
	 * active, creates both store objects and then notifies cachesUri so open cache lists requery
	 * the newly opened data.
	 */
	private void openDatabases() {
		String filename = AppPrefs.getDbNameFor(getContext());
		String path = new File(AppPrefs.getBaseFolder(), filename).getAbsolutePath();
		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}
		fileObserver = new FileObserver(path, FileObserver.ALL_EVENTS) {

			@Override
			public void onEvent(int event, String path) {
				// The event must equal DELETE exactly; any other event, or one whose reported name
				// is not sqlite.db3 ignoring case, leaves the databases open.
				switch (event) {
				case FileObserver.DELETE:
					// the database file was deleted, so release it
					if (path.equalsIgnoreCase("sqlite.db3")) {
						closeDatabases();
					}
					break;
				}
			}

		};
		fileObserver.startWatching();
		cacheDb = new CacheDatabase(filename);
		mainDb = new GsakAppDbHelper(getContext());
		getContext().getContentResolver().notifyChange(CacheProvider.cachesUri, null);
	}

	/**
	 * Can be called repeatedly: the watcher and store checks make a second call a no-op.
	 */
	@SuppressLint("NewApi")
	private void closeDatabases() {
		if (fileObserver != null) {
			fileObserver.stopWatching();
			fileObserver = null;
		}
		if (cacheDb != null) {
			// Detaching uses the mainDb connection, so it must run before mainDb.close().
			detachCacheDatabase();
			cacheDb.close();
			mainDb.close();
			cacheDb = null;
			mainDb = null;
			try {
				// Tells the backup service that data changed after every real close; a
				// NullPointerException from this call is swallowed so the close still completes.
				new BackupManager(getContext()).dataChanged();
			} catch (NullPointerException e) {
				// ignored
			}
		}
	}

	/**
	 * Detach the Cache database if it is attached
	 */
	private void detachCacheDatabase() {
		if (cacheDbAttached) {
			mainDb.getReadableDatabase().execSQL("detach database cacheDB");
			cacheDbAttached = false;
		}
	}

	/**
	 * On a SQLiteException the stores can be left closed with cacheDb null, in which case the next
	 * request reopens them through the lazy checks.
	 */
	private void reopenDatabases() {
		try {
			closeDatabases();
			openDatabases();
		} catch (SQLiteException e) {
			// we can't recover, so ignore
		}
	}

	/**
	 * Handoff fields read by applyBatch and bulkInsert: pendingStream, importer and useLite for a
	 * cache-list batch, pendingFile for zip and gpx imports, and pendingSql for a cache-list
	 * bulkInsert. The stream and SQL are nulled after use; pendingFile is not.
	 */
	public static InputStream pendingStream;
	public static boolean useLite;
	public static GeocacheDataParser importer;
	public static String pendingSql;
	public static File pendingFile;

	public static Handler handler = null;

	/**
	 * Only each operation's URI is used, never its values. The wake lock is released in finally,
	 * so an unknown URI that throws still releases it, but operations already run are not undone
	 * and later ones are skipped. The result is always an empty array.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations) {
		// keep the device awake while the batch runs
		PowerManager mgr = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ApplyBatch");
		lock.acquire();
		try {
			if (cacheDb == null) {
				openDatabases();
			}
			for (ContentProviderOperation oper : operations) {
				switch (uriMatcher.match(oper.getUri())) {
				case cacheList:
					importer.parse(pendingStream, cacheDb.getWritableDatabase(),
							useLite);
					// Cleared so a later batch cannot parse a stream that has already been
					// consumed.
					pendingStream = null;
					getContext().getContentResolver().notifyChange(cachesUri, null);
					break;
				case zipfile:
					new ZipImporter.ZipImportTask(getContext(), pendingFile,
							cacheDb.getWritableDatabase()).start();
					break;
				case pqlist:
					new PqImporter.PqImportTask(getContext(), cacheDb
							.getWritableDatabase()).start();
					break;
				case gpxfile:
					new GpxFileImporter.GpxImportTask(getContext(), pendingFile, cacheDb
							.getWritableDatabase()).start();
					break;
				default:
					throw new IllegalArgumentException("Unknown URI: "
							+ oper.getUri());
				}
			}
		} finally {
			lock.release();
		}
		return new ContentProviderResult[0];
	}

	/**
	 * Returns the number of rows actually written; for cacheList that is 0 because the values are
	 * ignored and only pendingSql runs.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		if (cacheDb == null) {
			openDatabases();
		}
		int recordsInserted = 0;
		switch (uriMatcher.match(uri)) {
		case logList: {
			SQLiteDatabase db = mainDb.getWritableDatabase();
			// All log rows share one transaction. Inserts returning -1 are simply not counted,
			// e.g. 5 values with one rejected gives 4. An exception leaves the transaction
			// unmarked, so endTransaction rolls back every row and the count is reset to 0.
			db.beginTransaction();
			try {
				for (ContentValues val : values) {
					long ins = db.insert("logs", null, val);
					if (ins != -1) {
						recordsInserted++;
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception ex) {
				// a failed batch reports nothing inserted
				recordsInserted = 0;
			} finally {
				db.endTransaction();
				// Runs in finally so observers hear of the attempt even after a rollback.
				getContext().getContentResolver()
						.notifyChange(uri, null);
			}
			break;
		}
		case cacheList:
			// Requires pendingSql to be set by the caller; it is cleared so the same statement is
			// not executed twice.
			cacheDb.getWritableDatabase().execSQL(pendingSql);
			pendingSql = null;
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			// The base class calls insert once per value, so URIs that insert supports still work
			// and the rest throw there.
			recordsInserted = super.bulkInsert(uri, values);
			break;
		}
		return recordsInserted;
	}

	/**
	 * Single-row cases build "<key>=<id>" and, when the caller gives a where, append " and " plus
	 * that clause, e.g. id 5 with "found=0" becomes "RowId=5 and found=0"; whereArgs are only
	 * passed in that second form.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		if (cacheDb == null) {
			openDatabases();
		}
		int affected = 0;
		switch (uriMatcher.match(uri)) {
		case cacheList:
			affected = cacheDb.getWritableDatabase().delete("caches", where,
					whereArgs);
			break;
		case cacheId:
			// Normalised through rowIdOf; a non-numeric segment throws before anything is deleted.
			String id = rowIdOf(uri.getLastPathSegment());
			SQLiteDatabase db = cacheDb.getWritableDatabase();
			if (TextUtils.isEmpty(where)) {
				affected = db.delete("caches", "RowId=" + id, null);
			} else {
				affected = db.delete("caches", "RowId=" + id + " and " + where,
						whereArgs);
			}
			// The filtered list lives at caches/filtered, which is a sibling of caches/<id>, not
			// an ancestor, so it needs its own notification to refresh.
			getContext().getContentResolver().notifyChange(filteredCachesUri,
					null);
			break;
		case cacheWaypointId:
			// Numeric by the # pattern, so it is concatenated directly; logId and pqid below rely
			// on the same guarantee.
			id = uri.getLastPathSegment();
			db = cacheDb.getWritableDatabase();
			if (TextUtils.isEmpty(where)) {
				affected = db.delete("Waypoints", "RowId=" + id, null);
			} else {
				affected = db.delete("Waypoints", "RowId=" + id + " and "
						+ where, whereArgs);
			}
			break;
		case logList:
			affected = mainDb.getWritableDatabase().delete("logs", where,
					whereArgs);
			break;
		case logId:
			db = mainDb.getWritableDatabase();
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(where)) {
				affected = db.delete("logs", "logid=" + id, null);
			} else {
				affected = db.delete("logs", "logid=" + id + " and " + where,
						whereArgs);
			}
			break;
		case pqlist:
			affected = mainDb.getWritableDatabase().delete("pqs", where,
					whereArgs);
			break;
		case pqid:
			db = mainDb.getWritableDatabase();
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(where)) {
				affected = db.delete("pqs", "_id=" + id, null);
			} else {
				affected = db.delete("pqs", "_id=" + id + " and " + where,
						whereArgs);
			}
			break;
		case formulalist:
			affected = mainDb.getWritableDatabase().delete("waypointformulas",
					where, whereArgs);
			break;
		case valueid:
			db = mainDb.getWritableDatabase();
			id = rowIdOf(uri.getLastPathSegment());
			if (TextUtils.isEmpty(where)) {
				affected = db.delete("fvalues", "_id=" + id, null);
			} else {
				affected = db.delete("fvalues", "_id=" + id + " and " + where,
						whereArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return affected;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME types are reported for any URI.
		return null;
	}

	/**
	 * Returns the request URI with the new row id appended, e.g. .../logs plus 42 gives
	 * .../logs/42; a failed insert yields the id -1.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (cacheDb == null) {
			openDatabases();
		}
		long id = 0;
		switch (uriMatcher.match(uri)) {
		case logList:
			SQLiteDatabase db = mainDb.getWritableDatabase();
			id = db.insert("logs", null, values);
			break;
		case pqlist:
			db = mainDb.getWritableDatabase();
			id = db.insert("pqs", null, values);
			// A rejected pqs insert is turned into an update of the row with the same name, and
			// the returned URI still ends in -1.
			if (id == -1)
				db.update("pqs", values, "name=?",
						new String[] { values.getAsString("name") });
			break;
		case formulalist:
			db = mainDb.getWritableDatabase();
			id = db.insert("waypointformulas", null, values);
			// Same upsert pattern, keyed on the cParent and cCode pair.
			if (id == -1)
				db.update(
						"waypointformulas",
						values,
						"cParent=? and cCode=?",
						new String[] { values.getAsString("cParent"),
								values.getAsString("cCode") });
			break;
		case valuelist:
			db = mainDb.getWritableDatabase();
			id = db.insert("fvalues", null, values);
			break;
		// cComment is kept out of the Waypoints insert and written instead to a WayMemo row keyed
		// by cParent and cCode. The caller's ContentValues is changed: afterwards it holds only
		// those three keys.
		case cacheWaypoints:
			db = cacheDb.getWritableDatabase();
			String cComment = values.getAsString("cComment");
			String cParent = values.getAsString("cParent");
			String cCode = values.getAsString("cCode");
			values.remove("cComment");
			id = db.insert("Waypoints", null, values);
			values.clear();
			values.put("cParent", cParent);
			values.put("cCode", cCode);
			values.put("cComment", cComment);
			db.insert("WayMemo", null, values);
			break;
		// Inserts all given values into Waypoints, then gives the new waypoint an empty WayMemo
		// comment; the caller's values are also rewritten to the three memo keys.
		case allwaypoints:
			db = cacheDb.getWritableDatabase();
			id = db.insert("Waypoints", null, values);
			cParent = values.getAsString("cParent");
			cCode = values.getAsString("cCode");
			values.clear();
			values.put("cParent", cParent);
			values.put("cCode", cCode);
			values.put("cComment", "");
			db.insert("WayMemo", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public boolean onCreate() {
		// Closing first stops any leftover watcher before a fresh open.
		closeDatabases();
		openDatabases();
		return false;
	}

	/**
	 * Each case only chooses a connection and builds the SQL text; selectionArgs are bound once by
	 * rawQuery at the end, so placeholders in a selection are filled in the order they appear in
	 * the final statement. Any failure there is printed and returns null, which callers must
	 * handle.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (cacheDb == null) {
			openDatabases();
		}
		String sql;
		SQLiteDatabase db;
		switch (uriMatcher.match(uri)) {
		case logList:
			db = mainDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false, "logs", projection,
					selection, null, null, sortOrder, null);
			break;
		case logId:
			db = mainDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false, "logs", projection,
					"logid=" + uri.getLastPathSegment(), null, null, sortOrder,
					null);
			break;
		case pqlist:
			db = mainDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false, "pqs", projection,
					selection, null, null, sortOrder, null);
			break;
		case pqid:
			db = mainDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false, "pqs", projection,
					"_id=" + uri.getLastPathSegment(), null, null, sortOrder,
					null);
			break;
		case cacheAttrs:
			db = cacheDb.getReadableDatabase();
			// Per-cache URIs take the cache row id from path segment 1: caches/12/attrs gives
			// segments caches, 12 and attrs.
			sql = SQLiteQueryBuilder.buildQueryString(false,
					"Caches c inner join Attributes a on c.Code = a.aCode",
					projection, "c.RowId=" + rowIdOf(uri.getPathSegments().get(1)),
					null, null, sortOrder, null);
			break;
		case cacheMemo:
			db = cacheDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false,
					"Caches c inner join CacheMemo m on c.Code = m.Code",
					projection, "c.RowId=" + rowIdOf(uri.getPathSegments().get(1)),
					null, null, sortOrder, null);
			break;
		case cacheCustom:
			db = cacheDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false,
					"Caches c inner join Custom d on c.Code = d.cCode",
					projection, "c.RowId=" + rowIdOf(uri.getPathSegments().get(1)),
					null, null, sortOrder, null);
			break;
		case cacheLogs:
			db = cacheDb.getReadableDatabase();
			// Without a selection, the cache's logs are unioned with its user note when
			// HasUserNote=1. The note query reuses the log projection and then rewrites the column
			// names as text, so the projection must use exactly these names.
			if (selection == null) {
				String logstmt = SQLiteQueryBuilder
						.buildQueryString(
								false,
								"Caches c inner join Logs l on c.Code = l.lParent inner join LogMemo m on m.lParent = l.lParent and m.lLogId = l.lLogId",
								projection,
								"c.RowId=" + rowIdOf(uri.getPathSegments().get(1)),
								null, null, null, null);
				String notestmt = SQLiteQueryBuilder
						.buildQueryString(
								false,
								"Caches c inner join CacheMemo m on c.Code = m.Code",
								projection,
								"c.RowId="
										+ rowIdOf(uri.getPathSegments().get(1))
										+ " and HasUserNote=1", null, null,
								null, null)
						/* present the user note as a log row for the union */
						.replace("l.lLogId", "9223372036854775807")
						.replace("lType", "'Usernote' as lType")
						.replace("lBy", "'Usernote' as lBy")
						.replace("lDate", "'GSAK' as lDate")
						.replace("lText", "UserNote as lText")
						.replace("lTime", "'' as lTime")
						.replace("lownerid", "-1 as lownerid")
						.replace("Coalesce(-1 as lownerid, -1) as -1", "-1");
				sql = new SQLiteQueryBuilder().buildUnionQuery(new String[] {
						logstmt, notestmt }, sortOrder, null);
			} else {
				// With a selection, only real logs are returned; the selection is parenthesised
				// and ANDed with the row-id test.
				sql = SQLiteQueryBuilder
						.buildQueryString(
								false,
								"Caches c inner join Logs l on c.Code = l.lParent inner join LogMemo m on m.lParent = l.lParent and m.lLogId = l.lLogId",
								projection,
								"c.RowId="
										+ rowIdOf(uri.getPathSegments().get(1))
										+ " AND (" + selection + ")", null,
								null, sortOrder, null);
			}
			break;
		case cacheImages:
			db = cacheDb.getReadableDatabase();
			sql = SQLiteQueryBuilder
					.buildQueryString(false,
							"Caches c inner join CacheImages i on c.Code = i.iCode",
							projection,
							"c.RowId=" + rowIdOf(uri.getPathSegments().get(1)), null,
							null, sortOrder, null);
			break;
		case cacheLogImages:
			db = cacheDb.getReadableDatabase();
			sql = SQLiteQueryBuilder
					.buildQueryString(false,
							"Caches c inner join LogImages i on c.Code = i.iCode",
							projection,
							"c.RowId=" + rowIdOf(uri.getPathSegments().get(1)), null,
							null, sortOrder, null);
			break;
		case cacheWaypoints:
			db = cacheDb.getReadableDatabase();
			if (selection == null) {
				// Without a selection, the cache's own coordinates are added as an extra row. The
				// w. and m. columns in the projection are rewritten onto cache columns, e.g.
				// "w.cLat" becomes "Latitude as cLat", keeping one output column per projection
				// item so both halves of the union line up.
				String realWpts = SQLiteQueryBuilder
						.buildQueryString(
								false,
								"Caches c inner join Waypoints w on c.Code = w.cParent left join WayMemo m on m.cParent = w.cParent and m.cCode = w.cCode",
								projection,
								"c.RowId="+rowIdOf(uri.getPathSegments().get(1)),
								null, null, null, null);
				// the cache itself is added as a waypoint row
				String realCache = SQLiteQueryBuilder
						.buildQueryString(false, "Caches c",
								projection, "c.RowId="+rowIdOf(uri.getPathSegments().get(1)),
								null, null, null, null)
						/* map the waypoint columns onto the cache columns */
								.replace("w.RowId","-1")
								.replace("w.cCode","'-1' as cCode")								
								.replace("w.cName","Name as cName")
								.replace("w.cType","'Cache' as cType")
								.replace("w.cLat","Latitude as cLat")
								.replace("w.cLon","Longitude as cLon")
								.replace("m.cComment","'Cache coordinates' as cComment")
								.replace("w.proximity","-1 as proximity");
				sql = new SQLiteQueryBuilder().buildUnionQuery(
						new String[] { realWpts, realCache }, null, null );
				if (sortOrder!=null) {
					// The sort wraps the union, so sortOrder must name its output columns, e.g.
					// "cName", not table-qualified ones.
					sql= "select * from ("+sql+") d order by "+sortOrder;
				}
			} else {
				// With a selection, the plain Waypoints table is read with no row-id restriction,
				// so the selection alone decides which rows are returned.
				sql = SQLiteQueryBuilder
						.buildQueryString(false, "Waypoints", projection,
								selection, null, null, sortOrder, null);
			}
			break;
		// The same waypoint join as above without the cache row; any selection is ANDed inside
		// parentheses.
		case cacheWaypoints2:
			db = cacheDb.getReadableDatabase();
			String where;
			if (selection == null) {
				where = "c.RowId=" + rowIdOf(uri.getPathSegments().get(1));
			} else {
				where = "c.RowId=" + rowIdOf(uri.getPathSegments().get(1)) + " AND ("
						+ selection + ")";
			}
			sql = SQLiteQueryBuilder
					.buildQueryString(
							false,
							"Caches c inner join Waypoints w on c.Code = w.cParent left join WayMemo m on m.cParent = w.cParent and m.cCode = w.cCode",
							projection, where, null, null,
							sortOrder, null);
			break;
		case cacheWaypointId:
			db = cacheDb.getReadableDatabase();
			sql = SQLiteQueryBuilder
					.buildQueryString(
							false,
							"Waypoints w left join WayMemo m on m.cParent = w.cParent and m.cCode = w.cCode ",
							projection, "w.RowId=" + uri.getLastPathSegment(),
							null, null, sortOrder, null);
			break;
		case cacheId:
			db = cacheDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false, "caches",
					projection, "RowId=" + rowIdOf(uri.getLastPathSegment()), null,
					null, sortOrder, null);
			break;
		case cachememo:
			db = cacheDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false, "CacheMemo",
					projection, "Code=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
					null, null, sortOrder, null);
			break;
		case filteredCacheList:
			// Filter from FilterActivity, e.g. selection "found=0" with filter "terrain>2" gives
			// "found=0 and (terrain>2)".
			String filter = FilterActivity.getWhereClause();
			if (!TextUtils.isEmpty(filter)) {
				if (selection == null) {
					selection = filter;
				} else {
					selection += " and (" + filter + ")";
				}
			}
			// fall through: the filtered list is the cache list with the filter added
		case cacheList:
			// Restrict to flagged caches when only those are shown
			if (CacheListActivity.flaggedOnly) {
				if (selection == null) {
					selection = "Userflag = 1";
				} else {
					selection = "("+selection+") and userflag = 1";
				}
			}
			db = cacheDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false, "caches",
					projection, selection, null, null, sortOrder, null);
			break;
		case formulalist:
			db = mainDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false,
					"waypointformulas", projection, selection, null, null,
					sortOrder, null);
			break;
		case valuelist:
			db = mainDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false, "fvalues",
					projection, selection, null, null, sortOrder, null);
			break;
		case valueid:
			db = mainDb.getReadableDatabase();
			sql = SQLiteQueryBuilder.buildQueryString(false, "fvalues",
					projection, "_id=" + rowIdOf(uri.getLastPathSegment()), null, null,
					sortOrder, null);
			break;
		case fconfig:
			db = mainDb.getReadableDatabase();
			// Builds a FROM-less select of literals. Each "directory" entry in the projection adds
			// the base and grabbed-image folders as two columns, and the trailing comma is then
			// cut off. With no such entry the text is just "select", which fails in rawQuery and
			// returns null.
			sql = "select ";
			for (String v : projection) {
				if (v.compareToIgnoreCase("directory") == 0) {
					sql += "'" + AppPrefs.getBaseFolder().toString() + "' as directory,";
					sql += "'" + AppPrefs.getGrabbedImagesFolder().toString() + "' as Grabbeddirectory,";
				}
			}
			sql = sql.substring(0, sql.length() - 1);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		Cursor c;
		try {
			c = db.rawQuery(sql, selectionArgs);
	        // Registers the request URI, so a notifyChange on it or on an ancestor observed with
	        // descendants makes the cursor requery.
	        c.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
			c=null;
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int affected = 0;
		if (cacheDb == null) {
			openDatabases();
		}
		switch (uriMatcher.match(uri)) {
		// The total of found is read before and after the change, and the difference goes to
		// AppPrefs.addFinds, e.g. a sum of 120 that becomes 121 after marking one cache found adds
		// 1; updates that leave found unchanged add nothing.
		case cacheId:
			SQLiteDatabase db = cacheDb.getWritableDatabase();
			long oldFinds = 0;
			Cursor c = db.rawQuery("select sum(found) from caches", null);
			if (c != null && c.moveToFirst()) {
				oldFinds = c.getLong(0);
				c.close();
			}
			String id = rowIdOf(uri.getLastPathSegment());
			if (TextUtils.isEmpty(where)) {
				affected = db.update("caches", values, "RowId=" + id, null);
			} else {
				affected = db.update("caches", values, "RowId=" + id + " and "
						+ where, whereArgs);
			}
			c = db.rawQuery("select sum(found) from caches", null);
			if (c != null && c.moveToFirst()) {
				long newFinds = c.getLong(0);
				c.close();
				long delta = newFinds - oldFinds;
				if (delta != 0) {
					AppPrefs.addFinds(delta);
				}
			}
			getContext().getContentResolver().notifyChange(filteredCachesUri,
					null);
			break;
		case cacheList:
			// Empty or null values mean reopen the databases. Exactly the three keys from, to and
			// name hand a file replacement to CacheDatabase. Anything else is a bulk update with
			// the same find accounting. Only that last path reports a row count.
			if (values == null || values.size() <= 0) {
				reopenDatabases();
			} else {
				if (values.size() == 3 && values.containsKey("from")
						&& values.containsKey("to")
						&& values.containsKey("name")) {
					cacheDb.replaceDatabaseFile(values.getAsString("name"),
							values.getAsString("from"),
							values.getAsString("to"));
				} else {
					long oldFinds2 = 0;

					SQLiteDatabase db2 = cacheDb.getWritableDatabase();
					Cursor c2 = db2.rawQuery("select sum(found) from caches",
							null);
					if (c2 != null && c2.moveToFirst()) {
						oldFinds2 = c2.getLong(0);
						c2.close();
					}
					affected = db2.update("caches", values, where, whereArgs);
					Cursor c3 = db2.rawQuery("select sum(found) from caches",
							null);
					if (c3 != null && c3.moveToFirst()) {
						long newFinds2 = c3.getLong(0);
						c3.close();
						long delta2 = newFinds2 - oldFinds2;
						if (delta2 != 0) {
							AppPrefs.addFinds(delta2);
						}
					}
				}
			}
			break;
		case logList:
			affected = mainDb.getWritableDatabase().update("logs", values,
					where, whereArgs);
			break;
		case logId:
			db = mainDb.getWritableDatabase();
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(where)) {
				affected = db.update("logs", values, "logid=" + id, null);
			} else {
				affected = db.update("logs", values, "logid=" + id + " and "
						+ where, whereArgs);
			}
			break;
		case pqlist:
			affected = mainDb.getWritableDatabase().update("pqs", values,
					where, whereArgs);
			break;
		case pqid:
			db = mainDb.getWritableDatabase();
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(where)) {
				affected = db.update("pqs", values, "_id=" + id, null);
			} else {
				affected = db.update("pqs", values, "_id=" + id + " and "
						+ where, whereArgs);
			}
			break;
		case formulalist:
			affected = mainDb.getWritableDatabase().update("waypointformulas",
					values, where, whereArgs);
			break;
		case valuelist:
			affected = mainDb.getWritableDatabase().update("fvalues", values,
					where, whereArgs);
			break;
		// Without a where, the code from the path is bound as a parameter. With one, it is inlined
		// as an escaped literal so whereArgs still match only the caller's placeholders.
		case cachememo:
			db = cacheDb.getWritableDatabase();
			id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(where)) {
				affected = db.update("cachememo", values, "code=?",
						new String[] { id });
			} else {
				affected = db.update("cachememo", values, "code="
						+ DatabaseUtils.sqlEscapeString(id) + " and " + where,
						whereArgs);
			}
			break;
		case valueid:
			db = mainDb.getWritableDatabase();
			id = rowIdOf(uri.getLastPathSegment());
			if (TextUtils.isEmpty(where)) {
				affected = db.update("fvalues", values, "_id=" + id, null);
			} else {
				affected = db.update("fvalues", values, "_id=" + id + " and "
						+ where, whereArgs);
			}
			break;
		// Notifies closeUri, closes both stores, ignoring SQLite errors, and returns 0 early,
		// skipping the common notify below.
		case close:
			getContext().getContentResolver().notifyChange(CacheProvider.closeUri, null);
			try {
				closeDatabases();
			} catch (SQLiteException ex) {
			}
			return affected;

		// As in insert, the memo fields are split off: the remaining values update the Waypoints
		// row, and cParent, cCode and cComment are written to WayMemo with CONFLICT_REPLACE, so a
		// row that clashes with a uniqueness rule is replaced instead of failing. The caller's
		// values end up holding only those three keys.
		case cacheWaypointId:
			db = cacheDb.getWritableDatabase();
			id = uri.getLastPathSegment();
			String cComment = values.getAsString("cComment");
			String cParent = values.getAsString("cParent");
			String cCode = values.getAsString("cCode");
			values.remove("cComment");
			values.remove("cParent");
			values.remove("cCode");
			affected = db.update("Waypoints", values, "Rowid=" + id, null);
			values.clear();
			values.put("cParent", cParent);
			values.put("cCode", cCode);
			values.put("cComment", cComment);
			db.insertWithOnConflict("WayMemo", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			break;

		// Changes nothing but still reaches the notify below, so an update here only tells
		// observers of the filtered list to requery.
		case filteredCacheList:
			affected = 0;
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return affected;
	}
}
