/*
 * Stores one GPX waypoint per save call; the caller fills the public fields and calls setDate
 * first. save updates an existing waypoint row whose cByUser is 0, then inserts with insert or
 * ignore, so a new waypoint gets a row and an existing one is refreshed instead. The memo comment
 * follows the same update-then-insert pattern in WayMemo. Its update is skipped when a user-made
 * waypoint with the same parent and code exists.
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

public class WaypointWriter extends RecordWriter {

	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Only the day is stored, so the time of day parsed above is dropped.
	 */
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private final SQLiteStatement updateWaypointStatement;
	private final SQLiteStatement updateMemoStatement;
	private final SQLiteStatement insertMemoStatement;

	public String parentCode;
	public String code;
	public double latitude;
	public double longitude;
	public String name;
	public String type;
	public String comment;
	private Date date; 

	public WaypointWriter(SQLiteDatabase database) {
		super(database, false);
		updateWaypointStatement = database.compileStatement("update Waypoints set cName=?, cType=?, cLat=?, cLon=?, cDate=? where CParent = ? and cCode = ? and cByUser = 0");
		updateMemoStatement = database.compileStatement("update WayMemo set cComment=?,cUrl=? where CParent = ? and cCode = ? and not exists (select * from Waypoints where CParent = ? and cCode = ? and cByUser = 1)");
		insertMemoStatement = database.compileStatement("insert or ignore into WayMemo (cParent,cCode,cComment,cUrl)values (?,?,?,?)");
	}
	
	@Override
	public String sql() {
		return	"insert or ignore into Waypoints (cParent, cCode, cName, cType, cLat, cLon, cDate, cByUser)"+
				"Values(?,?,?,?,?,?,?,0);";
	}

	/**
	 * On a parse failure the exception is only printed, and date is null, stored as an empty
	 * string.
	 */
	public void setDate(String dateString) {
		
		try {
			date =  dateTimeFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
			date = null;
		}
	}

	public void save() {
		// update an existing waypoint that was not added by the user
		updateWaypointStatement.bindString(1,name);
		updateWaypointStatement.bindString(2,type);
		updateWaypointStatement.bindDouble(3,latitude);
		updateWaypointStatement.bindDouble(4,longitude);
		updateWaypointStatement.bindString(5,date == null ? "" : dayFormat.format(date));
		updateWaypointStatement.bindString(6,parentCode);
		updateWaypointStatement.bindString(7,code);
		updateWaypointStatement.execute();
		
		statement.bindString(1, parentCode);
		statement.bindString(2, code);
		statement.bindString(3, name);
		statement.bindString(4, type);
		statement.bindDouble(5, latitude);
		statement.bindDouble(6, longitude);
		statement.bindString(7,date == null ? "" : dayFormat.format(date));
		statement.execute();
		
		//update PQ notes
	    updateMemoStatement.bindString(1,comment);
	    // cUrl is always written as an empty string.
	    updateMemoStatement.bindString(2,"");
		updateMemoStatement.bindString(3,parentCode);
	    updateMemoStatement.bindString(4,code);
	    updateMemoStatement.bindString(5,parentCode);
	    updateMemoStatement.bindString(6,code);
		updateMemoStatement.execute();
	    
	    insertMemoStatement.bindString(1,parentCode);
	    insertMemoStatement.bindString(2,code);
	    insertMemoStatement.bindString(3,comment);
	    insertMemoStatement.bindString(4,"");
	    // Adds the memo only when insert or ignore meets no conflicting row, so the update above
	    // is what changes an existing memo.
	    insertMemoStatement.execute();
	}

}
