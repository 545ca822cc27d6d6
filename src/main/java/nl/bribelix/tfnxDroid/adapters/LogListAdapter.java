/*
 * Binds rows of a log cursor to row_own_log views. Each row shows a checked state from "selected",
 * the cache code, the cache name, a reformatted date, an icon chosen by log type, and a red icon
 * background once the log is exported. When a name is empty, a NameUpdateTask is started with the
 * row's first column and the cache code. Dates are read with or without a trailing 'Z' and are
 * shown as month-day hour:minute.
 */
package nl.bribelix.tfnxDroid.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.cachetask.NameUpdateTask;
import nl.bribelix.tfnxDroid.ui.CheckableRelativeLayout;

public class LogListAdapter extends CursorAdapter {

    /**
     * The formats are static, so every adapter instance shares them. Each one uses Locale.US so
     * the pattern text does not depend on the device locale.
     */
    private final static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
    private final static SimpleDateFormat isoDateZFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
    private final static SimpleDateFormat displayDateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.US);

    public LogListAdapter(Context context) {
        // The adapter starts without a cursor, and flags 0 disable automatic requery and content
        // observers.
        super(context, null, 0);

    }

    /**
     * The row root must be a CheckableRelativeLayout, because its checked state is set from the
     * "selected" column being 1.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ((CheckableRelativeLayout) view).setChecked(cursor.getInt(cursor.getColumnIndex("selected")) == 1);

        TextView txtGCCode = view.findViewById(R.id.txtGCCode);
        TextView txtCacheName = view.findViewById(R.id.txtCacheName);
        TextView txtDate = view.findViewById(R.id.txtDate);
        ImageView logIcon = view.findViewById(R.id.logIcon);

        String cachecode = cursor.getString(cursor.getColumnIndex("cachecode"));

        txtGCCode.setText(cachecode);

        // The name column is optional. getColumnIndex returns -1 when it is absent, and then the
        // name view is left as it is.
        if (cursor.getColumnIndex("name") != -1) {
            String name = cursor.getString(cursor.getColumnIndex("name"));

            // A null or empty name starts a background lookup keyed by the value in column 0 and
            // the cache code. An empty text is shown until then.
            if (TextUtils.isEmpty(name)) {
                GDAKApp.getInstance().runInBackground(new NameUpdateTask(cursor.getLong(0), cachecode));
            }

            txtCacheName.setText(name == null ? "" : name);
        }

        // The date is tried first without and then with a trailing 'Z'. If both fail, the stack
        // trace is printed and txtDate keeps its previous text.
        try {
            Date date = isoDateFormat.parse(cursor.getString(cursor.getColumnIndex("date")));

            txtDate.setText(displayDateFormat.format(date));

        } catch (ParseException e) {
            try {
                Date date = isoDateZFormat.parse(cursor.getString(cursor.getColumnIndex("date")));
                txtDate.setText(displayDateFormat.format(date));

            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }

        String type = cursor.getString(cursor.getColumnIndex("type"));

        // The type must not be null, because a switch on a null String throws
        // NullPointerException. Matching is exact and case-sensitive.
        switch (type) {
            case "Found it":
            case "Attended":
                logIcon.setImageResource(R.drawable.log_found);
                break;
            case "Didn't find it":
                logIcon.setImageResource(R.drawable.log_notfound);
                break;
            case "Write note":
            case "Usernote":
                logIcon.setImageResource(R.drawable.log_note);
                break;
            case "Needs Archived":
                logIcon.setImageResource(R.drawable.log_retractlisting);
                break;
            case "Needs Maintenance":
                logIcon.setImageResource(R.drawable.log_needsmaintenance);
                break;
            case "Webcam Photo Taken":
                logIcon.setImageResource(R.drawable.log_image_taken);
                break;
            case "Announcement":
                logIcon.setImageResource(R.drawable.log_announcement);
                break;
            case "Enable Listing":
                logIcon.setImageResource(R.drawable.log_enable);
                break;
            case "Owner Maintenance":
                logIcon.setImageResource(R.drawable.log_ownermaintenance);
                break;
            case "Post Reviewer Note":
                logIcon.setImageResource(R.drawable.log_note);
                break;
            case "Publish Listing":
                logIcon.setImageResource(R.drawable.log_published);
                break;
            case "Temporarily Disable Listing":
                logIcon.setImageResource(R.drawable.log_disable);
                break;
            case "Will Attend":
                logIcon.setImageResource(R.drawable.log_willattend);
                break;

            default:
                // Any type not listed above gets the ic_home icon.
                logIcon.setImageResource(R.drawable.ic_home);
                break;
        }

        // CreateFieldNoteTask.parseResponse sets this column to 1 after a successful post, which
        // turns the icon background red.
        boolean exported = cursor.getInt(cursor.getColumnIndex("exported")) == 1;

        if (exported) {
            logIcon.setBackgroundColor(Color.RED);
        } else {
            logIcon.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.row_own_log, parent, false);
    }
}
