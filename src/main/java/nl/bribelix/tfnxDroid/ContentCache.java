package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.fragments.images.ImageCache;
import nl.bribelix.tfnxDroid.map.MapIcon;
import nl.bribelix.tfnxDroid.model.GeocacheEntry;
import nl.bribelix.tfnxDroid.navigation.GeneralNavigation;
import nl.bribelix.tfnxDroid.navigation.GoogleNavigation;
import nl.bribelix.tfnxDroid.navigation.NavigationApp;
import nl.bribelix.tfnxDroid.navigation.NavigonNavigation;
import nl.bribelix.tfnxDroid.navigation.OruxMapsNavigation;
import nl.bribelix.tfnxDroid.navigation.RadarNavigation;
import nl.bribelix.tfnxDroid.navigation.SygicNavigation;
import nl.bribelix.tfnxDroid.navigation.WazeNavigation;

@SuppressLint({ "SimpleDateFormat", "CommitPrefEdits", "DefaultLocale" })
public class ContentCache {

	static final Object lock = new Object();
	private static SharedPreferences sharedPrefs = null;
	// Nine drawables ordered by the number in their resource names, 10 to 50 in steps of 5, so
	// callers pick one by position.
	public static int[] starIcons = { R.drawable.gc_stars_10, R.drawable.gc_stars_15, R.drawable.gc_stars_20,
			R.drawable.gc_stars_25, R.drawable.gc_stars_30, R.drawable.gc_stars_35, R.drawable.gc_stars_40,
			R.drawable.gc_stars_45, R.drawable.gc_stars_50 };

	// Index 0 holds gc_attribute_01, so the resource numbered n sits at index n-1; there are 67
	// entries.
	public static int[] attributeIcons = { R.drawable.gc_attribute_01, R.drawable.gc_attribute_02,
			R.drawable.gc_attribute_03, R.drawable.gc_attribute_04, R.drawable.gc_attribute_05, R.drawable.gc_attribute_06,
			R.drawable.gc_attribute_07, R.drawable.gc_attribute_08, R.drawable.gc_attribute_09, R.drawable.gc_attribute_10,
			R.drawable.gc_attribute_11, R.drawable.gc_attribute_12, R.drawable.gc_attribute_13, R.drawable.gc_attribute_14,
			R.drawable.gc_attribute_15, R.drawable.gc_attribute_16, R.drawable.gc_attribute_17, R.drawable.gc_attribute_18,
			R.drawable.gc_attribute_19, R.drawable.gc_attribute_20, R.drawable.gc_attribute_21, R.drawable.gc_attribute_22,
			R.drawable.gc_attribute_23, R.drawable.gc_attribute_24, R.drawable.gc_attribute_25, R.drawable.gc_attribute_26,
			R.drawable.gc_attribute_27, R.drawable.gc_attribute_28, R.drawable.gc_attribute_29, R.drawable.gc_attribute_30,
			R.drawable.gc_attribute_31, R.drawable.gc_attribute_32, R.drawable.gc_attribute_33, R.drawable.gc_attribute_34,
			R.drawable.gc_attribute_35, R.drawable.gc_attribute_36, R.drawable.gc_attribute_37, R.drawable.gc_attribute_38,
			R.drawable.gc_attribute_39, R.drawable.gc_attribute_40, R.drawable.gc_attribute_41, R.drawable.gc_attribute_42,
			R.drawable.gc_attribute_43, R.drawable.gc_attribute_44, R.drawable.gc_attribute_45, R.drawable.gc_attribute_46,
			R.drawable.gc_attribute_47, R.drawable.gc_attribute_48, R.drawable.gc_attribute_49, R.drawable.gc_attribute_50,
			R.drawable.gc_attribute_51, R.drawable.gc_attribute_52, R.drawable.gc_attribute_53, R.drawable.gc_attribute_54,
			R.drawable.gc_attribute_55, R.drawable.gc_attribute_56, R.drawable.gc_attribute_57, R.drawable.gc_attribute_58,
			R.drawable.gc_attribute_59, R.drawable.gc_attribute_60, R.drawable.gc_attribute_61, R.drawable.gc_attribute_62,
			R.drawable.gc_attribute_63, R.drawable.gc_attribute_64, R.drawable.gc_attribute_65, R.drawable.gc_attribute_66,
			R.drawable.gc_attribute_67 };

