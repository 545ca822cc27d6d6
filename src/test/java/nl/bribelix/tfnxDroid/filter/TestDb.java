package nl.bribelix.tfnxDroid.filter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nl.bribelix.tfnxDroid.testing.TestApp;

/**
 * A small in-memory caches table with the columns the filters and sorts name, and the reset of the
 * statics an earlier test leaves (Robolectric keeps the app's statics) for a test's second start.
 */
public final class TestDb {

	private TestDb() {
	}

	public static void resetPrefs() {
		TestApp.resetStatics();
	}

	public static SQLiteDatabase create() {
		final SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Caches (Code text default '' not null, Name text default '' not null,"
				+ " CacheType text default 'T' not null, Container text default 'Unknown' not null,"
				+ " Difficulty real default 1.0 not null, Terrain real default 1.0 not null,"
				+ " Found integer default 0 not null, IsOwner integer default 0 not null,"
				+ " HasCorrected integer default 0 not null, UserFlag integer default 0 not null,"
				+ " Status text default 'A' not null, FavPoints integer default 0 not null,"
				+ " Latitude text default '0.0' not null, Longitude text default '0.0' not null,"
				+ " Created text default '' not null, LastGPXDate text default '' not null)");
		db.execSQL("CREATE TABLE Logs (lParent not null, lLogId integer, lType)");
		return db;
	}

	/**
	 * Adds a cache with defaults except for the given column/value pairs.
	 */
	public static void add(final SQLiteDatabase db, final String code, final Object... columnsAndValues) {
		final StringBuilder names = new StringBuilder("Code");
		final StringBuilder marks = new StringBuilder("?");
		final List<Object> args = new ArrayList<Object>();
		args.add(code);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			names.append(", ").append(columnsAndValues[i]);
			marks.append(", ?");
			args.add(columnsAndValues[i + 1]);
		}
		db.execSQL("INSERT INTO Caches (" + names + ") VALUES (" + marks + ")", args.toArray());
	}

	/**
	 * @return the codes of the caches the where clause keeps, in the given order (or by code)
	 */
	public static List<String> codes(final SQLiteDatabase db, final String where, final String orderBy) {
		final List<String> result = new ArrayList<String>();
		final Cursor c = db.query("Caches", new String[] { "Code" }, where, null, null, null, orderBy == null ? "Code" : orderBy);
		while (c.moveToNext())
			result.add(c.getString(0));
		c.close();
		return result;
	}
}
