/*
 * Base for writers that own one compiled statement built from their own sql() text.
 */
package nl.bribelix.tfnxDroid.cacheprovider.geocachexml;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public abstract class RecordWriter implements SqlSource {

    final boolean updateMode;

    protected final SQLiteStatement statement;


    protected RecordWriter(SQLiteDatabase database, boolean updateMode) {

        // Assigned before sql() runs so that subclasses can branch on it; sql() is called before
        // any subclass field is initialized.
        this.updateMode = updateMode;
     
        statement = database.compileStatement(sql());

    }


}
