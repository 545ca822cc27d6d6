/*
 * Writes the geocaches a cursor selects into a GPX 1.0 file with Groundspeak cache extensions, on
 * an AsyncTask worker thread. exportGpx starts a GpxExportTask, whose onPreExecute shows a
 * horizontal progress dialog sized to the cursor's row count. The background step loads each row's
 * Geocache by _id and writes a wpt element holding a groundspeak:cache element with attributes and
 * logs, optionally followed by the cache's child waypoints, and publishes progress after each
 * cache. onPostExecute dismisses the dialog. On an IOException the partial file is deleted and the
 * result is null.
 */
package nl.bribelix.tfnxDroid.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.bribelix.tfnxDroid.model.DecimalFormatter;
import nl.bribelix.tfnxDroid.model.Geocache;
import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.ui.ProgressDialogHelper;

import org.xmlpull.v1.XmlSerializer;

public class GpxExporter {

	/**
	 * NS_GPX becomes the default namespace and NS_CACHE is bound to the "groundspeak" prefix; each
	 * URL_ constant is paired with its namespace in the root's xsi:schemaLocation.
	 */
	private static final String NS_GPX = "http://www.topografix.com/GPX/1/0";
	private static final String NS_CACHE = "http://www.groundspeak.com/cache/1/0/1";
	private static final String NS_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String URL_GPX = "http://www.topografix.com/GPX/1/0/gpx.xsd";
	private static final String URL_CACHE = "http://www.groundspeak.com/cache/1/0/1/cache.xsd";

	/**
	 * Formats log dates and cache times with a literal "T" and a literal "Z" around the time
	 * fields.
	 */
	private static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	/**
	 * Parses the day-only lDate values of log rows; an unparsable value falls back to the current
	 * time in writeLogs.
	 */
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * Ids are not contiguous (16 is absent), and constants from 48 to 58 are declared out of id
	 * order, so lookups must go through byId rather than ordinal().
	 */
	public enum CacheAttribute {
		Dogs(1, "Dogs"),
		Access_or_parking_fee(2, "Access or parking fee"),
		Climbing_gear(3, "Climbing gear"),
		Boat(4, "Boat"),
		Scuba_gear(5, "Scuba gear"),
		Recommended_for_kids(6, "Recommended for kids"),
		Takes_less_than_an_hour(7, "Takes less than an hour"),
		Scenic_view(8, "Scenic view"),
		Significant_hike(9, "Significant hike"),
		Difficult_climbing(10, "Difficult climbing"),
		May_require_wading(11, "May require wading"),
		May_require_swimming(12, "May require swimming"),
		Available_at_all_times(13, "Available at all times"),
		Recommended_at_night(14, "Recommended at night"),
		Available_during_winter(15, "Available during winter"),
		Poison_plants(17, "Poison plants"),
		Dangerous_Animals(18, "Dangerous Animals"),
		Ticks(19, "Ticks"),
		Abandoned_mines(20, "Abandoned mines"),
		Cliff__falling_rocks(21, "Cliff / falling rocks"),
		Hunting(22, "Hunting"),
		Dangerous_area(23, "Dangerous area"),
		Wheelchair_accessible(24, "Wheelchair accessible"),
		Parking_available(25, "Parking available"),
		Public_transportation(26, "Public transportation"),
		Drinking_water_nearby(27, "Drinking water nearby"),
		Public_restrooms_nearby(28, "Public restrooms nearby"),
		Telephone_nearby(29, "Telephone nearby"),
		Picnic_tables_nearby(30, "Picnic tables nearby"),
		Camping_available(31, "Camping available"),
		Bicycles(32, "Bicycles"),
		Motorcycles(33, "Motorcycles"),
		Quads(34, "Quads"),
		Off_road_vehicles(35, "Off-road vehicles"),
		Snowmobiles(36, "Snowmobiles"),
		Horses(37, "Horses"),
		Campfires(38, "Campfires"),
		Thorns(39, "Thorns"),
		Stealth_required(40, "Stealth required"),
		Stroller_accessible(41, "Stroller accessible"),
		Needs_maintenance(42, "Needs maintenance"),
		Watch_for_livestock(43, "Watch for livestock"),
		Flashlight_required(44, "Flashlight required"),
		Lost_And_Found_Tour(45, "Lost And Found Tour"),
		Truck_Driver_RV(46, "Truck Driver/RV"),
		Field_Puzzle(47, "Field Puzzle"),
		Fuel_Nearby(58, "Fuel Nearby"),
		Long_Hike(57, "Long Hike (+10km)"),
		Short_hike(55, "Short hike (less than 1km)"),
		Abandoned_Structure(54, "Abandoned Structure"),
		Park_and_Grab(53, "Park and Grab"),
		Night_Cache(52, "Night Cache"),
		Special_Tool_Required(51, "Special Tool Required"),
		Cross_Country_Skis(50, "Cross Country Skis"),
		Snowshoes(49, "Snowshoes"),
		UV_Light_Required(48, "UV Light Required"),
		Food_Nearby(59, "Food Nearby"),
		Medium_hike(56, "Medium hike (1km-10km)"),
		Wireless_Beacon(60, "Wireless Beacon"),
		Partnership_cache(61, "Partnership cache"),
		Seasonal_Access(62, "Seasonal Access"),
		Tourist_Friendly(63, "Tourist Friendly"),
		Tree_Climbing(64, "Tree Climbing"),
		Front_Yard(65, "Front Yard (Private Residence)"),
		Teamwork_Required(66, "Teamwork Required");

