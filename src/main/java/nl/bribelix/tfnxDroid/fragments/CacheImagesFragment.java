/*
 * Shows a cache's images and its log images in two panels. Each panel has a gallery, a large image
 * and a label, and two toggle buttons fade between the panels. Loader 6 queries "images"; when it
 * finishes, its rows are read into ImageItems by a background task and loader 7 ("logimages") is
 * restarted, so the log query always follows the cache query. ImageLoadTask uses the loader id to
 * fill the matching panel and shows its first item. Tapping a thumbnail shows that item, and
 * tapping the large image opens ImageZoomActivity with its URL and code.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nl.bribelix.tfnxDroid.ImageZoomActivity;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.fragments.images.ImageLoader;

public class CacheImagesFragment extends CacheBaseFragment {

	private Gallery gallery;
	private Gallery logGallery;
	private ImageView mainImage;
	private ImageView logImage;
	private TextView mainLabel;
	private TextView logLabel;
	/**
	 * System short animation time in milliseconds, used for both the fade-out and the fade-in in
	 * switchPanels.
	 */
	private int animDuration;

	/**
	 * Item shown in each large image, read by the image click handlers. It is null when that
	 * panel's list came back empty.
	 */
	private ImageItem selectedItem;
	private ImageItem selectedLogItem;
	/**
	 * Lists behind the two galleries, replaced in onPostExecute; gallery positions index straight
	 * into them.
	 */
	private ArrayList<ImageItem> cacheItems;
	private ArrayList<ImageItem> logItems;

	@SuppressLint("NewApi")
	private void switchPanels(final View newView, final View oldView) {
		// The old panel fades to transparent and is set to GONE when the fade ends.
		oldView.animate().alpha(0f).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				oldView.setVisibility(View.GONE);
			}
		});

		newView.setAlpha(0f);
		newView.setVisibility(View.VISIBLE);
		// Clearing the listener matters because a view's animator keeps its listener across
		// animations. Without this, the GONE listener left from this view's last fade-out would
		// hide it again at the end of the fade-in.
		newView.animate().alpha(1f).setDuration(animDuration).setListener(null);
	}

	private void showCacheImage(final int index) {
		try {
			// A width of 0 means the view is not laid out yet, so the call retries every 10 ms
			// until it has a size. Any exception, such as an index past the list, is ignored.
			if (mainImage.getWidth() == 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showCacheImage(index);
					}
				}, 10);
			} else {
				ImageItem item = cacheItems.get(index);
				selectedItem = item;
				imageLoader.load(item.getImageUrl(), mainImage, item.getCode(), true, getActivity());
				mainLabel.setText(item.getTitle());
			}
		} catch (Exception ex) {
		}
	}

	private void showLogImage(final int index) {
		// Same layout wait as showCacheImage, but only the item lookup and load are inside the
		// try.
		if (logImage.getWidth() == 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showLogImage(index);
				}
			}, 10);
		} else {
			try {
				ImageItem item = logItems.get(index);
				selectedLogItem = item;
				imageLoader.load(item.getImageUrl(), logImage, item.getCode(), true, getActivity());
				logLabel.setText(item.getTitle());
			} catch (Exception ex) {
			}
		}
	}

	// *****************************************************
	// CacheBaseFragment overrides
	// *****************************************************

	@Override
	public int getLoaderId() {
		return 6;
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		android.support.v4.content.CursorLoader loader = null;
		Uri uri = null;
		String[] projection = null;
		String sortOrder = null;

		// Id 7 reads log images, ordered by log id and then row id, and id 6 reads cache images by
		// row id; any other id returns null. readItems depends on the column order here: column 0
		// is the id, and columns 1 to 4 are name, description, image and code.
		switch (id) {
		case 7:
			uri = Uri.withAppendedPath(getCacheUri(), "logimages");
			projection = new String[] { "i.RowId as _id", "iName", "iDescription", "iImage", "c.code" };
			sortOrder = "iLogid, _id";
			break;
		case 6:
			uri = Uri.withAppendedPath(getCacheUri(), "images");
			projection = new String[] { "i.RowId as _id", "iName", "iDescription", "iImage", "c.code" };
			sortOrder = "_id";
			break;
		default:
			return loader;
		}
		try {
			loader = new android.support.v4.content.CursorLoader(getActivity(), uri, projection, null, null, sortOrder);
		} catch (Exception e) {
			// A failure to build the loader is printed and null is returned.
			e.printStackTrace();
			loader = null;
		}
		return loader;
	}

	/**
	 * Keeps the loader id with its cursor so the async task, finishing later, knows which panel to
	 * fill.
	 */
	private class CursorHolder {
		private final int loaderId;
		private final Cursor cursor;

		CursorHolder(int loaderId, Cursor cursor) {
			this.loaderId = loaderId;
			this.cursor = cursor;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_cache_images, container, false);

		imageLoader = new ImageLoader();

		gallery = root.findViewById(R.id.gallery);
		mainImage = root.findViewById(R.id.imageViewTouch1);
		mainLabel = root.findViewById(R.id.label);

		logGallery = root.findViewById(R.id.logGallery);
		logImage = root.findViewById(R.id.logImageViewTouch1);
		logLabel = root.findViewById(R.id.logLabel);

		// Retrieve and cache the system's default "short" animation time.
		animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// **************************************************************
		// Setup the panel toggle buttons
		// **************************************************************
		root.findViewById(R.id.btnCache).setSelected(true);
		root.findViewById(R.id.btnCache).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the already selected button does nothing. Otherwise every sibling
				// button is deselected, this one is selected, and the panels swap: with a fade
				// from API 11, where View.animate exists, or instantly below that.
				if (!v.isSelected()) {
					LinearLayout vg = (LinearLayout) v.getParent();
					for (int i = 0; i < vg.getChildCount(); i++) {
						vg.getChildAt(i).setSelected(false);
					}
					v.setSelected(true);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						switchPanels(root.findViewById(R.id.relCache), root.findViewById(R.id.relLogs));
					} else {
						root.findViewById(R.id.relCache).setVisibility(View.VISIBLE);
						root.findViewById(R.id.relLogs).setVisibility(View.GONE);
					}

				}
			}
		});

		root.findViewById(R.id.btnLogs).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirror of the cache button: shows the log panel and hides the cache panel.
				if (!v.isSelected()) {
					LinearLayout vg = (LinearLayout) v.getParent();
					for (int i = 0; i < vg.getChildCount(); i++) {
						vg.getChildAt(i).setSelected(false);
					}
					v.setSelected(true);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						switchPanels(root.findViewById(R.id.relLogs), root.findViewById(R.id.relCache));
					} else {
						root.findViewById(R.id.relCache).setVisibility(View.GONE);
						root.findViewById(R.id.relLogs).setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// **************************************************************
		// Handles the gallery onclick events
		// **************************************************************

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter was built from cacheItems, so the clicked position indexes that list
				// directly.
				showCacheImage(position);
			}
		});

		logGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showLogImage(position);
			}
		});

		// **************************************************************
		// handles when the user actually clicks on the shown image
		// **************************************************************

		mainImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each panel keeps its own selection, so tapping an image opens the item it shows.
				if (selectedItem != null) {
					Intent imageIntent = new Intent().setClass(getActivity(), ImageZoomActivity.class);
					imageIntent.putExtra("text", selectedItem.getImageUrl());
					imageIntent.putExtra("code", selectedItem.getCode());
					startActivity(imageIntent);
				}
			}
		});

		logImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedLogItem != null) {
					Intent imageIntent = new Intent().setClass(getActivity(), ImageZoomActivity.class);
					imageIntent.putExtra("text", selectedLogItem.getImageUrl());
					imageIntent.putExtra("code", selectedLogItem.getCode());
					startActivity(imageIntent);
				}
			}
		});
		return root;
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
	}

	private class ImageLoadTask extends AsyncTask<String, Void, ArrayList<ImageItem>> {
		private final CursorHolder holder;

		ImageLoadTask(CursorHolder holder) {
			this.holder = holder;
		}

		/**
		 * Every row becomes an ImageItem built from columns 1 to 4, skipping the id in column 0.
		 * An IllegalStateException stops the loop and keeps the items read so far. A null cursor
		 * gives an empty list.
		 */
		protected ArrayList<ImageItem> readItems(String... param) {
			Cursor c = holder.cursor;
			ArrayList<ImageItem> items = new ArrayList<ImageItem>();
			if (c != null) {
				try {
					if (c.moveToFirst())
						do {
							items.add(new ImageItem(c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
						} while (c.moveToNext());
				} catch (IllegalStateException ex) {
					// the cursor may already have been closed
				}
			}
			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<ImageItem> items) {
			super.onPostExecute(items);
			android.support.v4.app.FragmentActivity activity = getActivity();
			// Nothing is shown when getActivity() returns null.
			if (activity != null && items != null) {
				ImageAdapter adapter = new ImageAdapter(activity, items);
				// Id 7 fills the log panel and every other id fills the cache panel. An empty list
				// clears the image, the label and the panel's selection.
				if (holder.loaderId == 7) {
					logGallery.setAdapter(adapter);
					logItems = items;
					if (items.size() > 0)
						showLogImage(0);
					else {
						selectedLogItem = null;
						logImage.setImageDrawable(null);
						logLabel.setText("");
					}
				} else {
					gallery.setAdapter(adapter);
					cacheItems = items;
					if (items.size() > 0)
						showCacheImage(0);
					else {
						selectedItem = null;
						mainImage.setImageDrawable(null);
						mainLabel.setText("");
					}
				}
			}
		}

		@Override
		protected ArrayList<ImageItem> doInBackground(String... params) {
			return readItems(params);
		}

	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor c) {
		// The cursor is read on a background thread. Each completion of loader 6 restarts loader
		// 7, so the log images are reloaded after every cache image load.
		new ImageLoadTask(new CursorHolder(loader.getId(), c)).execute();
		if (loader.getId() == 6)
			getLoaderManager().restartLoader(7, null, this);
	}

	@Override
	public void onDestroyView() {
		// The loader is shut down and nulled with the view; onCreateView creates a new one.
		imageLoader.shutdown();
		imageLoader = null;
		super.onDestroyView();
	}

	private class ImageAdapter extends BaseAdapter {
		private final ArrayList<ImageItem> items;
		private final Context context;
		private final int backgroundRes;

		private ImageAdapter(Context context, ArrayList<ImageItem> items) {
			this.context = context;
			this.items = items;

			// The theme's gallery item background is read once per adapter, with 0 when it is
			// unset. recycle returns the TypedArray after use.
			TypedArray attr = context.obtainStyledAttributes(R.styleable.Gallery1);
			backgroundRes = attr.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			attr.recycle();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the ImageItem; callers use the position to index the item
			// lists.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused; each call builds a new 100x75 dp ImageView that stretches
			// the image with FIT_XY.
			ImageView i = new ImageView(context);

			ImageItem image = items.get(position);
			String urlAsString = image.getImageUrl();

			i.setLayoutParams(new Gallery.LayoutParams(ContentCache.dpToPx(100), ContentCache.dpToPx(75)));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			i.setBackgroundResource(backgroundRes);
			imageLoader.load(urlAsString, i, image.getCode(), true, getActivity());

			return i;
		}
	}

	/**
	 * Created in onCreateView and nulled in onDestroyView. It is shared by both large images and
	 * every gallery adapter.
	 */
	private ImageLoader imageLoader;

	public static class ImageItem {

		private final String name;
		private final String description;
		private final String imageUrl;
		private final String code;

		private ImageItem(String name, String desc, String url, String code) {
			this.name = name;
			this.code = code;
			this.description = desc;
			// partial urls are fully qualified with the default image host
			if (url.startsWith("http://") || url.startsWith("https://"))
				this.imageUrl = ContentCache.resolveUrl(url, code);
			else
				this.imageUrl = ContentCache.resolveUrl("http://img.geocaching.com/cache/" + url, code);
		}

		CharSequence getTitle() {
			// An empty name gives the description, an empty description gives the name, and with
			// both set the result is, for example, "Spot: View north".
			return name.equals("") ? description : description.equals("") ? name : name + ": "
					+ description;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getCode() {
			return code;
		}
	}

}
