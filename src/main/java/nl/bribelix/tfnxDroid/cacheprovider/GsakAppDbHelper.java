/*
 * Defines the schema of the app's own GsakAppDB SQLite database, at schema version 15, through the
 * platform SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when the stored
 * version is lower. Every statement goes through executeSql, which prints and swallows
 * SQLException, so a failing step never stops the steps after it and the helper's transaction
 * still commits. onCreate builds the version-15 schema directly, while onUpgrade reaches the same
 * tables through cumulative steps.
 */
package nl.bribelix.tfnxDroid.cacheprovider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GsakAppDbHelper extends SQLiteOpenHelper {
	/**
	 * Uses database name GsakAppDB and version 15; raising this number makes the platform call
	 * onUpgrade on existing files with their old version.
	 */
	GsakAppDbHelper(Context context) {
		super(context,"GsakAppDB", null, 15);
	}

	/**
	 * Runs one statement and prints an SQLException instead of rethrowing it, so creating
	 * something that already exists or adding a column twice does not stop the caller.
	 */
	private void executeSql(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		executeSql(db,"CREATE TABLE logs (logid INTEGER PRIMARY KEY ASC, cachecode, type, text, date, exported DEFAULT 0, selected default 1, finds int default 0, usetemplate int default 0, name, owner, dayfinds int default 0)");
		executeSql(db,"Create Index LOGSSCODE on logs (cachecode);");
		
		executeSql(db,"CREATE TABLE pqs (_id INTEGER PRIMARY KEY ASC, guid, name, date long, count int, size int, selected int default 1, available int default 1);");
		executeSql(db,"CREATE UNIQUE INDEX pqName on  pqs (name);");
		// The trigger re-selects a pqs row whenever its date is updated to a later value; for
		// example, a date moving from 100 to 200 sets selected to 1, while an update to an earlier
		// or equal date leaves selected unchanged. The \r characters act only as whitespace in the
		// SQL.
		executeSql(db,"Create Trigger update_pq UPDATE of date on pqs\r"+
"begin\r"+
" update pqs set selected = 1 where name = new.name and old.date < new.date;\r"+
" end;");
		executeSql(db,"Create table waypointformulas (_id INTEGER PRIMARY KEY ASC,cParent,cCode,flat text,flon text, enabled int default 1)");
		executeSql(db, "Create UNIQUE INDEX wpfcodes on waypointformulas(cParent,cCode)");
		
		executeSql(db,"Create table fvalues (_id INTEGER PRIMARY KEY ASC,cParent,name text, value, comment)");
		executeSql(db, "Create UNIQUE INDEX fvalues_wpid on fvalues(cParent, name)");
		
		executeSql(db,"CREATE TABLE trackables(_id INTEGER,Name TEXT,Description TEXT,IconUrl TEXT,ImageUrl TEXT,InCollection INTEGER,Archived INTEGER,BugTypeId INTEGER,Code TEXT,CurrentGeocacheCode TEXT,CurrentGoal TEXT,CurrentOwner INTEGER,DateCreated TEXT,OriginalOwner INTEGER,TrackingCode TEXT,Url TEXT,PRIMARY KEY(_id ));");

		executeSql(db,"CREATE TABLE LogTB( _id INTEGER, CacheID INTEGER, IsArchived INTEGER, LogGuid TEXT, LogIsEncoded INTEGER, LogText TEXT, LogType INTEGER, LoggedBy INTEGER, UTCCreateDate TEXT, UpdatedLatitude, UpdatedLongitude, Url TEXT, VisitDate, PRIMARY KEY(_id) );");

		executeSql(db,"CREATE TABLE members (_id INTEGER,FindCount INTEGER,GalleryImageCount INTEGER,HideCount INTEGER,MemberType INTEGER,PublicGuid TEXT,UserName TEXT);");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1) {
			executeSql(db,"Alter table wayPoints Add comment text");		
		}
		if (oldVersion <= 2) {
			executeSql(db,"Alter table logs Add date");
			executeSql(db,"Alter table logs Add exported DEFAULT 0");
		}
		if (oldVersion < 6) {
			executeSql(db,"alter table logs Add selected DEFAULT 0");		
			executeSql(db,"CREATE TABLE pqs (_id INTEGER PRIMARY KEY ASC, guid, name, date long, count int, size int, selected int default 1, available int default 1);");
			executeSql(db,"CREATE UNIQUE INDEX pqName on  pqs (name);");
			executeSql(db,"Create Trigger update_pq UPDATE of date on pqs\r"+
	"begin\r"+
	" update pqs set selected = 1 where name = new.name and old.date < new.date;\r"+
	" end;");
			// When pqs was created just above it already has available, so this ALTER fails and is
			// ignored; it only adds the column to an older pqs table.
			executeSql(db,"alter table pqs add available int default 1");
		}
		if (oldVersion < 8) {
			// The drop fails harmlessly when no trigger exists yet, and update_pq is then created
			// with the same body that onCreate uses.
			executeSql(db,"drop Trigger update_pq");
			executeSql(db,"Create Trigger update_pq UPDATE of date on pqs\r"+
	"begin\r"+
	" update pqs set selected = 1 where name = new.name and old.date < new.date;\r"+
	" end;");
		}
		if (oldVersion < 9) {
			executeSql(db,"Create table waypointformulas (_id INTEGER PRIMARY KEY ASC,cParent,cCode,flat text,flon text, enabled int default 1)");
			executeSql(db, "Create UNIQUE INDEX wpfcodes on waypointformulas(cParent,cCode)");
			
			executeSql(db,"Create table fvalues (_id INTEGER PRIMARY KEY ASC,cParent,name text, value, comment)");
			executeSql(db, "Create UNIQUE INDEX fvalues_wpid on fvalues(cParent, name)");
			
		}
		// Drops and recreates both formula tables, so any rows stored in them are lost during this
		// step.
		if (oldVersion < 10) {
			executeSql(db,"drop table fvalues");
			executeSql(db,"Create table fvalues (_id INTEGER PRIMARY KEY ASC,cParent,name text, value, comment)");
			executeSql(db, "Create UNIQUE INDEX fvalues_wpid on fvalues(cParent, name)");		
			
			executeSql(db,"drop table waypointformulas");
			executeSql(db,"Create table waypointformulas (_id INTEGER PRIMARY KEY ASC,cParent,cCode,flat text,flon text, enabled int default 1)");
			executeSql(db, "Create UNIQUE INDEX wpfcodes on waypointformulas(cParent,cCode)");
			
			
		}
		if (oldVersion < 11) {
			// After the recreation in the step for version 10, fvalues already has comment, so
			// this ALTER fails and is ignored.
			executeSql(db,"Alter table fvalues Add comment");
		}
		if (oldVersion < 12) {
			executeSql(db,"alter table logs add finds int default 0");
			executeSql(db,"alter table logs add usetemplate int default 0");
		}
		if (oldVersion < 13) {
			executeSql(db,"alter table logs add name");
			executeSql(db,"alter table logs add owner");
		}
		if (oldVersion < 14) {
			executeSql(db,"alter table logs add dayfinds int default 0");
		}
		// Adds the trackables, LogTB and members tables that onCreate makes for new files; on a
		// file that already has them the statements fail and are ignored.
		if (oldVersion < 15) {
			executeSql(db,"CREATE TABLE trackables(_id INTEGER,Name TEXT,Description TEXT,IconUrl TEXT,ImageUrl TEXT,InCollection INTEGER,Archived INTEGER,BugTypeId INTEGER,Code TEXT,CurrentGeocacheCode TEXT,CurrentGoal TEXT,CurrentOwner INTEGER,DateCreated TEXT,OriginalOwner INTEGER,TrackingCode TEXT,Url TEXT,PRIMARY KEY(_id ));");
			executeSql(db,"CREATE TABLE LogTB( _id INTEGER, CacheID INTEGER, IsArchived INTEGER, LogGuid TEXT, LogIsEncoded INTEGER, LogText TEXT, LogType INTEGER, LoggedBy INTEGER, UTCCreateDate TEXT, UpdatedLatitude, UpdatedLongitude, Url TEXT, VisitDate, PRIMARY KEY(_id) );");
			executeSql(db,"CREATE TABLE members (_id INTEGER,FindCount INTEGER,GalleryImageCount INTEGER,HideCount INTEGER,MemberType INTEGER,PublicGuid TEXT,UserName TEXT);");		
		}
		
	}
	

}
