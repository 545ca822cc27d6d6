/*
 * Signs the user in through a web page: stored login data is cleared, the login URL is loaded in a
 * WebView, and every navigation is checked for a token query parameter. When one appears, the
 * token is stored, the WebView is hidden and ApiCall is started with call 8 for a result.
 * onActivityResult greets the returned user and closes the activity. A progress dialog is shown
 * when a page starts loading, hidden when it finishes, and dismissed in onDestroy.
 */
package nl.bribelix.tfnxDroid.api;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.base.BaseActivity;

public class EnableAPI extends BaseActivity {

	ProgressDialog progressDialog;

	@Override
	public char getDisplayMode() {
		return 'N';
	}

	protected boolean isOAuthFlow() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 8 matches startActivityForResult below. The activity finishes whenever the
		// call returns, whatever the resultCode, so a failed sign-in leaves no blank page.
		if  (requestCode == 8){

			AuthUser user = data == null ? null : data.getParcelableExtra("User");

			if (user != null){
				Toast.makeText(this, "Hello " + user.getName(), Toast.LENGTH_SHORT).show();
			}

			finish();
		}

		// Every request code, including 8, also goes on to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.gcapilogin);

		progressDialog = new ProgressDialog(this);

		progressDialog.setTitle("Loading...");
		progressDialog.setCancelable(false);

		// Login data is cleared each time the activity is created, before a new token can be
		// stored.
		AppPrefs.clearLoginData();
		final WebView webView = findViewById(R.id.webView1);

		assert webView != null;
		webView.requestFocus(View.FOCUS_DOWN);

		// The WebView asks for focus on touch down and up so its page fields can take keyboard
		// input. Returning false lets the WebView still handle the touch.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressDialog.hide();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressDialog.show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true stops the WebView from loading the token URL. Every other URL
				// returns false and loads as usual.
				boolean result = false;

				// the login page redirects with the access token as query parameter
				if (url != null && url.toLowerCase().contains("?token=")) {
					webView.setVisibility(View.GONE);

					Uri uri = Uri.parse(url);
					AppPrefs.setToken(uri.getQueryParameter("token"));

					Intent myIntent = new Intent(EnableAPI.this, ApiCall.class);
					// The "call" extra 8 tells ApiCall which call to make. The request code 8 is
					// the one onActivityResult checks for.
					myIntent.putExtra("call", 8);
					startActivityForResult(myIntent, 8);

					result = true;
				}

				return result;
			}
		});

		webView.setVisibility(View.VISIBLE);
		// The sign-in page: the setting "api_login_url", by default the address below.
		webView.loadUrl(AppPrefs.getString("api_login_url", "https://oauth.example/gdak.html"));

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// The dialog is only hidden between pages; its window goes with the activity.
		progressDialog.dismiss();
		super.onDestroy();
	}
}
