/*
 * Wraps the application's single default SharedPreferences store behind static getters and
 * setters, so callers never handle keys or editors directly. The store is fetched lazily on first
 * use through the application instance and cached in a static field. Opening it also migrates an
 * older combined map-theme entry into two newer keys. Besides plain values, the class derives
 * folder locations (base, database, GPX, visit, map, image and spoiler) from stored settings with
 * fallbacks. It also keeps a running and per-day find counter and stores coordinates as integer
 * microdegrees. Every write uses the asynchronous apply() except setDatabasePath.
 */
package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import nl.bribelix.tfnxDroid.api.AuthUser;
import nl.bribelix.tfnxDroid.filter.RangeFilter;
import nl.bribelix.tfnxDroid.ui.GPSSortImage;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

// All shared preferences are hidden away here.
@SuppressLint("CommitPrefEdits")
public class AppPrefs {

    /**
     * Cached store shared by every method; null until the first getPrefs call, and reassigned by
     * each initPrefs call, including the ones made from getDbNameFor.
     */
    private static SharedPreferences prefs;

    static boolean isAutoLoad() {
        return getPrefs().getBoolean("PREF_AUTOLOAD", true);
    }

    static boolean isExpWaypoints() {
        return getPrefs().getBoolean("expWaypoints", true);
    }

    public static boolean isMapRotate() {
        return getPrefs().getBoolean("MAP_ROTATE", false);
    }

    public static boolean isShowCachesOnMap() {
        return getPrefs().getBoolean("ShowCachesOnMap", true);
    }

    public static boolean isShowCurrentWPs() {
        return getPrefs().getBoolean("showCurrentWPs", true);
    }

    public static boolean isShowWPsOnMap() {
        return getPrefs().getBoolean("ShowWPsOnMap", true);
    }

    public static boolean isShowScaleBar() {
        return getPrefs().getBoolean("showScaleBar", true);
    }

    /**
     * Removes only the token, name and member type; find counts, the last-user-check stamp and the
     * oauth keys written elsewhere in this class stay stored.
     */
    public static void clearLoginData() {
        Editor edi = getPrefs().edit();
        edi.remove("token");
        edi.remove("GC_NAME");
        edi.remove("GC_TYPE");
        edi.apply();
    }

    /**
     * Epoch milliseconds of the last saveUserSummary call; 0 means no summary was ever saved.
     */
    static long getLastUserCheck() {
        return getPrefs().getLong("LastUserCheck2", 0);
    }

    public static String getToken() {
        return getPrefs().getString("token", "");
    }

    /**
     * Rebuilds a user from the values saved by saveUserSummary. With nothing saved the result has
     * an empty name, member type -1 and count 0, and a stored count that is not a number also
     * yields 0.
     */
    static AuthUser getSavedUser() {
        long findCount = 0;
        try {
            findCount = Long.parseLong(getString("FC_FIND_COUNT1", "0"));
        } catch (NumberFormatException ignored) {
        }
        return new AuthUser(getString("GC_NAME", ""), getInt("GC_TYPE", -1), findCount);
    }

    public static LogVisitData getFindStats() {
        LogVisitData visitData = new LogVisitData();
        // Unlike getSavedUser, a non-numeric stored count is not caught here, so
        // NumberFormatException reaches the caller.
        visitData.finds = Long.parseLong(getString(
                "FC_FIND_COUNT1", "0"));

        // The per-day count is only trusted when it was written on the current calendar day. A key
        // from an earlier day, or the default 0 when nothing is stored, makes dayFinds 0, so the
        // daily tally restarts each day.
        if (getTodayKey() == getInt(
                "LAST_FIND_DAY", 0)) {
            visitData.dayFinds = Long.parseLong(getString(
                    "DAY_FOUNDS1", "0"));
        } else {
            visitData.dayFinds = 0;
        }
        return visitData;
    }

