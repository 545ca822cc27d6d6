/*
 * Imports one GPX file on its own thread through CacheFileImporter into the given database. run
 * parses it with GpxVersionParser(0) and, only if that throws, parses it again with
 * GpxVersionParser(1). A second failure is printed and ignored. The task serves as the
 * ImportProgress, so the importer's startFile and increment calls become messages on the static
 * CacheProvider.handler. finish, called from the finally block, ends the reporting.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import java.io.File;

import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

public class GpxFileImporter {

	public static class GpxImportTask extends Thread implements PqImporter.ImportProgress {

		private Context context;
		private SQLiteDatabase database;
		private int count = 0;
		private File file;

		public GpxImportTask(Context context, File file, SQLiteDatabase database) {
			this.context = context;
			this.database = database;
			this.file = file;
		}

		@Override
		public void increment() {
			count++;
			// Only every fifth record sends message 6, with the running count in arg1. For
			// example, 12 increments send counts 5 and 10, and getCount then returns 12.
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
				CacheProvider.handler = null;
				database = null;
			}
		}

		@Override
		public void run() {
			setName("GPXImportThread");
			try {
				CacheFileImporter cacheImporter = new CacheFileImporter();

				try {
					cacheImporter.importFile(file,database,new GpxVersionParser(0),this);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						cacheImporter.importFile(file,database,new GpxVersionParser(1),this);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			} finally {
				finish();
			}
			
		}

	}
	
	
	
}
