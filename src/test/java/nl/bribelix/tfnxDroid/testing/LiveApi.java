package nl.bribelix.tfnxDroid.testing;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;

/**
 * The stand-in web service (stubs/liveapi/server.py) started on a free port of this machine, with
 * the app's settings api_url and api_login_url pointed at it; and ApiCall run as a screen starts
 * it, waiting for the background task.
 */
public class LiveApi implements AutoCloseable {

	public final String base;
	private final Process process;

	/** Starts the server with the sample data; each "user=token" pair is a signed-in user. */
	public LiveApi(String... tokens) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> command = new ArrayList<>();
		command.add("python3");
		command.add(new File("stubs/liveapi/server.py").getAbsolutePath());
		command.add("--data");
		command.add(new File("stubs/liveapi/data").getAbsolutePath());
		command.add("--host");
		command.add("127.0.0.1");
		command.add("--port");
		command.add(Integer.toString(port));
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
		// the client allows 30 requests a minute over all tests in this JVM
		Field count = GroundspeakApi.class.getDeclaredField("requestCount");
		count.setAccessible(true);
		count.setLong(null, 0);
	}

	/** Signs the app in as the user with this token, as EnableAPI and the profile fetch leave it. */
	public static void signIn(String token, String name, int memberType) {
		AppPrefs.putString("token", token);
		AppPrefs.putString("GC_NAME", name);
		AppPrefs.putInt("GC_TYPE", memberType);
	}

	@Override
	public void close() {
		process.destroy();
	}

	/** Runs the main looper's messages, with 50 ms passing. */
	public static void idle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idle();
		looper.idleFor(Duration.ofMillis(50));
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		idle();
	}

	/** Starts ApiCall with the intent a screen built and waits until it closes or shows a dialog. */
	public static ApiCall run(Intent intent, BooleanSupplier done) throws InterruptedException {
		final ApiCall call = Robolectric.buildActivity(ApiCall.class, intent).setup().get();
		waitFor(() -> call.isFinishing() || done.getAsBoolean());
		return call;
	}

	public static ApiCall run(Intent intent) throws InterruptedException {
		return run(intent, () -> false);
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

	/** A lite cache row and its memo, as a lite import leaves them. */
	public static void addCache(String code, String name) {
		exec("insert into Caches (Code, Name, Latitude, Longitude, LatOriginal, LonOriginal) values ('" + code + "', '" + name
				+ "', '52.09', '5.12', '52.09', '5.12')");
		exec("insert into CacheMemo (Code) values ('" + code + "')");
	}

	/** The result an activity set before it finished. */
	public static int resultCode(Activity activity) {
		return org.robolectric.Shadows.shadowOf(activity).getResultCode();
	}
}
