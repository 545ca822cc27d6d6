/*
 * Exercises the waypoints tab of the cache screen against a freshly loaded test database. Each
 * test opens CacheViewerMain on GC1002 through the content provider, moves the pager to page 4 and
 * finds the WaypointsFragment, optionally feeding the app a position. It then drives the list, the
 * options and context menus, and the editor, projection and intersection screens these start.
 * Helpers lay the list out at a fixed size so rows can be read as child views, and build the
 * context menu info a long press would give. Another helper pops the next started intent to build
 * the screen it names. Results are read from the shown rows and from provider queries, waiting
 * where the screen updates in the background.
 */
package nl.bribelix.tfnxDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static nl.bribelix.tfnxDroid.testing.Looping.idle;
import static nl.bribelix.tfnxDroid.testing.Looping.waitFor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;


import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.fragments.WaypointsFragment;
import nl.bribelix.tfnxDroid.testing.TestCaches;
import nl.bribelix.tfnxDroid.ui.LocationView;

/**
 * The jobs of the WP's tab: the cache screen opened on GC1002 (cache "Canal Puzzle" at 52.03/4.39,
 * stage S11002 "Stage 1" at 52.032/4.395) as the list opens it, and the screens its items start.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

	private ContentResolver resolver;
	/**
	 * Kept so a test can pause, stop and restart the same screen.
	 */
	private ActivityController<CacheViewerMain> controller;
	private CacheViewerMain screen;
	/**
	 * The WaypointsFragment found on the screen; it stays null if none is attached.
	 */
	private WaypointsFragment tab;

	@Before
	public void setUp() throws Exception {
		TestDb.resetPrefs();
		// A static flag outlives a single test, so it is reset here along with the preferences.
		CacheListActivity.flaggedOnly = false;
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** The first column of the first row, or -1 without a row. */
	private long query(Uri uri, String column, String where, String... args) {
		// Also used with expressions such as count(*) or cLat * 1000000. getLong truncates a real
		// result, which is why the coordinate checks allow a difference of 1. A stored value of -1
		// cannot be told apart from no row.
		Cursor c = resolver.query(uri, new String[] { column }, where, args, null);
		long result = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return result;
	}

	private Uri cacheUri() {
		// Looks up GC1002's row id on each call, so it needs the database loaded in setUp.
		return ContentUris.withAppendedId(CacheProvider.cachesUri, query(CacheProvider.cachesUri, "RowId", "Code=?", "GC1002"));
	}

	private Uri waypoints() {
		return Uri.withAppendedPath(cacheUri(), "waypoints");
	}

	/** Inserts a row of GC1002: column, value, column, value... */
	private void insert(Uri uri, String... pairs) {
		// Every row gets cParent GC1002. The pairs must come in an even count or the loop reads
		// past the end, and each value is put as a string.
		ContentValues values = new ContentValues();
		values.put("cParent", "GC1002");
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		resolver.insert(uri, values);
	}

	/** The cache screen as the list starts it, on the WP's tab, with a position fix. */
	private void openWaypointsTab(double latitude, double longitude) throws InterruptedException {
		openWaypointsTab();
		moveTo(latitude, longitude);
		// Waits until the adapter has at least one row, since the list fills in the background.
		waitFor(() -> tab.getListAdapter().getCount() > 0);
	}

	/** The cache screen on the WP's tab, before any position is known. */
	private void openWaypointsTab() {
		// The intent carries only the cache URI, as the list starts it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CacheViewerMain.class).setData(cacheUri());
		controller = Robolectric.buildActivity(CacheViewerMain.class, intent).setup();
		screen = controller.get();
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(4);
		// Lets the pager create the fragment before the fragment manager is searched.
		idle();
		// If more than one WaypointsFragment is attached, the last one found is kept.
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (f instanceof WaypointsFragment) {
				tab = (WaypointsFragment) f;
			}
		}
	}

	private void moveTo(double latitude, double longitude) {
		Location here = new Location("gps");
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// Hands the position to the app directly rather than through the location manager.
		GDAKApp.getInstance().onLocationChanged(here);
		idle();
	}

	private static View row(ListView list, int position) {
		// A fixed 480 by 1600 layout makes the list create its child rows. A position past the
		// last laid-out row gives null, which names relies on to stop. Child positions match
		// adapter positions only while the list shows its first row at the top.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.getChildAt(position);
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private String text(int position, int id) {
		return text(tab.getListView(), position, id);
	}

	/** The corrected latitude a row shows, "" when it shows none. */
	private String corrected(int position) {
		View latitude = row(tab.getListView(), position).findViewById(R.id.wpflan);
		// A hidden or gone latitude field counts as no correction.
		return latitude.getVisibility() == View.VISIBLE ? ((TextView) latitude).getText().toString() : "";
	}

	private String names() {
		String result = "";
		// Joins the names of all laid-out rows with commas, e.g. "Canal Puzzle, Stage 1".
		for (int i = 0; row(tab.getListView(), i) != null; i++) {
			result += (i == 0 ? "" : ", ") + text(i, R.id.wpName);
		}
		return result;
	}

	/** A context item of the list as the long press on the row at that position hands it over. */
	private boolean contextItem(ListView list, int id, int position) {
		// The menu info holds the row view, its position and its adapter id, as a long press on
		// that row would supply.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				row(list, position), position, list.getItemIdAtPosition(position));
		// Calls the fragment's handler directly, so the returned value tells whether the item was
		// handled.
		return tab.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/** Touches an item of the options menu the screen and its visible tab show. */
	private static void clickMenu(FragmentActivity activity, int id) {
		Menu menu = new RoboMenu(activity);
		// The menu is created and then prepared, as before it is shown, so an item hidden during
		// preparation fails the visibility check.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		assertTrue(item != null && item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** Starts the screen the activity asked for last, as Android would. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Each call consumes the next recorded intent, so two calls in a row read two different
		// starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Picks an item of the list dialog shown last. */
	private static void pick(int position) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
		// The position is passed both as the clicked position and as its id.
		idle();
	}

	/** Picks "Manual" on the button, types the coordinate into its dialog and confirms it. */
	private static void typeCoordinates(Activity activity, int button, String latitude, String longitude) {
		activity.findViewById(button).performClick();
		// Picks the third entry of the list dialog the button opens.
		pick(2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Children 2 and 3 of the LocationView are the latitude and longitude fields typed into
		// below.
		LocationView coords = (LocationView) dialog.findViewById(R.id.coords);
		((EditText) coords.getChildAt(2)).setText(latitude);
		((EditText) coords.getChildAt(3)).setText(longitude);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The formula gives the stage 52 + 2/60 = 52.0333 and 4 + 24/60 = 4.4. From 52.03, 4.39 that
	 * is about 371 m north and 684 m east, about 778 m, shown as 780 m. The bearing is about
	 * 61.5°, shown as 62°.
	 */
	@Test
	public void listShowsNameCommentCodeDistanceBearingAndCorrection() throws InterruptedException {
		insert(CacheProvider.formulasUri, "cCode", "S11002", "flat", "N 52 02.000", "flon", "E 4 24.000", "enabled", "1");
		openWaypointsTab(52.03, 4.39);

		assertEquals("Canal Puzzle, Stage 1", names());
		assertEquals("", text(0, R.id.wpCode));
		assertEquals("", corrected(0));
		assertEquals("Count the windows", text(1, R.id.wpComment));
		assertEquals("S11002", text(1, R.id.wpCode));
		assertEquals("52 2", corrected(1));
		assertEquals("4 24", text(1, R.id.wpflon));
		// the corrected position (52.0333, 4.4) is written to the waypoint and the row follows it
		waitFor(() -> "62 °".equals(text(1, R.id.txtBearing)));
		assertEquals("780 m", text(1, R.id.txtDistance));
	}

	@Test
	public void listWithoutAPositionAndAWaypointViewedByItsUriAlone() throws InterruptedException {
		insert(CacheProvider.formulasUri, "cCode", "S11002", "flat", "N 52 02.000", "flon", "E 4 24.000", "enabled", "1");
		openWaypointsTab();
		waitFor(() -> tab.getListAdapter().getCount() > 0);
		// the row shows its correction, and no distance or bearing yet
		waitFor(() -> "52 2".equals(corrected(1)));
		assertEquals("4 24", text(1, R.id.wpflon));
		// Without a position fix the distance field stays empty.
		assertEquals("", text(1, R.id.txtDistance));

		// a plain view of the waypoint: its URI and no extras
		Uri stage = ContentUris.withAppendedId(waypoints(), query(waypoints(), "RowId", "cCode=?", "S11002"));
		WaypointActivity viewer = Robolectric.buildActivity(WaypointActivity.class, new Intent(Intent.ACTION_VIEW, stage)).setup().get();
		// Built from the waypoint's own URI with no extras, the viewer is expected to stay open.
		assertFalse(viewer.isFinishing());
		assertEquals("Stage 1", ((TextView) viewer.findViewById(R.id.textWayPointName)).getText().toString());
	}

	@Test
	public void tapSelectsTheTargetOfCompassAndMap() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		ListView list = tab.getListView();
		list.performItemClick(row(list, 1), 1, list.getItemIdAtPosition(1));
		idle();

		assertEquals("S11002", screen.getSelectedWaypoint().getCode());
		// The selected row is expected to carry the first of the screen's panel colors as its
		// background.
		assertEquals(screen.getPanelColors().first, ((ColorDrawable) row(list, 1).getBackground()).getColor());
		TextView compass = (TextView) screen.findViewById(R.id.compass_wp_name_text);
		waitFor(() -> "Stage 1".equals(compass.getText().toString()));
	}

	@Test
	public void sortsByDefaultDistanceAndFromAWaypoint() throws InterruptedException {
		insert(waypoints(), "cCode", "FA1002", "cName", "Far", "cType", "Trailhead", "cLat", "52.1", "cLon", "4.5");
		openWaypointsTab(52.032, 4.395);
		assertEquals("Canal Puzzle, Stage 1, Far", names());

		// From 52.032, 4.395 the stage is at zero distance, then comes the cache at 52.03, 4.39,
		// then Far at 52.1, 4.5.
		clickMenu(screen, R.id.sortDistance);
		waitFor(() -> "Stage 1, Canal Puzzle, Far".equals(names()));
		// sorted again as the position moves
		moveTo(52.09, 4.49);
		// From 52.09, 4.49 Far is nearest and the cache farthest.
		waitFor(() -> "Far, Stage 1, Canal Puzzle".equals(names()));

		clickMenu(screen, R.id.sortDefault);
		waitFor(() -> "Canal Puzzle, Stage 1, Far".equals(names()));
		// sortWp on row 2, Far, orders by distance from that waypoint: Far itself, then the stage,
		// then the cache.
		assertTrue(contextItem(tab.getListView(), R.id.sortWp, 2));
		waitFor(() -> "Far, Stage 1, Canal Puzzle".equals(names()));
		// the context items act on the row shown
		assertTrue(contextItem(tab.getListView(), R.id.view_wp, 0));
		// Row 0 is Far after that sort, so the viewer shows FA1002.
		WaypointActivity view = next(screen, WaypointActivity.class);
		assertEquals("FA1002", ((TextView) view.findViewById(R.id.textWayPointCode)).getText().toString());
	}

	@Test
	public void addsAWaypointWithItsFormula() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		tab.getView().findViewById(R.id.btnAddWP).performClick();
		WaypointActivity editor = next(screen, WaypointActivity.class);
		// 011002 is the code offered for a new waypoint of GC1002.
		assertEquals("011002", ((EditText) editor.findViewById(R.id.editWayPointCode)).getText().toString());
		type(editor, R.id.editWayPointName, "Final");
		LocationView coords = (LocationView) editor.findViewById(R.id.wayPointView);
		((EditText) coords.getChildAt(2)).setText("91");
		((EditText) coords.getChildAt(3)).setText("4 23");
		clickMenu(editor, R.id.save_wp);
		// A latitude of 91 is out of range, so saving leaves the editor open.
		assertFalse(editor.isFinishing());

		((EditText) coords.getChildAt(2)).setText("52 01.5");
		((CheckBox) editor.findViewById(R.id.ckbFormula)).setChecked(true);
		type(editor, R.id.editFormulaLat, "N 52 01.600");
		type(editor, R.id.editFormulaLon, "E 4 23.000");
		clickMenu(editor, R.id.save_wp);
		assertTrue(editor.isFinishing());

		// The saved formula row is enabled, so the query returns 1.
		assertEquals(1, query(CacheProvider.formulasUri, "enabled", "cParent=? and cCode=?", "GC1002", "011002"));
		waitFor(() -> "Canal Puzzle, Stage 1, Final".equals(names()) && "52 1.6".equals(corrected(2)));
		// N 52 01.600 is 52 + 1.6/60 = 52.026667, stored times a million as 52026667 within 1.
		waitFor(() -> Math.abs(query(waypoints(), "cLat * 1000000", "cCode=?", "011002") - 52026667) <= 1);
	}

	@Test
	public void viewsEditsAndNavigatesToAWaypoint() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		assertTrue(contextItem(tab.getListView(), R.id.view_wp, 1));
		WaypointActivity viewer = next(screen, WaypointActivity.class);
		assertEquals("Stage 1", ((TextView) viewer.findViewById(R.id.textWayPointName)).getText().toString());
		assertEquals("Question to Answer", ((TextView) viewer.findViewById(R.id.textWaypointType)).getText().toString());

		viewer.findViewById(R.id.navTo).performClick();
		// navTo ends the viewer with RESULT_OK and returns the cache id and the waypoint code as
		// extras.
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals(ContentUris.parseId(cacheUri()), shadowOf(viewer).getResultIntent().getLongExtra("cache", 0));
		assertEquals("S11002", shadowOf(viewer).getResultIntent().getStringExtra("code"));

		assertTrue(contextItem(tab.getListView(), R.id.view_wp, 1));
		viewer = next(screen, WaypointActivity.class);
		clickMenu(viewer, R.id.edit_wp);
		type(viewer, R.id.editWayPointName, "Windows");
		clickMenu(viewer, R.id.save_wp);
		assertTrue(viewer.isFinishing());
		waitFor(() -> "Canal Puzzle, Windows".equals(names()));
		// The renamed stage keeps its comment.
		assertEquals("Count the windows", text(1, R.id.wpComment));
	}

	@Test
	public void deletesWithTheFormulaAndCopiesAsReferencePoint() throws InterruptedException {
		ContentValues moved = new ContentValues();
		moved.put("Latitude", 52.5);
		moved.put("HasCorrected", 1);
		// Latitude becomes 52.5 with HasCorrected set, while copyOrg below is expected to give
		// back 52.03.
		resolver.update(cacheUri(), moved, null, null);
		insert(CacheProvider.formulasUri, "cCode", "S11002", "flat", "N 52 02.000", "flon", "E 4 24.000", "enabled", "1");
		openWaypointsTab(52.03, 4.39);

		assertTrue(contextItem(tab.getListView(), R.id.delete_wp, 1));
		waitFor(() -> "Canal Puzzle".equals(names()));
		// Deleting the stage also removes its formula, so the query finds no row and returns -1.
		waitFor(() -> query(CacheProvider.formulasUri, "enabled", "cCode=?", "S11002") == -1);

		assertTrue(contextItem(tab.getListView(), R.id.copy, 0));
		Intent copy = shadowOf(screen).getNextStartedActivity();
		assertEquals("Reference Point", copy.getStringExtra("type"));
		// copy uses the corrected 52.5.
		assertEquals(52.5, ((Location) copy.getParcelableExtra("location")).getLatitude(), 1e-9);
		// the original coordinates
		assertTrue(contextItem(tab.getListView(), R.id.copyOrg, 0));
		WaypointActivity editor = next(screen, WaypointActivity.class);
		assertEquals("Reference Point", ((TextView) editor.findViewById(R.id.textWaypointType)).getText().toString());
		clickMenu(editor, R.id.save_wp);
		assertTrue(editor.isFinishing());
		waitFor(() -> "Canal Puzzle, Canal Puzzle".equals(names()));
		// copyOrg uses the original 52.03, stored as 52030000.
		assertEquals(52030000, query(waypoints(), "cLat * 1000000", "cType=?", "Reference Point"));
	}

	@Test
	public void variablesAreAddedEditedAndDeleted() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		ListView variables = (ListView) tab.getView().findViewById(R.id.listVars);
		tab.getView().findViewById(R.id.btnAddVar).performClick();
		VariableEditor editor = next(screen, VariableEditor.class);
		type(editor, R.id.editVarName, "B");
		type(editor, R.id.editVarValue, "A*2");
		type(editor, R.id.editVarComment, "twice A");
		editor.findViewById(R.id.btnSave).performClick();
		assertTrue(editor.isFinishing());

		clickMenu(screen, R.id.addVar);
		editor = next(screen, VariableEditor.class);
		type(editor, R.id.editVarName, "A");
		type(editor, R.id.editVarValue, "3+4");
		editor.findViewById(R.id.btnSave).performClick();
		assertTrue(editor.isFinishing());
		// a name is unique within the cache
		editor = Robolectric.buildActivity(VariableEditor.class, new Intent().putExtra("cache", "GC1002")).setup().get();
		// A third editor, started by hand with only the cache code, tries the name A again; the
		// save is refused.
		type(editor, R.id.editVarName, "A");
		editor.findViewById(R.id.btnSave).performClick();
		assertFalse(editor.isFinishing());

		// B shows its value with A substituted
		waitFor(() -> row(variables, 1) != null && "(14)".equals(text(variables, 1, R.id.textNameValue)));
		// B is in row 1 after A although it was added first. With A = 3+4 = 7, its value A*2 shows
		// as 14.
		assertEquals("B", text(variables, 1, R.id.textName));
		assertEquals("A*2", text(variables, 1, R.id.textValue));
		assertEquals("twice A", text(variables, 1, R.id.textComment));
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.varView).getVisibility());

		variables.performItemClick(row(variables, 0), 0, variables.getItemIdAtPosition(0));
		editor = next(screen, VariableEditor.class);
		assertEquals("3+4", ((EditText) editor.findViewById(R.id.editVarValue)).getText().toString());
		type(editor, R.id.editVarValue, "5");
		editor.findViewById(R.id.btnSave).performClick();
		// With A set to 5, B becomes 5*2 = 10.
		waitFor(() -> "(10)".equals(text(variables, 1, R.id.textNameValue)));

		assertTrue(contextItem(variables, R.id.delete_var, 1));
		// Deleting B leaves only row 0.
		waitFor(() -> row(variables, 1) == null);
		assertEquals("A", text(variables, 0, R.id.textName));
	}

	@Test
	public void formulasWithVariablesAndRowOffsetsCorrectTheWaypoint() throws InterruptedException {
		// rows 2 to 11, after the cache and the stage; row 11 at 4° 24.000'
		for (int i = 1; i <= 10; i++) {
			// W10 lands at 4.39 + 10/1000 = 4.40.
			insert(waypoints(), "cCode", "W" + i, "cName", "W" + i, "cLat", "52", "cLon", "" + (4.39 + i / 1000.0));
		}
		// A = 1+1 = 2 and BC = A+2 = 4, which fill the A and BC places of the latitude formula.
		insert(CacheProvider.valuesUri, "name", "A", "value", "1+1", "comment", "");
		insert(CacheProvider.valuesUri, "name", "BC", "value", "A+2", "comment", "");
		// 52° 02.400', and 500/1000 minute east of row 11
		insert(CacheProvider.formulasUri, "cCode", "S11002", "flat", "N 52 0A.BC00", "flon", "#11+500", "enabled", "1");
		// a formula without its waypoint gets one "Virtual Stage" with its code
		insert(CacheProvider.formulasUri, "cCode", "VS1002", "flat", "N 52 01.000", "flon", "E 4 23.000", "enabled", "1");
		// a formula with a typo (an undefined value name) leaves its waypoint where it is
		insert(CacheProvider.formulasUri, "cCode", "W1", "flat", "N 52 0X.000", "flon", "E 4 23.000", "enabled", "1");
		openWaypointsTab(52.03, 4.39);

		waitFor(() -> "52 2.4".equals(corrected(1)));
		assertEquals("4 24.5", text(1, R.id.wpflon));
		// 24.000' plus 500/1000' gives 24.5', so 4 + 24.5/60 = 4.408333, stored as 4408333 within
		// 1.
		waitFor(() -> Math.abs(query(waypoints(), "cLon * 1000000", "cCode=?", "S11002") - 4408333) <= 1);
		// 02.400' is 2.4/60 = 0.04, so the latitude is exactly 52.04.
		assertEquals(52040000, query(waypoints(), "cLat * 1000000", "cCode=?", "S11002"));
		// The virtual stage's 01.000' gives 52 + 1/60 = 52.016667.
		waitFor(() -> Math.abs(query(waypoints(), "cLat * 1000000", "cCode=?", "VS1002") - 52016667) <= 1);

		// leaving the screen and coming back keeps the corrections, and adds no second stage
		controller.pause().stop();
		idle();
		controller.restart().resume();
		// 13 rows: the cache, the stage, W1 to W10 and the one virtual stage.
		waitFor(() -> tab.getListAdapter().getCount() == 13 && "52 2.4".equals(corrected(1)));
		assertEquals(1, query(waypoints(), "count(*)", "cType=?", "Virtual Stage"));
		// W1 keeps its inserted latitude 52 because its formula names the undefined X.
		assertEquals(52000000, query(waypoints(), "cLat * 1000000", "cCode=?", "W1"));
	}

	@Test
	public void projectionFromAWaypoint() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		assertTrue(contextItem(tab.getListView(), R.id.projection, 1));
		Projection projection = next(screen, Projection.class);
		LocationView result = (LocationView) projection.findViewById(R.id.result);
		// The projection starts from the stage's 52.032.
		assertEquals(52.032, result.getLocation().getLatitude(), 1e-9);

		type(projection, R.id.bearing, "90");
		type(projection, R.id.distance, "1000");
		// 1 km east: 1 / (111.195 * cos 52.032°) degrees of longitude
		assertEquals(4.409618, result.getLocation().getLongitude(), 1e-6);
		((Spinner) projection.findViewById(R.id.spinner1)).setSelection(3);
		type(projection, R.id.distance, "1");
		// Unit 3 with a distance of 1 moves 0.023520° instead of 0.014618° for 1 km, about 1.609
		// times as far.
		assertEquals(4.418520, result.getLocation().getLongitude(), 1e-6);

		typeCoordinates(projection, R.id.btnFrom, "52 00.000", "4 00.000");
		// The start becomes 52°, 4° from the typed whole minutes, and the same one-unit step east
		// gives 4.023503.
		assertEquals(4.023503, result.getLocation().getLongitude(), 1e-6);

		projection.findViewById(R.id.btnUse).performClick();
		assertTrue(projection.isFinishing());
		WaypointActivity editor = next(projection, WaypointActivity.class);
		// Using the result opens a new-waypoint editor with the offered code.
		assertEquals("011002", ((EditText) editor.findViewById(R.id.editWayPointCode)).getText().toString());
		// shown to the thousandth of a minute
		assertEquals(4.023503, ((LocationView) editor.findViewById(R.id.wayPointView)).getLocation().getLongitude(), 1e-5);
	}

	@Test
	public void intersectionOfTwoLines() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		assertTrue(contextItem(tab.getListView(), R.id.view_wp, 1));
		WaypointActivity viewer = next(screen, WaypointActivity.class);
		clickMenu(viewer, R.id.intersection);
		CrossLines cross = next(viewer, CrossLines.class);
		// the first visit opens the help page
		assertEquals("intersections", shadowOf(cross).getNextStartedActivity().getStringExtra("page"));

		typeCoordinates(cross, R.id.btnFrom1, "51 30", "4 30");
		typeCoordinates(cross, R.id.btnTo1, "52 30", "4 30");
		// line 2 from the stage (52.032, 4.395), the only waypoint to pick, to a point east of it
		cross.findViewById(R.id.btnFrom2).performClick();
		// The first pick chooses the waypoint entry of the button's dialog, the second the only
		// waypoint listed.
		pick(1);
		pick(0);
		typeCoordinates(cross, R.id.btnTo2, "52.032", "4.595");
		Location crossing = ((LocationView) cross.findViewById(R.id.result)).getLocation();
		assertEquals(4.5, crossing.getLongitude(), 1e-9);
		assertEquals(52.03204, crossing.getLatitude(), 1e-5);

		cross.findViewById(R.id.btnUse).performClick();
		// The help page intent was consumed above, so next reads the editor started by btnUse.
		WaypointActivity editor = next(cross, WaypointActivity.class);
		assertEquals(4.5, ((LocationView) editor.findViewById(R.id.wayPointView)).getLocation().getLongitude(), 1e-9);
	}
}
