package nl.bribelix.tfnxDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.ui.LocationView;

/**
 * Variables of a cache (issue job 6) and the coordinate editor the waypoint screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class VariableEditorTest {

	private Cursor variables(String cache) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(CacheProvider.valuesUri,
				new String[] { "_id", "name", "value", "comment" }, "cParent=?", new String[] { cache }, "name");
	}

	@Test
	public void newVariableThenEditIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VariableEditor.class).putExtra("cache", "GCTEST1");
		VariableEditor editor = Robolectric.buildActivity(VariableEditor.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.editVarName)).setText("A");
		((EditText) editor.findViewById(R.id.editVarValue)).setText("3+4");
		((EditText) editor.findViewById(R.id.editVarComment)).setText("number of steps");
		editor.findViewById(R.id.btnSave).performClick();
		assertTrue(editor.isFinishing());

		Cursor c = variables("GCTEST1");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("A", c.getString(1));
		assertEquals("3+4", c.getString(2));
		assertEquals("number of steps", c.getString(3));
		long id = c.getLong(0);
		c.close();

		// a second "A" for the same cache is refused
		editor = Robolectric.buildActivity(VariableEditor.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.editVarName)).setText("A");
		editor.findViewById(R.id.btnSave).performClick();
		assertTrue(!editor.isFinishing());

		// opened on values/<id> it shows and updates that row
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), VariableEditor.class)
				.setData(Uri.withAppendedPath(CacheProvider.valuesUri, Long.toString(id)));
		editor = Robolectric.buildActivity(VariableEditor.class, edit).setup().get();
		assertEquals("3+4", ((EditText) editor.findViewById(R.id.editVarValue)).getText().toString());
		((EditText) editor.findViewById(R.id.editVarValue)).setText("12");
		editor.findViewById(R.id.btnSave).performClick();
		c = variables("GCTEST1");
		c.moveToFirst();
		assertEquals("12", c.getString(2));
		c.close();

		// the coordinate editor reads the three notations and refuses text and out-of-range values
		LocationView view = new LocationView(editor);
		view.setEditMode(true);
		EditText latitude = (EditText) view.getChildAt(2);
		EditText longitude = (EditText) view.getChildAt(3);
		latitude.setText("52 12.345");
		longitude.setText("-4:56:30");
		assertTrue(!view.hasInvalidCoordinates());
		assertEquals(52.20575, view.getLocation().getLatitude(), 1e-9);
		assertEquals(-4.941666667, view.getLocation().getLongitude(), 1e-6);
		latitude.setText("91");
		assertTrue(view.hasInvalidCoordinates());
		latitude.setText("N52");
		assertTrue(view.hasInvalidCoordinates());
		latitude.setText("52.5");
		view.setEditMode(false);
		assertEquals(52.5, view.getLocation().getLatitude(), 1e-9);
		assertEquals("N 52° 30.000'", ((android.widget.TextView) view.getChildAt(0)).getText().toString());
		assertEquals("W 004° 56.500'", ((android.widget.TextView) view.getChildAt(1)).getText().toString());
	}
}
