/*
 * Keeps downloaded images as files under an images folder and holds their total size under a limit
 * from the app preferences. One low-priority thread owns the size count: it adds up the files on
 * disk when it starts, then waits, while CachingInputStream and saveStream put each finished file
 * on pendingFiles and notify it so it counts them and deletes the oldest files while over the
 * limit. cachedFile, fileForRequest, saveStream and the CachingInputStream constructor start the
 * thread if none is running, since its constructor sets imageDir. Fetches of one url are
 * serialized through ImageLoader.inProgress.
 */
package nl.bribelix.tfnxDroid.fragments.images;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipFile;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.GDAKApp;

public class ImageCache extends Thread implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final Object lock = new Object();

	private static ImageCache instance = null;

	private static File imageDir;

	/**
	 * Nothing is opened until the first read; every byte read from a zip or HTTP source is also
	 * written to the cache file, which is queued for the cache thread when the source ends. The
	 * caller must call close, which releases the url in ImageLoader.inProgress.
	 */
	public static class CachingInputStream extends InputStream {

		private final String cacheGroup;
		private final String url;
		private InputStream input = null;
		private OutputStream output = null;
		private File cacheFile;

		public CachingInputStream(String cacheGroup, String url) {
			synchronized (lock) {
				if (instance == null) {
					instance = new ImageCache();
					instance.start();
				}
				this.cacheGroup = cacheGroup;
				this.url = url;
			}
		}

		/**
		 * Polls every 10 ms until no other reader or LoadTask holds this url, then claims it; the
		 * claim lasts until close.
		 */
		void fetchSource() throws IOException {

			while (ImageLoader.inProgress.containsKey(url)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			ImageLoader.inProgress.put(url, url);

			cacheFile = ImageCache.fileForUrl(cacheGroup, url);
			// A cached file is read as is; output stays null, so it is neither rewritten nor
			// counted again.
			if (cacheFile.exists()) {
				input = new FileInputStream(cacheFile);
			}

			else {

				if (url.startsWith("zip://")) {
					int index = url.indexOf('/', 7);
					ZipFile zif = ContentCache.getZipFile(url.substring(6, index));
					assert zif != null;
					input = zif.getInputStream(zif.getEntry(cacheFile.getName()));
					output = new FileOutputStream(cacheFile);
				} else {

					// omleiden

					URL turl = new URL(url);
					HttpURLConnection hc = (HttpURLConnection) turl.openConnection();
					hc.setRequestProperty("User-Agent", "GDAK (nl.bribelix.tfnxDroid)");
					hc.setInstanceFollowRedirects(false);

					int rc = hc.getResponseCode();

					if (rc != HttpURLConnection.HTTP_OK) {
						// A 301, 302 or 303 is followed once by hand to its Location; other codes
						// go on to getInputStream.
						if (rc == HttpURLConnection.HTTP_MOVED_TEMP || rc == HttpURLConnection.HTTP_MOVED_PERM
								|| rc == HttpURLConnection.HTTP_SEE_OTHER) {

							String location = hc.getHeaderField("Location");

							hc.disconnect();

							URL next = new URL(location);
							hc = (HttpURLConnection) next.openConnection();
							hc.setRequestProperty("User-Agent", "GDAK (nl.bribelix.tfnxDroid)");

						}
					}

					try {
						input = hc.getInputStream();
						// The cache file is opened only after the input opened, so a failed
						// request leaves no empty file behind.
						output = new FileOutputStream(cacheFile);
					} catch (Exception e) {
						// input stays null, so reads report the end of the stream
					}
				}

			}
		}

		@Override
		public void close() throws IOException {
			// A reader that stops early (a decoder ends before the image's last chunk) leaves the
			// rest to copy here, so the cache file is whole. A copy that fails is dropped.
			if (output != null) {
				byte[] rest = new byte[4096];
				try {
					while (read(rest) != -1) {
					}
				} catch (IOException e) {
					output.close();
					cacheFile.delete();
				}
			}
			ImageLoader.inProgress.remove(url);
			if (input != null) {
				input.close();
			}
			super.close();
		}

		@Override
		public int read() throws IOException {
			int ret = -1;
			if (input == null) {
				fetchSource();
				if (input == null) {
					return ret;
				}
			}
			ret = input.read();
			if (output != null) {
				// End of the source: the finished file is closed and handed to the cache thread,
				// whose wait this notify ends.
				if (ret == -1) {
					output.close();
					output = null;

					// The list is let go before the cache thread's lock is taken, as that thread
					// takes its own lock first.
					synchronized (pendingFiles) {
						pendingFiles.add(cacheFile);
					}
					synchronized (instance) {
						instance.notify();
					}
				} else {
					output.write(ret);
				}
			}
			return ret;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int ret = -1;
			if (input == null) {
				fetchSource();
				if (input == null) {
					return ret;
				}
			}
			ret = input.read(buffer);
			if (output != null) {
				if (ret == -1) {
					output.close();
					output = null;
					synchronized (pendingFiles) {
						pendingFiles.add(cacheFile);
					}
					synchronized (instance) {
						instance.notify();
					}
				} else {
					output.write(buffer, 0, ret);
				}
			}
			return ret;
		}
	}
	/**
	 * Finished files not yet added to the size count; the cache thread drains it each time it
	 * wakes.
	 */
	private static final List<File> pendingFiles = new ArrayList<File>();

	/**
	 * Maps a group code to nested directories from its third, fourth and remaining characters:
	 * "GC12AB" gives imageDir/1/2/AB and "GCZ" gives imageDir/Z, while null or shorter codes use
	 * imageDir/Z. The directories are created on each call.
	 */
	public static File fileForName(String groupCode) {
		File ret;
		if (groupCode == null || groupCode.length() < 3) {
			ret = new File(imageDir, "Z");
		} else {
			ret = new File(imageDir, groupCode.substring(2, 3));
			if (groupCode.length() > 3) {
				ret = new File(ret, groupCode.substring(3, 4));
				if (groupCode.length() > 4) {
					ret = new File(ret, groupCode.substring(4));
				}
			}
		}
		ret.mkdirs();
		return ret;
	}

	public static File fileForUrl(String cacheGroup, String url) {
		if (url.startsWith("file://")) {
			return new File(url.substring(7));
		} else {
			return cachedFile(url, cacheGroup);
		}
	}

	public static File fileForRequest(ImageLoader.ImageRequest request) {
		synchronized (lock) {
			if (instance == null) {
				instance = new ImageCache();
				instance.start();
			}
		}
		return cachedFile(request.path, request.cacheKey);
	}

	public static String saveStream(InputStream in, ImageLoader.ImageRequest request) throws IOException {
		in = new SkippingInputStream(in);
		synchronized (lock) {
			if (instance == null) {
				instance = new ImageCache();
				instance.start();
			}
		}
		File output = fileForUrl(request.cacheKey, request.path);
		try {
			OutputStream out = new FileOutputStream(output);
			try {
				byte[] bytes = new byte[4096];
				int len;
				while ((len = in.read(bytes)) != -1) {
					out.write(bytes, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			synchronized (instance) {
				pendingFiles.add(output);
				instance.notify();
			}
		} catch (IOException e) {
			output.delete();
			throw e;
		}
		return "file://" + output.getAbsolutePath();
	}

	/**
	 * Total bytes of the counted files; only the cache thread reads or changes it.
	 */
	private long cacheSize;

	private ImageCache() {
		super("ImageCacheThread");
		instance = this;
		PreferenceManager.getDefaultSharedPreferences(GDAKApp.getInstance()).registerOnSharedPreferenceChangeListener(this);
		imageDir = new File(AppPrefs.getImagesFolder(), "images");
		imageDir.mkdirs();
		this.setPriority(MIN_PRIORITY);
	}

	/**
	 * Deletes files oldest first by modification time until cacheSize is within the limit. With a
	 * 10 MB limit, 12 MB cached and oldest files of 1.5 MB and 1 MB, both go and 9.5 MB remains. A
	 * file that cannot be deleted is skipped and stays counted.
	 */
	private void trimCache(List<File> cachedFiles) {
		File[] files = cachedFiles.toArray(new File[cachedFiles.size()]);
		try {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
				}
			});
		} catch (IllegalArgumentException e) {
			// file times may change while sorting
			e.printStackTrace();
		}
		long maxSize = AppPrefs.getImageCacheSizeBytes();
		for (File file : files) {
			if (isInterrupted()) {
				break;
			}
			if (cacheSize <= maxSize) {
				break;
			}
			long fileSize = file.length();

			if (file.delete()) {
				cacheSize -= fileSize;
				cachedFiles.remove(file);
			}
		}
	}

	public static File cachedFile(String url, String cacheGroup) {
		synchronized (lock) {
			if (instance == null) {
				instance = new ImageCache();
				instance.start();
			}
		}
		File dir = fileForName(cacheGroup);
		String fileName = url.substring(url.lastIndexOf('/') + 1);
		return new File(dir, fileName);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (key.equals("images_folder_preference")) {
			PreferenceManager.getDefaultSharedPreferences(GDAKApp.getInstance()).unregisterOnSharedPreferenceChangeListener(this);
			// Interrupting ends the old thread's wait; the new instance takes the new folder and
			// counts it from scratch.
			instance.interrupt();
			instance = new ImageCache();
			instance.start();
		}
	}

	private void scanGroup(File dir, List<File> cachedFiles) {
		// listFiles gives null for a directory that is gone, and the NullPointerException this
		// raises ends run through its catch.
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				cachedFiles.add(file);
				this.cacheSize += file.length();
			} else if (file.isDirectory()) {
				scanGroup(file, cachedFiles);
			}
		}
	}

	@Override
	public void run() {
		super.run();

		try {
			List<File> cachedFiles = new ArrayList<File>();
			File[] files = imageDir.listFiles();
			this.cacheSize = 0;

			// The starting total counts the files at any depth below each directory under
			// imageDir, as fileForName nests them (imageDir/1/2/AB/file).
			for (File group : files) {
				if (group.isDirectory()) {
					scanGroup(group, cachedFiles);
				}
			}
			while (true) {
				// The thread keeps its own monitor while it counts and trims, so a notify sent
				// meanwhile waits until wait releases it; files queued in that time are counted on
				// the next pass.
				synchronized (this) {
					synchronized (pendingFiles) {
						for (File file : pendingFiles) {
							cachedFiles.add(file);
							this.cacheSize += file.length();
						}
						pendingFiles.clear();
					}
					if (this.cacheSize > AppPrefs.getImageCacheSizeBytes()) {
						trimCache(cachedFiles);
					}
					this.wait();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NullPointerException ex) {
			// imagecache verwijderd
		}
		instance = null;
	}
}
