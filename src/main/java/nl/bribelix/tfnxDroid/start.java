/*
 * Handles incoming cache web links. onCreate checks the link, makes sure the cache database file
 * exists and starts ApiCall to fetch that cache. onActivityResult then finds the fetched cache by
 * its code and opens it on top of the cache list, as a normal drill-down would. If the API cannot
 * be called, a toast is shown and the activity closes. The activity sets no layout of its own and
 * finishes once the fetch returns, whatever the result.
 */
package nl.bribelix.tfnxDroid;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

public class start extends Activity {

	static private final int REDIRECTED_CACHE = 114;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		int retCode = RESULT_CANCELED;
		if (resultCode == RESULT_OK) {
			retCode = RESULT_OK;
		}

		// Only REDIRECTED_CACHE is handled here. On a failed or cancelled fetch, or when no row
		// matches the code, nothing opens, but the activity still finishes.
		switch (requestCode) {
		case REDIRECTED_CACHE:
			if (retCode == RESULT_OK) {
				ContentResolver resolver = getContentResolver();
				// The code is read again from the launching intent's last path segment, the same
				// value that was sent to ApiCall.
				Cursor refCur = resolver.query(CacheProvider.cachesUri,
						new String[] { "RowId" },
						"Code=?", new String[] { getIntent()
								.getData().getLastPathSegment() }, null);
				try {
					if(refCur !=null && refCur.moveToFirst()){
						//Trying to imitate normal drill down.
						TaskStackBuilder stack = TaskStackBuilder.create(start.this);
						stack.addNextIntent(new Intent(this, CacheListActivity.class));
						Intent viewerIntent = new Intent()
							.setClass(start.this, CacheViewerMain.class);
						viewerIntent.setData(ContentUris.withAppendedId(CacheProvider.cachesUri, refCur.getLong(0)));
						stack.addNextIntent(viewerIntent);
						stack.startActivities();
					}
				} finally {
					if (refCur != null) {
						refCur.close();
					}
				}
			}
			
			this.finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent thisIntent = this.getIntent();
		final String scheme = thisIntent.getScheme();
		// The scheme is checked for null first, so an intent without a data URI is skipped before
		// its data string is read.
		if((scheme !=null) && scheme.equals("http") && thisIntent.getDataString().startsWith("http://coord.info/GC")){
			String gc = thisIntent.getData().getLastPathSegment();
			if(GroundspeakApi.canCallApi()){
				// A link may come before the list ever ran: the fetched cache needs the database.
				CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
				Intent intent = new Intent(this, ApiCall.class);
				intent.putExtra("call", 3);
				intent.putExtra("cache", gc);
				startActivityForResult(intent, REDIRECTED_CACHE);
			}else{
				Toast.makeText(this, "Sorry, no network available for GDAK", Toast.LENGTH_LONG).show();
				this.finish();
			}
		}
	}
}
