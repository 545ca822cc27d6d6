/*
 * Hooks a GPX importer supplies: setup before the import, and SAX roots for the counting and
 * import passes.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx;

import android.database.sqlite.SQLiteDatabase;
import android.sax.RootElement;

interface GpxImporter {
	public void prepare(SQLiteDatabase database, PqImporter.ImportProgress progress);
	public RootElement createCountRoot();
	public RootElement createImportRoot();
}
