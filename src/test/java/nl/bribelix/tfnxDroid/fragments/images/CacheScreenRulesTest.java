package nl.bribelix.tfnxDroid.fragments.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import nl.bribelix.tfnxDroid.ContentCache;

import static org.junit.Assert.*;

/**
 * What the cache screen's texts and images rest on (issue 5): bracket codes and ROT13, where the
 * image cache keeps a file, and the HTML image getter of the log list with local and remote images.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenRulesTest {

	@Test
	public void bracketCodesBecomeImagesAndUnknownCodesLoseTheirBrackets() {
		assertEquals("Nice <img src='icon_smile.gif' border='0' align='middle'></img> day", ContentCache.expandBracketCodes("Nice [:)] day"));
		assertEquals("bbold/b", ContentCache.expandBracketCodes("[b]bold[/b]"));
		// a second '[' ends the first code
		assertEquals("x<img src='icon_smile_sad.gif' border='0' align='middle'></img>", ContentCache.expandBracketCodes("[x[:(]"));
		assertEquals("end open", ContentCache.expandBracketCodes("end [open"));
	}

	@Test
	public void rot13TurnsLettersOutsideBracketsAndUndoesItself() {
		assertEquals("Haqre gur fgbar [Yes] 12 \u00dc", ContentCache.rot13("Under the stone [Yes] 12 \u00dc"));
		assertEquals("Under the stone [Yes]", ContentCache.rot13(ContentCache.rot13("Under the stone [Yes]")));
	}

	@Test
	public void imageCachePathsNestByCodeAndKeepTheLastUrlSegment() {
		File file = ImageCache.cachedFile("https://img.example/x/a.jpg", "GC12AB");
		assertEquals("a.jpg", file.getName());
		File dir = file.getParentFile();
		assertEquals(dir, ImageCache.fileForName("GC12AB"));
		assertEquals("AB", dir.getName());
		assertEquals("2", dir.getParentFile().getName());
		assertEquals("1", dir.getParentFile().getParentFile().getName());
		assertEquals(new File(dir.getParentFile().getParentFile().getParentFile(), "Z"), ImageCache.fileForName("GC"));
		// the same name from another host shares the file
		assertEquals(file, ImageCache.fileForUrl("GC12AB", "http://other.example/a.jpg"));
		assertEquals(new File("/tmp/p.png"), ImageCache.fileForUrl("GC12AB", "file:///tmp/p.png"));
	}

	@Test
	public void localImagesAreDecodedFromTheirFile() throws Exception {
		File file = File.createTempFile("log", ".png");
		png(file, 200, 100);
		Drawable image = new HtmlImageGetter(textView(), 100).getDrawable("file://" + file.getAbsolutePath());
		// sized to the width at once, drawn at that size once decoded
		assertEquals(new Rect(0, 0, 100, 50), image.getBounds());
		waitForDrawn(image);
		assertEquals(new Rect(0, 0, 100, 50), image.getBounds());
		// a bracket code's smiley, from the assets
		waitForDrawn(new HtmlImageGetter(textView(), 100).getDrawable("icon_smile.gif"));
	}

	@Test
	public void remoteImagesComeFromTheCacheOrAreDownloadedIntoIt() throws Exception {
		String cached = "https://img.example/cached.png";
		png(ImageCache.cachedFile(cached, "GCZ"), 60, 30);
		Drawable image = new HtmlImageGetter(textView(), 100).getDrawable(cached);
		assertEquals(new Rect(0, 0, 60, 30), image.getBounds());
		waitForDrawn(image);

		File served = File.createTempFile("served", ".png");
		png(served, 20, 10);
		byte[] bytes = Files.readAllBytes(served.toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/remote.png";
			waitForDrawn(new HtmlImageGetter(textView(), 100).getDrawable(url));
			assertTrue(ImageCache.cachedFile(url, "GCZ").exists());
		} finally {
			server.stop(0);
		}
	}

	/** A log text view, in its list row. */
	private static TextView textView() {
		TextView view = new TextView(RuntimeEnvironment.getApplication());
		new LinearLayout(RuntimeEnvironment.getApplication()).addView(view);
		return view;
	}

	public static void png(File file, int width, int height) throws Exception {
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
	}

	/** Waits (at most 5 s) until drawing the drawable draws a bitmap. */
	private static void waitForDrawn(Drawable drawable) throws InterruptedException {
		final boolean[] drawn = { false };
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, android.graphics.Paint paint) {
				drawn[0] = true;
			}
		};
		for (int i = 0; i < 50 && !drawn[0]; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			drawable.draw(canvas);
		}
		assertTrue(drawn[0]);
	}
}