		/**
		 * Filled in the static block once every constant exists; fromId returns null for an id
		 * with no constant, such as 16, and writeAttributes skips such rows.
		 */
		private final static SparseArray<CacheAttribute> byId = new SparseArray<CacheAttribute>();

		static {
			for (CacheAttribute v : values())
				byId.put(v.id, v);
		}

		public static CacheAttribute fromId(int id) {
			return byId.get(id);
		}

		public final int id;
		public final String description;

		private CacheAttribute(int id, String desc) {
			this.id = id;
			description = desc;
		}

	}

	/**
	 * Maps one-letter type codes to GPX type names. An unknown code gives null; the export then
	 * writes the name of "O".
	 */
	public static Map<String, String> cacheTypes;

	static {
		// "H" and "Q" map to the same name; the finished map is wrapped unmodifiable so callers
		// cannot alter it.
		Map<String, String> types = new HashMap<String, String>();
		types.put("A", "Project APE Cache");
		types.put("B", "Letterbox Hybrid");
		types.put("C", "Cache In Trash Out Event");
		types.put("E", "Event Cache");
		types.put("G", "Benchmark");
		types.put("I", "Wherigo Cache");
		types.put("L", "Locationless (Reverse) Cache");
		types.put("M", "Multi-cache");
		types.put("O", "Other");
		types.put("R", "Earthcache");
		types.put("T", "Traditional Cache");
		types.put("U", "Unknown Cache");
		types.put("V", "Virtual Cache");
		types.put("W", "Webcam Cache");
		types.put("X", "GPS Adventures Exhibit");
		types.put("Y", "Waymark");
		types.put("Z", "Mega-Event Cache");
		types.put("F", "Lost and Found Event Caches");
		types.put("D", "Groundspeak Lost and Found Celebration");
		types.put("H", "Groundspeak HQ Cache");
		types.put("Q", "Groundspeak HQ Cache");
		types.put("P", "Groundspeak Block Party");
		types.put("J", "Giga-Event Cache");
		cacheTypes = Collections.unmodifiableMap(types);
	}

	/**
	 * Returns at once while the work runs on the task; the caller keeps ownership of the cursor
	 * and must leave it open until the export ends, because onPreExecute reads its count and the
	 * worker walks it. AsyncTask requires this call on the UI thread.
	 */
	public void exportGpx(Cursor cursor, Activity activity, File file, boolean includeChildren, int logType) {
		(new GpxExportTask(cursor, activity, file, includeChildren, logType)).execute((Void) null);
	}

	/**
	 * Holds one export's inputs; onPreExecute, onProgressUpdate and onPostExecute run on the UI
	 * thread and drive the dialog, while doInBackground writes the file.
	 */
	private class GpxExportTask extends AsyncTask<Void, Integer, File> {

