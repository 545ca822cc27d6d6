package nl.bribelix.tfnxDroid;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;

/**
 * Edits one formula variable of a cache: name, value and comment. Started with the data
 * values/&lt;id&gt; for an existing variable, or with the extra "cache" (the cache code) for a new one.
 */
public class VariableEditor extends BaseActivity {

	private EditText nameEdit;
	private EditText valueEdit;
	private EditText commentEdit;
	/** Code of the cache the variable belongs to. */
	private String cacheCode;

	@Override
	protected boolean showHomeAsUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.variable_editor);
		setTitle("Variable");

		nameEdit = findViewById(R.id.editVarName);
		valueEdit = findViewById(R.id.editVarValue);
		commentEdit = findViewById(R.id.editVarComment);

		Uri data = getIntent().getData();
		if (data == null) {
			cacheCode = getIntent().getStringExtra("cache");
		} else {
			Cursor cursor = getContentResolver().query(data,
					new String[] { "cParent", "name", "value", "comment" }, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				if (cursor != null) {
					cursor.close();
				}
				finish();
				return;
			}
			cacheCode = cursor.getString(0);
			// Only on the first creation; afterwards the fields restore their own text
			if (savedInstanceState == null) {
				nameEdit.setText(cursor.getString(1));
				valueEdit.setText(cursor.getString(2));
				commentEdit.setText(cursor.getString(3));
			}
			cursor.close();
		}

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (save()) {
					finish();
				}
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Inserts the variable, or updates the opened one. A name is required and must be unique
	 * within the cache; a toast tells when it is not.
	 */
	private boolean save() {
		String name = nameEdit.getText().toString().trim();
		if (name.isEmpty()) {
			Toast.makeText(this, "A name is required", Toast.LENGTH_SHORT).show();
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", valueEdit.getText().toString().trim());
		values.put("comment", commentEdit.getText().toString());
		Uri data = getIntent().getData();
		boolean saved;
		try {
			if (data == null) {
				values.put("cParent", cacheCode);
				Uri row = getContentResolver().insert(CacheProvider.valuesUri, values);
				// the provider answers id -1 when the unique (cache, name) index refused the row
				saved = row != null && ContentUris.parseId(row) != -1;
			} else {
				saved = getContentResolver().update(data, values, null, null) > 0;
			}
		} catch (SQLException e) {
			saved = false;
		}
		if (!saved) {
			Toast.makeText(this, "The variable " + name + " already exists", Toast.LENGTH_SHORT).show();
		}
		return saved;
	}
}