    /**
     * Defaults to a GDAK folder in the primary external storage. Once a card preference exists,
     * the folder becomes the card path C joined with the stored directory name D, giving C/D; the
     * default GDAK location is then no longer used.
     */
    public static File getBaseFolder() {
        File gcDroidDir = new File(Environment.getExternalStorageDirectory(),
                "GDAK");

        SharedPreferences prefs = getPrefs();
        if (prefs.contains("database_card_preference")) {
            String dbCard = prefs.getString(
                    "database_card_preference", "");
            File dbCardFile = new File(dbCard);
            String dbDir = prefs.getString(
                    "database_dir_preference", "");
            gcDroidDir = new File(dbCardFile, dbDir);
        }

        return gcDroidDir;
    }

    /**
     * Resolves the SQLite file inside the base folder: the name "<default>" puts sqlite.db3
     * directly in it, and any other name puts it in a subfolder of that name. With no stored name
     * getDbName returns "Default", so the file is <base>/Default/sqlite.db3.
     */
    static String getDatabasePath() {
        File gcDroidDir = AppPrefs.getBaseFolder();

        // Create database file path
        String fileDir;
        String dbName = getDbName();

        if (dbName.equals("<default>")) {
            fileDir = new File(gcDroidDir, "sqlite.db3")
                    .getAbsolutePath();
        } else {
            fileDir = new File(gcDroidDir, dbName + "/"
                    + "sqlite.db3").getAbsolutePath();
        }
        return fileDir;
    }

    /**
     * Falls back to the base folder when no folder is stored or the stored one no longer exists on
     * disk, so a removed folder is never returned.
     */
    public static String getGpxFolder() {
        String gpxDir = getString("GPX_FOLDER", null);
        if (gpxDir == null || !new File(gpxDir).exists()) {
            gpxDir = AppPrefs.getBaseFolder().getAbsolutePath();
        }
        return gpxDir;
    }

    /**
     * Same fallback rule as getGpxFolder, applied to the visit folder.
     */
    public static String getVisitFolder() {
        String visitDir = getString("VISIT_FOLDER", null);
        if (visitDir == null || !new File(visitDir).exists()) {
            visitDir = AppPrefs.getBaseFolder().getAbsolutePath();
        }
        return visitDir;
    }

    /**
     * Unlike the GPX and visit folders, only a missing setting falls back to the base folder; a
     * stored path is returned even if it does not exist.
     */
    public static String getMapFolder() {
        String mapDir = getString("mapFolderSelect", null);
        if (mapDir == null) {
            mapDir = AppPrefs.getBaseFolder().getAbsolutePath();
        }
        return mapDir;
    }

    /**
     * The default subfolder is dot-prefixed when PREF_USEDOT is set. The first call stores the
     * computed path, so later changes to PREF_USEDOT or to the base folder no longer move this
     * folder unless the stored path is removed.
     */
    public static File getGrabbedImagesFolder() {

        File baseFolder = getBaseFolder();
        File grabbedImages;
        if (isUseDot()) {
            grabbedImages = new File(baseFolder, ".GrabbedImages");
        } else {
            grabbedImages = new File(baseFolder, "GrabbedImages");
        }
        SharedPreferences prefs = getPrefs();
        String imagesPath = prefs.getString(
                "grabbedImages_path_preference", null);
        if (imagesPath == null) {
            imagesPath = grabbedImages.getAbsolutePath();
            putString(
                    "grabbedImages_path_preference", imagesPath);
        }
        return new File(imagesPath);
    }

