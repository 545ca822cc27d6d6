/*
 * The hooks GpxImporter.parse calls: prepareDatabase before the transaction starts, then
 * createRootElement for the parser.
 */
package nl.bribelix.tfnxDroid.cacheprovider.geocachexml;

import android.database.sqlite.SQLiteDatabase;
import android.sax.RootElement;

interface RootElementProvider {

    void prepareDatabase(SQLiteDatabase db, boolean isUpdate);
    RootElement createRootElement();

}
