/*
 * Shows a cache's short and long descriptions in a WebView built in code. Loader 8 queries the
 * "memo" path under the cache URI. bindCursor turns the first row into HTML sections, and an
 * AsyncTask resolves images through ContentCache off the main thread before the page is loaded.
 * The scroll position is saved as a fraction together with the cache URI. It is handed back to the
 * web client as a pending scroll only when the saved URI equals the current one.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.R;

public class CacheDescriptionFragment extends CacheBaseFragment {

	private LocalWebViewClient webClient;
	private WebView webView;
	private String cacheCode;

	/**
	 * With htm 0 the text is plain: "\r\n" is replaced before "\n" so a Windows line end gives one
	 * break, then bracket codes are expanded. For example, "a\r\nb" becomes "a<br />b". Any other
	 * htm value inserts the text unchanged. Empty text gives an empty section with no wrapper.
	 */
	private String buildSection(String text, int htm) {
		StringBuilder ret = new StringBuilder();
		if (!TextUtils.isEmpty(text)) {
			ret.append("<div><span>");
			if (htm == 0)
				ret.append(ContentCache.expandBracketCodes(text.replace("\r\n", "<br />").replace("\n", "<br />")));
			else {
				ret.append(text);
			}
			ret.append("</span></div>");
		}
		return ret.toString();
	}

	private float getScrollFraction() {
		try {
			float webPageTop = webView.getTop();
			float webPageBottom = webView.getContentHeight();
			float viewTop = webView.getScrollY();
			// Scroll offset as a fraction of content height. For example, scrollY 500, top 0 and
			// content height 2000 give 0.25. Any exception, such as from a null webView, yields 0.
			return (viewTop - webPageTop) / webPageBottom;
		} catch (Exception e) {
			return 0;
		}
	}

	private void bindCursor(Cursor c) {
		// A missing view, a null cursor or a cursor with no rows clears the page instead.
		if (webView != null && c != null && c.moveToFirst()) {
			cacheCode = c.getString(c.getColumnIndex("Code"));
			// The code is stored on the fragment and also handed to the web client; the background
			// task reads the fragment field when resolving images.
			webClient.cacheCode = cacheCode;
			StringBuilder html = new StringBuilder();
			html.append(buildSection(c.getString(c.getColumnIndex("ShortDescription")).trim(),
					c.getInt(c.getColumnIndex("ShortHtm"))));
			// The "<br/>" separator is added only when the short section produced some HTML.
			if (!html.toString().equals(""))
				html.append("<br/>");
			html.append(buildSection(c.getString(c.getColumnIndex("LongDescription")).trim(),
					c.getInt(c.getColumnIndex("LongHtm"))));

			new HtmlLoadTask().execute(html.toString());
		} else
			clearView();
	}

	private class HtmlLoadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return buildPage(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showPage(result);
		}

		protected String buildPage(String... param) {
			StringBuilder pageHtml = new StringBuilder();
			pageHtml.append("<html><body>");
			// Runs on the background thread and reads the cacheCode field that bindCursor set
			// before the task started.
			pageHtml.append(ContentCache.resolveImages(param[0], cacheCode));
			pageHtml.append("</body></html>");
			return pageHtml.toString();
		}

		protected void showPage(String result) {
			loadHtml(result);
		}
	}

	@SuppressWarnings("deprecation")
	private void loadHtml(String data) {
		if (webView != null)
			webView.loadDataWithBaseURL("about:blank", data, "text/html", Xml.Encoding.UTF_8.toString(), null);
	}

	// *****************************************************
	// CacheBaseFragment overrides
	// *****************************************************

	@Override
	public int getLoaderId() {
		return 8;
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = null;
		String[] projection = null;
		String sort = null;

		uri = Uri.withAppendedPath(getCacheUri(), "memo");
		projection = new String[] { "LongDescription", "ShortDescription", "ShortHtm", "LongHtm", "c.Code" };
		return new android.support.v4.content.CursorLoader(getContext(), uri, projection, null, null, sort);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_cache_description, container, false);
		webView = new WebView(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(lp);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType exists only from API 11, hence the version check.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		LinearLayout ll = view.findViewById(R.id.linearLayout);
		ll.addView(webView);
		webClient = new LocalWebViewClient(getActivity());
		webView.setWebViewClient(webClient);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		if (savedInstanceState != null) {
			// The pending scroll is restored only when the saved URI matches the current cache, so
			// a fraction saved for another cache is not applied.
			Uri uri = savedInstanceState.getParcelable("Uri");
			if (uri != null && uri.equals(getCacheUri())) {
				webClient.setPendingScroll(savedInstanceState.getFloat("Scroll"));
			}
		}
		return view;
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		clearView();
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor c) {
		try {
			// A StaleDataException from the cursor is caught and ignored, so the page already
			// shown stays.
			if (c == null)
				clearView();
			else {
				bindCursor(c);
			}
		} catch (StaleDataException e) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		webView.saveState(outState);
		outState.putFloat("Scroll", getScrollFraction());
		outState.putParcelable("Uri", getCacheUri());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// After destroy the field is nulled, which turns later loadHtml and clearView page
			// loads into no-ops.
			webView.destroy();
			webView = null;
		}
	}

	public void clearView() {
		if (webView != null)
			webView.loadData("<html><body></body></html>", "text/html", "UTF8");
		if (webClient != null)
			webClient.setPendingScroll(null);
	}
}
