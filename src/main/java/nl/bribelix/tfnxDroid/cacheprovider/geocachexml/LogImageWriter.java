/*
 * Stores images attached to logs in LogImages. The caller sets the fields and calls write, which
 * runs a six-value replace. delete is keyed by logId, not code, so it clears every image of one
 * log.
 */
package nl.bribelix.tfnxDroid.cacheprovider.geocachexml;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class LogImageWriter extends RecordWriter {

    String code;
    long logId;
    String name;
    String description;
    String guid;
    String image;

    private final SQLiteStatement deleteStatement;


    LogImageWriter(SQLiteDatabase database) {

        super(database, false);
            deleteStatement = database.compileStatement("delete from LogImages where iLogid = ?");
    }

    @Override
    public String sql() {

        return "replace INTO LogImages(iCode, iLogid ,iName, " +
                "iDescription, iGuid, iImage) " +
                "VALUES (?,?,?,?,?,?);";
    }

    public void write() {

        statement.bindString(1, code);
        // logId goes in as an integer and the other five as strings, each of which must be
        // non-null because bindString rejects null.
        statement.bindLong(2, logId);
        statement.bindString(3, name);
        statement.bindString(4, description);
        statement.bindString(5, guid);
        statement.bindString(6, image);

        statement.execute();

    }

    public void delete() {

        deleteStatement.bindLong(1, logId);
        deleteStatement.execute();

    }

}
