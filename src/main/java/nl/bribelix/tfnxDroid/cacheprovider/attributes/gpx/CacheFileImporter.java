/*
 * Feeds a GPX file, or one entry of a zip archive, to an importer twice. A counting pass fills the
 * importer's waypointCount, that total goes to progress.startFile, and a freshly opened stream
 * then drives the import. A file that does not exist is skipped without error, and an IOException
 * raised while closing a stream is printed rather than thrown.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class CacheFileImporter {


	private void importStream(
			InputStream inputStream, 
			SQLiteDatabase database, 
			AbstractGpxImporter importer, 
			PqImporter.ImportProgress progress) {
		try {
			importer.importGpx(inputStream, database, progress);
			inputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	private void countStream(
			InputStream inputStream, 
			AbstractGpxImporter importer) {
		try {
			importer.countWaypoints(inputStream);
			inputStream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	public void importFile(
			File theFile,
			SQLiteDatabase database, 
			AbstractGpxImporter importer,
			PqImporter.ImportProgress progress)
			throws FileNotFoundException {
		if (theFile.exists()) {
			countStream(new FileInputStream(theFile), importer);
			progress.startFile(importer.waypointCount);
			// A second stream is needed because the counting pass read the first one to its end.
			importStream(new FileInputStream(theFile), database, importer, progress);
		}
	}
	
	public void importZipEntry(
			File theFile, 
			String theEntry,
			SQLiteDatabase database,
			AbstractGpxImporter importer,
			PqImporter.ImportProgress progress) 
			throws IOException {
		if (theFile.exists()) {
			ZipFile zipFile = new ZipFile(theFile);
			ZipEntry entry = zipFile.getEntry(theEntry);
			countStream(zipFile.getInputStream(entry), importer);
			progress.startFile(importer.waypointCount);
			// getInputStream is called again for the same entry because the count pass consumed
			// its stream.
			importStream(zipFile.getInputStream(entry), database, importer, progress);
			zipFile.close();
		}
	}
}
