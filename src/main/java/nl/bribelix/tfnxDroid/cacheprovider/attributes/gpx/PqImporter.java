/*
 * Imports each .zip in the pqs folder under AppPrefs.getBaseFolder() on its own thread, oldest
 * modification time first. For every zip, run derives a base name from the first entry, imports
 * name.gpx through GpxVersionParser(0), then imports name-wpts.gpx through GpxWaypointImporter,
 * and finally deletes the zip. The task is the ImportProgress for both imports, and each stage is
 * reported as a numbered message on the static CacheProvider.handler. finish runs on every exit
 * path: it sends message 7, signals a change on cachesUri and clears that handler.
 */
package nl.bribelix.tfnxDroid.cacheprovider.attributes.gpx;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

public class PqImporter {

	/**
	 * Callback shared by the importers. startFile takes the record count passed for a file,
	 * GpxWaypointImporter calls increment once per saved waypoint, and getCount returns the
	 * records since the last reset.
	 */
	public static interface ImportProgress {
		void increment();
		void startFile(int cacheCount);
		int getCount();
	}

	public static class PqImportTask extends Thread implements ImportProgress {

		private Context context;
		private SQLiteDatabase database;
		private int count = 0;

		public PqImportTask(Context context, SQLiteDatabase database) {
			this.context = context;
			this.database = database;
		}

		/**
		 * Takes the base name from the first zip entry. Both "X.gpx" and "X-wpts.gpx" give "X", so
		 * entry order does not matter. On an IOException or an empty zip it returns null, and the
		 * caller then skips the import.
		 */
		private String readZipName(File file) {
			String name = null;
			try {
                ZipFile nameFile = new ZipFile(file);
   			    ZipEntry entry = nameFile.entries().nextElement();
                name = entry.getName().replace(".gpx","").replace("-wpts","");
                nameFile.close();
			} catch (IOException | NoSuchElementException e) {
				e.printStackTrace();
			}
			return name;
		}

		private void notifyFileName(String fileName) {
			count = 0;
			if (CacheProvider.handler!=null) {
				Message msg = CacheProvider.handler.obtainMessage(1);
				Bundle b = new Bundle();
				b.putString("name", fileName);
				msg.setData(b);
				CacheProvider.handler.sendMessage(msg);
			}
		}

		private void startTotal(int fileCount) {
			count = 0;
			if (CacheProvider.handler!=null) {
				Message msg = CacheProvider.handler.obtainMessage(2, fileCount,0);
				CacheProvider.handler.sendMessage(msg);
			}
		}

		private void finishFile() {
			count = 0;
			if (CacheProvider.handler!=null) {
				Message msg = CacheProvider.handler.obtainMessage(3);
				CacheProvider.handler.sendMessage(msg);
			}
		}

		private void startWaypoints() {
			count = 0;
			if (CacheProvider.handler!=null) {
				Message msg = CacheProvider.handler.obtainMessage(4);
				CacheProvider.handler.sendMessage(msg);
			}
		}

		@Override
		public void increment() {
			count++;
			// Only every fifth record is reported, as message 6 with the count in arg1: 12
			// increments send counts 5 and 10.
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
				// Once cleared, the shared handler stays null, so later messages from any task are
				// dropped until it is set again. If the handler was already null, the change
				// notification is skipped as well.
				CacheProvider.handler = null;
				database = null;
			}
		}

		@Override
		public void run() {
			setName("PQImportThread");
			File directory = new File(AppPrefs.getBaseFolder(),"pqs");
			if (!directory.exists()) {
				finish();
				return;
			}

			List<File> files;
			try {
				files = Arrays.asList(directory.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return file.getName().endsWith(".zip");
					}
				}));
			} catch (NullPointerException e) { // listFiles returns null when the folder can't be read
				finish();
				return;
			}
			// Sorting by ascending lastModified means the oldest zip is imported first.
			Collections.sort(files, new Comparator<File>() {
				private int compareModified(File lhs, File rhs) {
					return Long.compare(lhs.lastModified(), rhs.lastModified());
				}

				@Override
				public int compare(File lhs, File rhs) {
					return compareModified(lhs, rhs);
				}
			});

			startTotal(files.size());
			try {
				CacheFileImporter cacheImporter = new CacheFileImporter();

				for (File file:files) {
					String fileName = file.getName();
					// Drops the four-character .zip suffix, so week1.zip is shown as week1.
					notifyFileName(fileName.substring(0,fileName.length()-4));

					String name = readZipName(file);
					if (name!=null) {

						try {
							cacheImporter.importZipEntry(file,name+".gpx",database,new GpxVersionParser(0),this);
							startWaypoints();
							// Reached only when the cache entry imported without throwing; any
							// exception skips the waypoint entry for this zip.
							cacheImporter.importZipEntry(file,name+"-wpts.gpx",database,new GpxWaypointImporter(),this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}

					finishFile();
					// The zip is deleted whether or not a name was found and whether or not its
					// import succeeded.
					file.delete();
				}
			} finally {
				finish();
			}
		}
		
	}
	
	
}
