/*
 * Runs an XML import into SQLite. A subclass prepares the database and supplies the root element
 * whose handlers do the writing, and parse drives the SAX parse inside one transaction.
 */
package nl.bribelix.tfnxDroid.cacheprovider.geocachexml;

import android.database.sqlite.SQLiteDatabase;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;

abstract class GpxImporter implements RootElementProvider {

    /**
     * Parses the XML stream into the database within a single transaction.
     */
    public void parse(InputStream inputStream, SQLiteDatabase db,
                      boolean isUpdate) {

        // Called before beginTransaction, so whatever it does lies outside the transaction and is
        // not rolled back when the parse fails.
        prepareDatabase(db, isUpdate);

        db.beginTransaction();

        RootElement root = createRootElement();

        try {

            Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();

            throw new RuntimeException(e);
        } finally {

            // Without setTransactionSuccessful, endTransaction rolls back every row written during
            // the parse.
            db.endTransaction();

        }

    }

}
