/*
 * Writes one log per write call into two tables, both with replace: the header goes into Logs and
 * the text into LogMemo, keyed by parent and logId. setDateTime must run before write, since date
 * and time start null and are bound as strings.
 */
package nl.bribelix.tfnxDroid.cacheprovider.geocachexml;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class LogWriter extends RecordWriter {

    public String by;
    public String type;
    public String text;
    public long logId;
    public String parent;
    String ownerId;
    String latitude;
    String longitude;
    public boolean encoded;
    private String date;
    private String time;
    private final SQLiteStatement memoStatement;

    public LogWriter(SQLiteDatabase database) {

        super(database, false);

        // Defaults so a log without coordinates binds empty strings instead of null.
        latitude = "";
        longitude = "";

        // There is no column list, so the values are bound in order as parent, log id and text.
        memoStatement = database.compileStatement("REPLACE INTO LogMemo VALUES(?,?,?);");

    }

    @Override
    public String sql() {

        return "replace into Logs "
                + "(lParent,lLogId, lType, lBy, lownerid, lDate, lTime, lLat, lLon, lEncoded) "
                + "Values(?,?,?,?,?,?,?,?,?,?)";
    }

    public void setDateTime(String value) {

        // Splits at each T: a value shaped like yyyy-MM-ddTHH:mm:ssZ gives date yyyy-MM-dd and
        // time HH:mm:ssZ, keeping any zone suffix. A value with no T yields a single part, and
        // reading parts[1] then throws.
        String[] parts = value.split("T");

        date = parts[0];
        time = parts[1];

    }

    public void write() {

        statement.bindString(1, parent);
        statement.bindLong(2, logId);
        statement.bindString(3, type);
        statement.bindString(4, by);
        statement.bindString(5, ownerId);
        statement.bindString(6, date);
        statement.bindString(7, time);
        statement.bindString(8, latitude);
        statement.bindString(9, longitude);
        statement.bindLong(10, encoded ? 1 : 0);

        statement.execute();

        memoStatement.bindString(1, parent);
        memoStatement.bindLong(2, logId);
        memoStatement.bindString(3, text);

        memoStatement.execute();

    }

}
