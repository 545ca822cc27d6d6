package nl.bribelix.tfnxDroid.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;

/**
 * The stand-in web service (stubs/liveapi/server.py) started on a free port of this machine, with
 * the app's settings api_url and api_login_url pointed at it; ApiCall run as a screen starts it;
 * the cache database and the dialogs the app shows.
 */
public class LiveApi implements AutoCloseable {

	public final String base;
	private final Process process;

	/** Starts the server with the sample data; each "user=token" is a user signed in already. */
	public LiveApi(String... tokens) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> command = new ArrayList<>();
		for (String arg : new String[] { "python3", "stubs/liveapi/server.py", "--data", "stubs/liveapi/data", "--host", "127.0.0.1", "--port", "" + port }) {
			command.add(arg);
		}
		for (String token : tokens) {
			command.add("--token");
			command.add(token);
		}
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// the server prints its address once it listens
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		base = "http://127.0.0.1:" + port + "/";
		AppPrefs.putString("api_url", base + "LiveV6/Geocaching.svc/");
		AppPrefs.putString("api_login_url", base + "signin");
		// the client allows 30 requests a minute, counted over all tests in this JVM
		Field count = GroundspeakApi.class.getDeclaredField("requestCount");
		count.setAccessible(true);
		count.setLong(null, 0);
	}

	@Override
	public void close() {
		process.destroy();
	}

	/** The preferences EnableAPI and the profile fetch leave. */
	public static void signIn(String token, String name, int memberType) {
		AppPrefs.putString("token", token);
		AppPrefs.putString("GC_NAME", name);
		AppPrefs.putInt("GC_TYPE", memberType);
	}

	/** Runs the main looper's messages, with 50 ms passing. */
	public static void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idle();
		looper.idleFor(Duration.ofMillis(50));
	}

	/** Waits (at most 15 s) for the condition, the main looper running meanwhile. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		idle();
	}

	/** Starts ApiCall with the intent a screen built and waits until it closes. */
	public static ApiCall run(Intent intent) throws InterruptedException {
		ApiCall call = Robolectric.buildActivity(ApiCall.class, intent).setup().get();
		waitFor(call::isFinishing);
		return call;
	}

	/** Starts ApiCall and waits until it closes or shows a dialog. */
	public static ApiCall runUntilDialog(Intent intent) throws InterruptedException {
		ApiCall call = Robolectric.buildActivity(ApiCall.class, intent).setup().get();
		waitFor(() -> call.isFinishing() || dialog() != null);
		return call;
	}

	public static int result(Activity activity) {
		return shadowOf(activity).getResultCode();
	}

	/** The alert shown last (ApiCall's progress dialog is not one), or null. */
	public static AlertDialog dialog() {
		AlertDialog shown = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				shown = (AlertDialog) d;
			}
		}
		return shown;
	}

	public static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	public static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	private static SQLiteDatabase openDb() {
		return SQLiteDatabase.openDatabase(new File(AppPrefs.getBaseFolder(), AppPrefs.getDbName() + "/sqlite.db3").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	/** The first column of the first row of a query on the cache database, or null. */
	public static String one(String sql) {
		SQLiteDatabase db = openDb();
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	public static void exec(String sql) {
		SQLiteDatabase db = openDb();
		try {
			db.execSQL(sql);
		} finally {
			db.close();
		}
	}

	/** The number of rows of a provider URI that the selection keeps. */
	public static int count(ContentResolver resolver, Uri uri, String selection) {
		try (Cursor c = resolver.query(uri, null, selection, null, null)) {
			return c.getCount();
		}
	}

	/** A cache row and its memo, as a lite import leaves them. */
	public static void addCache(String code, String name) {
		exec("insert into Caches (Code, Name) values ('" + code + "', '" + name + "')");
		exec("insert into CacheMemo (Code) values ('" + code + "')");
	}
}
