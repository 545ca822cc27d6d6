package nl.bribelix.tfnxDroid;

import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.testing.TestCaches;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class I8TmpTest {
	@Before
	public void setUp() throws Exception {
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
	}

	static void idle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
	}

	static void dump(String q) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(q), null, null, null, null);
		System.out.println(q + ": " + DatabaseUtils.dumpCursorToString(c));
		c.close();
	}

	static long id(String code) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CacheProvider.cachesUri, new String[] { "RowId as _id", "CacheType", "IsOwner", "Found", "OwnerName" }, "Code=?", new String[] { code }, null);
		c.moveToFirst();
		System.out.println(DatabaseUtils.dumpCurrentRowToString(c));
		long r = c.getLong(0);
		c.close();
		return r;
	}

	@Test
	public void write() throws Exception {
		long id = id("GC1001");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CacheViewerMain.class).setData(ContentUris.withAppendedId(CacheProvider.cachesUri, id));
		CacheViewerMain viewer = Robolectric.buildActivity(CacheViewerMain.class, i).setup().get();
		idle();
		System.out.println("handled " + viewer.onOptionsItemSelected(new RoboMenuItem(R.id.logVisit)));
		Intent next = shadowOf(viewer).getNextStartedActivity();
		System.out.println("next " + next + " " + next.getExtras());
		System.out.println("finds before " + AppPrefs.getFindStats().first);
		LogVisitActivity a = Robolectric.buildActivity(LogVisitActivity.class, next).setup().get();
		Spinner type = (Spinner) a.findViewById(R.id.spinnerType);
		System.out.println("types " + type.getAdapter().getCount() + " " + type.getSelectedItem());
		a.findViewById(R.id.btnDate).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(2021, 2, 14);
		d.onClick(d, DialogInterface.BUTTON_POSITIVE);
		((EditText) a.findViewById(R.id.editComment)).setText("TFTC");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.save_log));
		Thread.sleep(500);
		dump("content://nl.bribelix.tfnxDroid.contentprovider/logs");
		id("GC1001");
		System.out.println("finds after " + AppPrefs.getFindStats().first);
		LogVisitActivity b = Robolectric.buildActivity(LogVisitActivity.class, next).setup().get();
		idle();
		System.out.println("reused text " + ((EditText) b.findViewById(R.id.editComment)).getText());
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		System.out.println("dialog " + ShadowDialog.getLatestDialog());
	}
}
