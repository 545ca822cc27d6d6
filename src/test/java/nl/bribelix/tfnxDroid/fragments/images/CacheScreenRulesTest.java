/*
 * Checks the helpers behind the cache screen's texts and images under Robolectric: ContentCache's
 * text conversions, ImageCache's file layout and download stream, HtmlImageGetter for log images
 * and ImageLoader for image views. Image tests write real PNG files with ImageIO and get bytes
 * from a local HttpServer. A latch can hold back that server's answer, so the test decides when a
 * download arrives. Background decoding is checked through waitForDrawn, which runs the main
 * looper between draws until a bitmap comes through.
 */
package nl.bribelix.tfnxDroid.fragments.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.bribelix.tfnxDroid.ContentCache;

import static org.junit.Assert.*;
import static nl.bribelix.tfnxDroid.testing.Looping.idle;
import static nl.bribelix.tfnxDroid.testing.Looping.waitFor;

/**
 * What the cache screen's texts and images rest on (issue 5): bracket codes and ROT13, where the
 * image cache keeps a file, the HTML image getter of the log list with local and remote images,
 * the cache's download stream and the image loader of the images tab.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenRulesTest {

	@Test
	public void bracketCodesBecomeImagesAndUnknownCodesLoseTheirBrackets() {
		assertEquals("Nice <img src='icon_smile.gif' border='0' align='middle'></img> day", ContentCache.expandBracketCodes("Nice [:)] day"));
		// Unknown codes such as [b] lose only their brackets; the text between them stays.
		assertEquals("bbold/b", ContentCache.expandBracketCodes("[b]bold[/b]"));
		// a second '[' ends the first code
		assertEquals("x<img src='icon_smile_sad.gif' border='0' align='middle'></img>", ContentCache.expandBracketCodes("[x[:(]"));
		// An unclosed bracket is dropped and the text after it kept.
		assertEquals("end open", ContentCache.expandBracketCodes("end [open"));
	}

	@Test
	public void rot13TurnsLettersOutsideBracketsAndUndoesItself() {
		// Letters outside brackets shift by 13; the bracketed word, the digits and the non-ASCII Ü
		// stay as they are.
		assertEquals("Haqre gur fgbar [Yes] 12 \u00dc", ContentCache.rot13("Under the stone [Yes] 12 \u00dc"));
		assertEquals("Under the stone [Yes]", ContentCache.rot13(ContentCache.rot13("Under the stone [Yes]")));
	}

	@Test
	public void imageCachePathsNestByCodeAndKeepTheLastUrlSegment() {
		// For GC12AB the file sits in the directories 1, 2 and AB, in that nesting, and keeps the
		// URL's last segment, a.jpg.
		File file = ImageCache.cachedFile("https://img.example/x/a.jpg", "GC12AB");
		assertEquals("a.jpg", file.getName());
		File dir = file.getParentFile();
		assertEquals(dir, ImageCache.fileForName("GC12AB"));
		assertEquals("AB", dir.getName());
		assertEquals("2", dir.getParentFile().getName());
		assertEquals("1", dir.getParentFile().getParentFile().getName());
		// A code with nothing after GC goes to a Z directory beside the 1 directory.
		assertEquals(new File(dir.getParentFile().getParentFile().getParentFile(), "Z"), ImageCache.fileForName("GC"));
		// the same name from another host shares the file
		assertEquals(file, ImageCache.fileForUrl("GC12AB", "http://other.example/a.jpg"));
		// A file URL maps to its own path, not to a cache file.
		assertEquals(new File("/tmp/p.png"), ImageCache.fileForUrl("GC12AB", "file:///tmp/p.png"));
	}

	@Test
	public void localImagesAreDecodedFromTheirFile() throws Exception {
		File file = File.createTempFile("log", ".png");
		png(file, 200, 100);
		// The 100 px limit halves the 200×100 image to 100×50, already before decoding.
		Drawable image = new HtmlImageGetter(textView(), 100).getDrawable("file://" + file.getAbsolutePath());
		// sized to the width at once, drawn at that size once decoded
		assertEquals(new Rect(0, 0, 100, 50), image.getBounds());
		waitForDrawn(image);
		assertEquals(new Rect(0, 0, 100, 50), image.getBounds());
		// a width of 0 sets no limit
		image = new HtmlImageGetter(textView(), 0).getDrawable("file://" + file.getAbsolutePath());
		assertEquals(new Rect(0, 0, 200, 100), image.getBounds());
		waitForDrawn(image);
		assertEquals(new Rect(0, 0, 200, 100), image.getBounds());
		// the row left the list before its image was decoded
		TextView gone = textView();
		image = new HtmlImageGetter(gone, 100).getDrawable("file://" + file.getAbsolutePath());
		((LinearLayout) gone.getParent()).removeView(gone);
		// Decoding must still end in a drawn bitmap after the view has left its parent.
		waitForDrawn(image);
		// a bracket code's smiley, from the assets
		waitForDrawn(new HtmlImageGetter(textView(), 100).getDrawable("icon_smile.gif"));
	}

	@Test
	public void remoteImagesComeFromTheCacheOrAreDownloadedIntoIt() throws Exception {
		String cached = "https://img.example/cached.png";
		png(ImageCache.cachedFile(cached, "GCZ"), 60, 30);
		Drawable image = new HtmlImageGetter(textView(), 100).getDrawable(cached);
		// 60 px is under the 100 px limit, so a file already in the cache keeps its own size.
		assertEquals(new Rect(0, 0, 60, 30), image.getBounds());
		waitForDrawn(image);

		File served = File.createTempFile("served", ".png");
		png(served, 20, 10);
		byte[] bytes = Files.readAllBytes(served.toPath());
		// A latch already at zero lets the server answer at once.
		HttpServer server = serve(bytes, new CountDownLatch(0));
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/remote.png";
			waitForDrawn(new HtmlImageGetter(textView(), 100).getDrawable(url));
			assertTrue(ImageCache.cachedFile(url, "GCZ").exists());

			// a reader that stops early still leaves the whole image for the next one
			String cut = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/cut.png";
			// Only 10 bytes are read before close, yet a second stream for the same URL returns
			// every served byte.
			ImageCache.CachingInputStream partial = new ImageCache.CachingInputStream("GCZ", cut);
			partial.read(new byte[10]);
			partial.close();
			ImageCache.CachingInputStream whole = new ImageCache.CachingInputStream("GCZ", cut);
			assertArrayEquals(bytes, whole.readAllBytes());
			whole.close();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aDownloadEndingWhileTheCacheThreadIsBusyEnds() throws Exception {
		File served = File.createTempFile("served", ".png");
		png(served, 20, 10);
		HttpServer server = serve(Files.readAllBytes(served.toPath()), new CountDownLatch(0));
		try {
			final ImageCache.CachingInputStream stream = new ImageCache.CachingInputStream("GCZ",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/img/busy.png");
			Thread cacheThread = null;
			// The cache's worker is found as the live thread that is an ImageCache.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof ImageCache && t.isAlive())
					cacheThread = t;
			Thread reader = new Thread(() -> {
				try {
					stream.readAllBytes();
					stream.close();
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
			});
			// the cache thread holds its lock while it counts, then takes the list of new files
			synchronized (cacheThread) {
				reader.start();
				// Waits at most 5 s (500 × 10 ms) for the reader to block on the worker's monitor
				// or to end.
				for (int i = 0; i < 500 && reader.isAlive() && reader.getState() != Thread.State.BLOCKED; i++)
					Thread.sleep(10);
				// the finished download waits for that lock holding nothing the cache thread needs
				assertEquals(0, ManagementFactory.getThreadMXBean().getThreadInfo(new long[] { reader.getId() }, true, false)[0]
						.getLockedMonitors().length);
				// notify is allowed here only because this thread holds the worker's monitor; it
				// lets the worker go on.
				cacheThread.notify();
			}
			// The reader must then end within 5 s, showing that the finished download did not stay
			// stuck behind the worker's lock.
			reader.join(5000);
			assertFalse(reader.isAlive());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aViewGivenAnotherImageKeepsItWhenTheEarlierOneArrives() throws Exception {
		File slow = File.createTempFile("slow", ".png");
		png(slow, 20, 10);
		File fast = File.createTempFile("fast", ".png");
		png(fast, 30, 10);
		CountDownLatch answer = new CountDownLatch(1);
		// The latch holds back the slow image's answer until the faster local file is already
		// shown.
		HttpServer server = serve(Files.readAllBytes(slow.toPath()), answer);
		ImageLoader loader = new ImageLoader();
		try {
			final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/slow.png";
			// Deleting any cached copy makes the first load go to the server.
			ImageCache.cachedFile(url, "GC1X").delete();
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			final ImageView view = new ImageView(activity);
			loader.load(url, view, "GC1X", false, activity);
			// The second load gives the same view a local image 30 px wide.
			loader.load("file://" + fast.getAbsolutePath(), view, "GC1X", false, activity);
			waitFor(() -> view.getDrawable().getIntrinsicWidth() == 30);
			answer.countDown();
			// Waits until the slow download is cached and no longer in progress. The main looper
			// then runs, so any late result would have reached the view.
			waitFor(() -> ImageCache.cachedFile(url, "GC1X").exists() && !ImageLoader.inProgress.containsKey(url));
			idle();
			// The 20 px image arrived last, but the view still shows the 30 px image it was given
			// later.
			assertEquals(30, view.getDrawable().getIntrinsicWidth());
		} finally {
			loader.shutdown();
			server.stop(0);
		}
	}

	/** Serves the bytes at every path once the latch is down. */
	private static HttpServer serve(byte[] bytes, CountDownLatch latch) throws java.io.IOException {
		// Port 0 lets the system pick a free port, which the tests read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				// An interrupt ends the wait but sets the flag again, and the bytes are still
				// sent.
				latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The exact length goes in the header, so the client reads a fixed-size body.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	/** A log text view, in its list row. */
	private static TextView textView() {
		TextView view = new TextView(RuntimeEnvironment.getApplication());
		// The view gets a parent row, so a test can remove it from the list again.
		new LinearLayout(RuntimeEnvironment.getApplication()).addView(view);
		return view;
	}

	public static void png(File file, int width, int height) throws Exception {
		// A new BufferedImage is all black, so the file carries only the given size.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
	}

	/** Waits (at most 5 s) until drawing the drawable draws a bitmap. */
	private static void waitForDrawn(Drawable drawable) throws InterruptedException {
		final boolean[] drawn = { false };
		// Only drawBitmap is overridden; it records the call and paints nothing.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, android.graphics.Paint paint) {
				drawn[0] = true;
			}
		};
		for (int i = 0; i < 50 && !drawn[0]; i++) {
			Thread.sleep(100);
			// Between draws the main looper runs, so callbacks posted by the decoder reach the
			// drawable; 50 tries of 100 ms make the 5 s limit.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			drawable.draw(canvas);
		}
		assertTrue(drawn[0]);
	}
}
