package nl.bribelix.tfnxDroid.testing;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

/**
 * Test data: imports src/test/resources/caches.gpx (GC1001 Traditional with logs and a parking
 * waypoint, GC1002 Unknown with a stage, GC1003 archived Multi) through the provider's GPX import,
 * as ImportGPXFile starts it, and waits for its "done" message (7).
 */
public class TestCaches {

	public static File copy(String resource, File dir) throws Exception {
		File file = new File(dir, resource);
		try (InputStream in = TestCaches.class.getResourceAsStream("/" + resource)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** The file's text, or "" while it cannot be read (an export not yet begun). */
	public static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return "";
		}
	}

	public static void load() throws Exception {
		importFile(copy("caches.gpx", Files.createTempDirectory("gpx").toFile()));
	}

	public static void importFile(File file) throws Exception {
		importFile(CacheProvider.gpxUri, file);
	}

	/** Runs the import of the given provider URI (gpxUri, zipUri) on the file. */
	public static void importFile(Uri uri, File file) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		HandlerThread thread = new HandlerThread("import");
		thread.start();
		Handler old = CacheProvider.handler;
		CacheProvider.handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 7)
					done.countDown();
			}
		};
		CacheProvider.pendingFile = file;
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(uri).withValue("dummy", "dummy").build());
		RuntimeEnvironment.getApplication().getContentResolver().applyBatch("nl.bribelix.tfnxDroid.contentprovider", ops);
		assertTrue("import finished", done.await(20, TimeUnit.SECONDS));
		// the import clears the shared handler after its message: the next import's must not be
		for (int i = 0; i < 2000 && CacheProvider.handler != null; i++)
			Thread.sleep(10);
		assertNull("import cleared its handler", CacheProvider.handler);
		CacheProvider.handler = old;
		thread.quit();
	}
}
