package nl.bribelix.tfnxDroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nl.bribelix.tfnxDroid.cacheprovider.CacheDatabase;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.filter.TestDb;
import nl.bribelix.tfnxDroid.fragments.WaypointsFragment;
import nl.bribelix.tfnxDroid.testing.TestCaches;
import nl.bribelix.tfnxDroid.ui.LocationView;

/**
 * The jobs of the WP's tab (issue 6): the cache screen opened on GC1002 (cache at 52.03/4.39,
 * stage S11002 "Stage 1" at 52.032/4.395) as the list opens it, then the screens its items start.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

	private ContentResolver resolver;
	private ActivityController<CacheViewerMain> controller;
	private CacheViewerMain screen;
	private WaypointsFragment tab;

	@Before
	public void setUp() throws Exception {
		TestDb.resetPrefs();
		CacheListActivity.flaggedOnly = false;
		CacheDatabase.createDatabaseFile(AppPrefs.getDbName());
		TestCaches.load();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static void idle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** Loaders and the screens' writes run on other threads: waits (at most 5 s) for the condition. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private long cacheId() {
		return count(CacheProvider.cachesUri, "RowId", "Code=?", "GC1002");
	}

	/** The first column of the first row, or -1 without a row. */
	private long count(Uri uri, String column, String where, String... args) {
		Cursor c = resolver.query(uri, new String[] { column }, where, args, null);
		long result = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return result;
	}

	private Uri waypoints() {
		return Uri.withAppendedPath(ContentUris.withAppendedId(CacheProvider.cachesUri, cacheId()), "waypoints");
	}

	private void addFormula(String code, String latitude, String longitude) {
		ContentValues values = new ContentValues();
		values.put("cParent", "GC1002");
		values.put("cCode", code);
		values.put("flat", latitude);
		values.put("flon", longitude);
		values.put("enabled", 1);
		resolver.insert(CacheProvider.formulasUri, values);
	}

	private void addVariable(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("cParent", "GC1002");
		values.put("name", name);
		values.put("value", value);
		values.put("comment", "");
		resolver.insert(CacheProvider.valuesUri, values);
	}

	/** The cache screen as the list starts it, on the WP's tab, with a position fix. */
	private void openWaypointsTab(double latitude, double longitude) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CacheViewerMain.class)
				.setData(ContentUris.withAppendedId(CacheProvider.cachesUri, cacheId()));
		controller = Robolectric.buildActivity(CacheViewerMain.class, intent).setup();
		screen = controller.get();
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(4);
		idle();
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (f instanceof WaypointsFragment) {
				tab = (WaypointsFragment) f;
			}
		}
		moveTo(latitude, longitude);
		waitFor(() -> tab.getListAdapter().getCount() > 0);
	}

	private void moveTo(double latitude, double longitude) {
		Location here = new Location("gps");
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		GDAKApp.getInstance().onLocationChanged(here);
		idle();
	}

	private static List<View> rows(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The corrected latitude a row shows, "" when it shows none. */
	private static String corrected(View row) {
		View latitude = row.findViewById(R.id.wpflan);
		return latitude.getVisibility() == View.VISIBLE ? ((TextView) latitude).getText().toString() : "";
	}

	private String names() {
		StringBuilder result = new StringBuilder();
		for (View row : rows(tab.getListView())) {
			result.append(result.length() == 0 ? "" : ", ").append(text(row, R.id.wpName));
		}
		return result.toString();
	}

	/** A context item of the list as the long press on the row at that position hands it over. */
	private boolean contextItem(ListView list, int id, int position) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getChildAt(position), position, list.getItemIdAtPosition(position));
		MenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		return tab.onContextItemSelected(item);
	}

	/** Touches an item of the options menu the screen and its visible tab show. */
	private static void clickMenu(FragmentActivity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		assertTrue(item != null && item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Intent started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	private static void type(View view, int id, String text) {
		((EditText) view.findViewById(id)).setText(text);
	}

	/** Picks an item of the list dialog shown last. */
	private static void pick(int position) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, position, position);
		idle();
	}

	/** Types a coordinate into the "Manual" dialog shown last and confirms it. */
	private static void typeCoordinates(String latitude, String longitude) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		LocationView coords = (LocationView) dialog.findViewById(R.id.coords);
		((EditText) coords.getChildAt(2)).setText(latitude);
		((EditText) coords.getChildAt(3)).setText(longitude);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void listShowsNameCommentCodeDistanceBearingAndCorrection() throws InterruptedException {
		addFormula("S11002", "N 52 02.000", "E 4 24.000");
		openWaypointsTab(52.03, 4.39);

		List<View> rows = rows(tab.getListView());
		assertEquals(2, rows.size());
		assertEquals("Canal Puzzle", text(rows.get(0), R.id.wpName));
		assertEquals("", text(rows.get(0), R.id.wpCode));
		assertEquals("", corrected(rows.get(0)));
		View stage = rows.get(1);
		assertEquals("Stage 1", text(stage, R.id.wpName));
		assertEquals("Count the windows", text(stage, R.id.wpComment));
		assertEquals("S11002", text(stage, R.id.wpCode));
		assertEquals("52 2", corrected(stage));
		assertEquals("4 24", text(stage, R.id.wpflon));
		// the corrected position (52.0333, 4.4) is written to the waypoint and the row follows it
		waitFor(() -> "0 °".equals(text(rows(tab.getListView()).get(0), R.id.txtBearing))
				&& "62 °".equals(text(rows(tab.getListView()).get(1), R.id.txtBearing)));
		assertEquals("0 m", text(rows(tab.getListView()).get(0), R.id.txtDistance));
		assertEquals("780 m", text(rows(tab.getListView()).get(1), R.id.txtDistance));
	}

	@Test
	public void tapSelectsTheTargetOfCompassAndMap() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		ListView list = tab.getListView();
		View stage = rows(list).get(1);
		list.performItemClick(stage, 1, list.getItemIdAtPosition(1));
		idle();

		assertEquals("S11002", screen.getSelectedWaypoint().getName());
		assertEquals(screen.getPanelColors().first, ((ColorDrawable) rows(list).get(1).getBackground()).getColor());
		View compass = screen.findViewById(R.id.compass_wp_name_text);
		waitFor(() -> "Stage 1".equals(((TextView) compass).getText().toString()));
	}

	@Test
	public void sortsByDefaultDistanceAndFromAWaypoint() throws InterruptedException {
		ContentValues far = new ContentValues();
		far.put("cParent", "GC1002");
		far.put("cCode", "FA1002");
		far.put("cName", "Far");
		far.put("cType", "Trailhead");
		far.put("cLat", 52.1);
		far.put("cLon", 4.5);
		resolver.insert(waypoints(), far);
		openWaypointsTab(52.032, 4.395);
		assertEquals("Canal Puzzle, Stage 1, Far", names());

		clickMenu(screen, R.id.sortDistance);
		waitFor(() -> "Stage 1, Canal Puzzle, Far".equals(names()));
		// sorted again as the position moves
		moveTo(52.09, 4.49);
		waitFor(() -> "Far, Stage 1, Canal Puzzle".equals(names()));

		clickMenu(screen, R.id.sortDefault);
		waitFor(() -> "Canal Puzzle, Stage 1, Far".equals(names()));

		assertTrue(contextItem(tab.getListView(), R.id.sortWp, 0));
		waitFor(() -> "Canal Puzzle, Stage 1, Far".equals(names()));
		assertTrue(contextItem(tab.getListView(), R.id.sortWp, 2));
		waitFor(() -> "Far, Stage 1, Canal Puzzle".equals(names()));
		// the context items act on the row shown
		rows(tab.getListView());
		assertTrue(contextItem(tab.getListView(), R.id.view_wp, 0));
		WaypointActivity view = start(WaypointActivity.class, started(screen));
		assertEquals("FA1002", ((TextView) view.findViewById(R.id.textWayPointCode)).getText().toString());
	}

	@Test
	public void addsAWaypointWithItsFormula() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		tab.getView().findViewById(R.id.btnAddWP).performClick();
		Intent intent = started(screen);
		assertEquals("011002", intent.getStringExtra("code"));
		WaypointActivity editor = start(WaypointActivity.class, intent);
		type(editor.getWindow().getDecorView(), R.id.editWayPointName, "Final");
		LocationView coords = (LocationView) editor.findViewById(R.id.wayPointView);
		((EditText) coords.getChildAt(2)).setText("91");
		((EditText) coords.getChildAt(3)).setText("4 23");
		clickMenu(editor, R.id.save_wp);
		assertFalse(editor.isFinishing());

		((EditText) coords.getChildAt(2)).setText("52 01.5");
		((CheckBox) editor.findViewById(R.id.ckbFormula)).setChecked(true);
		type(editor.getWindow().getDecorView(), R.id.editFormulaLat, "N 52 01.600");
		type(editor.getWindow().getDecorView(), R.id.editFormulaLon, "E 4 23.000");
		clickMenu(editor, R.id.save_wp);
		assertTrue(editor.isFinishing());

		assertEquals(1, count(CacheProvider.formulasUri, "enabled", "cParent=? and cCode=?", "GC1002", "011002"));
		waitFor(() -> "Canal Puzzle, Stage 1, Final".equals(names())
				&& "52 1.6".equals(corrected(rows(tab.getListView()).get(2))));
		waitFor(() -> Math.abs(count(waypoints(), "cLat * 1000000", "cCode=?", "011002") - 52026667) <= 1);
	}

	@Test
	public void viewsEditsAndNavigatesToAWaypoint() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		rows(tab.getListView());
		assertTrue(contextItem(tab.getListView(), R.id.view_wp, 1));
		WaypointActivity viewer = start(WaypointActivity.class, started(screen));
		assertEquals("Stage 1", ((TextView) viewer.findViewById(R.id.textWayPointName)).getText().toString());
		assertEquals("Question to Answer", ((TextView) viewer.findViewById(R.id.textWaypointType)).getText().toString());
		assertEquals(View.GONE, viewer.findViewById(R.id.editWayPointName).getVisibility());

		viewer.findViewById(R.id.navTo).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		assertEquals(cacheId(), shadowOf(viewer).getResultIntent().getLongExtra("cache", 0));
		assertEquals("S11002", shadowOf(viewer).getResultIntent().getStringExtra("code"));

		assertTrue(contextItem(tab.getListView(), R.id.view_wp, 1));
		viewer = start(WaypointActivity.class, started(screen));
		clickMenu(viewer, R.id.edit_wp);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.editWayPointName).getVisibility());
		type(viewer.getWindow().getDecorView(), R.id.editWayPointName, "Windows");
		clickMenu(viewer, R.id.save_wp);
		assertTrue(viewer.isFinishing());
		waitFor(() -> "Canal Puzzle, Windows".equals(names()));
		assertEquals("Count the windows", text(rows(tab.getListView()).get(1), R.id.wpComment));
	}

	@Test
	public void deletesWithTheFormulaAndCopiesAsReferencePoint() throws InterruptedException {
		ContentValues moved = new ContentValues();
		moved.put("Latitude", 52.5);
		moved.put("HasCorrected", 1);
		resolver.update(ContentUris.withAppendedId(CacheProvider.cachesUri, cacheId()), moved, null, null);
		addFormula("S11002", "N 52 02.000", "E 4 24.000");
		openWaypointsTab(52.03, 4.39);

		rows(tab.getListView());
		assertTrue(contextItem(tab.getListView(), R.id.delete_wp, 1));
		waitFor(() -> "Canal Puzzle".equals(names()));
		waitFor(() -> count(CacheProvider.formulasUri, "enabled", "cCode=?", "S11002") == -1);

		assertTrue(contextItem(tab.getListView(), R.id.copy, 0));
		Intent copy = started(screen);
		assertEquals("Reference Point", copy.getStringExtra("type"));
		assertEquals(52.5, ((Location) copy.getParcelableExtra("location")).getLatitude(), 1e-9);
		assertTrue(contextItem(tab.getListView(), R.id.copyOrg, 0));
		WaypointActivity editor = start(WaypointActivity.class, started(screen));
		assertEquals("Reference Point", ((TextView) editor.findViewById(R.id.textWaypointType)).getText().toString());
		clickMenu(editor, R.id.save_wp);
		assertTrue(editor.isFinishing());
		waitFor(() -> "Canal Puzzle, Canal Puzzle".equals(names()));
		assertEquals(52030000, count(waypoints(), "cLat * 1000000", "cType=?", "Reference Point"));
	}

	@Test
	public void variablesAreAddedEditedAndDeleted() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		ListView variables = (ListView) tab.getView().findViewById(R.id.listVars);
		tab.getView().findViewById(R.id.btnAddVar).performClick();
		VariableEditor editor = start(VariableEditor.class, started(screen));
		type(editor.getWindow().getDecorView(), R.id.editVarName, "B");
		type(editor.getWindow().getDecorView(), R.id.editVarValue, "A*2");
		type(editor.getWindow().getDecorView(), R.id.editVarComment, "twice A");
		editor.findViewById(R.id.btnSave).performClick();
		assertTrue(editor.isFinishing());

		clickMenu(screen, R.id.addVar);
		editor = start(VariableEditor.class, started(screen));
		type(editor.getWindow().getDecorView(), R.id.editVarName, "A");
		type(editor.getWindow().getDecorView(), R.id.editVarValue, "3+4");
		editor.findViewById(R.id.btnSave).performClick();
		assertTrue(editor.isFinishing());
		// a name is unique within the cache
		editor = start(VariableEditor.class, new Intent(screen, VariableEditor.class).putExtra("cache", "GC1002"));
		type(editor.getWindow().getDecorView(), R.id.editVarName, "A");
		editor.findViewById(R.id.btnSave).performClick();
		assertFalse(editor.isFinishing());

		waitFor(() -> rows(variables).size() == 2 && "(14)".equals(text(rows(variables).get(1), R.id.textNameValue)));
		View b = rows(variables).get(1);
		assertEquals("B", text(b, R.id.textName));
		assertEquals("A*2", text(b, R.id.textValue));
		assertEquals("twice A", text(b, R.id.textComment));
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.varView).getVisibility());

		variables.performItemClick(rows(variables).get(0), 0, variables.getItemIdAtPosition(0));
		editor = start(VariableEditor.class, started(screen));
		assertEquals("3+4", ((EditText) editor.findViewById(R.id.editVarValue)).getText().toString());
		type(editor.getWindow().getDecorView(), R.id.editVarValue, "5");
		editor.findViewById(R.id.btnSave).performClick();
		waitFor(() -> "(10)".equals(text(rows(variables).get(1), R.id.textNameValue)));

		assertTrue(contextItem(variables, R.id.delete_var, 1));
		waitFor(() -> rows(variables).size() == 1);
		assertEquals("A", text(rows(variables).get(0), R.id.textName));
	}

	@Test
	public void formulasWithVariablesAndRowOffsetsCorrectTheWaypoint() throws InterruptedException {
		addVariable("A", "1+1");
		addVariable("BC", "A+2");
		// latitude 52° 02.400', longitude 500/1000 minute east of row 0 (the cache, 4° 23.400')
		addFormula("S11002", "N 52 0A.BC00", "#0+500");
		// a formula without its waypoint gets one "Virtual Stage" with its code
		addFormula("VS1002", "N 52 01.000", "E 4 23.000");
		openWaypointsTab(52.03, 4.39);

		waitFor(() -> "52 2.4".equals(corrected(rows(tab.getListView()).get(1))));
		assertEquals("4 23.9", text(rows(tab.getListView()).get(1), R.id.wpflon));
		waitFor(() -> Math.abs(count(waypoints(), "cLon * 1000000", "cCode=?", "S11002") - 4398333) <= 1);
		assertEquals(52040000, count(waypoints(), "cLat * 1000000", "cCode=?", "S11002"));
		waitFor(() -> "52 1".equals(corrected(rows(tab.getListView()).get(2))));
		assertEquals("VS1002", text(rows(tab.getListView()).get(2), R.id.wpCode));
		assertEquals(1, count(waypoints(), "count(*)", "cType=?", "Virtual Stage"));

		// leaving the screen and coming back keeps the corrections, and adds no second stage
		controller.pause().stop();
		idle();
		controller.restart().resume();
		waitFor(() -> rows(tab.getListView()).size() == 3
				&& "52 2.4".equals(corrected(rows(tab.getListView()).get(1))));
		assertEquals(1, count(waypoints(), "count(*)", "cType=?", "Virtual Stage"));
	}

	@Test
	public void projectionFromAWaypoint() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		rows(tab.getListView());
		assertTrue(contextItem(tab.getListView(), R.id.projection, 1));
		Projection projection = start(Projection.class, started(screen));
		LocationView result = (LocationView) projection.findViewById(R.id.result);
		assertEquals(52.032, result.getLocation().getLatitude(), 1e-9);

		type(projection.getWindow().getDecorView(), R.id.bearing, "90");
		type(projection.getWindow().getDecorView(), R.id.distance, "1000");
		// 1 km east: 1 / (111.195 * cos 52.032°) degrees of longitude
		assertEquals(4.409618, result.getLocation().getLongitude(), 1e-5);
		((android.widget.Spinner) projection.findViewById(R.id.spinner1)).setSelection(3);
		type(projection.getWindow().getDecorView(), R.id.distance, "1");
		assertEquals(4.418520, result.getLocation().getLongitude(), 1e-5);

		projection.findViewById(R.id.btnFrom).performClick();
		pick(2);
		typeCoordinates("52 00.000", "4 00.000");
		assertEquals(4.023503, result.getLocation().getLongitude(), 1e-5);

		projection.findViewById(R.id.btnUse).performClick();
		Intent use = started(projection);
		assertEquals(WaypointActivity.class.getName(), use.getComponent().getClassName());
		assertEquals("011002", use.getStringExtra("code"));
		assertEquals(4.023503, ((Location) use.getParcelableExtra("location")).getLongitude(), 1e-5);
		assertTrue(projection.isFinishing());
	}

	@Test
	public void intersectionOfTwoLines() throws InterruptedException {
		openWaypointsTab(52.03, 4.39);
		rows(tab.getListView());
		assertTrue(contextItem(tab.getListView(), R.id.view_wp, 1));
		WaypointActivity viewer = start(WaypointActivity.class, started(screen));
		clickMenu(viewer, R.id.intersection);
		CrossLines cross = start(CrossLines.class, started(viewer));
		// the first visit opens the help page
		assertEquals("intersections", started(cross).getStringExtra("page"));

		cross.findViewById(R.id.btnFrom1).performClick();
		pick(2);
		typeCoordinates("51 30", "4 30");
		cross.findViewById(R.id.btnTo1).performClick();
		pick(2);
		typeCoordinates("52 30", "4 30");
		// line 2 from the stage (52.032, 4.395) to a point east of it
		cross.findViewById(R.id.btnFrom2).performClick();
		pick(1);
		pick(0);
		cross.findViewById(R.id.btnTo2).performClick();
		pick(2);
		typeCoordinates("52.032", "4.595");
		Location crossing = ((LocationView) cross.findViewById(R.id.result)).getLocation();
		assertEquals(4.5, crossing.getLongitude(), 1e-9);
		assertEquals(52.03204, crossing.getLatitude(), 1e-5);

		cross.findViewById(R.id.btnUse).performClick();
		Intent use = started(cross);
		assertEquals(WaypointActivity.class.getName(), use.getComponent().getClassName());
		assertEquals(4.5, ((Location) use.getParcelableExtra("location")).getLongitude(), 1e-9);
	}
}
