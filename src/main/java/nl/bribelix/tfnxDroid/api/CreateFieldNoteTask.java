/*
 * Reads one stored log row at uri, builds a JSON request from it and posts it to the
 * CreateFieldNoteAndPublish endpoint through postAndParse. When "usetemplate" is 1, the text is
 * first expanded by LogVisitActivity.expandTemplate with the log date, find counts, name and
 * owner. promoteToLog is passed on unchanged. parseResponse marks the same row as exported, and
 * LogListAdapter shows that state as a red icon background.
 */
package nl.bribelix.tfnxDroid.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.Gson;

import java.text.ParseException;
import java.util.HashMap;

import nl.bribelix.tfnxDroid.LogVisitActivity;
import nl.bribelix.tfnxDroid.LogVisitData;

import org.json.JSONObject;

public class CreateFieldNoteTask extends GroundspeakApi.ApiTask {
    private final Context context;
    private final Uri uri;
    private final boolean promoteToLog;

    public CreateFieldNoteTask(Context context, Handler handler, Uri uri, boolean promoteToLog) {
        super(handler);
        this.context = context;
        this.uri = uri;
        this.promoteToLog = promoteToLog;
    }

    @Override
    protected void parseResponse(JSONObject response) {


        ContentValues values = new ContentValues();
        // Only this column changes, and the update goes to the same uri that execute() read from.
        values.put("exported", 1);

        context.getContentResolver().update(uri, values, null, null);

    }

    @Override
    public void execute() {
        // The order here sets the indexes used below: 0 cachecode, 1 text, 2 type, 3 date, 5
        // usetemplate, 6 finds, 7 name, 8 owner and 9 dayfinds.
        String[] projection = new String[]{
                "cachecode",
                "text",
                "type",
                "date",
                "logid",
                "usetemplate",
                "finds",
                "name",
                "owner",
                "dayfinds"
        };


        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        assert cursor != null;
        // When no row is found, nothing is posted and the cursor is only closed.
        if (cursor.moveToFirst()) {
            String logText = cursor.getString(1);

            try {
                // If the stored date cannot be parsed, the exception is printed and the unexpanded
                // text is sent.
                if (cursor.getInt(5) == 1) {

                    LogVisitData visitData = new LogVisitData();
                    visitData.finds = cursor.getLong(6);
                    visitData.dayFinds = cursor.getLong(9);

                    logText = LogVisitActivity.expandTemplate(logText, GroundspeakApi.dateFormat.parse(cursor.getString(3)), visitData, cursor.getString(7), cursor.getString(8));

                }
            } catch (ParseException e1) {
                e1.printStackTrace();
            }


            HashMap<String, Object> updateData = new HashMap<>();
            updateData.put("CacheCode", cursor.getString(0));
            // The log type name is turned into an id through GroundspeakApi.logTypeIds.
            updateData.put("WptLogTypeId", GroundspeakApi.logTypeIds.get(cursor.getString(2)));
            updateData.put("UTCDateLogged", GroundspeakApi.formatDate(cursor.getString(3), true, false));
            updateData.put("Note", logText);
            updateData.put("PromoteToLog", promoteToLog);
            updateData.put("AccessToken", "{ACCESSTOKEN}");

            postAndParse(new Gson().toJson(updateData));
        }
        cursor.close();
    }

    @Override
    public String getEndpoint() {
        return "CreateFieldNoteAndPublish?format=json";
    }
}
