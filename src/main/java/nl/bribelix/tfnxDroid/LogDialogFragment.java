/*
 * Shows a log text as HTML in a WebView inside an alert dialog with a single OK button. The text
 * comes from setText or, when the framework recreates the fragment, from the arguments written by
 * newInstance. Bracket codes in it are expanded by ContentCache before it is wrapped in an html
 * body.
 */
package nl.bribelix.tfnxDroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Xml;
import android.view.View;
import android.webkit.WebView;

public class LogDialogFragment extends DialogFragment {

    private String text;

    /**
     * The text is also kept in the arguments, so a fragment that the framework recreates (after
     * rotation) still has it.
     */
    public static LogDialogFragment newInstance(String text){
        LogDialogFragment fragment = new LogDialogFragment().setText(text);
        Bundle args = new Bundle();
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A text set through setText takes precedence; the arguments are read only while the field
        // is empty, as after recreation.
        if (text == null && getArguments() != null) {
            text = getArguments().getString("text");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v  = getActivity().getLayoutInflater().inflate(R.layout.dialog_html,null);
        builder.setView(v);
        builder.setTitle("Log")
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        WebView wv = v.findViewById(R.id.webView1);
        // The expanded text goes into the body as markup, with about:blank as base URL and no
        // history URL.
        wv.loadDataWithBaseURL("about:blank","<html><body>" + ContentCache.expandBracketCodes(text)  + "</body></html>","text/html", Xml.Encoding.UTF_8.toString(),null);
        return builder.create();
    }

    public LogDialogFragment setText(String text) {
        this.text = text;
        return this;
    }
}