	// Same length and order as attributeIcons, so one index selects the matching icon in either
	// array.
	public static int[] attributeIconsLight = { R.drawable.gc_attribute_01light, R.drawable.gc_attribute_02light,
			R.drawable.gc_attribute_03light, R.drawable.gc_attribute_04light, R.drawable.gc_attribute_05light, R.drawable.gc_attribute_06light,
			R.drawable.gc_attribute_07light, R.drawable.gc_attribute_08light, R.drawable.gc_attribute_09light, R.drawable.gc_attribute_10light,
			R.drawable.gc_attribute_11light, R.drawable.gc_attribute_12light, R.drawable.gc_attribute_13light, R.drawable.gc_attribute_14light,
			R.drawable.gc_attribute_15light, R.drawable.gc_attribute_16light, R.drawable.gc_attribute_17light, R.drawable.gc_attribute_18light,
			R.drawable.gc_attribute_19light, R.drawable.gc_attribute_20light, R.drawable.gc_attribute_21light, R.drawable.gc_attribute_22light,
			R.drawable.gc_attribute_23light, R.drawable.gc_attribute_24light, R.drawable.gc_attribute_25light, R.drawable.gc_attribute_26light,
			R.drawable.gc_attribute_27light, R.drawable.gc_attribute_28light, R.drawable.gc_attribute_29light, R.drawable.gc_attribute_30light,
			R.drawable.gc_attribute_31light, R.drawable.gc_attribute_32light, R.drawable.gc_attribute_33light, R.drawable.gc_attribute_34light,
			R.drawable.gc_attribute_35light, R.drawable.gc_attribute_36light, R.drawable.gc_attribute_37light, R.drawable.gc_attribute_38light,
			R.drawable.gc_attribute_39light, R.drawable.gc_attribute_40light, R.drawable.gc_attribute_41light, R.drawable.gc_attribute_42light,
			R.drawable.gc_attribute_43light, R.drawable.gc_attribute_44light, R.drawable.gc_attribute_45light, R.drawable.gc_attribute_46light,
			R.drawable.gc_attribute_47light, R.drawable.gc_attribute_48light, R.drawable.gc_attribute_49light, R.drawable.gc_attribute_50light,
			R.drawable.gc_attribute_51light, R.drawable.gc_attribute_52light, R.drawable.gc_attribute_53light, R.drawable.gc_attribute_54light,
			R.drawable.gc_attribute_55light, R.drawable.gc_attribute_56light, R.drawable.gc_attribute_57light, R.drawable.gc_attribute_58light,
			R.drawable.gc_attribute_59light, R.drawable.gc_attribute_60light, R.drawable.gc_attribute_61light, R.drawable.gc_attribute_62light,
			R.drawable.gc_attribute_63light, R.drawable.gc_attribute_64light, R.drawable.gc_attribute_65light, R.drawable.gc_attribute_66light,
			R.drawable.gc_attribute_67light };