    /**
     * Before KitKat there is a single external cache directory. From KitKat on, index 0 of
     * getExternalCacheDirs is the primary storage and the setting "Internal" selects it. Any other
     * value picks the first later directory that is non-null, contains the setting in its path and
     * exists, falling back to index 0 when none matches.
     */
    @SuppressLint("NewApi")
    public static File getImagesFolder() {
        File retDir;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            retDir = GDAKApp.getInstance().getExternalCacheDir();
        } else {
            SharedPreferences prefs = getPrefs();
            String imageFolder = prefs.getString(
                    "images_folder_preference", "Internal");
            File[] dirs = GDAKApp.getInstance().getExternalCacheDirs();
            if (imageFolder.equals("Internal")) {
                retDir = dirs[0];
            } else {
                retDir = dirs[0];
                for (int i = 1; i < dirs.length; i++) {
                    if (dirs[i] != null
                            && dirs[i].getPath().contains(imageFolder)) {
                        if (dirs[i].exists()) {
                            retDir = dirs[i];
                            break;
                        }
                    }
                }
            }
        }
        return retDir;
    }

    /**
     * Sits next to the grabbed-images folder, so it follows that folder's stored location, while
     * its own dot prefix follows the current PREF_USEDOT value.
     */
    static File getSpoilersFolder() {
        String spoilers = (isUseDot() ? ".Spoilers" : "Spoilers");
        return new File(getGrabbedImagesFolder().getParentFile(), spoilers);
    }

    public static String getMapFiles() {
        return getString("mapFiles", "");
    }

    /**
     * Reads the first character as a single decimal digit, so a stored "3" gives 3; initPrefs
     * fills this key from the first character of the older theme value.
     */
    public static int getMapThemeInt() {
        String themeStr = getString("mapTheme4Int", "1");
        return (themeStr.charAt(0) - '0');
    }

    public static String getMapThemePath() {
        return getString("mapTheme4Path", "");
    }

    static String getLogTemplate() {
        return getString("PREF_LOG_TEMPLATE", "**LOG**");
    }

    static boolean isUseTemplate() {
        return getBooleanPref("useTemplate", true);
    }

    /**
     * Lazily opens the store through the application instance, so the map-theme migration in
     * initPrefs runs on first access in each process.
     */
    private static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = initPrefs(GDAKApp.getInstance());
        }
        return prefs;
    }

    /**
     * The setting is held in megabytes, default 100, giving 104857600 bytes. getInt throws when
     * the stored value is a string, which sends control to the catch branch. The long literals
     * keep the multiplication in 64 bits; 4096 MB in int arithmetic would overflow.
     */
    public static long getImageCacheSizeBytes() {
        long sizeBytes;
        try {
            // Stored as an int
            sizeBytes = getPrefs().getInt(
                    "PrefImageCacheSize", 100) * 1024L * 1024L;
        } catch (Exception ignored) {
            // Otherwise stored as a string
            sizeBytes = Long.parseLong(getPrefs().getString(
                    "PrefImageCacheSize", "100")) * 1024L * 1024L;
        }
        return sizeBytes;
    }

    public static Boolean getBooleanPref(String key, Boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    /**
     * Opens the store through the given context instead of the application instance; as a side
     * effect it replaces the cached store and runs the theme migration.
     */
    public static String getDbNameFor(Context context) {
        return initPrefs(context).getString("db_name_preference",
                "Default");
    }

    /**
     * Fills the passed bounds in place and returns the same object. Keys are built as "PREF2" +
     * name + "MAX" or "MIN" with defaults 10 and 2, the same keys saveRange writes.
     */
    public static RangeFilter.Bounds loadRange(String prefsName,
                                               RangeFilter.Bounds range) {
        range.max = getPrefs().getInt("PREF2" + prefsName + "MAX",
                10);
        range.min = getPrefs().getInt("PREF2" + prefsName + "MIN",
                2);
        return range;
    }

    public static void setImportDiffMin(int min) {
        Editor edi = getPrefs().edit();
        edi.putInt("PrefImportDiffMin",
                min);
        edi.apply();
    }

    /**
     * Read-modify-write of both counters: the total simply adds delta, while the day count,
     * already reset to 0 by getFindStats on a new day, is clamped at 0. For example, total 10 and
     * day 2 from yesterday with delta 3 give total 13 and day 3; delta -1 on a day count of 0
     * leaves it at 0. A non-numeric stored count makes getFindStats throw before anything is
     * written.
     */
    public static void addFinds(long delta) {
        LogVisitData stats = getFindStats();
        stats.finds += delta;
        putString("FC_FIND_COUNT1", ""
                + stats.finds);
        stats.dayFinds += delta;
        if (stats.dayFinds < 0) {
            stats.dayFinds = 0;
        }
        putString("DAY_FOUNDS1", ""
                + stats.dayFinds);
        putInt("LAST_FIND_DAY",
                getTodayKey());
    }

    /**
     * Coordinates are stored as int microdegrees, truncated toward zero by the cast, so 12.3456789
     * becomes 12345678; ±180 degrees fits an int. A null location removes both keys, which
     * getSortLocation then reads as no location.
     */
    public static void setSortLocation(Location location) {
        Editor edi = getPrefs().edit();
        if (location == null) {
            edi.remove("SORT_LAT");
            edi.remove("SORT_LON");
        } else {
            edi.putInt("SORT_LAT",
                    (int) (location.getLatitude() * 1E6));
            edi.putInt("SORT_LON",
                    (int) (location.getLongitude() * 1E6));
        }
        edi.apply();
    }

    /**
     * Changing the name only redirects getDatabasePath to another file; nothing is created or
     * copied here.
     */
    static void setDbName(String dbname) {
        Editor edi = getPrefs().edit();
        edi.putString("db_name_preference",
                dbname);
        edi.apply();
    }

    public static void putInt(String name, int value) {
        Editor edi = getPrefs().edit();
        edi.putInt(name, value);
        edi.apply();
    }

    /**
     * Stores the map mode, scroll position and zoom in one edit, read back by getMapViewMode,
     * getScrollX, getScrollY and getZoomLevel.
     */
    public static void saveMapState(String viewMode, int x, int y, int z) {
        Editor ed = getPrefs().edit();
        ed.putString("mapViewMode", viewMode);
        ed.putInt("PREFS_SCROLL_X", x);
        ed.putInt("PREFS_SCROLL_Y", y);
        ed.putInt("PREFS_ZOOM_LEVEL", z);
        ed.apply();
    }

    public static void putLong(String name, long value) {
        Editor edi = getPrefs().edit();
        edi.putLong(name, value);
        edi.apply();
    }

    public static void putString(String name, String value) {
        Editor edi = getPrefs().edit();
        edi.putString(name, value);
        edi.apply();
    }

    static void saveExportSettings(String expFile, String expLogs,
                                   boolean expWaypoints) {
        Editor edi = getPrefs().edit();
        edi.putString("expFile", expFile);
        edi.putString("expLogs", expLogs);
        edi.putBoolean("expWaypoints",
                expWaypoints);
        edi.apply();

    }

    /**
     * The key is "PREF2" + type + "STATUS", the same form getStatus reads, where an unset status
     * defaults to false.
     */
    public static void setStatus(String cacheType, boolean new_status) {
        Editor edi = getPrefs().edit();
        edi.putBoolean("PREF2" + cacheType + "STATUS", new_status);
        edi.apply();
    }

    /**
     * The find count is only overwritten when PREF_AUTO_UPDATE_FINDS is on (default on); otherwise
     * the locally kept count from addFinds survives. The check time is stamped in epoch
     * milliseconds on every call.
     */
    public static void saveUserSummary(AuthUser user) {
        Editor ed = getPrefs().edit();
        ed.putString("GC_NAME", user.getName());
        ed.putInt("GC_TYPE", user.getMemberType());
        if (isAutoUpdateFinds()) {
            ed.putString("FC_FIND_COUNT1",
                    user.getFindCount() + "");
        }
        ed.putLong("LastUserCheck2",
                new Date().getTime());
        ed.apply();
    }

    /**
     * Counterpart of loadRange, writing both bounds under keys derived from the same name.
     */
    public static void saveRange(RangeFilter.Bounds range, String prefsName) {
        Editor edi = getPrefs().edit();
        edi.putInt("PREF2" + prefsName + "MAX", range.max);
        edi.putInt("PREF2" + prefsName + "MIN", range.min);
        edi.apply();
    }

    /**
     * Persists the enum position, so reordering the SortType constants changes the meaning of
     * saved values.
     */
    public static void setListSortMethod(GPSSortImage.SortType sortMethod) {
        Editor edi = getPrefs().edit();
        edi.putInt("ListSortMethod2",
                sortMethod.ordinal());
        edi.apply();
    }

    public static void setImportFound(boolean checked) {
        Editor edi = getPrefs().edit();
        edi.putBoolean("PrefImportFound",
                checked);
        edi.apply();
    }

    private static boolean isUseDot() {
        return getPrefs().getBoolean("PREF_USEDOT",
                false);
    }

    private static boolean isAutoUpdateFinds() {
        return getBooleanPref("PREF_AUTO_UPDATE_FINDS", true);
    }

    // Unique key for the current calendar day
    private static int getTodayKey() {
        Calendar cal = Calendar.getInstance();
        int ret = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so the key is year*10000 + monthIndex*100 + day. A month
        // index of at most 11 and a day of at most 31 keep the parts from overlapping, so two
        // different days never share a key.
        ret = 100 * (100 * ret + cal.get(Calendar.MONTH));
        ret = ret + cal.get(Calendar.DAY_OF_MONTH);
        return ret;
    }

    public static int getInt(String name, int def) {
        return getPrefs().getInt(name, def);
    }

    public static long getLong(String name, long def) {
        return getPrefs().getLong(name, def);
    }

    private static SharedPreferences initPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Upgrade the map theme if needed
        if (prefs.contains("mapTheme3")) {

            String strTheme = prefs.getString(
                    "mapTheme3", "1");

            // The first character becomes the theme number and the rest the theme path, so "2abc"
            // splits into "2" and "abc". Removing the old key makes this migration run only once.
            Editor edi = prefs.edit();
            edi.putString("mapTheme4Int",
                    strTheme.substring(0, 1));

            edi.putString("mapTheme4Path",
                    strTheme.substring(1));

            edi.remove("mapTheme3");
            edi.apply();
        }
        return prefs;
    }

    public static String getDefaultNav() {
        return getPrefs().getString("default_nav_preference",
                "General");
    }

    public static String getString(String name, String def) {
        return getPrefs().getString(name, def);
    }

    public static void setImportDiffMax(int max) {
        Editor edi = getPrefs().edit();
        edi.putInt("PrefImportDiffMax",
                max);
        edi.apply();
    }

    /**
     * Stored as int microdegrees like the sort location, and read back by getLastLocation.
     */
    public static void setLastLocation(Location location) {

        Editor edi = getPrefs().edit();
        edi.putInt("LastLat",
                (int) (location.getLatitude() * 1E6));
        edi.putInt("LastLon",
                (int) (location.getLongitude() * 1E6));
        edi.apply();
    }

    public static void setImportRadius(String radius) {
        Editor edi = getPrefs().edit();
        edi.putString("PrefImportRadius",
                radius);
        edi.apply();
    }

    private static void setBoolean(String str, boolean value) {
        Editor edi = getPrefs().edit();
        edi.putBoolean(str, value);
        edi.apply();
    }

    public static void setImportUseLite(boolean checked) {
        Editor edi = getPrefs().edit();
        edi.putBoolean("PrefImportUseLite",
                checked);
        edi.apply();
    }

    public static String getDbName() {
        return getPrefs().getString("db_name_preference",
                "Default");
    }

    public static void setImportTerMin(int min) {
        Editor edi = getPrefs().edit();
        edi.putInt("PrefImportTerMin",
                min);
        edi.apply();
    }

    public static void setDistanceFilterLocation(Location loc) {
        Editor edi = getPrefs().edit();
        edi.putInt("DistanceFilterLat",
                (int) (loc.getLatitude() * 1E6));
        edi.putInt("DistanceFilterLon",
                (int) (loc.getLongitude() * 1E6));
        edi.apply();
    }

    public static void setImportCaches(String caches) {
        Editor edi = getPrefs().edit();
        edi.putString("PrefImportCaches",
                caches);
        edi.apply();
    }

    public static void setMapRotate(boolean on) {
        Editor edi = getPrefs().edit();
        edi.putBoolean("MAP_ROTATE", on);
        edi.apply();
    }

    public static int getMemberType() {
        return getPrefs().getInt("GC_TYPE", -1);
    }

    public static void setImportTerMax(int max) {
        Editor edi = getPrefs().edit();
        edi.putInt("PrefImportTerMax",
                max);
        edi.apply();
    }

    public static void setImportLogs(String logs) {
        Editor edi = getPrefs().edit();
        edi.putString("PrefImportLogs", logs);
        edi.apply();
    }

    public static void setShowCachesOnMap(boolean show) {
        Editor edi = getPrefs().edit();
        edi.putBoolean("ShowCachesOnMap", show);
        edi.apply();
    }

    /**
     * The default 180000000 is 180 degrees in microdegrees, beyond the valid ±90 latitude, so it
     * means "never stored or cleared" and yields null. Longitude is only read once a real latitude
     * exists.
     */
    public static Location getSortLocation() {
        int tmpLat = getPrefs().getInt(
                "SORT_LAT", 180000000);
        Location location;
        if (tmpLat == 180000000) {
            location = null;
        } else {
            int tmpLon = getPrefs().getInt(
                    "SORT_LON", 0);
            location = new Location("GDAK");
            location.setLatitude(tmpLat * 1.0 / 1E6);
            location.setLongitude(tmpLon * 1.0 / 1E6);
        }
        return location;
    }

    public static void setImportCacheTypes(String types) {
        Editor edi = getPrefs().edit();
        edi.putString("PrefImportCacheTypes",
                types);
        edi.apply();
    }

    public static void setShowWPsOnMap(boolean show) {
        Editor edi = getPrefs().edit();
        edi.putBoolean("ShowWPsOnMap", show);
        edi.apply();
    }

    /**
     * Never returns null: with nothing stored both coordinates default to 0, giving a location at
     * latitude 0, longitude 0.
     */
    public static Location getLastLocation() {
        int latE6 = getPrefs().getInt("LastLat", 0);
        int lonE6 = getPrefs().getInt("LastLon", 0);
        Location location = new Location("GDAK");
        location.setLatitude(latE6 * 1.0 / 1E6);
        location.setLongitude(lonE6 * 1.0 / 1E6);
        return location;
    }

    static void setUseTemplate(boolean useIt) {
        setBoolean("useTemplate", useIt);
    }

    public static boolean getStatus(String cacheType) {
        return getPrefs().getBoolean("PREF2" + cacheType + "STATUS",
                false);
    }

    public static String getImportRadius() {
        return getPrefs().getString(
                "PrefImportRadius", "20");
    }

    public static void setToken(String token) {
        Editor edi = getPrefs().edit();
        edi.putString("token", token);
        edi.apply();
    }

    public static String getImportCaches() {
        return getPrefs().getString("PrefImportCaches", "50");
    }

    public static void setGpxFolder(String dir) {
        Editor edi = getPrefs().edit();
        edi.putString("GPX_FOLDER", dir);
        edi.apply();
    }

    public static String getImportLogs() {
        return getPrefs().getString("PrefImportLogs", "10");
    }

    static void setMapFolder(String dir) {
        Editor edi = getPrefs().edit();
        edi.putString("mapFolderSelect", dir);
        edi.apply();
    }

    public static int getImportDiffMin() {
        return getPrefs().getInt("PrefImportDiffMin", 2);
    }

    public static void setMapFiles(String str) {
        Editor edi = getPrefs().edit();
        edi.putString("mapFiles", str);
        edi.apply();
    }

    public static int getImportDiffMax() {
        return getPrefs().getInt("PrefImportDiffMax", 10);
    }

    static void setOauthVerifier(String value) {
        Editor edi = getPrefs().edit();
        edi.putString("oauth_verifier", value);
        edi.apply();
    }

    public static int getImportTerMin() {
        return getPrefs().getInt("PrefImportTerMin", 2);
    }

    static void setOauthToken(String tokenString) {
        Editor edi = getPrefs().edit();
        edi.putString("oauth_token", tokenString);
        edi.apply();
    }

    public static int getImportTerMax() {
        return getPrefs().getInt("PrefImportTerMax", 10);
    }

    static void setExpDirSort(String str) {
        Editor edi = getPrefs().edit();
        edi.putString("expDirSort", str);
        edi.apply();
    }

    static void setExpDir0(String str) {
        Editor edi = getPrefs().edit();
        edi.putString("expDir0", str);
        edi.apply();
    }

    public static boolean isImportFound() {
        return getPrefs().getBoolean("PrefImportFound",
                false);
    }

    static void setVisitFolder(String dir) {
        Editor edi = getPrefs().edit();
        edi.putString("VISIT_FOLDER", dir);
        edi.apply();
    }

    public static boolean isImportUseLite() {
        return getPrefs().getBoolean("PrefImportUseLite", true);
    }

    /**
     * By default every listed type is selected, as one string with the names separated by "|".
     */
    public static String getImportCacheTypes() {
        return getPrefs()
                .getString(
                        "PrefImportCacheTypes",
                        "Traditional Caches|Multi-caches|Virtual Caches"
                                + "|Letterbox Hybrids|Event Caches"
                                + "|Unknown (Mystery) Caches"
                                + "|Project APE Caches|Webcam Caches" + "|Locationless (Reverse) Caches"
                                + "|Cache In Trash Out Events|Earthcaches" + "|Mega-Event Caches"
                                + "|Geocache Courses|GPS Adventures Exhibit" + "|Wherigo Caches"
                                + "|Lost and Found Event Caches|Groundspeak HQ" + "|Groundspeak Lost and Found Celebration"
                                + "|Groundspeak Block Party");
    }

    static void setMapThemeInt(String str) {
        Editor edi = getPrefs().edit();
        edi.putString("mapTheme4Int", str);
        edi.apply();
    }

    static void setMapThemePath(String str) {
        Editor edi = getPrefs().edit();
        edi.putString("mapTheme4Path", str);
        edi.apply();
    }

    static boolean isKeepScreenOn() {
        return getPrefs().getBoolean("PREF_KEEP_SCREEN_ON", false);
    }

    /**
     * Stored as a string; an unset or non-numeric value gives theme 0.
     */
    public static int getScreenTheme() {
        int retVal;
        try {
            retVal = Integer.parseInt(getPrefs().getString(
                    "screen_theme_preference3", "0"));
        } catch (NumberFormatException ignored) {
            retVal = 0;
        }
        return retVal;
    }

    static void setLogTemplate(String str) {
        putString("PREF_LOG_TEMPLATE", str);
    }

    public static int getZoomLevel() {
        return getPrefs().getInt("PREFS_ZOOM_LEVEL", 14);
    }

    /**
     * Removing the card preference makes getBaseFolder fall back to the default external-storage
     * folder.
     */
    static void setDatabasePath(String path) {
        Editor edi = getPrefs().edit();
        edi.remove(
                "database_card_preference");
        edi.putString("database_path_preference",
                path);
        // commit() writes the change synchronously
        edi.commit();
    }

    public static int getScrollX() {
        return getPrefs().getInt("PREFS_SCROLL_X", 0);
    }

    public static int getScrollY() {
        return getPrefs().getInt("PREFS_SCROLL_Y", 0);
    }

    /**
     * Defaults to the name of the map library's default tile source; a stored "CANVAS_RENDERER" is
     * returned as the offline label instead.
     */
    public static String getMapViewMode() {
        String modeStr = getPrefs().getString("mapViewMode", TileSourceFactory.DEFAULT_TILE_SOURCE.name());
        if (modeStr.equals("CANVAS_RENDERER")) {
            modeStr = "Mapsforge (Offline)";
        }
        return modeStr;
    }

    public static boolean isCompassEnabled() {
        return getPrefs().getBoolean("PREFS_COMPASS", true);
    }

    /**
     * Only values past the end of SortType fall back to the first constant; with nothing stored
     * the result is GPS.
     */
    public static GPSSortImage.SortType getListSortMethod() {
        int newValue = getPrefs().getInt("ListSortMethod2",
                GPSSortImage.SortType.GPS.ordinal());
        if (newValue >= GPSSortImage.SortType.values().length)
            newValue = 0;
        return GPSSortImage.SortType.values()[newValue];
    }

    /**
     * Like getLastLocation, this returns 0,0 rather than null when setDistanceFilterLocation was
     * never called.
     */
    public static Location getDistanceFilterLocation() {
        double lat = getPrefs().getInt(
                "DistanceFilterLat", 0) * 1.0 / 1E6;
        double lon = getPrefs().getInt(
                "DistanceFilterLon", 0) * 1.0 / 1E6;
        Location location = new Location("GDAK");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    public static boolean isWifiOnly() {
        return getPrefs().getBoolean("PREF_WIFI_ONLY", false);
    }

}
