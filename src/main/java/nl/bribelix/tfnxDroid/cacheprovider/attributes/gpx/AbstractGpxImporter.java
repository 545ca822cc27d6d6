/*
 * Reads a GPX stream in two SAX passes whose roots subclasses supply. countWaypoints only tallies
 * waypointCount, while importGpx calls prepare, turns off synchronous writes, switches to
 * write-ahead logging and parses inside a transaction. On a parse error the open transaction is
 * ended without being marked successful and the error is rethrown unchecked.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx;

import android.database.sqlite.SQLiteDatabase;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;

public abstract class AbstractGpxImporter implements GpxImporter {
	/**
	 * Neither this class nor GpxVersionParser resets it, so counts add up across calls on one
	 * instance.
	 */
	int waypointCount = 0;
	
	public void importGpx(InputStream inputStream, SQLiteDatabase database, PqImporter.ImportProgress progress) 
	{
		prepare(database, progress);
		
		database.execSQL("PRAGMA synchronous = OFF");
		database.rawQuery("PRAGMA journal_mode=WAL", null).close();
		
		//******* markers loading to DB. ********
		database.beginTransaction();

		final RootElement importRoot = createImportRoot();
		try {
			Xml.parse(inputStream, Xml.Encoding.UTF_8, importRoot.getContentHandler());
		} catch (Exception e) {
			// rolls back the open part, so the failed import leaves no transaction behind
			database.endTransaction();
			throw new RuntimeException(e);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
		
	}
	
	public void countWaypoints(InputStream inputStream)
	{
		final RootElement countRoot = createCountRoot();
		try {
			Xml.parse(inputStream, Xml.Encoding.UTF_8, countRoot.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
