/*
 * Runs cache updates in the background behind a progress dialog: onPreExecute locks the
 * orientation and shows an indeterminate, non-cancelable dialog; onPostExecute, through
 * handleResult, dismisses it and restores the orientation.
 */
package nl.bribelix.tfnxDroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import nl.bribelix.tfnxDroid.base.BaseActivity;

abstract class UpdateCachesTask extends AsyncTask<Object, Void, Void>{

	private final Activity activity;
	private ProgressDialog progressDialog;
	
	public UpdateCachesTask(Activity context){
		activity = context;
	}
	
	/**
	 * The activity given to the constructor must be a BaseActivity, because its display mode is
	 * read back here.
	 */
	protected void handleResult(Void result){
		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException iae) {
			// The dialog is no longer attached
		}
        // Restore the activity's orientation mode
        ContentCache.setOrientation(activity, ((BaseActivity) activity).getDisplayMode());
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		handleResult(result);
	}

	@Override
	protected void onPreExecute() {
        // Lock the current orientation while the task runs
        ContentCache.setOrientation(activity, 'N');
		progressDialog = ProgressDialog.show(activity,
				"Please wait", "", true, false);
		super.onPreExecute();
	}


}
