/*
 * Opens, creates and migrates one SQLite cache database per name, stored under the app's base
 * folder at <name>/sqlite.db3, or at sqlite.db3 itself for "<default>". createDatabaseFile makes a
 * new file with the full schema. getWritableDatabase then opens it read-write, compares its stored
 * version with DATABASE_VERSION, and either builds the schema (version 0) or runs upgradeDatabase
 * inside one transaction. getReadableDatabase falls back to a read-only handle when writing fails.
 * Both getters share the one open handle kept in database; close, and in some cases
 * replaceDatabaseFile, release it, and the initializing flag rejects reentrant calls while a
 * handle is being opened.
 */
package nl.bribelix.tfnxDroid.cacheprovider;

import android.annotation.SuppressLint;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

import nl.bribelix.tfnxDroid.AppPrefs;

@SuppressLint("DefaultLocale")
public class CacheDatabase
{	
	private static final String LOG_TAG = CacheDatabase.class.getSimpleName();
	/**
	 * Folder name under the base folder. A null name selects a temporary in-memory database in
	 * getWritableDatabase, and "<default>" selects sqlite.db3 in the base folder itself.
	 */
	private final String databaseName;
	/**
	 * Cached handle returned by both getters; after the fallback in getReadableDatabase it may be
	 * read-only, and it is replaced or closed only under this object's lock.
	 */
	private SQLiteDatabase database=null;
	/**
	 * True only while a getter is opening a handle; it guards against a getter being re-entered
	 * and against close being called during that time.
	 */
	private boolean initializing = false;
	/**
	 * Stored as the SQLite user version. A file with any other value is built (0) or migrated when
	 * opened for writing, and refused when only a read-only open succeeds.
	 */
	private static final int DATABASE_VERSION = 5012;
	/**
	 * Full schema for a fresh database, run in this order by createDatabase; the tables are linked
	 * only by matching code columns (Code, lParent, cParent, iCode, aCode), not by foreign keys.
	 */
	private static final String CREATE_TABLES[]={
		"CREATE TABLE Attributes (aCode text, aId integer, aInc integer);",
		"CREATE TABLE CacheImages  (iCode text default '' not null, iName iCode text default '' not null, iDescription iCode text default '' not null,  iGuid text default '' not null,iImage text default '' not null, iDownloaded integer default 0 not null);",
		"CREATE TABLE CacheMemo (Code text default \"\" not null,LongDescription text default \"\" not null, ShortDescription text default \"\" not null,Url text default \"\" not null,Hints text default \"\" not null,UserNote text default \"\" not null,TravelBugs text default \"\" not null);",
		"CREATE TABLE Caches  (Code text default '' not null, Name text default '' not null, PlacedBy text default '' not null, Archived integer default 0 not null,   CacheId text default '1' not null, CacheType text default 'O' not null, Changed text default current_date not null,   Container text default 'Unknown' not null, Country text default '' not null,   Difficulty real default  1.0 not null, DNF integer default  0 not null, DNFDate text default '' not null, Found integer default  0 not null,   HasCorrected integer default  0 not null,   HasTravelBug integer default  0 not null, NumTravelBug integer default  -1 not null, HasUserNote integer default 0 not null,     LastUserDate text default current_date  not null, Latitude text default '0.0' not null,   LastGPXDate text default '' not null,   LastGDAKDate text default null,   LongHtm integer default 0 not null, Longitude text default '0.0' not null,    OwnerId text default '-1' not null,   OwnerName text default '' not null,   PlacedDate text default current_date not null, ShortHtm integer default 0 not null,     County text default '' not null,     State text default '' not null,     Terrain real default 1.0 not null, UserData text default '' not null, User2 text default '' not null, User3 text default '' not null,    User4 text default '' not null, UserFlag integer default 0 not null, UserNoteDate text default  '' not null,    IsOwner integer default 0 not null, LatOriginal text default '0.0' not null, LonOriginal text default '0.0' not null,   Created text default current_date not null, Status text default 'A' not null,    GcNote text default '' not null,IsPremium Integer default 0 not null,Guid text default '' not null,FavPoints Integer default 0 not null, IsLite Integer default 1 not null);",
		"CREATE TABLE LogImages  (iCode text default '' not null, iLogid Integer default 0, iName text default '' not null, iDescription iCode text default '' not null,  iGuid text default '' not null,iImage text default '' not null);",
		"CREATE TABLE LogMemo (lParent ,lLogId integer, lText default \"\");",
		"CREATE TABLE Logs (lParent not null,lLogId integer not null, lType, lBy, lDate date, lLat, lLon, lEncoded boolean, lownerid integer, lHasHtml boolean, lIsowner boolean, lTime text, lUploaded integer default 1 not null, LastGDAKDate text default null);",
		"CREATE TABLE WayMemo (cParent,cCode,cComment default \"\", cUrl default \"\");",
		"CREATE TABLE Waypoints (cParent not null,cCode not null, cPrefix, cName, cType, cLat, cLon, cByuser boolean, cDate date, cFlag boolean, sB1 boolean, LastGDAKDate text default null, proximity int default -1);",
		"Create TABLE OtherApp (name, value);"
	};