		private final Activity activity;
		private Cursor cursor;
		private final ProgressDialogHelper progress = new ProgressDialogHelper();
		private File file;
		private boolean includeChildren;
		private int logType;

		public GpxExportTask(Cursor cursor, Activity activity, File file, boolean includeChildren, int logType) {
			this.cursor = cursor;
			this.activity = activity;
			this.file = file;
			this.includeChildren = includeChildren;
			this.logType = logType;
		}

		/**
		 * Writes no attributes element when the cursor is empty, and the finally block closes the
		 * cursor on that early return as well. If every row has an unknown aId, an empty
		 * attributes element is still written. Only aInc equal to 1 gives inc "1"; any other
		 * value, for example 2, gives "0".
		 */
		private void writeAttributes(XmlSerializer serializer, Geocache geocache) throws IOException {
			Cursor attributes = geocache.getAttributes();
			try {
				if (attributes.getCount() == 0)
					return;
				serializer.startTag(NS_CACHE, "attributes");
				// Rewinds before the first row so the moveToNext loop sees every row wherever the
				// cursor was left.
				attributes.moveToPosition(-1);
				while (attributes.moveToNext()) {
					CacheAttribute attribute = CacheAttribute.fromId(attributes
							.getInt(attributes.getColumnIndex("aId")));
					if (attribute == null)
						continue;

					boolean included = attributes.getInt(attributes.getColumnIndex("aInc")) == 1;
					serializer.startTag(NS_CACHE, "attribute");
					serializer.attribute("", "id", Integer.toString(attribute.id));
					serializer.attribute("", "inc", included ? "1" : "0");
					serializer.text(attribute.description);
					serializer.endTag(NS_CACHE, "attribute");
				}
				serializer.endTag(NS_CACHE, "attributes");
			} finally {
				attributes.close();
			}
		}

		/**
		 * logtype is passed straight to getLogs; an empty result writes no logs element, and the
		 * cursor is closed in all cases.
		 */
		private void writeLogs(XmlSerializer serializer, Geocache geocache, int logtype) throws IOException {
			Cursor logs = geocache.getLogs(logtype);
			try {
				if (logs.getCount() == 0)
					return;
				serializer.startTag(NS_CACHE, "logs");
				logs.moveToPosition(-1);
				while (logs.moveToNext()) {
					serializer.startTag(NS_CACHE, "log");
					serializer.attribute("", "id", logs.getString(logs.getColumnIndex("_id")));
					Date logDate;
					// A bad date on one row is replaced with the current time instead of aborting
					// the whole export.
					try {
						logDate = dayFormat.parse(logs.getString(logs.getColumnIndex("lDate")));
					} catch (ParseException e) {
						logDate = new Date();
					}
					XmlUtil.writeTextElements(serializer, NS_CACHE, "date", ISO_FORMAT.format(logDate),
							"type", logs.getString(logs.getColumnIndex("lType")));
					serializer.startTag(NS_CACHE, "finder");
					serializer.attribute("", "id", logs.getString(logs.getColumnIndex("lownerid")));
					serializer.text(logs.getString(logs.getColumnIndex("lBy")));
					serializer.endTag(NS_CACHE, "finder");
					serializer.startTag(NS_CACHE, "text");
					serializer.attribute("", "encoded", "False");
					// An IllegalArgumentException from the serializer is caught here, so the text
					// element is still closed, left empty, and the export goes on.
					try {
						serializer.text(logs.getString(logs.getColumnIndex("lText")));
					} catch (IllegalArgumentException exc) {
						exc.printStackTrace();
					}
					serializer.endTag(NS_CACHE, "text");
					serializer.endTag(NS_CACHE, "log");
				}
				serializer.endTag(NS_CACHE, "logs");
			} finally {
				logs.close();
			}
		}

