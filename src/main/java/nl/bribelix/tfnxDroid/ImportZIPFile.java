/*
 * Imports one ZIP file, given by path in the "file" extra, behind a non-cancelable progress dialog
 * with one bar and a label. onCreate installs a ZipImportHandler as CacheProvider.handler, stores
 * the file in CacheProvider.pendingFile and starts the import with a dummy insert on
 * CacheProvider.zipUri. When waypoints begin (code 4), the handler relabels the bar and resets it.
 * It sets the bar's maximum and position for codes 5 and 6 and, on code 7, sets RESULT_OK and
 * closes the screen; other codes are ignored.
 */
package nl.bribelix.tfnxDroid;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.base.BaseActivity;

public class ImportZIPFile extends BaseActivity {
	private ProgressBar itemProgress;
	private TextView itemLabel;
	
	private AlertDialog dialog;

	/**
	 * Keeps only a weak reference, so a message arriving after the activity is gone is dropped.
	 */
	private static class ZipImportHandler extends Handler {
	    private final WeakReference<ImportZIPFile> activityRef; 
	    ZipImportHandler(ImportZIPFile activity) { 
	    	activityRef = new WeakReference<ImportZIPFile>(activity);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
			ImportZIPFile activity = activityRef.get();
			if (activity == null) {
				return;
			}
	        switch (msg.what) {
	        // Caches and waypoints share the one bar, so it restarts from zero when the label
	        // switches.
	        case 4:
	        	activity.itemLabel.setText("Waypoints");
	        	activity.itemProgress.setProgress(0);
	        	break;
	        case 5:
	        	activity.itemProgress.setMax(msg.arg1);
	        	break;
	        case 6:
				activity.itemProgress.setProgress(msg.arg1);
	        	break;
	        case 7:
	        	activity.setResult(RESULT_OK);
				activity.finish();
	        	break;
	        }
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before content is added to the window, hence ahead of super.onCreate and
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
    	// Inflating through the action bar's themed context gives the dialog views that theme; the
    	// bar is hidden above but still returned.
    	LayoutInflater inflater = (LayoutInflater)actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final View v = inflater.inflate(R.layout.dialog_import_zip_file, null);
    	itemProgress = v.findViewById(R.id.prgItems);
    	itemLabel = v.findViewById(R.id.itemLabel);

    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(v);
    	builder.setTitle("Importing...");
    	
		dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();

		CacheProvider.handler = new ZipImportHandler(this);
		// A recreated activity (after rotation) only takes over the progress messages: the
		// import started by the first one is still running.
		if (savedInstanceState != null) {
			return;
		}
		// Only the first creation sets the file and starts the import; a missing "file" extra
		// makes the File constructor throw.
		CacheProvider.pendingFile = new File(getIntent().getStringExtra("file"));

		// A dummy insert on this URI starts the import in the content provider
		ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
		list.add(ContentProviderOperation.newInsert(CacheProvider.zipUri)
			.withValue("dummy", "dummy")
			.build());

		try {
			this.getContentResolver().applyBatch("nl.bribelix.tfnxDroid.contentprovider", list);
		} catch (RemoteException | OperationApplicationException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected boolean showHomeAsUp() {
		return false;
	}
}
