/*
 * Stores cache images in CacheImages. The caller sets the five fields and calls write, which runs
 * a replace so a row conflicting on a unique key is replaced rather than rejected. Alternatively
 * the caller sets code and calls delete to clear every image of that cache.
 */
package nl.bribelix.tfnxDroid.cacheprovider.geocachexml;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class ImageWriter extends RecordWriter {

    String code;
    String name;
    String description;
    String guid;
    String image;

    private final SQLiteStatement deleteStatement;


    ImageWriter(SQLiteDatabase database) {

        // Always false, since sql() here does not depend on the mode.
        super(database, false);

        deleteStatement = database.compileStatement("delete from CacheImages where iCode = ?");
    }

    @Override
    public String sql() {

        return "replace INTO CacheImages(iCode, iName , " +
                "iDescription, iGuid, iImage) " +
                "VALUES (?,?,?,?,?);";
    }

    public void write() {

        statement.bindString(1, code);
        statement.bindString(2, name);
        statement.bindString(3, description);
        statement.bindString(4, guid);
        statement.bindString(5, image);

        statement.execute();

    }

    public void delete() {

        deleteStatement.bindString(1, code);
        deleteStatement.execute();

    }

}
