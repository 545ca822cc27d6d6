/*
 * Makes one query and at most one update through the context's content resolver. Any exception is
 * caught and dropped, including the one thrown when no context was set, so a failed lookup or
 * write leaves the log row as it was and reports nothing.
 */
package nl.bribelix.tfnxDroid.cachetask;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

/**
 * Copies the name of the cache with this code onto the log row with logId. setContext must be
 * called before run.
 */
public class NameUpdateTask extends ContextTask {

	private final String code;
	private final long logId;

	public NameUpdateTask(final long logId, final String code) {
		this.code = code;
		this.logId = logId;
	}

	@Override
	public void run() {
		try {
			final String[] projection = new String[] { "name" };
			final String[] selectionArg = new String[] { code };
			// The code is bound as a selection argument, not joined into the SQL text; only the
			// first matching row is used below.
			final Cursor c = getContext().getContentResolver().query(CacheProvider.cachesUri, projection, "code = ?", selectionArg, null);

			if (c != null)
				try {
					// When no cache has this code, nothing is written.
					if (c.moveToFirst()) {
						final String name = c.getString(0);

						final ContentValues cv = new ContentValues();
						cv.put("name", name);

						// The id in the URI picks the single log row, so the update passes no
						// selection.
						final Uri uri = ContentUris.withAppendedId(CacheProvider.logsUri, logId);
						getContext().getContentResolver().update(uri, cv, null, null);
					}
				} catch (final Exception e) {
				} finally {
					// The cursor is closed here even when the update throws.
					c.close();
				}
		} catch (final Exception e) {
		}
	}

}