		/**
		 * A null cursor writes nothing. Each row becomes its own wpt element; the time is cDate
		 * with "T00:00:00Z" appended, so cDate must hold only the day; cName fills both desc and
		 * urlname, and a cType of "Parking Area" gives type "Waypoint|Parking Area".
		 */
		private void writeWaypoints(XmlSerializer serializer, Geocache geocache) throws IOException {
			Cursor waypoints = geocache.getWaypoints();
			if (waypoints == null)
				return;
			try {
				waypoints.moveToPosition(-1);
				while (waypoints.moveToNext()) {
					serializer.startTag(NS_GPX, "wpt");
					serializer.attribute("", "lat", waypoints.getString(waypoints.getColumnIndex("cLat")));
					serializer.attribute("", "lon", waypoints.getString(waypoints.getColumnIndex("cLon")));
					XmlUtil.writeTextElements(serializer, NS_GPX, "time",
							waypoints.getString(waypoints.getColumnIndex("cDate")) + "T00:00:00Z",
							"name", waypoints.getString(waypoints.getColumnIndex("cCode")),
							"cmt", waypoints.getString(waypoints.getColumnIndex("cComment")),
							"desc", waypoints.getString(waypoints.getColumnIndex("cName")),
							"url", waypoints.getString(waypoints.getColumnIndex("cUrl")),
							"urlname", waypoints.getString(waypoints.getColumnIndex("cName")),
							"sym", waypoints.getString(waypoints.getColumnIndex("cType")),
							"type", "Waypoint|" + waypoints.getString(waypoints.getColumnIndex("cType")));
					serializer.endTag(NS_GPX, "wpt");
				}
			} finally {
				waypoints.close();
			}
		}

