package nl.bribelix.tfnxDroid;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v7.app.AlertDialog;
import android.util.Xml;
import android.view.View;
import android.webkit.WebView;

/**
 * Shows log text as HTML in a WebView inside an alert dialog with a single OK button.
 */
public class LogDialogFragment extends l {

    private String text;

    /**
     * The text lives only in a plain field, so it is set only through this factory or setText.
     */
    public static LogDialogFragment newInstance(String text){
        return new LogDialogFragment().setText(text);
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(h());
        View v  = h().getLayoutInflater().inflate(R.layout.dialog_html,null);
        builder.b(v);
        builder.a("Log")
                .a(true)
                .a(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        WebView wv = (WebView)v.findViewById(R.id.webView1);
        // Bracket codes are expanded first, then wrapped in a minimal HTML page loaded as UTF-8
        // against about:blank.
        wv.loadDataWithBaseURL("about:blank","<html><body>" + ContentCache.expandBracketCodes(text)  + "</body></html>","text/html", Xml.Encoding.UTF_8.toString(),null);
        return builder.b();
    }

    /**
     * Returns this so newInstance can build and fill the fragment in one expression.
     */
    public LogDialogFragment setText(String text) {
        this.text = text;
        return this;
    }
}
