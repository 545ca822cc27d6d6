package nl.bribelix.tfnxDroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

/**
 * Edits the user note of a cache: data = the cache's uri (caches/<id>), extra "code" = its code.
 * The note is the UserNote of memo2/<code>; HasUserNote on the cache row says whether there is one.
 */
public class EditNoteActivity extends BaseActivity {

	private Uri noteUri;
	private EditText noteText;

	@Override
	protected boolean showHomeAsUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_note);
		String code = getIntent().getStringExtra("code");
		setTitle("Note " + code);
		noteUri = Uri.withAppendedPath(CacheProvider.memoUri, code);
		noteText = findViewById(R.id.noteText);
		// After a recreation the EditText keeps the text being edited.
		if (savedInstanceState == null) {
			Cursor cursor = getContentResolver().query(noteUri, new String[] { "UserNote" }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					noteText.setText(cursor.getString(0));
				}
				cursor.close();
			}
		}
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNote();
				finish();
			}
		});
	}

	private void saveNote() {
		String note = noteText.getText().toString();
		ContentValues values = new ContentValues();
		values.put("UserNote", note);
		getContentResolver().update(noteUri, values, null, null);
		ContentValues flag = new ContentValues();
		flag.put("HasUserNote", note.trim().isEmpty() ? 0 : 1);
		getContentResolver().update(getIntent().getData(), flag, null, null);
	}
}
