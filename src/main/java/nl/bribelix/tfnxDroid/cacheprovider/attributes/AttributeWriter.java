/*
 * Writes rows to the Attributes table through an insert and a delete statement compiled once per
 * writer. A caller sets code, id and inc and calls insert, or sets code and calls delete to drop
 * every row with that code.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class AttributeWriter {

    public String code;

    public int id;

    public boolean inc;

    private final SQLiteStatement deleteStatement;

    private final SQLiteStatement insertStatement;


    public AttributeWriter(SQLiteDatabase database) {

        insertStatement = database.compileStatement("insert into Attributes (aCode, aId, aInc) Values(?, ?, ?)");
        deleteStatement = database.compileStatement("delete from attributes where aCode = ?");

    }

    public void insert() {

        insertStatement.bindString(1, code);
        insertStatement.bindLong(2, id);
        // The boolean is stored as 1 or 0.
        insertStatement.bindLong(3, inc ? 1 : 0);
        insertStatement.execute();

    }

    public void delete() {

        deleteStatement.bindString(1, code);
        deleteStatement.execute();

    }

}
