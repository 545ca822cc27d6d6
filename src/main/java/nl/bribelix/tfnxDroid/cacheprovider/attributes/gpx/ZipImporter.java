/*
 * Imports one given zip on its own thread, using the same two steps PqImporter runs per file. The
 * name.gpx entry goes through GpxVersionParser(0), then name-wpts.gpx goes through
 * GpxWaypointImporter, with the base name taken from the first entry. The zip itself is left on
 * disk. Progress goes through this task's ImportProgress methods to the static
 * CacheProvider.handler, and finish, in the finally block, reports the end and clears that
 * handler.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

public class ZipImporter {

	public static class ZipImportTask extends Thread implements PqImporter.ImportProgress {

		private Context context;
		private SQLiteDatabase database;
		private int count = 0;
		private File file;

		public ZipImportTask(Context context, File file, SQLiteDatabase database) {
			this.context = context;
			this.database = database;
			this.file = file;
		}

		/**
		 * Both "X.gpx" and "X-wpts.gpx" reduce to "X", so the first entry can be either file.
		 * Returns null on an IOException or an empty zip, and run then imports nothing.
		 */
		private String readZipName(File file) {
			String name = null;
			try {
	            ZipFile nameFile = new ZipFile(file);
	   			// An empty archive throws NoSuchElementException, which is caught like an
	   			// IOException, so run imports nothing.
	   			ZipEntry entry = nameFile.entries().nextElement();
	            name = entry.getName().replace(".gpx","").replace("-wpts","");
	            nameFile.close();
			} catch (IOException | NoSuchElementException e) {
				e.printStackTrace();
			}
			return name;
		}

		private void startWaypoints() {
			// Resets the count so the waypoint records start from zero, then sends message 4.
			count = 0;
			if (CacheProvider.handler!=null) {
				Message msg = CacheProvider.handler.obtainMessage(4);
				CacheProvider.handler.sendMessage(msg);
			}
		}

		@Override
		public void increment() {
			count++;
			// Every fifth record sends message 6 with the count in arg1; after 7 increments only
			// count 5 has been sent.
			if (count%5==0 && CacheProvider.handler!=null) {
				Message msg = CacheProvider.handler.obtainMessage(6, count,0);
				CacheProvider.handler.sendMessage(msg);
			}
		}

		@Override
		public void startFile(int cacheCount) {
			count = 0;
			if (CacheProvider.handler!=null) {
				Message msg = CacheProvider.handler.obtainMessage(5, cacheCount,0);
				CacheProvider.handler.sendMessage(msg);
			}
		}

		@Override
		public int getCount() {
			return count;
		}

		protected void finish() {
			if (CacheProvider.handler!=null) {
				Message msg = CacheProvider.handler.obtainMessage(7);
				CacheProvider.handler.sendMessage(msg);
				context.getContentResolver().notifyChange(CacheProvider.cachesUri, null);
				// Nulled only when a handler was present; with no handler, no end message or
				// change notification is sent.
				CacheProvider.handler = null;
				database = null;
			}
		}

		@Override
		public void run() {
			setName("ZIPImportThread");
			try {
				CacheFileImporter cacheImporter = new CacheFileImporter();

				String name = readZipName(file);
				if (name!=null) {

					try {
						cacheImporter.importZipEntry(file,name+".gpx",database,new GpxVersionParser(0),this);
						// Runs only if the cache entry imported without an exception. A failure in
						// either entry is printed, and run still reaches finish.
						startWaypoints();
						cacheImporter.importZipEntry(file,name+"-wpts.gpx",database,new GpxWaypointImporter(),this);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} finally {
				finish();
			}

			
		}

	}
	
	
	
}