	// parseDate tries these three in this order; in dateFormatZ the 'Z' is a quoted literal, so
	// all three parse in the default time zone.
	private static SimpleDateFormat dateFormatMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
	private static SimpleDateFormat dateFormatZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static SimpleDateFormat dateFormatPlain = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	// Becomes true once loadFileIndex has run, even when files.db3 is missing; clearCache and a
	// failure in replaceImages set it back to false so the index is built again.
	private static boolean initialized = false;
	private static boolean filesDbExists = false;
	// Captures the src value of any img tag quoted with single or double quotes, allowing spaces
	// around '='; for <IMG alt="x" src = 'a.jpg'> group 1 is a.jpg.
	private static Pattern imgTagPattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static Pattern fileImgPattern = Pattern.compile("<img[^>]+src=['\"](file://[^'\"]+)[^>]*>", Pattern.CASE_INSENSITIVE
			| Pattern.DOTALL);
	// Filled by loadFileIndex with the grabbed-images folder first, then its subfolders;
	// lookupLocalFile checks them in this order and takes the first hit.
	private static ArrayList<File> searchDirs = new ArrayList<File>();
	// Zip archives stay open while listed here; only clearCache closes them.
	private static ArrayList<ZipFileHolder> zipFiles = new ArrayList<ZipFileHolder>();
	// English symbols keep '.' as the decimal separator whatever the device locale; meterFormat
	// shows no fraction, so it needs no separator.
	private static DecimalFormat distanceFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH));
	private static DecimalFormat meterFormat = new DecimalFormat("0");
	
	// -1 means not yet read from preferences; getThemeMode loads it on first call.
	private static int themeMode = -1;
    private static HashMap<Character,MapIcon> markerIcons = null;
    // Set by init; while it is null, lookupWebViewCache returns null.
    private static File appDataDir;

	public static int getThemeMode() {
		if (themeMode == -1)
			loadTheme();
		return themeMode;
	}

	// Turns the type letter into a single-byte string, lowercases it and reads the R.drawable
	// field of that name by reflection; for 'T' this yields R.drawable.t. Any failure, such as no
	// field with that name, leaves the ic_home default.
	public static int getDrawableId(char waytypeCode) {
		String idText = (new String(new byte[]{ (byte)waytypeCode })).toLowerCase();
		int result = R.drawable.ic_home;
		// look up the drawable id by the lowercased type letter
		try {
			Class<?> drawableIds = R.drawable.class;
			java.lang.reflect.Field idField = drawableIds.getDeclaredField(idText);
			// The resource ids are static fields, so no instance is passed.
			result = idField.getInt(null);
		} catch(Exception ex) {
			// ignore
		}
		return  result;
	}

	// Uses the application's display metrics and rounds to the nearest pixel; at density 2.0, 16
	// dp gives 32 px.
	public static int dpToPx(int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, GDAKApp.getInstance().getResources().getDisplayMetrics()));
	}
	
	// Chooses units from the distance_unit_preference value: "mi_y" is miles and yards, "mi_f" is
	// miles and feet, and any other value is kilometres and metres. Below one large unit (0.1 mile
	// for feet) the small unit is shown as a whole number. Examples: 500 m gives "500 m", 2500 m
	// gives "2.50 km", 1000 m under mi_y is 0.621 mi, below 1, so 0.621 x 1760 gives "1094 yd";
	// under mi_f, 100 m is 0.062 mi, below 0.1, so "328 ft".
	public static CharSequence formatDistance(float distanceMeters) {
		String formatStr = AppPrefs.getString("distance_unit_preference", "km__m");
		DecimalFormat df = distanceFormat;
		float dist;
		String decUnit;
		String intUnit;
		double fraction = 1;
		double f;
		if (formatStr.compareTo("mi_y") == 0) {
			dist = (float) (distanceMeters / 1609.344);
			f = 1760;
			decUnit = " mi";
			intUnit = " yd";
		} else if (formatStr.compareTo("mi_f") == 0) {
			dist = (float) (distanceMeters / 1609.344);
			f = 5280;
			decUnit = " mi";
			intUnit = " ft";
			fraction = 0.1;
		} else {
			dist = distanceMeters / 1000;
			f = 1000;
			decUnit = " km";
			intUnit = " m";
		}
		String unit;
		// f converts large units to small ones: 1000 m per km, 1760 yd or 5280 ft per mile.
		if (dist < fraction) {
			dist *= f;
			df = meterFormat;
			unit = intUnit;
		} else
			unit = decUnit;
		return df.format(dist) + unit;
	}
	
	private static String lookupLocalFile(SQLiteDatabase files, String nameInZip) {
		String result = null;
		Cursor c = files.rawQuery("select Fname from files where Link = ?", new String[] { nameInZip });
		try {
			if (c.moveToFirst()) {
				for (File dir: searchDirs) {
					File file = new File(dir, c.getString(0));
					if (file.exists()) {
						result = "file://" + file.getAbsolutePath();
						break;
					}
				}
	
				if (result == null) {
					for (ZipFileHolder zh: zipFiles) {
						if (zh.zipFile.getEntry(c.getString(0)) != null) {
							result = "zip://" + zh.file.getName() + "/" + c.getString(0);
							break;
						}
					}
				}
			}
		} finally {
			c.close();
		}
		return result;
	}
	
	public static String resolveFileImages(String text) {
		Matcher m = fileImgPattern.matcher(text);
		while (m.find()) {
			String src = m.group(1);
			String resolved = resolveFileUrl(src);
			if (resolved != null)
				text = text.replace(src, resolved);
		}
		return text;
	}
	
	// Builds the local file index on the first call before rewriting the image sources.
	public static String resolveImages(String html, String guid) {
		if (!initialized)
			loadFileIndex();
		return replaceImages(html, guid);
	}
	
	// Reads the child waypoints whose cParent is cacheCode, in row-id order, and fills the
	// remaining GeocacheEntry fields with the same fixed values for each one. The result is an
	// empty list if the query returns null or no rows.
	static ArrayList<GeocacheEntry> loadWaypoints(Context ctx, String cacheCode) {
		Uri uri = Uri.withAppendedPath(CacheProvider.cachesUri, "*/waypoints");
		String[] colNames = new String[] { "RowId as _id", "cCode", "cName", "cType", "cLat", "cLon" };
		Cursor c = ctx.getContentResolver().query(uri, colNames, "cParent = ?", new String[] { cacheCode }, "_id");
		ArrayList<GeocacheEntry> wpList = new ArrayList<GeocacheEntry>();
		if (c != null && c.moveToFirst()) {
			for (;;) {
				GeocacheEntry entry = new GeocacheEntry(cacheCode, c.getString(1), c.getString(2), c.getString(3), c.getDouble(4),
						c.getDouble(5), false, "", 'e', -1.0F);
				wpList.add(entry);
				if (!c.moveToNext())
					break;
			}
		}
		if (c != null)
			c.close();
		return wpList;
	}
	
	// Locks the activity to the orientation it has at this moment, so turning the device
	// afterwards does not rotate it.
	static void setAutoOrientation(Activity activity) {
		Display display = ((WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The switch combines the rotation with the current shape to pick the fixed orientation
		// that matches the screen as it is now. For example, ROTATION_90 on a tall display gives
		// reverse portrait. An unknown rotation falls back to portrait.
		boolean rotWideScreen = display.getWidth() >= display.getHeight();
		int rotation;
        switch (display.getRotation()) {
        case Surface.ROTATION_0:
            rotation = rotWideScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        case Surface.ROTATION_90:
            rotation = rotWideScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
        case Surface.ROTATION_180:
            rotation = rotWideScreen ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
        case Surface.ROTATION_270:
            rotation = rotWideScreen ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        default:
        	rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
	
		activity.setRequestedOrientation(rotation);
	}

	// Sets keep-screen-on from the preference first, then maps the mode letter: 'L', 'A' and 'S'
	// as marked, 'N' locks the current orientation and returns early, and any other letter gives
	// portrait.
	public static void setOrientation(Activity activity, char displayMode) {
		int mode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		View contentView = activity.findViewById(android.R.id.content);
		if (contentView != null)
			contentView.setKeepScreenOn(AppPrefs.isKeepScreenOn());
		switch (displayMode) {
		case 'L': // landscape
			mode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case 'A': // auto
			mode = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			break;
		case 'S': // system
			mode = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			break;
		case 'N': // lock the current orientation
			setAutoOrientation(activity);
			return;
		}
		activity.setRequestedOrientation(mode);
	}

	// Clearing the marker first stops a marker left by an interrupted run from blocking hasPqZips.
	// The profile refresh runs at most once a day.
	public static void init(Context ctx) {
		clearDownloadMarker();
		long lastCheck = AppPrefs.getLastUserCheck();
		if ((new Date().getTime()-lastCheck) > DateUtils.DAY_IN_MILLIS && GroundspeakApi.canCallApi()) {
			GroundspeakApi.ProfileTask task = new GroundspeakApi.ProfileTask(null);
			task.start();
		}
		try {
			// The parent of the files directory is the app's data directory, under which
			// lookupWebViewCache looks in cache/webviewCache.
			appDataDir = ctx.getFilesDir().getParentFile();
		} catch (Exception ex) {
			// ignore
		}
	}

	// Keeps only the apps whose launch intent resolves on this device. If one of them has the
	// default name from preferences, it starts right away, even when other apps were found before
	// it. Otherwise a single installed app starts directly, and two or more, or none, show a
	// single-choice dialog.
	public static void openNavigation(final Context context, final Location location, final String description) {
		PackageManager packageManager = context.getPackageManager();
		ArrayList<NavigationApp> apps = new ArrayList<NavigationApp>();
		String navApp = AppPrefs.getDefaultNav();
		for (NavigationApp app : getMapApps()) {
			if (packageManager.resolveActivity(app.getLaunchIntent(), 0) != null) {
				if(app.getName().equals(navApp)) {
					context.startActivity(app.getNavigateIntent(location.getLatitude(), location.getLongitude(), description));
					return;
				}
				apps.add(app);
			}
		}
		
		if (apps.size() == 1) {
			context.startActivity(apps.get(0).getNavigateIntent(location.getLatitude(), location.getLongitude(), description));
		}
		else {
			String[] strArray = new String[apps.size()];
			for(int i = 0; i < apps.size(); i++) {
				strArray[i] = apps.get(i).getName();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Choose an app");
			builder.setSingleChoiceItems(strArray, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int position) {
					// Starts every listed app with the chosen name, then closes the dialog.
					String navAppName = strArray[position];
					for(NavigationApp app : apps) {
						if(app.getName().equals(navAppName)) {
							Intent intent = app.getNavigateIntent(location.getLatitude(), location.getLongitude(), description);
							context.startActivity(intent);
						}
					}
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	// apply() writes in the background and exists only above API 8; commit() writes synchronously
	// on older devices.
	@SuppressLint("NewApi")
	static void applyEdits(SharedPreferences.Editor editor) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	// Tests a folder by creating a fresh file and deleting it again. The name is "test", or
	// "test0", "test1" and so on while earlier names exist, so an existing file is never
	// overwritten. The result is true only if the creation succeeded.
	public static boolean isWritable(File dir) {
		boolean ok = false;
		int i = 0;
		File file = new File(dir, "test");
		while (file.exists())
			file = new File(dir, "test" + i++);
		try {
			if (file.createNewFile())
				ok = true;
			file.delete();
		} catch (IOException e) {
			// ignore
		}
		return ok;
	}

	// Builds a child code from a two-digit counter plus the parent code minus its first two
	// characters, and returns the first one that no child waypoint uses. For parent GC12AB the
	// suffix is 12AB; if 0112AB exists, the result is 0212AB.
	static String nextWaypointCode(Context ctx, String parentCode) {
		String suffix = parentCode.substring(2);
		NumberFormat wpNumberFormat = NumberFormat.getIntegerInstance();
		wpNumberFormat.setMinimumIntegerDigits(2);
		int counter = 1;
		Uri uri = Uri.withAppendedPath(CacheProvider.cachesUri, "*/waypoints");
		String[] colNames = new String[] { "cCode" };
		boolean found;
		Cursor c = ctx.getContentResolver().query(uri, colNames, "cParent = ?", new String[] { parentCode }, null);
		for (;;) {
			String newCode = wpNumberFormat.format(counter) + suffix;
			found = false;
			// Every candidate rescans all child codes from the first row.
			if (c.moveToFirst()) {
				for (;;) {
					if (c.getString(0).equals(newCode)) {
						found = true;
						break;
					}
					if (!c.moveToNext())
						break;
				}
			}
			if (!found) {
				c.close();
				return newCode;
			}
			counter++;
		}
	}
	
	// Returns a matching file in the spoilers folder, or the URL unchanged when none is found.
	public static String resolveLocalPath(String url) {
		String resolved = decodeLocalFile(url);
		if (resolved != null)
			return resolved;
		return url;
	}

	// Tries sources in order: the files.db3 index, opened read-only for this call only; the
	// WebView cache; the image cache for this guid; and finally the URL itself. It returns an
	// empty string when guid is null or shorter than 3 characters, or when Wi-Fi-only is set and
	// no network is available. It is synchronized on the class, like replaceImages, so both use
	// the shared index one at a time.
	public static synchronized String resolveUrl(String url, String guid) {
		if (!initialized)
			loadFileIndex();
		if (filesDbExists) {
			try {
				SQLiteDatabase files = SQLiteDatabase.openDatabase(new File(AppPrefs.getGrabbedImagesFolder(), "files.db3").getAbsolutePath(), null,
						SQLiteDatabase.OPEN_READONLY);
				try {
					String result = lookupLocalFile(files, url);
					if (result != null)
						return result;
				} finally {
					files.close();
				}
			} catch (Exception ex) {
				// A database that cannot be opened or read is only logged, and the lookup
				// continues with the WebView cache.
				ex.printStackTrace();
			}
		}
		String inWebViewCache = lookupWebViewCache(url);
		if (inWebViewCache != null)
			return inWebViewCache;
		if (guid == null || guid.length() < 3)
			return "";
		File f = ImageCache.cachedFile(url, guid);
		if (f.exists())
			return "file://" + f.getAbsolutePath();
		if (AppPrefs.isWifiOnly() && !GroundspeakApi.isNetworkAvailable())
			return "";
		return url;	
	}

	static void resetCaches() {
		clearCache();
	}

	// Mode 0 selects the light theme and any other value the black one; the theme must be set
	// before setContentView for the views to use it.
	public static void applyTheme(Activity activity) {
		activity.setTheme((getThemeMode() == 0) ? R.style.LightTheme : R.style.BlackTheme);
	}
	
	// Copies the text but replaces each [code] with expandCode's result, so known smiley codes
	// become img tags and unknown codes lose their brackets ("[b]" becomes "b"). If another '['
	// comes before the ']', the text collected so far is kept without its bracket and scanning
	// restarts at the new '['. An unterminated code at the end is kept without its '['.
	public static String expandBracketCodes(String original) {
		StringBuilder result = new StringBuilder(1000);
		char[] chars = original.toCharArray();
		for (int i=0; i<chars.length; i++)
			if (chars[i] == '[') {
				String code = "";
				try {
					// The pre-increment walks past the end for an unterminated code; the resulting
					// ArrayIndexOutOfBoundsException is caught below.
					while ((chars[++i] != ']') && chars[i] != '[')
						code += chars[i];
					if (chars[i] == '[') {
						result.append(code);
						// Stepping back means the loop's i++ lands on this '[' again, so it starts
						// a new code.
						i--;
					} else
						result.append(expandCode(code));
				} catch (ArrayIndexOutOfBoundsException ex) {
					// unterminated code: keep the text as it is
					result.append(code);
				}
			} else
				result.append(chars[i]);
		return result.toString();
	}

	// For each img source, in order: the files.db3 index, opened on the first match only; the
	// image cache file for the guid. If neither is found and the WebView cache has no entry, the
	// source becomes empty when offline and is left alone when online. String.replace changes
	// every occurrence of the source in the text, while the matcher still walks the original
	// string.
	private static synchronized String replaceImages(String text, String guid) {
		String result = text;
		Matcher m = imgTagPattern.matcher(result);
		SQLiteDatabase files = null;
		// Connectivity is checked once for the whole text, not once for each image.
		boolean isOnline = GroundspeakApi.isNetworkAvailable();
		try {
			while (m.find()) {
				if (files == null && filesDbExists)
					files = SQLiteDatabase.openDatabase(new File(AppPrefs.getGrabbedImagesFolder(), "files.db3").getAbsolutePath(), null,
							SQLiteDatabase.OPEN_READONLY);
				String src = m.group(1);
				String fs = null;
				if (files != null) {
					fs = lookupLocalFile(files, src);
				}
				if (fs != null)
					result = result.replace(src, fs);
				else {
					File f = ImageCache.cachedFile(src, guid);
					if (f.exists())
						result = result.replace(src, "file://" + f.getAbsolutePath());
					else if (lookupWebViewCache(src) == null) {
						if (!isOnline)
							result = result.replace(src, "");
					}
				}
			}
		} catch (Exception e) {
			// Clearing both flags makes the next resolveImages call run loadFileIndex again.
			initialized = false;
			filesDbExists = false;
		} finally {
			if (files != null && files.isOpen())
				files.close();
		}
		return result;
	}

	// Closes every open archive, logging a close error and moving on to the next one, then empties
	// both lists and clears the flags so the next resolve rebuilds the index.
	public static void clearCache() {
		initialized = false;
		filesDbExists = false;
		searchDirs.clear();
		for (ZipFileHolder zh : zipFiles)
			try {
				zh.zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		zipFiles.clear();
	}

	// Tries fractional seconds, then a trailing literal Z, then plain seconds, and throws only the
	// last pattern's ParseException. A value ending in seconds and Z fails the first pattern at
	// the missing dot and parses with the second. parse reads only a prefix, so text after a full
	// match is ignored.
	public static Date parseDate(String dateStr) throws ParseException {
		Date date;
		try {
			date = dateFormatMillis.parse(dateStr);
		} catch (ParseException ex) {
			try {
				date = dateFormatZ.parse(dateStr);
			} catch (ParseException ex2) {
				date = dateFormatPlain.parse(dateStr);
			}
		}
		return date;
	}

	// Built once from resources and then shared; resetState drops it so the next call decodes the
	// bitmaps again.
	public static HashMap<Character,MapIcon> getMarkerIcons() {
		if (markerIcons == null)
			markerIcons = buildMarkerIcons();
		return markerIcons;
	}
	
	// Rotates ASCII letters by 13 (A becomes N, n becomes a) except inside square brackets, which
	// are copied as they are. "Abc [xyz] n" becomes "Nop [xyz] a". Brackets do not nest: the first
	// ']' turns rotation back on.
	public static String rot13(String orig) {
		String rot13 = "";
		boolean rotActive = true;
		for (int i = 0; i < orig.length(); i++) {
			int ch = orig.charAt(i);
			if (ch == '[') rotActive = false;
			if (ch == ']') rotActive = true;
			if (rotActive) {
				if ((ch >= 'a') && (ch <= 'm'))
					ch = (char) (ch + 13);
				else if ((ch >= 'A') && (ch <= 'M'))
					ch = (char) (ch + 13);
				else if ((ch >= 'n') && (ch <= 'z'))
					ch = (char) (ch - 13);
				else if ((ch >= 'N') && (ch <= 'Z'))
					ch = (char) (ch - 13);
			}
			rot13 = rot13 + (char) ch;
		}
		return rot13;
	}

	static void loadTheme() {
		themeMode = AppPrefs.getScreenTheme();
	}

	public static ZipFile getZipFile(String fileName) {
		for (ZipFileHolder zh: zipFiles) {
			if (zh.file.getName().equals(fileName))
				return zh.zipFile;
		}
		return null;
	}

	// While this file exists, isDownloading is true and hasPqZips returns false; a creation error
	// is only logged.
	public static void createDownloadMarker() {
		File marker = new File(AppPrefs.getBaseFolder(), ".downloading");
		try {
			marker.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// True only for text Integer.parseInt accepts: an optional sign and decimal digits within int
	// range. So "2147483648", " 1" and null all give false.
	public static boolean isInteger(String number) {
		try {
			Integer.parseInt(number);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}
	
	// Lists the subfolders of the base folder that contain sqlite.db3, sorted without regard to
	// case; the result is an empty array when the base folder is null or missing.
	static String[] listDatabaseDirs() {
		File file = AppPrefs.getBaseFolder();
		ArrayList<String> names = new ArrayList<String>();
		try {
			if (file != null && file.exists())
				for (File f : file.listFiles()) {
					if (f.isDirectory())
						if ((new File(f, "sqlite.db3")).exists())
							names.add(f.getName());
				}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		Collections.sort(names, new CaseInsensitiveComparator());
		String[] result = new String[names.size()];
		names.toArray(result);
		return result;
	}

	private static String lookupWebViewCache(String url) {
		String result = null;
		/* Look the URL up in the WebView cache database (SDK 10 and lower) */
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			Cursor c = null;
			SQLiteDatabase cacheDb = null;
			try {
				cacheDb = GDAKApp.getInstance().getApplicationContext().openOrCreateDatabase("webviewCache.db", Context.MODE_WORLD_READABLE, null);
				c = cacheDb.rawQuery("select filepath from cache where url = ?", new String[] { url });
				c.moveToFirst();
				String path = c.getString(0);
				if (appDataDir == null)
					return null;
				File file = new File(appDataDir, "cache/webviewCache/" + path);
				if (file.exists()) {
					result = "file://" + file.getAbsolutePath();
				}
			} catch(Exception ex) {
				// ignore
			} finally {
				if (c != null && !c.isClosed())
					c.close();
				if (cacheDb != null && cacheDb.isOpen())
					cacheDb.close();
			}
		}
		return result;
	}

	// Also clears the marker icons and the file index, which are rebuilt on their next use.
	static void resetState() {
		sharedPrefs = null;
		markerIcons = null;
		clearCache();
	}
	
	// Keeps only the part after the last backslash and looks for it in the spoilers folder; with
	// no backslash, lastIndexOf returns -1 and the whole URL is used as the name.
	private static String resolveFileUrl(String url) {
			int idx = url.lastIndexOf('\\');
			File resourceFile = new File(AppPrefs.getSpoilersFolder(), url.substring(idx + 1));
			if (resourceFile.exists())
				return "file://" + resourceFile.getAbsolutePath();
		return null;
	}

	// Deleting a missing marker does nothing.
	public static void clearDownloadMarker() {
		File marker = new File(AppPrefs.getBaseFolder(), ".downloading");
		marker.delete();
	}
	
	// Percent-decodes the URL as UTF-8 and looks in the spoilers folder for the part after the
	// last '/', then the part after the last backslash. "spoilers%5Cimg%201.jpg" decodes to a name
	// with no '/', so the first try uses the whole string and the second finds "img 1.jpg". A
	// malformed escape makes URLDecoder throw IllegalArgumentException, which is not caught here.
	private static String decodeLocalFile(String url) {
		String result = null;
		try {
			String plainUrl = URLDecoder.decode(url, "UTF-8");
			int idx = plainUrl.lastIndexOf('/');
			File file = new File(AppPrefs.getSpoilersFolder(), plainUrl.substring(idx + 1));
			if (file.exists()) {
				result = file.getAbsolutePath();
			} else {
				idx = plainUrl.lastIndexOf('\\');
				File file2 = new File(AppPrefs.getSpoilersFolder(), plainUrl.substring(idx + 1));
				if (file2.exists())
					result = file2.getAbsolutePath();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	// Creates new instances on each call; this order sets the dialog order in openNavigation.
	public static NavigationApp[] getMapApps() {
		return new NavigationApp[] { new GoogleNavigation(), new NavigonNavigation(), new OruxMapsNavigation(), new SygicNavigation(), new RadarNavigation(), new GeneralNavigation(), new WazeNavigation() };
	}

	// The part before the first '=' picks a smiley template; a value after '=' is passed to
	// String.format, but these templates hold no format specifiers, so the template comes back
	// unchanged. An unknown code is returned as it is.
	private static String expandCode(String code) {
		String[] parts = code.split("=");
		String result = smileys.get(parts[0]);
		if (result != null) {
			if (parts.length != 1)
				result = String.format(result, parts[1]);
		} else {
			result = code;
		}
		return result;
	}

	// False while a download marker exists or when the pqs folder is missing or not a folder;
	// otherwise true as soon as any name ends in ".zip", which is case-sensitive here.
	public static boolean hasPqZips() {
		File resultPath = new File(AppPrefs.getBaseFolder(), "pqs");
		if (isDownloading() || !resultPath.exists() || !resultPath.isDirectory())
			return false;
		for (String fileName : resultPath.list())
			if (fileName.endsWith(".zip"))
				return true;
		return false;
	}

	static boolean isDownloading() {
		return new File(AppPrefs.getBaseFolder(), ".downloading").exists();
	}
	// Adds the grabbed-images folder, then looks at its entries only if there are 500 or fewer:
	// subfolders become search folders and .zip files, in any case, are opened and kept. Over that
	// limit only the top folder is searched. Nothing is added if files.db3 is missing. An archive
	// that fails to open is logged and skipped.
	private static void loadFileIndex() {
		File rawFolder = AppPrefs.getGrabbedImagesFolder();
		filesDbExists = (new File(rawFolder, "files.db3")).exists();
		initialized = true;
		if (filesDbExists) {
			searchDirs.add(rawFolder);
			File[] files = rawFolder.listFiles();
			// folders with more than 500 entries are not indexed
			if (files.length <= 500) {
				for (File file : files) {
					if (file.isDirectory())
						searchDirs.add(file);
					else if (file.getName().toLowerCase().endsWith(".zip"))
						try {
							ZipFile zipFile = new ZipFile(file);
							zipFiles.add(new ZipFileHolder(file, zipFile));
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		}
	}
	
	// Decodes one bitmap for each map type letter from application resources, so no activity is
	// needed. Every icon gets the same Point(16, 16) and third argument. The home icon is stored
	// under lowercase 'd' and all the other keys are uppercase.
	private static HashMap<Character,MapIcon> buildMarkerIcons() {
		Context ctx = GDAKApp.getInstance();
	    HashMap<Character, MapIcon> icons = new HashMap<Character, MapIcon>();

	    Bitmap m = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.m);
	    icons.put('M', new MapIcon(m, new Point(16, 16), 1));

	    Bitmap t = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.t);
	    icons.put('T', new MapIcon(t, new Point(16, 16), 1));

	    Bitmap u = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.u);
	    icons.put('U', new MapIcon(u, new Point(16, 16), 1));
	    
	    Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.b);
	    icons.put('B', new MapIcon(b, new Point(16, 16), 1));
	    
	    Bitmap i = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.i);
	    icons.put('I', new MapIcon(i, new Point(16, 16), 1));
	    
	    Bitmap e = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.e);
	    icons.put('E', new MapIcon(e, new Point(16, 16), 1));
	    
	    Bitmap r = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.r);
	    icons.put('R', new MapIcon(r, new Point(16, 16), 1));
	    
	    Bitmap w = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.w);
	    icons.put('W', new MapIcon(w, new Point(16, 16), 1));
	    
	    Bitmap c = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.c);
	    icons.put('C', new MapIcon(c, new Point(16, 16), 1));
	    
	    Bitmap a = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.a);
	    icons.put('A', new MapIcon(a, new Point(16, 16), 1));
	    
	    Bitmap v = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.v);
	    icons.put('V', new MapIcon(v, new Point(16, 16), 1));
	    
	    Bitmap y = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.y);
	    icons.put('Y', new MapIcon(y, new Point(16, 16), 1));
	    
	    Bitmap g = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.g);
	    icons.put('G', new MapIcon(g, new Point(16, 16), 1));
	    
	    Bitmap z = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.z);
	    icons.put('Z', new MapIcon(z, new Point(16, 16), 1));
	    
	    Bitmap f = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_smile);
	    icons.put('F', new MapIcon(f, new Point(16, 16), 1));
	    
	    Bitmap o = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_star);
	    icons.put('O', new MapIcon(o, new Point(16, 16), 1));
	    
	    Bitmap d = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_home);
	    icons.put('d', new MapIcon(d, new Point(16, 16), 1));
	    
	    Bitmap j = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.j);
	    icons.put('J', new MapIcon(j, new Point(16, 16), 1));

	    return icons;
	}
	
	// Casts both sides to String, so comparing other types throws ClassCastException; lowercasing
	// uses the default locale.
	public static class CaseInsensitiveComparator implements Comparator<Object> {
		@Override
		public int compare(Object lhs, Object rhs) {
			return ((String) lhs).toLowerCase().compareTo(((String) rhs).toLowerCase());
		}
	}

	
	// Keyed by the text found inside brackets, as expandCode reads it; the map is read-only after
	// the static block.
	private static Map<String, String> smileys;

	static {
		Map<String, String> aMap = new HashMap<String, String>();
		aMap.put(":)", "<img src='icon_smile.gif' border='0' align='middle'></img>");
		aMap.put("8", "<img src='icon_smile_8ball.gif' border='0' align='middle'></img>");
		aMap.put(":(!", "<img src='icon_smile_angry.gif' border='0' align='middle'></img>");
		aMap.put("^", "<img src='icon_smile_approve.gif' border='0' align='middle'></img>");
		aMap.put(":D", "<img src='icon_smile_big.gif' border='0' align='middle'></img>");
		aMap.put("B)", "<img src='icon_smile_blackeye.gif' border='0' align='middle'></img>");
		aMap.put(":I", "<img src='icon_smile_blush.gif' border='0' align='middle'></img>");
		aMap.put(":o)", "<img src='icon_smile_clown.gif' border='0' align='middle'></img>");
		aMap.put("8D", "<img src='icon_smile_cool.gif' border='0' align='middle'></img>");
		aMap.put("xx(", "<img src='icon_smile_dead.gif' border='0' align='middle'></img>");
		aMap.put("V", "<img src='icon_smile_dissapprove.gif' border='0' align='middle'></img>");
		aMap.put("}:)", "<img src='icon_smile_evil.gif' border='0' align='middle'></img>");
		aMap.put(":X", "<img src='icon_smile_kisses.gif' border='0' align='middle'></img>");
		aMap.put("?", "<img src='icon_smile_question.gif' border='0' align='middle'></img>");
		aMap.put(":(", "<img src='icon_smile_sad.gif' border='0' align='middle'></img>");
		aMap.put(":O", "<img src='icon_smile_shock.gif' border='0' align='middle'></img>");
		aMap.put("8)", "<img src='icon_smile_shy.gif' border='0' align='middle'></img>");
		aMap.put("|)", "<img src='icon_smile_sleepy.gif' border='0' align='middle'></img>");
		aMap.put(":P", "<img src='icon_smile_tongue.gif' border='0' align='middle'></img>");
		aMap.put(";)", "<img src='icon_smile_wink.gif' border='0' align='middle'></img>");
		smileys = Collections.unmodifiableMap(aMap);
	}

	// Keyed by lowercase size letter; any other letter, an uppercase one included, maps to null,
	// and the map cannot be changed.
	public static Map<Character, Integer> sizeIcons;

	static {
		Map<Character, Integer> aMap = new HashMap<Character, Integer>();
		aMap.put('l', R.drawable.gc_size_large);
		aMap.put('m', R.drawable.gc_size_micro);
		aMap.put('n', R.drawable.gc_size_not_chosen);
		aMap.put('o', R.drawable.gc_size_other);
		aMap.put('r', R.drawable.gc_size_regular);
		aMap.put('s', R.drawable.gc_size_small);
		aMap.put('v', R.drawable.gc_size_virtual);
		sizeIcons = Collections.unmodifiableMap(aMap);
	}
}
