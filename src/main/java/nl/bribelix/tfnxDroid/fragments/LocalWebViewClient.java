package nl.bribelix.tfnxDroid.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import nl.bribelix.tfnxDroid.fragments.images.ImageCache;

class LocalWebViewClient extends WebViewClient {
	private final Context context;
	public String cacheCode;
	/**
	 * Fraction of the content height to scroll to. It is used by the next onPageFinished only and
	 * then cleared, so later loads keep their own scroll.
	 */
	private Float pendingScroll = null;

	public LocalWebViewClient(final Context context) {
		super();

		this.context = context;
	}


	void setPendingScroll(final Float scrollpos) {
		pendingScroll = scrollpos;
	}

	@Override public void onPageFinished(final WebView view, final String url) {
		if (pendingScroll != null) {
			final float scale = pendingScroll;
			pendingScroll = null;
			// For example, with content height 2000, top 0 and a scale of 0.5, the view scrolls to
			// 1000. The scroll runs 300 ms after the finish callback and uses the content height
			// at that moment.
			view.postDelayed(new Runnable() { @Override public void run() {
				// scale is a fraction of the content below the view's top
				final int pos = Math.round((view.getContentHeight() - view.getTop()) * scale + view.getTop());
				view.scrollTo(0, pos);
			} }, 300);
		}

		super.onPageFinished(view, url);
	}
	
	@SuppressLint("NewApi") @Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
		if (url.startsWith("file://")) {
			return super.shouldInterceptRequest(view, url);
		}
		
		// Matched by suffix only, so any URL ending in those three letters counts as an image.
		if (url.endsWith("jpg") || url.endsWith("png") || url.endsWith("gif") || url.startsWith("zip://")) {
            try {
            	File cached = ImageCache.fileForUrl(cacheCode, url);
            	if (cached.exists())
            		return new WebResourceResponse("image/*", null, new FileInputStream(cached));
            } catch (IOException e) {
            	e.printStackTrace();
            }
			// On a cache miss, or when the cached file cannot be opened, the image is served
			// through ImageCache.CachingInputStream, with "base64" as the encoding.
			return new WebResourceResponse("image/*", "base64", new ImageCache.CachingInputStream(cacheCode, url));
		}
			
        return super.shouldInterceptRequest(view, url);
    }
	
	@Override public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if (url.startsWith("file://"))
			return false;
		if (url.startsWith("zip://"))
			return false;
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
		return true;
	}
}
