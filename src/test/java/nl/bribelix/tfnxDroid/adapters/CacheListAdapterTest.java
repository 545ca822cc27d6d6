package nl.bribelix.tfnxDroid.adapters;

import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.bribelix.tfnxDroid.CacheListActivity;
import nl.bribelix.tfnxDroid.GDAKApp;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.ui.IconTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * One row of the cache list (row_cache) bound from the columns the list loads.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheListAdapterTest {

	private static final String[] COLUMNS = { "_id", "Code", "Name", "Latitude", "Longitude", "CacheType", "Found", "Status",
			"HasCorrected", "IsOwner", "UserFlag", "FavPoints", "Difficulty", "Terrain", "Container", "HasTravelBug",
			"NumTravelBug" };

	private CacheListActivity activity;
	private CacheListAdapter adapter;

	@Before
	public void setUp() throws Exception {
		TestDb.resetPrefs();
		activity = Robolectric.buildActivity(CacheListActivity.class).setup().get();
		adapter = new CacheListAdapter(activity);
	}

	private View bind(final Object... row) {
		final MatrixCursor cursor = new MatrixCursor(COLUMNS);
		cursor.addRow(row);
		cursor.moveToFirst();
		final View view = adapter.newView(activity, cursor, new FrameLayout(activity));
		adapter.bindView(view, activity, cursor);
		return view;
	}

	private static int background(final View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void rowShowsTheCache() {
		final Location here = new Location("test");
		here.setLatitude(52.0);
		here.setLongitude(4.0);
		GDAKApp.getInstance().updateLocation(here);

		final View view = bind(7L, "GC12AB", "Old mill", 52.01, 4.0, "T", 0, "A", 1, 0, 1, 12, 1.5, 3.0, "Micro", 1, 2);

		final TextView name = (TextView) view.findViewById(R.id.cacheName);
		assertEquals("Old mill", name.getText().toString());
		assertEquals(0, name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

		final TextView code = (TextView) view.findViewById(R.id.cacheCode);
		assertEquals("1.5/3.0 | GC12AB", code.getText().toString());
		// flagged
		assertEquals(Color.BLUE, background(code));
		assertEquals(Color.WHITE, code.getCurrentTextColor());

		assertEquals(View.VISIBLE, view.findViewById(R.id.correctedIcon).getVisibility());
		assertEquals("12", ((TextView) view.findViewById(R.id.txtFavorites)).getText().toString());
		final IconTextView bugs = (IconTextView) view.findViewById(R.id.txtBugs);
		assertEquals(View.VISIBLE, bugs.getVisibility());
		assertEquals("2", bugs.getText().toString());
		assertTrue(((TextView) view.findViewById(R.id.cacheDistance)).getText().length() > 0);
		assertEquals(Color.TRANSPARENT, background(view.findViewById(R.id.cacheIcon)));
	}

	@Test
	public void archivedFoundOwnedAndUnknownBugs() {
		View view = bind(8L, "GC99", "Gone", 52.0, 4.0, "M", 0, "X", 0, 0, 0, 0, 2.0, 2.0, "Small", 1, -1);
		assertTrue((((TextView) view.findViewById(R.id.cacheName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(Color.RED, background(view.findViewById(R.id.cacheIcon)));
		assertEquals(View.GONE, view.findViewById(R.id.correctedIcon).getVisibility());
		assertNotEquals(Color.BLUE, background(view.findViewById(R.id.cacheCode)));
		// -1: not counted yet; the row keeps showing the bug icon while the count is looked up
		assertEquals(View.VISIBLE, view.findViewById(R.id.txtBugs).getVisibility());

		view = bind(9L, "GC98", "Mine", 52.0, 4.0, "T", 0, "A", 0, 1, 0, 0, 2.0, 2.0, "Regular", 0, 0);
		assertEquals(Color.GREEN, background(view.findViewById(R.id.cacheIcon)));
		assertEquals(View.GONE, view.findViewById(R.id.txtBugs).getVisibility());

		view = bind(10L, "GC97", "Found", 52.0, 4.0, "T", 1, "T", 0, 0, 0, 0, 2.0, 2.0, "", 0, 0);
		assertEquals(Color.YELLOW, background(view.findViewById(R.id.cacheIcon)));
		final ImageView size = (ImageView) view.findViewById(R.id.cacheSize);
		assertTrue(size.getDrawable() != null);
	}
}
