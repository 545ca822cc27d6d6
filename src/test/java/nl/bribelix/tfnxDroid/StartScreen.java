/*
 * Renders one screen of the app outside the regular assertions. With the gpx property set, it
 * first runs ImportGPXFile on a fresh database until that screen finishes. It then builds either
 * the named activity or the package's launcher activity and lays it out at 480 by 800. It writes
 * the result as a PNG and prints the title and the text of each visible TextView. The native
 * graphics mode makes the drawn bitmap hold real pixels.
 */
package nl.bribelix.tfnxDroid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;

/**
 * Starts the app under Robolectric (the README's start command, not part of the test run):
 * -Dactivity=<class, default the launcher> -Ddata=<intent data URI> -Dpng=<file> -Dgpx=<file, imported
 * first as the import screen starts ImportGPXFile>. Writes a PNG of the screen and prints the texts
 * shown on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		if (!System.getProperty("gpx", "").isEmpty()) {
			CacheDatabase.createDatabaseFile(AppPrefs.getDbName()); // as the launcher does at its start
			Activity importer = Robolectric.buildActivity(ImportGPXFile.class, new Intent()
					.putExtra("file", new File(System.getProperty("gpx")).getAbsolutePath())).setup().get();
			// Polls until the import screen finishes itself. The sleep gives background work real
			// time, and the looper step runs what that work posted back to the main thread. The
			// loop has no limit if the screen never finishes.
			while (!importer.isFinishing()) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
		}
		Intent intent;
		String name = System.getProperty("activity", "");
		if (name.isEmpty()) {
			// With no activity named, the package's launcher activity is found through the package
			// manager.
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("nl.bribelix.tfnxDroid");
			name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(intent, 0).activityInfo.name;
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			// A name without a dot is taken as a class of the app package, e.g. CacheListActivity
			// becomes nl.bribelix.tfnxDroid.CacheListActivity.
			if (!name.contains(".")) name = "nl.bribelix.tfnxDroid." + name;
		}
		if (!System.getProperty("data", "").isEmpty()) intent.setData(Uri.parse(System.getProperty("data")));
		// An explicit component, so the intent names exactly the class built below.
		intent.setComponent(new ComponentName("nl.bribelix.tfnxDroid", name));
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(name).asSubclass(Activity.class), intent).setup();
		// Lets main-thread work posted for the first two seconds run before the screen is
		// captured.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Activity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		// Measured and laid out with exact sizes, so the decor view matches the 480 by 800 bitmap
		// it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Defaults to target/screen.png when no png property is given.
		String png = System.getProperty("png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + name + " -> " + png);
		// A screen with a support action bar prints that bar's title; any other prints the window
		// title.
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
			System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		} else {
			System.out.println("Title: " + activity.getTitle());
		}
		printTexts(root);
	}

	/**
	 * Walks the view tree depth first, skipping each view that is not VISIBLE along with all its
	 * children. Prints every non-empty text, including those of TextView subclasses such as
	 * buttons and edit fields.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