		/**
		 * Steps run in order: document start, prefix bindings, gpx root, one wpt per cache, root
		 * end, document end, close. Any IOException closes the writer, deletes the partial file
		 * and returns null, which onPostExecute receives.
		 */
		protected File exportInBackground(Void... unused) {
			FileWriter writer = null;
			try {
				// Creates the base folder and its parents before the writer opens the file, since
				// FileWriter does not create missing directories.
				AppPrefs.getBaseFolder().mkdirs();
				XmlSerializer serializer = new GpxXmlSerializer();
				writer = new FileWriter(file);

				serializer.setOutput(writer);

				serializer.startDocument("UTF-8", true);

				// Bindings are made before the first startTag so their declarations land on the
				// gpx root element.
				serializer.setPrefix("", NS_GPX);
				serializer.setPrefix("xsi", NS_SCHEMA_INSTANCE);
				serializer.setPrefix("groundspeak", NS_CACHE);

				serializer.startTag(NS_GPX, "gpx");
				serializer.attribute("", "version", "1.0");
				serializer.attribute("", "creator", "GDAK - http://app.example/");
				serializer.attribute(NS_SCHEMA_INSTANCE, "schemaLocation", NS_GPX + " " + URL_GPX + " "
						+ NS_CACHE + " " + URL_CACHE);
				// The desc text is marked "(HasChildren)" when child waypoints follow each cache.
				if (includeChildren)
					XmlUtil.writeTextElements(serializer, NS_GPX, "desc", "Geocache file generated by GDAK (HasChildren)");
				else
					XmlUtil.writeTextElements(serializer, NS_GPX, "desc", "Geocache file generated by GDAK");

				cursor.moveToPosition(-1);
				// i counts finished caches; publishProgress(i + 1) reports 1 after the first cache
				// and the cursor's count after the last, matching the dialog maximum.
				for (int i = 0; cursor.moveToNext(); i++) {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					// Each cache is loaded afresh by row id and closed only after all its fields,
					// attributes and logs have been written.
					Geocache geocache = new Geocache(id);

					serializer.startTag(NS_GPX, "wpt");
					serializer.attribute("", "lat", geocache.getLatitude());
					serializer.attribute("", "lon", geocache.getLongitude());
					Date timestamp = geocache.getDate();
					if (timestamp != null) {
						XmlUtil.writeTextElements(serializer, NS_GPX,
								"time", ISO_FORMAT.format(timestamp));
					}
					// An unknown type code falls back to the "Other" name, so the type element is
					// never null.
					String type = cacheTypes.get(geocache.getTypeCode());
					if (type == null)
						type = cacheTypes.get("O");
					XmlUtil.writeTextElements(serializer, NS_GPX,
							"name", geocache.getCode(),
							"desc", geocache.getName(),
							"url", geocache.getUrl(),
							"urlname", geocache.getName(),
							"sym", (geocache.isFound() ? "Geocache Found" : "Geocache"),
							"type", "Geocache|" + type);
					serializer.startTag(NS_CACHE, "cache");
					// Status 'A' gives available True and archived False, 'X' gives archived True
					// and available False, and any other letter gives False for both.
					char status = geocache.getStatus().charAt(0);
					serializer.attribute("", "id", Long.toString(id));
					serializer.attribute("", "available", (status == 'A' ? "True" : "False"));
					serializer.attribute("", "archived", (status == 'X' ? "True" : "False"));
					serializer.setPrefix("groundspeak", NS_CACHE);
					XmlUtil.writeTextElements(serializer, NS_CACHE,
							"name", geocache.getName(),
							"placed_by", geocache.getPlacedBy());
					serializer.startTag(NS_CACHE, "owner");
					serializer.attribute("", "id", geocache.getOwnerId());
					serializer.text(geocache.getOwnerName());
					serializer.endTag(NS_CACHE, "owner");
					XmlUtil.writeTextElements(serializer, NS_CACHE,
							"type", type,
							"container", geocache.getContainer());
					writeAttributes(serializer, geocache);
					// state is always written as an empty element.
					XmlUtil.writeTextElements(serializer, NS_CACHE,
							"difficulty", DecimalFormatter.format(geocache.getDifficulty()),
							"terrain", DecimalFormatter.format(geocache.getTerrain()),
							"country", geocache.getCountry(),
							"state", "");
					{
						serializer.startTag(NS_CACHE, "short_description");
						serializer.attribute("", "html", (geocache.isShortDescriptionHtml() ? "True" : "False"));
						serializer.text(geocache.getShortDescription());
						serializer.endTag(NS_CACHE, "short_description");
					}
					{
						serializer.startTag(NS_CACHE, "long_description");
						serializer.attribute("", "html", (geocache.isLongDescriptionHtml() ? "True" : "False"));
						serializer.text(geocache.getLongDescription());
						serializer.endTag(NS_CACHE, "long_description");
					}
					XmlUtil.writeTextElements(serializer, NS_CACHE, "encoded_hints", geocache.getHints());
					writeLogs(serializer, geocache, logType);
					serializer.endTag(NS_CACHE, "cache");
					serializer.endTag(NS_GPX, "wpt");

					// Child waypoints are written after the cache's wpt has closed, so they are
					// siblings of it, not nested inside it.
					if (includeChildren)
						writeWaypoints(serializer, geocache);

					geocache.close();
					publishProgress(i + 1);
				}
				serializer.endTag(NS_GPX, "gpx");
				serializer.endDocument();
				// Closes the writer on success only; the catch block closes it on failure.
				writer.close();

			} catch (IOException e) {
				e.printStackTrace();
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e2) {
					}
				}
				// Removes the partial file so no truncated GPX remains.
				if (file.exists())
					file.delete();
				return null;
			}
			return file;
		}

		/**
		 * Dismisses the dialog whether the export worked or not; result is not checked. The
		 * activity that started the export stays open.
		 */
		protected void onExportFinished(File result) {
			// The dialog exists only when an activity was given, matching the check in
			// onPreExecute.
			if (activity != null) {
				progress.dismiss();

			}
		}

		protected void onExportProgress(Integer... progresstick) {
			if (activity != null) {
				// progresstick[0] is the number of caches written so far.
				progress.setProgress(progresstick[0]);
			}
		}

		@Override
		protected File doInBackground(Void... arg0) {
			return exportInBackground(arg0);
		}

		@Override
		protected void onPostExecute(File result) {
			onExportFinished(result);
		}

		@Override
		protected void onPreExecute() {
			if (activity != null) {
				progress.show(activity, null, "Export: " + file.getName(), ProgressDialog.STYLE_HORIZONTAL, null);
				// Uses the row count as the maximum, so the bar fills when the last cache is
				// published.
				progress.setMax(cursor.getCount());
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onExportProgress(values);
		}

	}
}
