/*
 * Imports downloaded PQ zip files while showing a non-cancelable progress dialog with two bars:
 * one over the zip files and one over the caches or waypoints of the current file. onCreate builds
 * the dialog, installs a PqImportHandler as CacheProvider.handler and starts the import with a
 * dummy insert on CacheProvider.pqsUri. The handler then updates the bars and labels from message
 * codes 1 to 8. Code 7 sets RESULT_OK, closes the screen and clears CacheProvider.handler, which
 * is what makes ImportActivity close as well.
 */
package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.base.BaseActivity;

@SuppressLint("InflateParams")
public class ImportDownloadedPQ extends BaseActivity {
	private ProgressBar zipProgress;
	private ProgressBar itemProgress;
	private TextView pqLabel;
	private TextView itemLabel;
	
	private AlertDialog dialog;

	/**
	 * Holds the activity only weakly, so messages still queued after it is destroyed are dropped
	 * instead of keeping it in memory.
	 */
	static class PqImportHandler extends Handler {
	    private final WeakReference<ImportDownloadedPQ> activityRef; 
	    PqImportHandler(ImportDownloadedPQ activity) { 
	    	activityRef = new WeakReference<ImportDownloadedPQ>(activity);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
			ImportDownloadedPQ activity = activityRef.get();
			if (activity == null) {
				return;
			}
	    	Bundle bundle;
	        switch (msg.what) {
	        // arg1 is the number of zip files; both bars restart from zero.
	        case 2:
	        	activity.zipProgress.setMax(msg.arg1);
	        	activity.zipProgress.setProgress(0);
	        	activity.itemProgress.setProgress(0);
				activity.itemLabel.setText("Caches");
	        	break;
	        case 3:
	        	activity.zipProgress.incrementProgressBy(1);
	        	break;
	        // A new PQ starts: its name comes from the "name" bundle entry and the item bar
	        // restarts for caches.
	        case 1:
	        	bundle = msg.getData();
	        	activity.pqLabel.setText("PQ: " + bundle.getString("name"));
	        	activity.itemProgress.setProgress(0);
	        	activity.itemLabel.setText("Caches");
	        	break;
	        case 4:
	        	activity.itemLabel.setText("Waypoints");
	        	activity.itemProgress.setProgress(0);
	        	break;
	        case 5:
	        	// arg1 is the item count of the current list; code 6 then sets an absolute
	        	// position, not an increment.
	        	activity.itemProgress.setMax(msg.arg1);
	        	break;
	        case 6:
				activity.itemProgress.setProgress(msg.arg1);
	        	break;
	        case 7:
	        	activity.setResult(RESULT_OK);
				activity.finish();
				CacheProvider.handler = null;
	        	break;
	        // Sets every label and both bars from one bundle; e.g. maxZips 3, zipCount 1 and wps
	        // true put the zip bar at 1 of 3 and label the items Waypoints.
	        case 8:
	        	bundle = msg.getData();
	        	activity.pqLabel.setText("PQ: " + bundle.getString("name"));
	        	activity.zipProgress.setMax(bundle.getInt("maxZips"));
	        	activity.zipProgress.setProgress(bundle.getInt("zipCount"));
	        	if (bundle.getBoolean("wps")) {
	        		activity.itemLabel.setText("Waypoints");
	        	} else {
		        	activity.itemLabel.setText("Caches");
	        	}
	    	    activity.itemProgress.setMax(bundle.getInt("maxItems"));
	            activity.itemProgress.setProgress(bundle.getInt("itemCount"));
	        	break;
	        }
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ContentCache.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.api);
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated with no parent because the dialog becomes its container.
    	final View v = inflater.inflate(R.layout.dialog_import_dowloaded_pqs, null);
    	zipProgress = v.findViewById(R.id.prgZips);
    	itemProgress = v.findViewById(R.id.prgItems);
    	pqLabel = v.findViewById(R.id.pqLabel);
    	itemLabel = v.findViewById(R.id.itemLabel);

    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(v);
    	builder.setTitle("Importing...");
    	
		dialog = builder.create();
		// Back cannot close the dialog, so it stays until code 7 finishes the screen or onDestroy
		// dismisses it.
		dialog.setCancelable(false);
		dialog.show();

		// Set before the insert so the import's progress messages reach this activity; a
		// recreated activity takes them over too.
		CacheProvider.handler = new PqImportHandler(this);
		// On first creation only. A recreated activity does not start a second import.
		if (savedInstanceState == null) {

			// A dummy insert on this URI starts the import in the content provider
			ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
			list.add(ContentProviderOperation.newInsert(CacheProvider.pqsUri)
				.withValue("dummy", "dummy")
				.build());
	
			try {
				this.getContentResolver().applyBatch("nl.bribelix.tfnxDroid.contentprovider", list);
			} catch (RemoteException | OperationApplicationException | SQLiteException ex) {
				ex.printStackTrace();
			}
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
}
