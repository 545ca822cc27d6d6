/*
 * Hosts the import tabs and, when downloaded PQ zips are waiting, offers to import them.
 * createPages picks the tabs from the current API access, premium status and download state.
 * Accepting the dialog starts ImportDownloadedPQ with request code 114, and when that finishes
 * with RESULT_OK this activity closes too.
 */
package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.fragments.ImportCenterFragment;
import nl.bribelix.tfnxDroid.fragments.ImportGpxFragment;
import nl.bribelix.tfnxDroid.fragments.ImportPqFragment;
import nl.bribelix.tfnxDroid.fragments.ImportSingleFragment;

@SuppressLint("NewApi")
public class ImportActivity extends ImportBaseActivity {

	@Override
	protected String getDrawerTitle() {
		return "Import caches";
	}

	@Override
	protected ImportTab[] createPages() {
		// Tab order is Center, PQ's, Single, GPX; e.g. with API access but no premium membership
		// the tabs are Center, Single, GPX, and without API access only GPX.
		ArrayList<ImportTab> tabs = new ArrayList<ImportTab>();

		if (GroundspeakApi.canCallApi()) {
			tabs.add(new ImportTab("Center", ImportCenterFragment.class));
			if (GroundspeakApi.isPremiumMember() && !ContentCache.isDownloading()) {
				tabs.add(new ImportTab("PQ's", ImportPqFragment.class));
			}
		}
		if (GroundspeakApi.canCallApi()) {
			tabs.add(new ImportTab("Single", ImportSingleFragment.class));
		}
		tabs.add(new ImportTab("GPX", ImportGpxFragment.class));
		
		return tabs.toArray(new ImportTab[tabs.size()]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The support library puts a fragment index in the upper 16 bits of request codes started
		// from fragments, so masking to the low 16 bits compares only the code itself; all other
		// results go on to super so fragments receive theirs.
		if ((requestCode & 0xffff) == 114 && resultCode == RESULT_OK) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
		setupPager();

		if (ContentCache.hasPqZips()) {
			new AlertDialog.Builder(this)
	        	.setIcon(android.R.drawable.ic_dialog_info)
	        	.setTitle("PQ's")
	        	.setMessage("PQ's are found. Do you want to import them?")
	        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	Intent intent = new Intent(ImportActivity.this, ImportDownloadedPQ.class);
	                	ImportActivity.this.startActivityForResult(intent, 114);
	                }
	            })
	            .setNegativeButton(android.R.string.cancel, null)
	            .show();
		}
	}	
}
