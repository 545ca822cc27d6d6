/*
 * Shows an HTML help page from the app's assets the first time that page is asked for, and records
 * per page in the "GDAKHelpSettings" preferences whether it has been shown. wasShown reads a
 * page's flag and sets it as a side effect, so shouldShowHelp returns true only on the first call
 * for each page. The screen's checkbox then rewrites that flag. A page with no matching asset is
 * marked shown and the screen closes.
 */
package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.bribelix.tfnxDroid.base.BaseActivity;

public class HelpActivity extends BaseActivity {
	private String pageName;

	public static boolean shouldShowHelp(Context context, String pageName) {
		return !HelpActivity.wasShown(context, pageName);
	}
	
	/**
	 * Example: the first call for page "x" reads false, stores true and returns false; every later
	 * call returns true until setShown stores false.
	 */
	private static Boolean wasShown(Context context, String pageName) {
		SharedPreferences preferences = context.getSharedPreferences("GDAKHelpSettings", MODE_PRIVATE);
		boolean result = preferences.getBoolean(pageName, false);
		if (!result) {
			setShown(context, pageName, true);
		}
		return result;
	}
	
	@SuppressLint("CommitPrefEdits")
	private static void setShown(Context context, String pageName, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences("GDAKHelpSettings", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(pageName, value);
		ContentCache.applyEdits(editor);
	}

	@Override
	protected boolean showHomeAsUp() {
		return true;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_screen);
		pageName = getIntent().getExtras().getString("page");
		CheckBox checkBox = findViewById(R.id.chkDoNotShowAgain);
		// After shouldShowHelp has already set the flag, this reads true, so the box starts
		// checked; unchecking it stores false and the page shows again next time.
		checkBox.setChecked(wasShown(this, pageName));
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setShown(v.getContext(), pageName, ((CheckBox)v).isChecked());
			}
		});
		
		final WebView view = findViewById(R.id.webText);
		WebSettings settings = view.getSettings();
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(false);
		settings.setSupportZoom(true);

	    List<String> pages = new ArrayList<String>();
	    
	    try {
	    	// Lists the asset root. On failure finish() does not stop this method and pages stays
	    	// empty, so the check below treats the page as missing.
	    	pages = Arrays.asList(getAssets().list(""));
	    } catch (Exception ex) {
	    	finish();
	    }
	    
	    if (!pages.contains(pageName + ".html")) {
			SharedPreferences preferences = getSharedPreferences("GDAKHelpSettings", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(pageName, true);
			ContentCache.applyEdits(editor);
			finish();
	    }
	    
		view.loadUrl("file:///android_asset/" + pageName + ".html");
	}	
}
