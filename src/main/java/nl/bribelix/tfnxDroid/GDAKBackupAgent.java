/*
 * Registers two backup helpers, one for the app's default shared preferences file and one for the
 * GsakAppDB database file. It runs the framework's backup and restore passes while holding
 * ContentCache.lock, so neither pass overlaps any other code synchronized on that lock.
 */
package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

@SuppressLint("NewApi")
public class GDAKBackupAgent extends BackupAgentHelper {

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		synchronized(ContentCache.lock) {
			super.onBackup(oldState, data, newState);
		}
	}

	@Override
	public void onCreate() {
	    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "nl.bribelix.tfnxDroid_preferences");
	    // Restore hands each stored entity to the helper added under the same key, so renaming
	    // "prefs" or "db" would leave earlier backups without a matching helper.
	    addHelper("prefs", helper);
	    DatabaseBackupHelper db = new DatabaseBackupHelper(this); 
	    addHelper("db", db);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		synchronized(ContentCache.lock) {
			super.onRestore(data, appVersionCode, newState);
		}
	}

    /**
     * Backs up the "GsakAppDB" database as one whole file. FileBackupHelper takes names relative
     * to the files folder, so the name steps up from there to the databases folder.
     */
    public class DatabaseBackupHelper extends FileBackupHelper {
    	public DatabaseBackupHelper(Context ctxt) {
    		super(ctxt, "../databases/GsakAppDB");
    	}
	}
}
