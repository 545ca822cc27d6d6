package nl.bribelix.tfnxDroid.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Keeps one progress dialog: shown over an activity, then moved on and dismissed by the task that
 * reports the progress (on the UI thread).
 */
public class ProgressDialogHelper {

	private ProgressDialog dialog;

	/**
	 * @param style ProgressDialog.STYLE_SPINNER (0) or STYLE_HORIZONTAL (1)
	 * @param cancelListener null makes the dialog not cancelable
	 */
	public void show(final Activity activity, final CharSequence title, final CharSequence message, final int style,
			final DialogInterface.OnCancelListener cancelListener) {
		dialog = new ProgressDialog(activity);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setProgressStyle(style);
		dialog.setCancelable(cancelListener != null);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
	}

	public void setMax(final int max) {
		dialog.setMax(max);
	}

	public void setProgress(final int progress) {
		dialog.setProgress(progress);
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
