/*
 * Runs one Groundspeak API operation, chosen by the integer "call" extra, as a daemon worker
 * thread that reports back through ApiCallHandler while a non-cancelable progress dialog is shown.
 * Calls 1 and 2 first ask whether to send as log or as field note, and call 9 asks a question,
 * while the others start their task directly from onCreate. The handler turns worker messages into
 * progress bar updates, an activity result and finish, a cache limits dialog, or an error toast or
 * token renewal prompt. The static progress counters are shared between the start methods and the
 * handler. onDestroy passes null to the task's setHandler and dismisses a visible dialog.
 */
package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;

import nl.bribelix.tfnxDroid.api.CreateFieldNoteTask;
import nl.bribelix.tfnxDroid.api.EnableAPI;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.api.GroundspeakApi.CacheSearchTask;
import nl.bribelix.tfnxDroid.api.GroundspeakApi.FieldNoteTask;
import nl.bribelix.tfnxDroid.api.GroundspeakApi.GeocacheStatusTask;
import nl.bribelix.tfnxDroid.api.GroundspeakApi.MoreGeocachesTask;
import nl.bribelix.tfnxDroid.api.GroundspeakApi.PocketQueryListTask;
import nl.bribelix.tfnxDroid.api.GroundspeakApi.ProfileTask;
import nl.bribelix.tfnxDroid.api.GroundspeakApi.SingleCacheTask;
import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.fragments.images.ImageCache;

/**
 * The lint warning is suppressed; ApiCallHandler is a static class that reaches the activity only
 * through a WeakReference.
 */
@SuppressLint("HandlerLeak")
public class ApiCall extends BaseActivity {
	/**
	 * These are static, so they keep their values between instances. onCreate sets progress back
	 * to 0, so message 6 counts from 0 in each run.
	 */
	private static int progress = 0, maxProgress = 0;
	/**
	 * Worker for the current call; after it reports back, the handler reads its profile, status
	 * code, error message or cache counts.
	 */
	private GroundspeakApi.ApiTask task;
	private ProgressDialog progressDialog;

	/**
	 * Created in onCreate before any task or dialog listener can use it, since every task is given
	 * this handler.
	 */
	private ApiCallHandler handler;
	/**
	 * Value of the "call" extra; it selects the task in onCreate and, for 1 and 2, in
	 * sendChoiceListener, and the handler checks it for the login result.
	 */
	private int callType;
	private Bundle extras;