	/**
	 * The unique indexes allow only one row per cache code and per (parent, id) pair in logs,
	 * waypoints and their memos, so inserting a duplicate fails.
	 */
	private static final String CREATE_INDEXES[] = {
		"CREATE INDEX CacheImagesI1 on CacheImages (iCode);",
		"CREATE UNIQUE INDEX CachesCode on Caches (code);",
		"CREATE INDEX LogImagesI1 on LogImages (iCode,iLogId);",
		"CREATE UNIQUE INDEX MemoCode on  cachememo (code);",
		"CREATE UNIQUE INDEX acode on attributes (aCode,aId);",
		"CREATE UNIQUE INDEX logParent on  logmemo (lParent,lLogId);",		
		"CREATE UNIQUE INDEX logkey on logs (lparent,llogid);",
		"CREATE UNIQUE INDEX wayParent on  waymemo (cParent,cCode);",
		"CREATE UNIQUE INDEX waykey on waypoints (cparent,ccode);",
		"Create index CachesID on caches(CacheID)",
		"Create index Found on caches(Found)"
	};
	
	/**
	 * Deletes cascade through triggers: removing a Caches row deletes its logs and waypoints, and
	 * those deletes fire Delete_Logs and Delete_Waypoints in turn, so the memos and images of a
	 * cache are removed along with it.
	 */
	private static final String[] CREATE_TRIGGERS = {
		"CREATE TRIGGER Delete_Caches Delete ON Caches BEGIN delete from logs where lparent = old.code; delete from waypoints where cparent = old.code; delete from CacheMemo where code = old.code; delete from Attributes where acode = old.code; delete from CacheImages where iCode = old.code; END;",
		"CREATE TRIGGER Delete_Logs Delete ON Logs BEGIN delete from logmemo where lparent = old.lparent and llogid = old.llogid ; delete from LogImages where iCode = old.lparent and ilogid = old.llogid ; END;",
		"CREATE TRIGGER Delete_Waypoints Delete ON Waypoints BEGIN delete from waymemo where cparent = old.cparent and ccode = old.ccode; END;",
	};
	


	
	CacheDatabase(String name) {
		this.databaseName = name;
	}
	
	/**
	 * Builds the schema on an empty handle, marks the file with an OtherApp row and stamps
	 * DATABASE_VERSION. Because executeAll stops at the first failing statement of an array, one
	 * failing table leaves the later tables of that array uncreated, while the indexes and
	 * triggers are still tried.
	 */
	private static void createDatabase(SQLiteDatabase db)
	{
		executeAll(db, CREATE_TABLES);
		executeAll(db, CREATE_INDEXES);
		executeAll(db, CREATE_TRIGGERS);
		db.execSQL("insert into OtherApp (name, value) Values ('CreatedBy', 'GDAK') ");
		db.setVersion(DATABASE_VERSION);
	}
	
