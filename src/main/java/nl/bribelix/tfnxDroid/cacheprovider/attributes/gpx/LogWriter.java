/*
 * Writes one geocache log per save call. The public fields, plus the date given through setDate,
 * are bound into a REPLACE INTO Logs and a REPLACE INTO LogMemo.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.cacheprovider.geocachexml.RecordWriter;

public class LogWriter extends RecordWriter {

	private final SQLiteStatement memoStatement;
	/**
	 * Defaults to -1; save turns a null into an empty string before binding it.
	 */
	String ownerId = "-1";

	public long logId;
	public boolean encoded;
	public String type;
	public String author;
	public String memo;
	public String cacheCode;
	private Date date;
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	public LogWriter(SQLiteDatabase database) {
		super(database, false);
		memoStatement = database
				.compileStatement("REPLACE INTO LogMemo VALUES(?,?,?);");
	}

	@Override
	public String sql() {
		return "replace into Logs (lParent,lLogId, lType, lBy, lownerid, lDate, lLat, lLon, lEncoded) Values(?,?,?,?,?,?,?,?,?)";
	}

	public void setDate(String dateString) {
		try {
			// A date that ContentCache cannot parse becomes an unchecked exception, which ends
			// whatever parse called this.
			date = ContentCache.parseDate(dateString.trim());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public void save() {
		if (ownerId == null)
			ownerId = "";
		statement.bindString(1, cacheCode);
		statement.bindLong(2, logId);
		statement.bindString(3, type);
		statement.bindString(4, author);
		statement.bindString(5, ownerId);
		// setDate must have run before save; the stored text follows the yyyy-MM-dd HH:mm:ss
		// pattern in Locale.US.
		statement.bindString(6, DATE_FORMAT.format(date));
		// The latitude and longitude columns always get empty strings.
		statement.bindString(7, "");
		statement.bindString(8, "");
		statement.bindLong(9, encoded ? 1 : 0);
		statement.execute();

		memoStatement.bindString(1, cacheCode);
		memoStatement.bindLong(2, logId);
		memoStatement.bindString(3, memo);
		memoStatement.execute();
	}
}
