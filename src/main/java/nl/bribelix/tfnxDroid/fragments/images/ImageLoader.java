/*
 * Shows images in ImageViews, loading them on four pool threads while each view shows a
 * placeholder. load records the path as the view's current one and submits a LoadTask; the task
 * waits until no one else is fetching the url, then uses a local file, the cached copy, or a zip
 * entry or HTTP download saved through ImageCache.saveStream, decodes it and posts a BitmapSetter
 * to the activity's UI thread. inProgress is shared with ImageCache.CachingInputStream, so each
 * waits while the other fetches the same url.
 */
package nl.bribelix.tfnxDroid.fragments.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipFile;

import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.R;

public class ImageLoader {

	/**
	 * Combines all of the information about a request to fetch and display an image.
	 */
	class ImageRequest {
		public final int width;
		public final int height;
		public final String cacheKey;

		/**
		 * Holds the view and activity weakly, so a queued request keeps neither alive; url stays
		 * the original key while path is rewritten as the image moves from source to file.
		 */
		ImageRequest(String path, ImageView imageView, String cacheKey, int width, int height, Activity activity) {
			this.url = path;
			this.path = path;
			this.imageViewRef = new WeakReference<ImageView>(imageView);
			this.width = width;
			this.height = height;
			this.cacheKey = cacheKey;
			this.activityRef = new WeakReference<Activity>(activity);
		}

		final String url;
		public String path;

		final WeakReference<ImageView> imageViewRef;

		public final WeakReference<Activity> activityRef;
	}

	private class BitmapSetter implements Runnable {
		private final ImageRequest request;
		private final Bitmap bitmap;

		private BitmapSetter(Bitmap bitmap, ImageRequest request) {
			this.bitmap = bitmap;
			this.request = request;
		}

		@Override
		public void run() {
			try {
				ImageView imageView = request.imageViewRef.get();
				// A view that was given another url since keeps that url's image.
				if (imageView != null && request.url.equals(imageViews.get(imageView))) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageResource(placeholderRes);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	private class LoadTask implements Runnable {

		private final ImageRequest request;

		private LoadTask(ImageRequest request) {
			this.request = request;
		}

		void decodeAndNotify() {

			request.path = request.path.substring(7);

			BitmapFactory.Options options = new BitmapFactory.Options();
			if (request.width != -1) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(request.path, options);
				int widthScale = options.outWidth > 0 && request.width > 0 ? options.outWidth / request.width : 2;
				int heightScale = options.outHeight > 0 && request.height > 0 ? options.outHeight / request.height : 2;

				options = new BitmapFactory.Options();
				options.inSampleSize = Math.max(Math.max(widthScale, heightScale), 2);
			}

			Bitmap bitmap = BitmapFactory.decodeFile(request.path, options);
			if (bitmap == null) {
				// A file that does not decode is deleted so the next load fetches it again, unless
				// its path contains "Grabbed".
				if (!request.path.contains("Grabbed")) {
					new File(request.path).delete();
				}

			}

			BitmapSetter setter = new BitmapSetter(bitmap, request);

			Activity activity = request.activityRef.get();
			if (activity != null) {
				activity.runOnUiThread(setter);
			}

		}

		@Override
		public void run() {
			// Path still equals url here, so this waits for and then takes the same key that
			// finally releases.
			while (inProgress.containsKey(request.url)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			inProgress.put(request.path, request.path);

			try {
				if (request.path.startsWith("file://")) {
					decodeAndNotify();
					return;
				}

				File cachedFile = ImageCache.fileForRequest(request);
				if (cachedFile.exists()) {
					request.path = "file://" + cachedFile.getAbsolutePath();
					decodeAndNotify();
				} else {

					InputStream is;
					if (request.path.startsWith("zip://")) {
						int index = request.path.indexOf('/', 7);
						ZipFile zif = ContentCache.getZipFile(request.path.substring(6, index));

						assert zif != null;
						is = zif.getInputStream(zif.getEntry(cachedFile.getName()));

					} else {

						URL url = new URL(request.path);
						HttpURLConnection hc = (HttpURLConnection) url.openConnection();
						hc.setInstanceFollowRedirects(false);
						hc.setRequestProperty("User-Agent", "GDAK (nl.bribelix.tfnxDroid)");

						int rc = hc.getResponseCode();

						if (rc != HttpURLConnection.HTTP_OK) {
							if (rc == HttpURLConnection.HTTP_MOVED_TEMP || rc == HttpURLConnection.HTTP_MOVED_PERM
									|| rc == HttpURLConnection.HTTP_SEE_OTHER) {

								String location = hc.getHeaderField("Location");

								hc.disconnect();

								URL next = new URL(location);
								hc = (HttpURLConnection) next.openConnection();
								hc.setRequestProperty("User-Agent", "GDAK (nl.bribelix.tfnxDroid)");

							}
						}

						is = hc.getInputStream();
					}

					request.path = ImageCache.saveStream(is, request);

					decodeAndNotify();

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Released on every path; after a failure no setter runs and the view keeps its
				// placeholder.
				inProgress.remove(request.url);
			}
		}
	}

	static final Hashtable<String, String> inProgress = new Hashtable<String, String>();

	private final int placeholderRes;
	private final ExecutorService executor;
	/**
	 * Latest path asked for each view; weak keys let views that are collected drop out.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader() {
		this.placeholderRes = R.drawable.ic_home;
		this.executor = Executors.newFixedThreadPool(4);
	}

	public void shutdown() {
		executor.shutdown();
	}

	/**
	 * Must run on a thread with a Looper, as it makes a Handler and sets the view's image. With
	 * fitToView the measured size is the target and an unmeasured view is tried again every 10 ms;
	 * after shutdown only the placeholder is set.
	 */
	public void load(final String path, final ImageView imageView, final String cacheKey, boolean fitToView,
			final Activity activity) {

		imageViews.put(imageView, path);
		ImageRequest request;

		if (fitToView) {
			if (imageView.getMeasuredWidth() == 0) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						load(path, imageView, cacheKey, true, activity);
					}
				}, 10);
				return;
			}
			request = new ImageRequest(path, imageView, cacheKey, imageView.getMeasuredWidth(), imageView
					.getMeasuredHeight(), activity);
		} else {
			request = new ImageRequest(path, imageView, cacheKey, -1, -1, activity);
		}

		try {
			executor.submit(new LoadTask(request));
		} catch (RejectedExecutionException e) {
			// executor already shut down
		}

		imageView.setImageResource(placeholderRes);

	}

}
