package nl.bribelix.tfnxDroid.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;

/**
 * The stand-in web service (stubs/liveapi/server.py) on a free port, with the settings api_url and
 * api_login_url pointed at it and alice (token ALICE) signed in; ApiCall, alerts, the database.
 */
public class LiveApi implements AutoCloseable {

	public final String base;
	private final Process server;

	public LiveApi() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/liveapi/server.py", "--data", "stubs/liveapi/data", "--host", "127.0.0.1",
				"--port", "" + port, "--token", "alice=ALICE").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		server.getInputStream().read(); // it prints its address once it listens
		base = "http://127.0.0.1:" + port + "/";
		AppPrefs.putString("api_url", base + "LiveV6/Geocaching.svc/");
		AppPrefs.putString("api_login_url", base + "signin");
		signIn("ALICE", "alice", 3);
		// the client allows 30 requests a minute, counted over all tests in this JVM
		Field count = GroundspeakApi.class.getDeclaredField("requestCount");
		count.setAccessible(true);
		count.setLong(null, 0);
	}

	@Override
	public void close() {
		server.destroy();
	}

	public static void signIn(String token, String name, int memberType) {
		AppPrefs.putString("token", token);
		AppPrefs.putString("GC_NAME", name);
		AppPrefs.putInt("GC_TYPE", memberType);
	}

	/** Waits (at most 15 s) for the condition while the main looper runs, and fails if it never holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("the condition never held");
	}

	/** Starts ApiCall with the intent a screen built; waits until it closes or shows an alert. */
	public static ApiCall run(Intent intent) throws InterruptedException {
		ApiCall call = Robolectric.buildActivity(ApiCall.class, intent).setup().get();
		waitFor(() -> call.isFinishing() || dialog() != null);
		return call;
	}

	/** The alert shown last (not ApiCall's progress dialog), or null. */
	public static AlertDialog dialog() {
		AlertDialog shown = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			shown = d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : shown;
		}
		return shown;
	}

	public static void click(int button) throws InterruptedException {
		dialog().getButton(button).performClick();
		waitFor(() -> true);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String dialogText(int id) {
		return text(dialog().getWindow().getDecorView(), id);
	}

	/** Runs a statement on the cache database: the first column of its first row, or null. */
	public static String sql(String sql) {
		String db = new File(AppPrefs.getBaseFolder(), AppPrefs.getDbName() + "/sqlite.db3").getPath();
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, 0); Cursor c = d.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	public static int count(Uri uri, String selection) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null)) {
			return c.getCount();
		}
	}
}
