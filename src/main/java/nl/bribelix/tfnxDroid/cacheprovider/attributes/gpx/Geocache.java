/*
 * Holds the fields of one GPX waypoint as the parser fills them and writes them to SQLite with
 * statements compiled once in the constructor. saveCache picks the path: a record without cache
 * data goes to Waypoints and WayMemo under a parent code, and a cache record goes to Caches and
 * CacheMemo. Each table gets an update followed by an insert or ignore, so an existing row takes
 * the new values and a missing row is created.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.bribelix.tfnxDroid.cacheprovider.geocachexml.RecordWriter;

public class Geocache extends RecordWriter {
	
	private final SQLiteStatement updateCacheStatement;
	private final SQLiteStatement updateMemoStatement;
	private final SQLiteStatement insertMemoStatement;
	
	private final SQLiteStatement updateWaypointStatement;
	private final SQLiteStatement updateWayMemoStatement;


	private final SQLiteStatement insertWaypointStatement;
	private final SQLiteStatement insertWayMemoStatement;

	
	Geocache(SQLiteDatabase database, boolean updateMode) {
		super(database, updateMode);
		// Latitude and Longitude are replaced only while HasCorrected is 0, which keeps
		// coordinates the user corrected, whereas LatOriginal and LonOriginal always take the GPX
		// values; the 24th placeholder is the code in the where clause.
		updateCacheStatement = database
				.compileStatement("update caches set" + " "
						+ "Name=?, PlacedBy=?, Archived=?, CacheId=?, CacheType=?, Container=?, Country=?, "
						+ "Difficulty=?, Latitude=case when HasCorrected = 0 then ? else Latitude end" + ", "
						+ "LongHtm=?, Longitude=case when HasCorrected = 0 then ? else Longitude end" + ", "
						+ "OwnerName=?, OwnerId=?, PlacedDate=?, ShortHtm=?, State=?, Terrain=?, IsOwner=?, "
						+ "LatOriginal=?, LonOriginal=?, Status=?, GcNote=?, Guid=?, isLite=0 "
						+" ,LastGPXDate = current_date "
						+ "where code = ?");
		updateMemoStatement = database
				.compileStatement("Update cachememo set LongDescription = ?, shortDescription = ?, Url = ?, Hints = ? where code = ? ;");

		insertMemoStatement = database
				.compileStatement("insert or ignore INTO CacheMemo"
						+ " (Code, LongDescription, shortDescription, Url, Hints, Usernote, TravelBugs ) "
						+ "VALUES(?,?,?,?,?,?,?);");
		
		// Only rows with cByUser = 0 are touched, so waypoints the user created keep their data.
		updateWaypointStatement = database
				.compileStatement("update Waypoints set cName=?, cType=?, cLat=?, cLon=?, cDate=? where CParent = ? and cCode = ? and cByUser = 0");
		// The memo update is skipped whenever a user-created waypoint with the same parent and
		// code exists.
		updateWayMemoStatement = database
				.compileStatement("update WayMemo set cComment=?,cUrl=? where CParent = ? and cCode = ? and not exists (select * from Waypoints where CParent = ? and cCode = ? and cByUser = 1)");

		insertWaypointStatement = database
				.compileStatement("insert or ignore into Waypoints (cParent, cCode, cName, cType, cLat, cLon, cDate, cByUser)"
						+ "Values(?,?,?,?,?,?,?,0);");
		insertWayMemoStatement = database
				.compileStatement("insert or ignore into WayMemo (cParent,cCode,cComment,cUrl)"
						+"values (?,?,?,?)");


	}


	String code;
	String name;
	String placedBy;
	boolean archived;
	String cacheId;
	String cacheType;
	String container;
	String country;
	float difficulty;
	boolean found = false;
	double latitude;
	boolean longDescriptionHtml;
	String longDescription;
	double longitude;
	String ownerName;
	String ownerId;
	private Date placedDate;
	boolean shortDescriptionHtml;
	String shortDescription;
	String state;
	float terrain;
	boolean isOwner = false;
	boolean available;
	String comment = "";
	String encodedHints;

	String url = "";

	/**
	 * Set when the parser meets a cache element; saveCache uses it to choose between the cache and
	 * waypoint paths and clears it afterwards.
	 */
	boolean hasCache =false;
	
	/**
	 * Writes a plain waypoint under its parent, whose code is this code with the first two
	 * characters replaced by GC, e.g. WP1234 gives GC1234; a code shorter than two characters
	 * makes substring throw.
	 */
	private void saveWaypoint() {
			
		updateWaypointStatement.bindString(1, name);
		updateWaypointStatement.bindString(2, cacheType);
		updateWaypointStatement.bindDouble(3, latitude);
		updateWaypointStatement.bindDouble(4, longitude);
		if (placedDate == null)
			updateWaypointStatement.bindString(5, "");
		else
			updateWaypointStatement.bindString(5, dateFormat.format(placedDate));
		updateWaypointStatement.bindString(6, "GC" + code.substring(2));
		updateWaypointStatement.bindString(7, code);

		// The update runs first so an existing system waypoint gets the new values; the insert or
		// ignore that follows adds the row when none was there.
		updateWaypointStatement.execute();	
		
		insertWaypointStatement.bindString(1, "GC" + code.substring(2));
		insertWaypointStatement.bindString(2, code);
		insertWaypointStatement.bindString(3, name);
		insertWaypointStatement.bindString(4, cacheType);
		insertWaypointStatement.bindDouble(5, latitude);
		insertWaypointStatement.bindDouble(6, longitude);
		if (placedDate == null)
			insertWaypointStatement.bindString(7, "");
		else
			insertWaypointStatement.bindString(7, dateFormat.format(placedDate));
		
		insertWaypointStatement.execute();
		
		updateWayMemoStatement.bindString(1, comment);
		updateWayMemoStatement.bindString(2, url);
		
		// Parent and code are bound twice: once for the row to update and once for the not-exists
		// check on user waypoints.
		updateWayMemoStatement.bindString(3, "GC" + code.substring(2));
		updateWayMemoStatement.bindString(4, code);

		updateWayMemoStatement.bindString(5, "GC" + code.substring(2));
		updateWayMemoStatement.bindString(6, code);
		
		updateWayMemoStatement.execute();
		
		insertWayMemoStatement.bindString(1,"GC" + code.substring(2));
		insertWayMemoStatement.bindString(2,code);
		insertWayMemoStatement.bindString(3,comment);
		insertWayMemoStatement.bindString(4,url);

		insertWayMemoStatement.execute();
		
	}
	

	/**
	 * Parses the GPX time up to the seconds in the default locale and time zone; parse(String)
	 * stops once the pattern is matched, so any text after the seconds is ignored.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);


	@Override
	public String sql() {
		return " insert or ignore INTO Caches"
				+ "(Code, Name , PlacedBy, Archived, CacheId, CacheType, Container, Country, Difficulty, "
				+ "Found, Latitude, LongHtm, Longitude, OwnerName, OwnerId, PlacedDate, ShortHtm, State, "
				+ "Terrain, IsOwner, LatOriginal, LonOriginal, Status, GcNote, Guid, isLite) "
				+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0);";
	}

	/**
	 * An unparseable time sets placedDate to null, which both save paths store as an empty string.
	 */
	public void setPlacedDate(String date) {
		try {
			placedDate = isoDateTimeFormat.parse(date.trim());
		} catch (ParseException e) {
			placedDate = null;
		}
	}

	public void saveCache() {


		
		if (!hasCache) {
			
			saveWaypoint();
			
			
		} else {

			// A cache whose owner element carried no id stores -1 as OwnerId.
			if (ownerId == null) {
				ownerId = "-1";
			}


				updateCacheStatement.bindString(1, name);
				updateCacheStatement.bindString(2, placedBy);
				updateCacheStatement.bindLong(3, 	archived ? 1 : 0);
				updateCacheStatement.bindString(4, cacheId);
				updateCacheStatement.bindString(5, cacheType);
				updateCacheStatement.bindString(6, container);
				updateCacheStatement.bindString(7, country);
				updateCacheStatement.bindDouble(8, 	difficulty);
				updateCacheStatement.bindDouble(9, latitude);
				updateCacheStatement.bindLong(10, longDescriptionHtml ? 1 : 0);
				updateCacheStatement.bindDouble(11, longitude);
				updateCacheStatement.bindString(12, ownerName);
				updateCacheStatement.bindString(13, ownerId);
				// A missing or unparseable time is stored as an empty string, as in saveWaypoint.
				updateCacheStatement.bindString(14, placedDate == null ? "" : dateFormat.format(placedDate));
				updateCacheStatement.bindLong(15, shortDescriptionHtml ? 1 : 0);
				updateCacheStatement.bindString(16, state);
				updateCacheStatement.bindDouble(17, terrain);
				updateCacheStatement.bindLong(18, isOwner ? 1 : 0);
				updateCacheStatement.bindDouble(19, latitude);
				updateCacheStatement.bindDouble(20, longitude);
				// Status is A when available, otherwise X when archived, otherwise T; e.g.
				// available false and archived true gives X.
				updateCacheStatement.bindString(21,
					available ? "A" : (archived ? "X" : "T"));
				// GcNote and Guid are written as empty strings by this import.
				updateCacheStatement.bindString(22,"");
				updateCacheStatement.bindString(23,"");

				updateCacheStatement.bindString(24, code);			
					
				updateCacheStatement.execute();
			
		
			// statement is inherited; its 25 bindings match the 25 placeholders of sql(), where
			// isLite is the literal 0. Found is set only by this insert, so an existing cache row
			// keeps its Found value.
			statement.bindString(1, code);
			statement.bindString(2, name);
			statement.bindString(3, placedBy);
			statement.bindLong(4, archived ? 1 : 0);
			statement.bindString(5, cacheId);
			statement.bindString(6, cacheType);
			statement.bindString(7, container);
			statement.bindString(8, country);
			statement.bindDouble(9, difficulty);
			statement.bindLong(10, found ? 1 : 0);
			statement.bindDouble(11, latitude);
			statement.bindLong(12, longDescriptionHtml ? 1 : 0);
			statement.bindDouble(13, longitude);
			statement.bindString(14, ownerName);
			statement.bindString(15, ownerId);
			statement.bindString(16, placedDate == null ? "" : dateFormat.format(placedDate));
			statement.bindLong(17, shortDescriptionHtml ? 1 : 0);
			statement.bindString(18, state);
			statement.bindDouble(19, terrain);
			statement.bindLong(20, isOwner ? 1 : 0);
			statement.bindDouble(21, latitude);
			statement.bindDouble(22, longitude);
			statement.bindString(23,
						available ? "A" : (archived ? "X" : "T"));
			statement.bindString(24,"");
			statement.bindString(25,"");
			statement.execute();


		

			// The memo row is updated first and then inserted by insert or ignore; a newly
			// inserted row gets empty Usernote and TravelBugs.
			updateMemoStatement.bindString(1, longDescription);
			updateMemoStatement.bindString(2, shortDescription);
			updateMemoStatement.bindString(3, url);
			updateMemoStatement.bindString(4, encodedHints);
			updateMemoStatement.bindString(5, code);

			updateMemoStatement.execute();
			
			insertMemoStatement.bindString(1, code);
			insertMemoStatement.bindString(2, longDescription);
			insertMemoStatement.bindString(3, shortDescription);
			insertMemoStatement.bindString(4, url);
			insertMemoStatement.bindString(5, encodedHints);
			insertMemoStatement.bindString(6, "");
			insertMemoStatement.bindString(7, "");

			insertMemoStatement.execute();
			
			
			// Cleared so the next record counts as a plain waypoint unless its own cache element
			// sets the flag again.
			hasCache = false;

		}
	}

	// maps the GPX cache type name to a one-letter type code
	public void setCacheType(String gpxType) {

		// Any first letter not listed leaves O; the E, G, M and W branches also read the second
		// character, so those names need at least two characters, and an empty name makes charAt
		// throw.
		cacheType = "O";
		switch (gpxType.charAt(0)) {
		case 'C':
			cacheType = "C";
			break;
		case 'E':
			// E.g. Earthcache has a as its second letter and becomes R, while Event Cache has v
			// and becomes E.
			switch (gpxType.charAt(1)) {
			case 'a':
				cacheType = "R";
				break;
			default:
				cacheType = "E";
			}
			break;
		case 'G':
			switch (gpxType.toUpperCase().charAt(1)) {
			case 'r':
				cacheType = "X";
				break;
			case 'I':
				cacheType = "J";
				break;
			default:
				cacheType = "X";
			}
			break;

		case 'L':
			cacheType = "B";
			break;
		case 'M':
			// E.g. Multi-cache gives u and becomes M, while Mega-Event Cache gives e and becomes
			// Z.
			switch (gpxType.charAt(1)) {
			case 'y':
				cacheType = "U";
				break;
			case 'u':
				cacheType = "M";
				break;
			default:
				cacheType = "Z";
			}
			break;

		case 'P':
			cacheType = "X";
			break;
		case 'T':
			cacheType = "T";
			break;
		case 'U':
			cacheType = "U";
			break;
		case 'V':
			cacheType = "V";
			break;
		case 'W':
			switch (gpxType.charAt(1)) {
			case 'e':
				cacheType = "W";
				break;
			default:
				cacheType = "I";
			}
			break;
		}

	}
}
