/*
 * Runnable base that keeps an Android Context, null until setContext, for subclasses to read
 * inside run.
 */
package nl.bribelix.tfnxDroid.cachetask;

import android.content.Context;

public abstract class ContextTask implements Runnable {
	private Context context = null;

	public Context getContext() {
		return context;
	}

	public void setContext(final Context context) {
		this.context = context;
	}

}