	/**
	 * Dismisses and closes the activity; used by the cancel buttons and by all three buttons of
	 * the TB question.
	 */
	private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int whichButton) {
			di.dismiss();
			finish();
		}
	};
	/**
	 * The positive button ("As Log") sets asLog to true and the neutral one ("As fieldnote") to
	 * false; the task is started before its progress dialog is built and shown here.
	 */
	private final DialogInterface.OnClickListener sendChoiceListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int whichButton) {
			boolean asLog = whichButton == DialogInterface.BUTTON_POSITIVE;
			di.dismiss();
			switch (callType) {
			case 1:
				// Call 1 hands the intent's data URI to the task together with the chosen mode.
				task = new CreateFieldNoteTask(ApiCall.this, handler, getIntent().getData(), asLog);
				// Daemon threads do not keep the JVM alive, so a running upload does not hold the
				// process open on its own.
				task.setDaemon(true);
				task.start();
				progressDialog = new ProgressDialog(ApiCall.this);
				progressDialog.setTitle("Sending log...");
				progressDialog.setMessage("Sending");
				progressDialog.setCancelable(false);
				break;
			case 2:
				task = new FieldNoteTask(ApiCall.this, handler, asLog);
				task.setDaemon(true);
				task.start();
				progressDialog = new ProgressDialog(ApiCall.this);
				progressDialog.setTitle("Sending logs...");
				progressDialog.setMessage("Sending");
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				break;
			default:
				ApiCall.this.finish();
			}
			progressDialog.show();
		}
	};

	/**
	 * Fetches the profile; on completion the handler puts it in the "User" extra of the result for
	 * call 8.
	 */
	private void startLogin() {
		task = new ProfileTask(handler);
		task.setDaemon(true);
		task.start();
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Logging in");
		progressDialog.setMessage("Getting profile information");
		progressDialog.setCancelable(false);
	}

	private void confirmGetTbs() {
		new AlertDialog.Builder(this).setTitle("Get TB's")
				.setMessage("Retrieve owned TB's?").setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.yes, finishListener)
				.setNeutralButton(R.string.no, finishListener)
				.setNegativeButton(R.string.cancel, finishListener).setCancelable(false).show();
	}

	private void showSendLogDialog() {
		new AlertDialog.Builder(this).setTitle("Send log")
				.setMessage("How do you want to send the log?")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("As Log", sendChoiceListener)
				.setNeutralButton("As fieldnote", sendChoiceListener)
				.setNegativeButton(R.string.cancel, finishListener).setCancelable(false).show();
	}

	private void showSendLogsDialog() {
		new AlertDialog.Builder(this).setTitle("Send log")
				.setMessage("How do you want to send the logs?")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("As Log", sendChoiceListener)
				.setNeutralButton("As fieldnote", sendChoiceListener)
				.setNegativeButton(R.string.cancel, finishListener).setCancelable(false).show();
	}

	/**
	 * The bar maximum is the number of pending codes capped at 6000, so 7500 pending codes show a
	 * bar of 6000. If pendingCodes is null, the length access throws NullPointerException and the
	 * activity simply finishes.
	 */
	private void startRefresh() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("Refreshing");
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		try {
			maxProgress = ((String[]) GroundspeakApi.pendingCodes).length;
			maxProgress = Math.min(maxProgress, 6000);
			progressDialog.setMax(maxProgress);
			task = new CacheSearchTask(handler, getContentResolver());
			
			task.setDaemon(true);
			task.start();
		} catch (NullPointerException e) {
			finish();
		}
	}

	/**
	 * Same dialog setup as a refresh, but the maximum is the full count of pending codes with no
	 * cap.
	 */
	private void startUpdate() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("Updating");
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		maxProgress = ((String[]) GroundspeakApi.pendingCodes).length;
		progressDialog.setMax(maxProgress);
		task = new GeocacheStatusTask(handler, getContentResolver());
		task.setDaemon(true);
		task.start();
	}

	/**
	 * The bar maximum and the task's cache count both come from the "count" extra; logCount,
	 * tbCount and useLite are passed to the task unchanged.
	 */
	private void startImport() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("Importing");
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		maxProgress = extras.getInt("count");
		progressDialog.setMax(maxProgress);
		task = new MoreGeocachesTask(handler, getContentResolver(), extras.getInt("count"),
				extras.getInt("logCount"), extras.getInt("tbCount"), extras.getBoolean("useLite"));
		task.setDaemon(true);
		task.start();
	}

	private void startPqListFetch() {
		task = new PocketQueryListTask(handler, this);
		task.setDaemon(true);
		task.start();
		// ProgressDialog.show creates and shows an indeterminate, non-cancelable dialog in one
		// call.
		progressDialog = ProgressDialog.show(this, "PQ's", "Getting list", true, false);
	}

	/**
	 * Called on MSG_COMPLETE_GC; reads the caches left, current count and maximum from the
	 * finished task. The basic-member note is made visible only for non-premium accounts, and OK
	 * sets RESULT_OK and finishes.
	 */
	private void showCacheLimits() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		// Inflating with the action bar's themed context gives the dialog view the same theme as
		// the action bar.
		final LayoutInflater factory = (LayoutInflater) actionBar.getThemedContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.dialog_cache_limits, null);
		if (!GroundspeakApi.isPremiumMember()) {
			textEntryView.findViewById(R.id.txtBasic).setVisibility(View.VISIBLE);
		}
		final TextView cachesLeft = textEntryView.findViewById(R.id.cachesLeft);
		final TextView cachesDaily = textEntryView.findViewById(R.id.cachesDaily);
		final TextView cachesMax = textEntryView.findViewById(R.id.cachesMax);

		cachesLeft.setText(Integer.toString(task.getCachesLeft()));
		cachesDaily.setText(Integer.toString(task.getCurrentCacheCount()));
		cachesMax.setText(Integer.toString(task.getMaxCacheCount()));
		alert.setView(textEntryView).setTitle("Cache limits").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					setResult(RESULT_OK);
					finish();
				}
			}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in place when the window and layout
		// are set up.
		ContentCache.applyTheme(this);
		super.onCreate(savedInstanceState);
		// Without API access the activity finishes at once, with no layout and no result set.
		if (!GroundspeakApi.canCallApi()) {
			finish();
		} else {
			setContentView(R.layout.api);

			extras = getIntent().getExtras();
			callType = extras.getInt("call");
			// Resets the shared counter so MSG_RECORD_DONE counts from 0 in this run.
			progress = 0;
			handler = new ApiCallHandler(this, callType);
			final String cache;
			switch (callType) {
			case 1:
				this.showSendLogDialog();
				break;
			case 2:
				this.showSendLogsDialog();
				break;
			case 3:
				// refresh a single cache and remove its stored files
				cache = extras.getString("cache");
				task = new SingleCacheTask(handler, getContentResolver(), cache);
				task.setDaemon(true);
				task.start();
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("Api call");
				progressDialog.setMessage("Refreshing...");
				progressDialog.setCancelable(false);
				// Clears the cache's stored image folder off the UI thread. The folder is first
				// renamed to its path plus ".old", for example "X" to "X.old", so the original
				// path is free while the old files are deleted.
				new Thread(new Runnable() {
					// Depth-first: children are deleted before their directory. Anything that
					// cannot be deleted now is registered with deleteOnExit.
					private void deleteRecursively(File f) {
						if (f.isDirectory()) {
							for (File c : f.listFiles()) {
								deleteRecursively(c);
							}
						}
						if (!f.delete()) {
							f.deleteOnExit();
						}
					}

					@Override
					public void run() {
						File dir = ImageCache.fileForName(cache);
						File temp = new File(dir.getAbsolutePath() + ".old");
						if (dir.exists()) {
							dir.renameTo(temp);
							deleteRecursively(temp);
						}
					}
				}).start();
				break;
			case 4:
				startImport();
				break;
			case 5:
				startPqListFetch();
				break;
			case 6:
				startRefresh();
				break;
			case 7:
				startUpdate();
				break;
			case 8:
				this.startLogin();
				break;
			case 9:
				this.confirmGetTbs();
				break;
			default:
				finish();
			}
			// The dialog is shown through the handler 5 ms later, after onCreate has returned. For
			// calls 1, 2 and 9 progressDialog is still null here, so nothing is posted; for 1 and
			// 2 sendChoiceListener shows its own dialog.
			if (progressDialog != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressDialog.show();
					}
				}, 5);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// After this, the task has a null handler, so the destroyed activity is not updated
		// through it.
		if (task != null) {
			task.setHandler(null);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Static, holding the activity through a WeakReference, so queued messages do not keep a
	 * destroyed activity in memory.
	 */
	static class ApiCallHandler extends Handler {
		private final WeakReference<ApiCall> activityRef;
		private final int callType;

		public ApiCallHandler(ApiCall act, int callType) {
			activityRef = new WeakReference<ApiCall>(act);
			this.callType = callType;
		}

		/**
		 * Tells observers of cachesUri to reload and clears CacheProvider.importer.
		 */
		void notifyCacheChanged() {
			activityRef.get().getContentResolver().notifyChange(CacheProvider.cachesUri, null);
			CacheProvider.importer = null;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any NullPointerException in the switch, such as from a collected activity or a
			// missing progress dialog, is caught and only printed.
			final ApiCall activity = activityRef.get();
			try {
				switch (msg.what) {
				// For a login (call 8) the fetched profile is returned in the "User" extra; every
				// other call returns a plain RESULT_OK.
				case GroundspeakApi.MSG_COMPLETE_API: // done
					switch (activity.callType) {
					case 8:
						Intent i = new Intent();
						i.putExtra("User", ((ProfileTask) activity.task).getProfile());
						activity.setResult(RESULT_OK, i);
						break;
					default:
						activity.setResult(RESULT_OK);
					}

					activity.finish();
					break;
				case GroundspeakApi.MSG_ERROR: // failed
					activity.setResult(RESULT_CANCELED);
					
					// Status code 3 leads to the expired-token prompt. "Yes" opens EnableAPI and
					// finishes, "No" only finishes; any other code shows the task's error message
					// as a toast.
					if(activity.task.getStatusCode() == 3){
						new AlertDialog.Builder(activity).setTitle("API")
							.setMessage("Your API token has been expired. Do you want to get a new one?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent i = new Intent(activity, EnableAPI.class);
									activity.startActivity(i);
									activity.finish();
								}
								
							}).setNegativeButton("No", new DialogInterface.OnClickListener(){
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									activity.finish();
								}
								
							}).show();						
					}else{						
						Toast.makeText(activity, activity.task.getErrorMessage(), Toast.LENGTH_LONG).show();
						activity.finish();
					}
					break;
				case GroundspeakApi.MSG_COMPLETE_GC: // update finished
					// The limits dialog is shown before observers of the cache list are notified.
					activity.showCacheLimits();
					notifyCacheChanged();
					break;
				case GroundspeakApi.MSG_PAGE_DONE: // progress
					// Sets absolute progress from arg1, so arg1 = 200 shows 200 on the bar.
					progress = msg.arg1;
					activity.progressDialog.setProgress(progress);
					break;
				case GroundspeakApi.MSG_MAX: // maximum
					// Replaces the bar maximum with the count the worker reports in arg1.
					maxProgress = msg.arg1;
					activity.progressDialog.setMax(maxProgress);
					break;
				case GroundspeakApi.MSG_RECORD_DONE: // next item
					// Adds one per record: three such messages after a page message of 200 show
					// 203.
					progress++;
					activity.progressDialog.setProgress(progress);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}
	}
}