	/**
	 * Migrates forward from oldVersion. The first three branches are exclusive and pick one path
	 * for very old files; then every later block whose bound exceeds oldVersion runs in order. For
	 * example, oldVersion 5005 skips the first branches and runs the blocks for 5006 through 5012,
	 * then the cleanup. Most ALTER statements are wrapped, so a column or index that already
	 * exists does not abort the transaction opened by getWritableDatabase.
	 */
	private void upgradeDatabase(SQLiteDatabase db, int oldVersion)
	{
		if (oldVersion == 1) {
			db.execSQL("Alter table CacheImages add column iDownloaded integer default 0 not null");
			db.execSQL("Alter table Logs add column lUploaded integer default 1 not null");
		} else if (oldVersion < 20) {
			db.execSQL("Create table if not exists OtherApp (name, value);");
			db.execSQL("drop index if exists CachesSmart");
			db.execSQL("Alter table Caches add column GcNote text default '' not null");
			db.execSQL("Alter table Caches add column IsPremium Integer default 0 not null");
			db.execSQL("Alter table Caches add column Guid text default '' not null");
			db.execSQL("Alter table Caches add column FavPoints Integer default 0 not null");
			db.execSQL("CREATE TABLE CacheImages  (iCode text default '' not null, iName iCode text default '' not null, iDescription iCode text default '' not null,  iGuid text default '' not null,iImage text default '' not null, iDownloaded integer default 0 not null);");
			db.execSQL("CREATE TABLE LogImages  (iCode text default '' not null, iLogid Integer default 0, iName text default '' not null, iDescription iCode text default '' not null,  iGuid text default '' not null,iImage text default '' not null);");
			db.execSQL("Alter table Logs add column lUploaded integer default 1 not null");
		} else if (oldVersion < 1000) {
			db.execSQL("Create table if not exists OtherApp (name, value);");
			db.execSQL("drop index if exists CachesSmart");
			try { db.execSQL("Alter table CacheImages add column iDownloaded integer default 0 not null");} catch (Exception ex) {}
			try { db.execSQL("Alter table Logs add column lUploaded integer default 1 not null");} catch (Exception ex) {}
		}
		
		if (oldVersion < 5002) {
			try {
				db.execSQL("Alter table Caches add column IsLite Integer default 0 not null");	
			} catch (Exception ex) {}
		}
		
		if (oldVersion < 5003) {
			// These DROP TRIGGER statements have no IF EXISTS; a missing trigger raises
			// SQLException, which is ignored so the loop moves on to the next name.
			String trgname [] = {"Add_Caches",
					"Name_RemoveCrlf",
					"Update_Caches_Code",
					"Update_Logs_lLogId",
					"Update_Logs_lParent",
					"Update_Waypoints_cCode",
					"Update_Waypoints_cParent"};
			for (String tn:trgname) {
				String sql = String.format("drop trigger %s",tn);
				try {
					db.execSQL(sql);
				} catch (SQLException e) {
				}
			}
		}
		
		if (oldVersion < 5004) {
			try {
				db.execSQL("Alter table Caches add column County text default '' not null");
			} catch (SQLException e) {
			}
		}
		
		if (oldVersion < 5006) {
			try {
				db.execSQL("Alter table Caches add column LastGPXDate text default '' not null");
			} catch (SQLException e) {
				e.printStackTrace();
			}	
			try {
				db.execSQL("Alter table Caches add column LastGDAKDate text default null");
			} catch (SQLException e) {
				e.printStackTrace();
			}			
			
		}
		
		if (oldVersion < 5007) {
			try {
				db.execSQL("Create index CachesID on caches(CacheID)");
			} catch (SQLException e) {
				e.printStackTrace();
			}				
		}
		
		if (oldVersion < 5008) {
			try {
				db.execSQL("Create index Found on caches(Found)");
			} catch (SQLException e) {
				e.printStackTrace();
			}				
		}
		
		if (oldVersion < 5009) {
			try {
				db.execSQL("alter table Waypoints add column proximity int default -1");
			} catch (SQLException e) {
				e.printStackTrace();
			}			
		}
		
		if (oldVersion < 5010) {
			try {
				db.execSQL("Alter table Caches add column OwnerId text default '-1' not null");
			} catch (SQLException e) {
				e.printStackTrace();
			}	
		}		
		
		if (oldVersion < 5011) {
			try {
				db.execSQL("Alter table Caches add column NumTravelBug integer default  -1 not null");
			} catch (SQLException e) {
				e.printStackTrace();
			}	
		}		
		
		// executeSql logs and ignores failures, so a trigger that is already gone does not stop
		// the remaining drops.
		if (oldVersion < 5012) {
			executeSql(db,"drop trigger Update_Caches_Code");
			executeSql(db,"drop trigger Name_RemoveCr");
			executeSql(db,"drop trigger Name_RemoveLf");
			executeSql(db,"drop trigger Add_Caches");
			executeSql(db,"drop trigger Update_Caches_CacheId");
			executeSql(db,"drop trigger Insert_CacheID");
		}
		
		// cleanup any run away waypoints, no parent cache to attach to
		executeSql(db, "Delete from Waypoints where cParent not in (select Code from caches)");
	}	
	
