/*
 * Merges one imported waypoint at a time into Waypoints and WayMemo without overwriting what the
 * user made. The caller sets the public fields and calls setDate, then write. write runs four
 * statements in order: update an imported waypoint, insert it if absent, update its memo, and
 * insert the memo if absent. Rows with cByUser = 1 are skipped by the first update, and their
 * memos are shielded by the not-exists check in the memo update. Fields are not reset between
 * writes, so a value not set for the next waypoint keeps the previous one.
 */
package nl.bribelix.tfnxDroid.cacheprovider.geocachexml;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WaypointWriter extends RecordWriter {

    /**
     * Per-instance formats, so each writer parses with its own copy; dateTimeFormat uses the
     * default locale and dateFormat uses Locale.US.
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.US);
    public String parentCode;
    public String code;
    public String name;
    public String type;
    public double latitude;
    public double longitude;
    public String comment;
    /**
     * Defaults to empty because write always binds it with bindString.
     */
    String url = "";
    /**
     * Parsed with its time of day, but write stores only yyyy-MM-dd. It carries over to later
     * writes until setDate is called again.
     */
    private Date date;
    private final SQLiteStatement updateWaypointStatement;
    private final SQLiteStatement updateMemoStatement;
    private final SQLiteStatement insertMemoStatement;

    public WaypointWriter(SQLiteDatabase database) {

        super(database, false);

        updateWaypointStatement = database.compileStatement("update Waypoints set cName=?, cType=?, "
                + "cLat=?, cLon=?, cDate=? where CParent = ? and cCode = ? and cByUser = 0");

        // The subquery repeats parent and code, so positions 5 and 6 must be bound to the same
        // values as 3 and 4.
        updateMemoStatement = database.compileStatement("update WayMemo set cComment=?,cUrl=? where CParent = ? and cCode = ? "
                + "and not exists (select * from Waypoints where CParent = ? and cCode = ? and cByUser = 1)");

        insertMemoStatement = database.compileStatement("insert or ignore into WayMemo "
                + "(cParent,cCode,cComment,cUrl)"
                + "values (?,?,?,?)");

    }

    @Override
    public String sql() {

        // New rows always get cByUser = 0, which is the value the waypoint update filters on.
        return "insert or ignore into Waypoints (cParent, cCode, cName, cType, "
                + "cLat, cLon, cDate, cByUser)"
                + "Values(?,?,?,?,?,?,?,0);";

    }

    public void setDate(String text) {
        try {
            // On a parse failure date is null, and write stores an empty string.
            date = dateTimeFormat.parse(text);
        } catch (ParseException e) {
            // The failure is logged but not thrown, so one bad date does not stop the write.
            e.printStackTrace();
            date = null;
        }
    }

    public void write() {

        // updates an existing waypoint unless it was created by the user.

        updateWaypointStatement.bindString(1, name);
        updateWaypointStatement.bindString(2, type);
        updateWaypointStatement.bindDouble(3, latitude);
        updateWaypointStatement.bindDouble(4, longitude);
        updateWaypointStatement.bindString(5, date == null ? "" : dateFormat.format(date));
        updateWaypointStatement.bindString(6, parentCode);
        updateWaypointStatement.bindString(7, code);

        updateWaypointStatement.execute();

        // inserts the waypoint if it does not exist yet.

        statement.bindString(1, parentCode);
        statement.bindString(2, code);
        statement.bindString(3, name);
        statement.bindString(4, type);
        statement.bindDouble(5, latitude);
        statement.bindDouble(6, longitude);
        statement.bindString(7, date == null ? "" : dateFormat.format(date));

        statement.execute();

        // the memo is updated unless the user created the waypoint; the insert adds it when missing.

        updateMemoStatement.bindString(1, comment);
        updateMemoStatement.bindString(2, url);
        updateMemoStatement.bindString(3, parentCode);
        updateMemoStatement.bindString(4, code);
        updateMemoStatement.bindString(5, parentCode);
        updateMemoStatement.bindString(6, code);

        updateMemoStatement.execute();

        // Runs after the memo update; for a new waypoint that update matches nothing, and this
        // insert supplies the memo.
        insertMemoStatement.bindString(1, parentCode);
        insertMemoStatement.bindString(2, code);
        insertMemoStatement.bindString(3, comment);
        insertMemoStatement.bindString(4, url);

        insertMemoStatement.execute();
    }

}
