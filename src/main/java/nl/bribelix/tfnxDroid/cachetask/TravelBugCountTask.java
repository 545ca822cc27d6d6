/*
 * Counts the entries in one cache's TravelBugs memo and writes that count into the same cache's
 * NumTravelBug column. The row URI built from cacheId serves both as the base of the memo query
 * and as the update target. Errors, including a null memo or a missing context, are swallowed and
 * leave the count unchanged.
 */
package nl.bribelix.tfnxDroid.cachetask;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

public class TravelBugCountTask extends ContextTask {
	private final long cacheId;

	public TravelBugCountTask(final long cacheId) {
		this.cacheId = cacheId;
	}

	@Override
	public void run() {
		try {
			final Uri uri = ContentUris.withAppendedId(CacheProvider.cachesUri, cacheId);

			final Uri memoUri = Uri.withAppendedPath(uri, "memo");
			final String[] projection = new String[] { "TravelBugs" };
			final Cursor c = getContext().getContentResolver().query(memoUri, projection, null, null, null);

			if (c != null)
				try {
					if (c.moveToFirst()) {
						final String memo = c.getString(0);

						long cnt = 0;
						// Each occurrence of "<BR" counts as one bug, and the search resumes one
						// past the last hit; for example "a<BR>b<BR>" gives 2, and a memo without
						// it gives 0.
						int pos = memo.indexOf("<BR");
						while (pos != -1) {
							cnt++;
							pos = memo.indexOf("<BR", pos + 1);
						}

						final ContentValues cv = new ContentValues();
						cv.put("NumTravelBug", cnt);

						getContext().getContentResolver().update(uri, cv, null, null);
					}
				} catch (final Exception e) {
				} finally {
					c.close();
				}
		} catch (final Exception e) {
		}

	}

}