	/**
	 * Runs one statement and prints an SQLException instead of rethrowing it, so the caller
	 * continues with its next step.
	 */
	private void executeSql(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Executes the statements in array order; the exception is swallowed, so the caller cannot
	 * tell that later statements were skipped.
	 */
	private static void executeAll(SQLiteDatabase db, String [] sql) {
		for (String s:sql) {
			try {
				db.execSQL(s);
			} catch (android.database.sqlite.SQLiteException ex) {
				// stop at the first failing statement
				return;
			}
		}
	}
	
	/**
	 * Creates the file and schema for a named database only when no file exists yet; null and
	 * "<default>" are ignored and an existing file is left untouched. Parent folders are made
	 * first, errors are only printed, and the handle is closed in every case. getWritableDatabase
	 * opens named files without a create flag, so this must run before a new name is used.
	 */
	public static void createDatabaseFile(String name) {
		SQLiteDatabase db = null;
		if (name==null || name.equals("<default>")) {
			return;
		}
		File basefolder = AppPrefs.getBaseFolder();
		File dbFile = new File(basefolder,name+"/sqlite.db3");
		if (!dbFile.exists()) {
			dbFile.getParentFile().mkdirs();
			try {
				db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				createDatabase(db);
				db.setVersion(DATABASE_VERSION);
			} catch (Exception ex) {
				ex.printStackTrace();
			}finally {
				if (db!=null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	/**
	 * Maps the name to a path: null or "<default>" give sqlite.db3 in the base folder, and any
	 * other name gives <name>/sqlite.db3 below it.
	 */
	private File getDatabaseFile() {
		File basefolder = new File(getBaseDirectory());
		File dbFile = null;
		if (databaseName==null || databaseName.equals("<default>")) {
			dbFile = new File(basefolder,"sqlite.db3");
		} else {
			dbFile = new File(basefolder,databaseName+"/sqlite.db3");
		}
		return dbFile;
	}

	private String getBaseDirectory() {
		return AppPrefs.getBaseFolder().getAbsolutePath();
	}
	
	/**
	 * Returns the cached handle when it is open and writable. Otherwise it opens the file
	 * read-write (or an in-memory database for a null name) and brings its version to
	 * DATABASE_VERSION inside one transaction. An exception during migration skips
	 * setTransactionSuccessful, so endTransaction rolls back and the file keeps its old version.
	 */
	synchronized SQLiteDatabase getWritableDatabase() {
		if (database != null && database.isOpen() && !database.isReadOnly()) {
			return database;  // The database is already open for business
		}
		if (initializing) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			initializing = true;
			if (databaseName == null) {
				db = SQLiteDatabase.create(null);
			} else {
				File file = getDatabaseFile();
				try {
					// OPEN_READWRITE without a create flag fails when the file is missing; the
					// exception is rethrown with the path added to its message.
					db = SQLiteDatabase.openDatabase(file.getAbsolutePath() , null , SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				} catch (SQLiteException e) {
					throw new SQLiteException("Could not open databse: "+file.getAbsolutePath()+". "+e.getMessage());
				}
			}
			final int version = db.getVersion();
			
			if (version != DATABASE_VERSION) {
				db.beginTransaction();
				try {
					if (version == 0) {
						createDatabase(db);
					} else {
						// A newer file is only logged. upgradeDatabase then matches none of its
						// version blocks, so only the orphan-waypoint cleanup runs and the stored
						// version is lowered to DATABASE_VERSION.
						if (version > DATABASE_VERSION) {
							Log.e(LOG_TAG, "Can't downgrade read-only database from version " +
									version + " to " + DATABASE_VERSION + ": " +
									db.getPath());
						}
						upgradeDatabase(db, version);
					}
					db.setVersion(DATABASE_VERSION);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			success = true;
			return db;
		} finally {
			initializing = false;
			if (success) {
				if (database != null)
					try { 
						database.close(); 
					} catch (Exception e) {}
				database=db;
			} else {
				if (db != null) db.close();
			}
		}		
	}	
	
	
	@SuppressLint("DefaultLocale")
	public void replaceDatabaseFile(String name, String oldName, String newName) {
		File olddb = new File(oldName);
		if (olddb.exists()) {
			File newdb = new File(newName);
			// close current database
			if (name.toLowerCase().contentEquals(databaseName.toLowerCase())) {
				close();
			}
			if (newdb.exists()) {
				newdb.delete();
			}
			olddb.renameTo(newdb);
		}
	}

	/**
	 * Prefers the cached handle, read-only or not, then a writable open through
	 * getWritableDatabase. Only when that throws SQLiteException for a named database does it open
	 * the file read-only, and then the file must already have DATABASE_VERSION, since a read-only
	 * handle cannot be migrated.
	 */
	synchronized SQLiteDatabase getReadableDatabase() {
		if (database != null && database.isOpen()) {
			return database;  // The database is already open for business
		}
		if (initializing) {
			throw new IllegalStateException("getReadableDatabase called recursively");
		}

		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
			if (databaseName == null) throw e;  // Can't open a temp database read-only!
			Log.e(LOG_TAG, "Couldn't open " + databaseName + " for writing (will try read-only):", e);
		}

		SQLiteDatabase db = null;
		try {
			initializing = true;
			File file = getDatabaseFile();
			db = SQLiteDatabase.openDatabase(file.getAbsolutePath() , null , SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (db.getVersion() != DATABASE_VERSION) {
				throw new SQLiteException("Can't upgrade read-only database from version " +
						db.getVersion() + " to " + DATABASE_VERSION + ": " + file.getAbsolutePath());
			}
			Log.w(LOG_TAG, "Opened " + databaseName + " in read-only mode");
			database = db;
			return database;
		} catch (SQLException e) {
			return null;
		} finally {
			initializing = false;
			// Closes a read-only handle that was opened but not stored, as happens after a version
			// mismatch.
			if (db != null && db != database) db.close();
		}
	}
	
	/**
	 * Closes and forgets the cached handle so the next getter opens a fresh one; a call made while
	 * a getter is opening a handle is rejected.
	 */
	synchronized void close() {
		if (initializing) throw new IllegalStateException("Closed during initialization");
		if (database != null && database.isOpen()) {
			database.close();
			database = null;
		}
	}

}
