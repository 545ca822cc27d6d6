/*
 * Runs a full backup and restore of the agent under Robolectric. The shadow replaces the
 * platform's native file copy: on backup each existing file becomes one entity in the output, and
 * on restore each entity is written back to its file. The test stores a preference and a database
 * row, backs up, and deletes both files. It then feeds the captured entities back as restore input
 * and expects both files back byte for byte.
 */
package nl.bribelix.tfnxDroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.content.ContentValues;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;

/**
 * Backup and restore (issue 10, job 3): Android's backup calls the agent, whose helpers save the
 * app's preferences and its GsakAppDB and write them back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GDAKBackupAgentTest.ShadowFileBackupHelperBase.class)
public class GDAKBackupAgentTest {

	/**
	 * The file copying that the platform does in native code: backup writes each file that exists
	 * as one entity under its key, restore writes an entity's data to its file.
	 */
	@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
	public static class ShadowFileBackupHelperBase {
		/**
		 * Writes one entity per file, keyed by the entry of keys at the same index. A file that
		 * does not exist is skipped and gets no entity. Old and new state are not used, so every
		 * run backs up every file.
		 */
		@Implementation
		protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
				ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
			for (int i = 0; i < files.length; i++) {
				File file = new File(files[i]);
				if (file.exists()) {
					byte[] bytes = Files.readAllBytes(file.toPath());
					data.writeEntityHeader(keys[i], bytes.length);
					data.writeEntityData(bytes, bytes.length);
				}
			}
		}

		/**
		 * Creates the parent folders first, since restore can run after files and folders were
		 * deleted. It then reads exactly in.size() bytes, replaces the file and reports success
		 * with true.
		 */
		@Implementation
		protected boolean writeFile(File file, BackupDataInputStream in) throws IOException {
			file.getParentFile().mkdirs();
			byte[] bytes = new byte[in.size()];
			new DataInputStream(in).readFully(bytes);
			Files.write(file.toPath(), bytes);
			return true;
		}
	}

	@Test
	public void savesAndRestoresThePreferencesAndTheDatabase() throws Exception {
		TestDb.resetPrefs();
		Context app = RuntimeEnvironment.getApplication();
		AppPrefs.putString("default_nav_preference", "Waze");
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		ContentValues formula = new ContentValues();
		formula.put("cParent", "GC1002");
		formula.put("cCode", "S11002");
		formula.put("flat", "N 52 02.000");
		formula.put("flon", "E 4 24.000");
		// Inserting a formula through the provider gives the database file content to compare
		// after the restore.
		app.getContentResolver().insert(CacheProvider.formulasUri, formula);

		GDAKBackupAgent agent = BackupAgentController.of(new GDAKBackupAgent()).create().get();
		BackupDataOutput backup = BackupDataOutputFactory.newInstance();
		ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getCacheDir(), "state"),
				ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		// A null old state is passed, as on a first backup.
		agent.onBackup(null, backup, state);

		File prefs = new File(app.getDataDir(), "shared_prefs/nl.bribelix.tfnxDroid_preferences.xml");
		File db = app.getDatabasePath("GsakAppDB");
		byte[] savedPrefs = Files.readAllBytes(prefs.toPath());
		byte[] savedDb = Files.readAllBytes(db.toPath());
		assertTrue(new String(savedPrefs, StandardCharsets.UTF_8).contains("Waze"));
		// Both files are deleted so that only the restore can bring them back.
		assertTrue(prefs.delete() && db.delete());

		BackupDataInputBuilder restore = BackupDataInputBuilder.newBuilder();
		for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(backup)).getEntities()) {
			restore.addEntity(entity);
		}
		// The entities are fed back in the order they were written, and 1 is the app version given
		// to the agent.
		agent.onRestore(restore.build(), 1, state);
		assertArrayEquals(savedPrefs, Files.readAllBytes(prefs.toPath()));
		assertArrayEquals(savedDb, Files.readAllBytes(db.toPath()));
	}
}
