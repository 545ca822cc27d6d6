/*
 * Shows one geocache in a tabbed activity and feeds its tabs from five cursor loaders with ids 0
 * to 4: the cache record, its logs, its waypoints, the per-waypoint coordinate formulas and the
 * named values those formulas use. openCache marks every loader as needing a load and starts
 * loader 0. When loader 0 finishes it sets cacheCode, which the formula and value loaders filter
 * on, so those two start only after it, first 3 and then 4. Once formulas and values are both
 * loaded, applyCorrections evaluates each enabled formula pair and writes changed waypoint
 * positions back through the content resolver on background threads. loaderStates and
 * lastLoadTimes track each loader, and the tab adapter is told of every finish, reset, location
 * update and timer tick.
 */
package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.bribelix.tfnxDroid.api.GroundspeakApi;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.fragments.CacheDescriptionFragment;
import nl.bribelix.tfnxDroid.fragments.CacheImagesFragment;
import nl.bribelix.tfnxDroid.fragments.CacheSummaryFragment;
import nl.bribelix.tfnxDroid.fragments.WaypointCompassFragment;
import nl.bribelix.tfnxDroid.fragments.CacheLogsFragment;
import nl.bribelix.tfnxDroid.fragments.MapFragment;
import nl.bribelix.tfnxDroid.fragments.WaypointsFragment;
import nl.bribelix.tfnxDroid.model.CorrectionEntry;
import nl.bribelix.tfnxDroid.model.DecimalFormatter;
import nl.bribelix.tfnxDroid.model.GeocacheEntry;
import nl.bribelix.tfnxDroid.model.Substitution;
import nl.bribelix.tfnxDroid.ui.IntPair;
import nl.bribelix.tfnxDroid.ui.LocationView;

/**
 * CacheViewerMain is one subclass, and only for it does loader 0 set the action-bar title; the
 * state below is per instance except cacheCode.
 */
@SuppressLint("InlinedApi")
public abstract class CacheViewerBase extends ImportBaseActivity implements LoaderCallbacks<Cursor> {

    /**
     * Static, so one value is shared by every instance of this class in the process. It is empty
     * until loader 0 first finishes, is used as the cParent filter of loaders 3 and 4, and goes
     * into the intents started from here.
     */
    private static String cacheCode = "";

    public String getCacheCode() {
        return cacheCode;
    }

    /**
     * Matches a whole formula of the form "#<row><signed offset>": "#2+500" gives group 1 "2" and
     * group 2 "+500". Used by the second reading in parseCoordinate.
     */
    private final Pattern waypointOffsetPattern = Pattern.compile("^#(\\d+)([+-]\\d+)$");
    /**
     * Set by openCache and cleared when loader 0 next finishes; only that finish clears the
     * corrections and starts the formula loader, which in turn starts the value loader.
     */
    private boolean pendingReload;
    /**
     * Waypoint code mapped to its formulas and enabled flag. It is rebuilt from loader 3 each time
     * that loader finishes and is read by applyCorrections; getCorrectionsByCode hands out this
     * same map.
     */
    private final HashMap<String, CorrectionEntry> correctionsByCode = new HashMap<String, CorrectionEntry>();

    /**
     * Named values from loader 4 whose value is not blank, built by applyCorrections; null until
     * it first runs, which setCorrectionsListener may then return.
     */
    private ArrayList<Substitution> substitutions;
    /**
     * Evaluates the expression text built by normalizeCoordinate; its string results are parsed as
     * integers wherever an integer is required.
     */
    private final DecimalFormatter normalizer = new DecimalFormatter();

    /**
     * Filled from the theme in onCreate: the panel pair holds the accent colour and panelText, the
     * text pair holds transparent and the primary text colour.
     */
    private final IntPair panelColors = new IntPair();
    private final IntPair textColors = new IntPair();

    public Uri getCacheUri() {
        return cacheUri;
    }

    /**
     * Finds the row of the selected waypoint and selects the row after it. Nothing changes when
     * the selected one is the last row, is not in the cursor, or no waypoints are loaded. Like
     * every scan here it leaves the shared cursor moved.
     */
    public void selectNextWaypoint() {
        if (waypointsCursor != null && waypointsCursor.moveToFirst()) {
            do {
                if (waypointsCursor.getLong(0) == selectedWaypointId) {
                    if (waypointsCursor.moveToNext()) {
                        selectWaypoint(waypointsCursor.getLong(0));
                    }
                    break;
                }
            } while (waypointsCursor.moveToNext());
        }
    }

    /**
     * Same scan as selectNextWaypoint but steps back; on the first row moveToPrevious fails and
     * the selection stays.
     */
    public void selectPreviousWaypoint() {
        if (waypointsCursor != null && waypointsCursor.moveToFirst()) {
            do {
                if (waypointsCursor.getLong(0) == selectedWaypointId) {
                    if (waypointsCursor.moveToPrevious()) {
                        selectWaypoint(waypointsCursor.getLong(0));
                    }
                    break;
                }
            } while (waypointsCursor.moveToNext());
        }
    }

    /**
     * Selects the first waypoint whose code (column 1) equals code; no match leaves the selection
     * alone. Used for a code given through the intent or openCacheAt once waypoints arrive.
     */
    private void selectWaypointByCode(String code) {
        if (waypointsCursor != null && waypointsCursor.moveToFirst()) {
            do {
                if (waypointsCursor.getString(1).equals(code)) {
                    selectWaypoint(waypointsCursor.getLong(0));
                    break;
                }
            } while (waypointsCursor.moveToNext());
        }
    }

    /**
     * Returns the pair itself, so callers see the colours set in onCreate.
     */
    public IntPair getPanelColors() {
        return panelColors;
    }

    public IntPair getTextColors() {
        return textColors;
    }

    /**
     * Parses the last segment of cacheUri, so a uri ending in "/42" gives 42; -1 when no cache is
     * open or the segment is not a number.
     */
    public long getCacheId() {
        long id = -1;
        if (cacheUri != null) {
            try {
                id = Long.parseLong(cacheUri.getLastPathSegment());
            } catch (NumberFormatException ignore) { }
        }
        return id;
    }

    /**
     * Turns one correction formula into coordinate text, trying three readings in turn. base is the
     * base position on this axis, and axis picks the waypoint column for the "#" form.
     */
    private String parseCoordinate(String coord, double base, int axis) {
        String result;
        try {
            // First reading: the whole formula is an integer offset, in thousandths of a minute,
            // from base. The "0" prefix turns a signed offset such as "+250" into "0+250". A result
            // that is not an integer falls through to the other readings.
            int ticks = Integer.valueOf(normalizer.evaluate(normalizeCoordinate("0" + coord)));
            // Worked: base 52.5 with coord "+250" gives ticks 250, and formatCoordinate then adds
            // 250/60000 of a degree.
            result = formatCoordinate(base, ticks);
        } catch (NumberFormatException ignore) {
            // Second reading, "#<row><signed offset>", e.g. "#2+500": the offset is applied to the
            // position on row 2 of the waypoints cursor. A row that does not exist leaves the
            // formula text as the result, as do waypoints not loaded yet (applyCorrections runs
            // again when they arrive).
            Matcher m = waypointOffsetPattern.matcher(coord);
            if (m.find()) {
                int row = Integer.valueOf(m.group(1));
                int ticks = Integer.valueOf(normalizer.evaluate("0" + m.group(2)));

                // moveToPosition counts from zero, so "#0" is the first waypoint row; axis 0 reads
                // column 4 (cLat) and axis 1 column 5 (cLon).
                if (waypointsCursor != null && waypointsCursor.moveToPosition(row)) {
                    base = waypointsCursor.getDouble(4 + axis);
                    result = formatCoordinate(base, ticks);
                } else {
                    result = coord;
                }
            } else {
                // Third reading, plain coordinate text. A leading S, W or Z in either case, with
                // its spaces, becomes a minus sign. A leading N, E or O is dropped, quote marks
                // are removed, the degree sign becomes a space and double spaces are halved, so "N
                // 52° 30.123" becomes "52 30.123" before it is normalized.
                result = coord.trim().replaceAll("^[WSZwsz][ ]*", "-").replaceAll("^[NEOneo][ ]*", "").replaceAll("['\"]", "").replaceAll("[°]", " ").replaceAll("  ", " ");
                result = normalizeCoordinate(result);
            }
        }

        return result;
    }

    /**
     * Adds ticks, in thousandths of a minute, to d in degrees and writes degrees and minutes with
     * a space between, forcing '.' as the decimal point for locales that use a comma. Worked: d =
     * 52.5 and ticks = 250 give 52.50417°, which is 30.25 minutes, so the text is "52 30.25".
     */
    private String formatCoordinate(double d, int ticks) {
        boolean neg = (d < 0);
        // For d = -4.5 and ticks = 600 the sum is (4.5 + 0.01) * -1 = -4.51.
        int sign = neg ? -1 : 1;

        // The offset in thousandths of a minute moves away from the equator / prime meridian
        String result = Location.convert((sign * d + 1.0 * ticks / 60000) * sign, Location.FORMAT_MINUTES).replace(':', ' ').replace(',', '.');
        int i = result.indexOf('.');

        // Keeps at most three digits after the point and cuts rather than rounds, so "52 30.12345"
        // becomes "52 30.123".
        if (i + 4 < result.length()) {
            result = result.substring(0, i + 4);
        }
        return result;
    }

    /**
     * Rewrites coordinate or formula text as an expression, replaces the named values and
     * evaluates it, holding a leading minus back and putting it in front of the result. Any
     * exception, including one from evaluate, returns the input unchanged, and callers then see
     * text that is not an integer.
     */
    private String normalizeCoordinate(String resultIn) {
        String sign = "";
        String result = resultIn;
        try {
            if (result.startsWith("-")) {
                result = result.substring(1);
                sign = "-";
            }

            // Only text with exactly one '.' is rebuilt; text with none, or with several, goes
            // straight to substitution and evaluation.
            if ((result.indexOf(".") == result.lastIndexOf("."))  && result.contains(".")) {
                // With no space, or with the space after the dot, the text is read as a decimal
                // number: each side is normalized on its own and they are joined as
                // "<whole>.(<fraction>)", so a fraction that is itself a formula is evaluated as a
                // group.
                if (!result.contains(" ") || result.indexOf(" ") >= result.lastIndexOf(".")) {
                    String[] d = result.split("\\.");

                    d[0] = normalizeCoordinate(d[0].trim());
                    d[1] = normalizeCoordinate(d[1].trim());

                    result = d[0] + ".(" + d[1] + ")";
                } else {
                    // A space before the dot is read as degrees and minutes, such as "52 30.123".
                    // A fraction that resolves to an integer becomes "52 30+ (123)/1000", adding
                    // thousandths of a minute; any other fraction is joined back with a plain dot.
                    // A trailing dot leaves a single part, and the text then stays as it was.
                    String[] d = result.split("\\.");
                    d[0] = normalizeCoordinate(d[0].trim());

                    if (d.length > 1) {
                        d[1] = normalizeCoordinate(d[1].trim().replace(" ", ""));

                        if (ContentCache.isInteger(d[1])) {
                            result = d[0] + "+ (" + d[1] + ")" + "/1000";
                        } else {
                            result = d[0] + "." + d[1];
                        }
                    }
                }
            }

            // Each name is used as a regular expression and replaced by its evaluated value; the
            // list is sorted by applyCorrections before any formula is parsed.
            for (Substitution substitution : substitutions) {
                result = result.replaceAll(substitution.name, normalizer.evaluate(substitution.value));
            }

            // The held-back minus is put in front of the whole evaluated expression, not just its
            // first term.
            result = sign + normalizer.evaluate(result).trim();

        } catch (Exception ignore) {
            result = resultIn;
        }

        return result;
    }

    /**
     * Returns the array itself, so callers see every later update.
     */
    public long[] getLastLoadTimes() {
        return lastLoadTimes;
    }

    /**
     * Wall-clock milliseconds of each loader's latest finish or reset, indexed by loader id;
     * zeroed in onCreate and sent to the tabs on every timer tick.
     */
    private final long[] lastLoadTimes = new long[5];
    // Per loader: 0 = loaded, 1 = needs loading, 2 = loading
    private int[] loaderStates = new int[5];

    /**
     * Skips a loader that is already loading, and every loader while no cache is open. The first
     * call for an id uses initLoader and later calls use restartLoader, so a repeated call queries
     * again instead of handing back the previous cursor.
     */
    private void startLoader(int id) {
        if (loaderStates[id] != 2 && cacheUri != null) {
            if (getSupportLoaderManager().getLoader(id) == null) {
                getSupportLoaderManager().initLoader(id, null, this);
            } else {
                getSupportLoaderManager().restartLoader(id, null, this);
            }
        }
    }

    /**
     * Builds each loader's query: ids 0 to 2 are sub-paths of cacheUri, while ids 3 and 4 use the
     * provider's formula and value uris filtered on cacheCode. With no cache open, or for an
     * unknown id, it returns null. A created loader marks its id as loading, and startLoader
     * leaves it alone until it finishes or resets.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = null;
        String[] selectionArgs = null;
        String selection = null;
        Loader<Cursor> result;
        Uri uri = null;
        String sortOrder = null;

        if (cacheUri == null) {
            result = null;
        } else {
            switch (id) {
                case 0: {
                    uri = Uri.withAppendedPath(cacheUri, "memo");
                    projection = new String[]{"c.Code", "Name", "UserFlag", "IsLite", "Url", "LatOriginal", "LonOriginal",
                            "Latitude", "Longitude", "HasCorrected"};
                    break;
                }

                case 1: {
                    uri = Uri.withAppendedPath(cacheUri, "logs");
                    projection = new String[]{"l.lLogId as _id", "lType", "lBy", "lDate", "lText", "lTime"};
                    sortOrder = "lDate desc, lTime desc";
                    // The filter matches anywhere in the log text because it is wrapped in %;
                    // setLogFilter restarts this loader whenever the filter changes.
                    if (logFilter != null) {
                        selection = "lText like ?";
                        selectionArgs = new String[]{"%" + logFilter + "%"};
                    }
                    break;
                }

                case 2: {
                    uri = Uri.withAppendedPath(cacheUri, "waypoints");
                    // Other methods read these columns by index: 0 _id, 1 code, 2 name, 3 type, 4
                    // latitude, 5 longitude, 6 comment, 7 proximity.
                    projection = new String[]{"w.RowId as _id", "w.cCode", "w.cName", "w.cType", "w.cLat", "w.cLon", "m.cComment", "w.proximity"};
                    sortOrder = "_id";
                    break;
                }

                case 3: {
                    uri = CacheProvider.formulasUri;
                    // onLoadFinished reads these by index: 2 the waypoint code, 3 and 4 the
                    // latitude and longitude formulas, 5 the enabled flag as 1 or 0.
                    projection = new String[]{"_id", "cParent", "cCode", "flat", "flon", "enabled"};
                    selection = "cParent=?";
                    // cacheCode is set when loader 0 finishes, so this loader is only started
                    // after that.
                    selectionArgs = new String[]{cacheCode};
                    break;
                }
                case 4: {
                    uri = CacheProvider.valuesUri;
                    // applyCorrections reads column 2 as the name and column 3 as the value.
                    projection = new String[]{"_id", "cParent", "name", "value", "comment"};
                    selection = "cParent=?";
                    selectionArgs = new String[]{cacheCode};
                    sortOrder = "name";
                    break;
                }
            }

            if (uri == null) {
                result = null;
            } else {

                try {
                    result = new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                if (result != null) {
                    loaderStates[id] = 2;
                }
            }
        }

        return result;
    }

    /**
     * Called each time applyCorrections resolves one value to an integer, with the whole list as
     * it stands at that moment.
     */
    public interface CorrectionsListener {
        void onCorrectionsChanged(ArrayList<Substitution> corrections);
    }

    private CorrectionsListener correctionsListener = null;

    /**
     * Keeps one listener, replacing any earlier one, and returns the current substitutions, which
     * are null before applyCorrections first runs.
     */
    public ArrayList<Substitution> setCorrectionsListener(CorrectionsListener correctionsListener) {
        this.correctionsListener = correctionsListener;
        return substitutions;
    }

    /**
     * Switches to cache id: clears the log filter, marks all five loaders as needing a load and
     * starts only loader 0; the others follow from its finish or from reloadIfStale. The menu is
     * rebuilt when no cache was open before, because onCreateOptionsMenu gives no menu without
     * one.
     */
    public void openCache(long id) {
        if (cacheUri == null) {
            supportInvalidateOptionsMenu();
        }
        logFilter = null;
        CacheSummaryFragment.hintsDecoded = true;
        cacheUri = ContentUris.withAppendedId(CacheProvider.cachesUri, id);
        pendingReload = true;
        // Keeps the intent's data in step with cacheUri, the value onCreate reads.
        getIntent().setData(cacheUri);

        for (int i = 0; i < 5; i++) {
            loaderStates[i] = 1;
        }

        if (pager != null) {
            ((TabsAdapter)pager.getAdapter()).notifyRefresh();
        }

        startLoader(0);
    }

    private String pendingCode = null;

    /**
     * The code is selected when the waypoints loader next finishes.
     */
    public void openCacheAt(long id, String code) {
        pendingCode = code;
        openCache(id);
    }

    /**
     * Uri of the open cache; null means none, which stops every load and removes the menu. Set by
     * onCreate from the intent or by openCache, and cleared by clearCache.
     */
    private Uri cacheUri = null;

    /**
     * Passes each location to the tabs through the pager's adapter; until the pager exists,
     * locations are dropped.
     */
    @Override
    public void onLocation(Location location) {
        if (pager != null) {
            ((TabsAdapter)pager.getAdapter()).notifyLocationChanged(location);
        }
    }

    /**
     * Hands out a cursor only for a loader in state 0. The formula cursor (id 3) and unknown ids
     * give null. The loader owns the cursor and closes it when a new one arrives or it resets.
     */
    public Cursor getLoadedCursor(int i) {
        Cursor result = null;
        if (loaderStates[i] == 0) {
            switch (i) {
                case 0: result = cacheCursor; break;
                case 1: result = logsCursor; break;
                case 2: result = waypointsCursor; break;
                case 4: result = substitutionsCursor; break;
            }
        }

        return result;
    }

    /**
     * Runs only when formulas (3) and values (4) are both loaded, so the waypoint and value
     * finishes may call it in either order. It rebuilds the value list, resolves values that refer
     * to other values, then recomputes each enabled waypoint's position from its formulas and
     * writes it back when it changed.
     */
    private void applyCorrections() {
        if (substitutionsCursor != null && coordsCursor != null) {
            if (loaderStates[3] == 0 && loaderStates[4] == 0) {
                substitutions = new ArrayList<Substitution>();

                if (substitutionsCursor.moveToFirst()) {
                    do {
                        // Blank values are left out, so their names stay unreplaced in any
                        // formula.
                        if (!TextUtils.isEmpty(substitutionsCursor.getString(3).trim())) {
                            substitutions.add(new Substitution(substitutionsCursor.getString(2), substitutionsCursor.getString(3)));
                        }
                    } while (substitutionsCursor.moveToNext());

                    // Resolve values that refer to other values; start over after each change
                    for (int i = 0; i < substitutions.size(); i++) {
                        Substitution substitution = substitutions.get(i);
                        if (!ContentCache.isInteger(substitution.value)) {
                            String value = normalizeCoordinate(substitution.value);
                            if (ContentCache.isInteger(value)) {
                                substitution.value = value;
                                if (correctionsListener != null) {
                                    correctionsListener.onCorrectionsChanged(substitutions);
                                }

                                // After the loop's i++ the scan restarts at 0. Every restart
                                // follows a value becoming an integer, and integers are skipped,
                                // so there are at most as many restarts as entries.
                                i = -1;
                            }
                        }
                    }

                    // Longest names first, so no name is replaced inside a longer one
                    Collections.sort(substitutions, new Comparator<Substitution>() {
                        @Override
                        public int compare(Substitution first, Substitution second) {
                            return second.name.length() - first.name.length();
                        }
                    });
                }

                // Only enabled entries are computed; an entry whose code matches no waypoint row
                // is parsed but writes nothing.
                for (Map.Entry<String, CorrectionEntry> entry : correctionsByCode.entrySet()) {
                    CorrectionEntry currentCoord = entry.getValue();
                    if (currentCoord.enabled) {
                        String code = entry.getKey();
                        double lat;
                        double lon;

                        // The base position comes from the row before the one whose code matches.
                        // When the match is the first row, or there is no match or no waypoints at
                        // all, the base is 0, 0.
                        if (waypointsCursor != null && waypointsCursor.moveToFirst()) {
                            while (!code.equals(waypointsCursor.getString(1)) && waypointsCursor.moveToNext()) {
                            }
                            if (!waypointsCursor.isAfterLast() && waypointsCursor.moveToPrevious()) {
                                lat = waypointsCursor.getDouble(4);
                                lon = waypointsCursor.getDouble(5);
                            } else {
                                lat = 0;
                                lon = 0;
                            }
                        } else {
                            lat = 0;
                            lon = 0;
                        }

                        // Axis 0 is latitude and axis 1 longitude; it picks the column used by the
                        // "#" form.
                        currentCoord.latitude = parseCoordinate(currentCoord.latFormula, lat, 0);
                        currentCoord.longitude = parseCoordinate(currentCoord.lonFormula, lon, 1);

                        double dLat = 0;
                        double dLon = 0;
                        // A formula that does not parse leaves the waypoint's stored position as it is.
                        try {
                            // Spaces become colons, so "52 30.123" reaches the parser as
                            // "52:30.123".
                            dLat = CoordinateUtils.CoordinateParser.parse(currentCoord.latitude.replace(" ", ":"));
                            dLon = CoordinateUtils.CoordinateParser.parse(currentCoord.longitude.replace(" ", ":"));
                        } catch (Exception ignore) {
                            continue;
                        }

                        // Searches again from the first row, because the base lookup moved the
                        // cursor.
                        if (waypointsCursor != null && waypointsCursor.moveToFirst()) {
                            code = entry.getKey();
                            do {
                                if (code.equals(waypointsCursor.getString(1))) {
                                    break;
                                }
                            } while (waypointsCursor.moveToNext());

                            if (!waypointsCursor.isAfterLast()) {
                                // New and stored positions are compared in thousandths of a minute
                                // after rounding; 52.5° is 3150000. Float noise in the stored
                                // value therefore causes no write, and a repeated run leaves a
                                // position that is already stored alone.
                                long nL = Math.round(dLat * 60 * 1000);
                                long oL = Math.round(waypointsCursor.getFloat(4) * 60 * 1000);
                                long nG = Math.round(dLon * 60 * 1000);
                                long oG = Math.round(waypointsCursor.getFloat(5) * 60 * 1000);
                                if (nL != oL || nG != oG) {
                                    final Uri uri = ContentUris.withAppendedId(Uri.withAppendedPath(getCacheUri(), "waypoints"), waypointsCursor.getLong(0));
                                    final ContentValues values = new ContentValues();
                                    values.put("cLat", dLat);
                                    values.put("cLon", dLon);

                                    // The provider update runs on its own new thread, off the UI
                                    // thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getContentResolver().update(uri, values, null, null);
                                        }
                                    }).start();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the loader as needing a load and drops its cursor, which the loader is about to close,
     * then tells the tabs.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        lastLoadTimes[loader.getId()] = System.currentTimeMillis();
        loaderStates[loader.getId()] = 1;
        switch (loader.getId()) {
            case 0: cacheCursor = null; break;
            case 1: logsCursor = null; break;
            case 2: waypointsCursor = null; break;
            case 3: coordsCursor = null; break;
            case 4: substitutionsCursor = null; break;
        }

        if (pager != null) {
            ((TabsAdapter)pager.getAdapter()).notifyItemUpdated(loader.getId(), lastLoadTimes[loader.getId()]);
        }
    }

    /**
     * Marks the loader loaded and stamps the time. Only while active does it store the cursor and
     * run the follow-up for its id; otherwise the cursor is not stored, although the state still
     * says loaded.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        lastLoadTimes[loader.getId()] = System.currentTimeMillis();
        loaderStates[loader.getId()] = 0;

        if (active) {
            switch (loader.getId()) {
                case 0: {
                    // An empty result skips the title, code and flag updates, but the cursor is
                    // still stored below.
                    if (cursor != null && cursor.moveToFirst()) {
                        ActionBar bar = getSupportActionBar();
                        // The cache name becomes the title only in CacheViewerMain and only while
                        // the bar is showing; the same name serves as the drawer title.
                        if (bar != null && this instanceof CacheViewerMain) {
                            if (bar.isShowing()) {
                                cacheName = cursor.getString(cursor.getColumnIndex("Name"));
                                bar.setTitle(cacheName);
                            }
                        }

                        cacheCode = cursor.getString(cursor.getColumnIndex("Code"));
                        userFlagged = cursor.getInt(cursor.getColumnIndex("UserFlag")) == 1;
                        // Rebuilt so onPrepareOptionsMenu picks up the new flag and shows the
                        // items that need the cache cursor.
                        supportInvalidateOptionsMenu();

                        int j = cursor.getColumnIndex("IsLite");
                        // The column may be missing (index -1). A lite record starts the same API
                        // call as the refresh item, but only when auto-load is on and the API can
                        // be called.
                        if (j != -1) {
                            boolean isLite = cursor.getInt(j) == 1;
                            if (isLite && AppPrefs.isAutoLoad() && GroundspeakApi.canCallApi()) {
                                Intent i = new Intent(this, ApiCall.class);
                                i.putExtra("call", 3);
                                i.putExtra("cache", cacheCode);
                                startActivityForResult(i, 103);
                            }
                        }

                        // Only after openCache; the formula and value loaders filter on cacheCode,
                        // which was just set above.
                        if (pendingReload) {
                            pendingReload = false;
                            correctionsByCode.clear();
                            loaderStates[3] = 1;
                            loaderStates[4] = 1;
                            startLoader(3);
                        }
                    }
                    cacheCursor = cursor;
                    break;
                }

                case 1: {
                    logsCursor = cursor;
                    break;
                }

                case 2: {
                    waypointsCursor = cursor;
                    // Corrections are recomputed against the new rows first. The pending code is
                    // then selected once and forgotten, so later reloads keep the user's
                    // selection.
                    applyCorrections();
                    if (pendingCode != null) {
                        selectWaypointByCode(pendingCode);
                        pendingCode = null;
                    }

                    break;
                }

                case 3: {
                    coordsCursor = cursor;
                    // Cleared even for a null cursor, so a reset leaves no old corrections, and
                    // the value loader is then not started.
                    correctionsByCode.clear();
                    if (coordsCursor != null) {
                        // Read from the first row, as a cursor delivered again is left after its
                        // last row. When two rows share a cCode, the later one replaces the
                        // earlier in the map.
                        coordsCursor.moveToPosition(-1);
                        while (coordsCursor.moveToNext()) {
                            correctionsByCode.put(coordsCursor.getString(2),
                                    new CorrectionEntry(coordsCursor.getString(3), coordsCursor.getString(4), coordsCursor.getInt(5) == 1));
                        }
                        // Values load only after formulas; applyCorrections waits for both.
                        startLoader(4);
                    }
                    break;
                }

                case 4: {
                    substitutionsCursor = cursor;
                    applyCorrections();
                    break;
                }
            }

            // The tabs are told which loader finished and when.
            if (pager != null) {
                ((TabsAdapter)pager.getAdapter()).notifyItemSelected(loader.getId(), lastLoadTimes[loader.getId()]);
            }
        }
    }

    /**
     * Starts loader id only when it is marked as needing a load, so calls while it is loaded or
     * loading do nothing. Within this class the waypoints loader (2) is started only this way.
     */
    public void reloadIfStale(int id) {
        if (loaderStates[id] == 1) {
            startLoader(id);
        }
    }

    private String logFilter = null;

    /**
     * An empty or null filter clears it. The logs loader is restarted directly rather than through
     * startLoader, so it queries again even while a load is running.
     */
    public void setLogFilter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            logFilter = null;
        } else {
            logFilter = filter;
        }
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    public String getLogFilter() {
        return logFilter;
    }

    /**
     * Latest cursor for each loader id, set in onLoadFinished and nulled on reset or by
     * clearCache; the loaders own them.
     */
    private Cursor cacheCursor = null;
    private Cursor logsCursor = null;
    private Cursor waypointsCursor = null;
    private Cursor coordsCursor = null;
    private Cursor substitutionsCursor = null;
    /**
     * Row id (_id) of the selected waypoint, or -1 for none; kept across recreation under "wpId".
     */
    private long selectedWaypointId = -1;
    private String cacheName = "";

    /**
     * Builds an entry from the selected row's columns; returns null when nothing is selected, the
     * id is no longer in the cursor, or no waypoints are loaded.
     */
    public GeocacheEntry getSelectedWaypoint() {
        GeocacheEntry result = null;
        if (waypointsCursor != null && waypointsCursor.moveToFirst()) {
            do {
                if (waypointsCursor.getLong(0) == selectedWaypointId) {
                    return new GeocacheEntry(cacheCode, waypointsCursor.getString(1), waypointsCursor.getString(2), waypointsCursor.getString(3), waypointsCursor.getDouble(4), waypointsCursor.getDouble(5), false, waypointsCursor.getString(6), 'e', waypointsCursor.getInt(7));
                }
            } while (waypointsCursor.moveToNext());
        }

        return result;
    }

    public long getSelectedWaypointId() {
        return selectedWaypointId;
    }

    /**
     * Stores id without checking that it exists, then has every map tab among the fragments update
     * its destination.
     */
    public void selectWaypoint(long id) {
        selectedWaypointId = id;

        for (Fragment f : fragments) {
            if (f instanceof MapFragment) {
                ((MapFragment)f).updateDestination();
            }
        }
    }

    /**
     * Opens the waypoint editor with a new code and the given location; addWaypoint does the same
     * without a location.
     */
    public void addWaypointAt(Location location) {
        String code = generateWaypointCode();
        Intent i = new Intent().setClass(this, WaypointActivity.class);
        i.putExtra("cache", cacheCode);
        i.putExtra("code", code);
        i.putExtra("location", location);
        i.putExtra("from", "Compass");
        startActivity(i);
    }

    /**
     * Sends the load times to the tabs before the base class handles the tick.
     */
    @Override
    public void onTimerTick() {
        if (pager != null) {
            ((TabsAdapter)pager.getAdapter()).notifyValues(lastLoadTimes);
        }
        super.onTimerTick();
    }

    /**
     * Applies the theme before super.onCreate and resets the loader states after it. When the
     * intent carries a cache uri, loader 0 is started directly; pendingReload stays false here, so
     * that finish does not start the formula loader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CacheSummaryFragment.hintsDecoded = true;
        ContentCache.applyTheme(this);

        for (int i = 0; i < lastLoadTimes.length; i++) {
            lastLoadTimes[i] = 0;
        }

        super.onCreate(savedInstanceState);
        for (int i = 0; i < loaderStates.length; i++) {
            loaderStates[i] = 1;
        }

        TypedValue tv = new TypedValue();
        // The same TypedValue is reused, so each data value is copied out before the next
        // attribute is resolved.
        getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
        panelColors.first = tv.data;

        getTheme().resolveAttribute(R.attr.panelText, tv, true);
        panelColors.second = tv.data;

        getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true);
        textColors.second = tv.data;
        textColors.first = Color.TRANSPARENT;

        // Restores the selected waypoint id. When the intent also carries a "code" extra, that
        // code is selected once waypoints load and replaces the restored id.
        if (savedInstanceState != null) {
            selectedWaypointId = savedInstanceState.getLong("wpId");
        }

        pendingCode = getIntent().getStringExtra("code");

        cacheUri = getIntent().getData();
        if (cacheUri != null) {
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("wpId", selectedWaypointId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Drops the first two characters of cacheCode and puts a counter of at least two digits in
     * front, counting from 1, until no waypoint uses the result. For "XY12AB" with "0112AB" taken,
     * it returns "0212AB". The waypoints cursor is read from its first row without checking
     * moveToFirst, so it needs waypoints loaded with at least one row and a cacheCode of two or
     * more characters.
     */
    public String generateWaypointCode() {
        String codeTail = cacheCode.substring(2);
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setMinimumIntegerDigits(2);
        int i = 1;
        String result;
        while (true) {
            result = nf.format(i) + codeTail;
            boolean used = false;
            waypointsCursor.moveToFirst();
            do {
                if (waypointsCursor.getString(1).equals(result)) {
                    used = true;
                    break;
                }
            } while (waypointsCursor.moveToNext());

            if (!used) {
                break;
            } else {
                i++;
            }
        }

        return result;
    }

    /**
     * No menu at all while no cache is open; openCache and clearCache rebuild it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (cacheUri == null) {
            return false;
        }

        super.onCreateOptionsMenu(menu);

        // The tab fragments have just said whether the cache items go with their menu.
        if (optionsEnabled) {
            getMenuInflater().inflate(R.menu.cache_view_menu, menu);
        }

        return true;
    }

    /**
     * Any exception from a handler is caught and leaves the result false, so a failed item reports
     * that it was not handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        try {
            switch (item.getItemId()) {
                case R.id.refresh: {
                    // Request code 103 is the same one the lite auto-load in onLoadFinished uses.
                    Intent apiCall = new Intent(this, ApiCall.class);
                    apiCall.putExtra("call", 3);
                    apiCall.putExtra("cache", cacheCode);
                    startActivityForResult(apiCall, 103);
                    result = true;
                    break;
                }
                case R.id.addWaypoint: {
                    addWaypoint();
                    result = true;
                    break;
                }
                case R.id.editNote: {
                    openNoteEditor();
                    result = true;
                    break;
                }
                case R.id.logVisit: {
                    Intent i = new Intent().setClass(this, LogVisitActivity.class);
                    i.putExtra("cache", cacheCode);
                    startActivity(i);
                    result = true;
                    break;
                }

                // Shows the current coordinates for editing; on OK the new position is compared
                // with the original listing position, not the current one.
                case R.id.edit_cache: {
                    ActionBar actionBar = getSupportActionBar();
                    assert actionBar != null;
                    LayoutInflater li = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View v = li.inflate(R.layout.dialog_edit_coordinates, null);
                    Cursor cursor = getLoadedCursor(0);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            final LocationView coords = v.findViewById(R.id.coords);
                            Location loc = new Location("GDAK");
                            final Location original = new Location("GDAK");
                            original.setLatitude(cursor.getDouble(cursor.getColumnIndex("LatOriginal")));
                            original.setLongitude(cursor.getDouble(cursor.getColumnIndex("LonOriginal")));
                            loc.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
                            loc.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));

                            coords.setLocation(loc);
                            coords.setEditMode(true);
                            new AlertDialog.Builder(this)
                                    .setTitle("Edit coordinates")
                                    .setView(v)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Location nLoc = coords.getLocation();

                                                // Compared in thousandths of a minute. HasCorrected
                                                // is true only when the new position differs from
                                                // the original, so entering the original again
                                                // clears it.
                                                long nL = Math.round(nLoc.getLatitude() * 60 * 1000);
                                                long oL = Math.round(original.getLatitude() * 60 * 1000);
                                                long nG = Math.round(nLoc.getLongitude() * 60 * 1000);
                                                long oG = Math.round(original.getLongitude() * 60 * 1000);
                                                boolean hasChanged = nL != oL || nG != oG;

                                                final ContentValues values = new ContentValues();
                                                values.put("Latitude", nLoc.getLatitude());
                                                values.put("Longitude", nLoc.getLongitude());
                                                values.put("HasCorrected", hasChanged);
                                                // The uri is captured when OK is pressed, and the
                                                // update runs on its own thread.
                                                final Uri uri = cacheUri;

                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        getContentResolver().update(uri, values, null, null);
                                                    }
                                                }).start();

                                                dialog.dismiss();
                                            } catch (NumberFormatException ignore) {
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                    result = true;
                    break;
                }
                // Writes the opposite of the flag last read by loader 0; userFlagged itself
                // changes only when that loader delivers again.
                case R.id.toggle_flag: {
                    final ContentValues values = new ContentValues();
                    values.put("UserFlag", userFlagged ? 0 : 1);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getContentResolver().update(
                                    cacheUri, values, null, null);
                        }
                    }).start();
                    result = true;
                    break;
                }
                // Opens the cache page for the current cache code. A missing or stale cursor is
                // ignored, and when no app can open the page a toast is shown.
                case R.id.view_browser: {
                    try {
                        cacheCursor.moveToFirst();
                        Uri uri = Uri
                                .parse("https://www.geocaching.com/seek/cache_details.aspx?wp=" + getCacheCode());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (intent == null) {
                            Toast.makeText(this, "No browser found", Toast.LENGTH_LONG).show();
                        } else {
                            startActivity(intent);
                        }
                    } catch (StaleDataException | NullPointerException ignore) {
                    } catch (ActivityNotFoundException ignore) {
                        Toast.makeText(this, "Sorry, app not found", Toast.LENGTH_LONG).show();
                    }
                    result = true;
                    break;
                }
                case R.id.help: {
                    openHelp();
                    result = true;
                    break;
                }
                // Items not handled here go to the base activity.
                default: {
                    result = super.onOptionsItemSelected(item);
                }
            }
        } catch (Exception ignore) {
        }

        return result;
    }

    /**
     * Forgets the open cache and every cursor reference, then refreshes the tabs and the menu.
     * Loader states are left as they are, and startLoader does nothing until a cache is opened
     * again.
     */
    void clearCache() {
        cacheUri = null;
        cacheCursor = null;
        logsCursor = null;
        waypointsCursor= null;
        coordsCursor = null;
        substitutionsCursor = null;

        if (pager != null) {
            ((TabsAdapter)pager.getAdapter()).notifyRefresh();
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Opens the help activity on the page named "copy".
     */
    private void openHelp() {
        Intent i = new Intent().setClass(this, HelpActivity.class);
        i.putExtra("page", "copy");
        startActivity(i);
    }

    /**
     * Returns the map itself, not a copy; it is cleared and refilled whenever loader 3 finishes.
     */
    public HashMap<String, CorrectionEntry> getCorrectionsByCode() {
        return correctionsByCode;
    }

    public void addWaypoint() {
        String code = generateWaypointCode();
        Intent i = new Intent().setClass(CacheViewerBase.this, WaypointActivity.class);
        i.putExtra("cache", cacheCode);
        i.putExtra("code", code);
        i.putExtra("from", "Compass");
        startActivity(i);
    }

    /**
     * Mirrors the cache's UserFlag column, true when it is 1; it picks the flag icon and the value
     * the toggle writes.
     */
    private boolean userFlagged = false;
    /**
     * True at first; the cache menu items are inflated only while it is true.
     */
    private boolean optionsEnabled = true;

    /**
     * Called by the tab fragments while the menu is built: false leaves the cache items out (the
     * map tab shows its own menu).
     */
    public void setOptionsEnabled(boolean enabled) {
        optionsEnabled = enabled;
    }

    /**
     * With no cache the menu is left as it is. The refresh item is hidden without an access token
     * and otherwise enabled only when the API can be called; a missing refresh item throws
     * NullPointerException, which is caught. The flag and browser items show only once the cache
     * cursor is there.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (cacheUri == null) {
            return true;
        }

        try {
            MenuItem request = menu.findItem(R.id.refresh);
            if (!GroundspeakApi.hasAccessToken()) {
                request.setVisible(false);
            } else {
                request.setEnabled(GroundspeakApi.canCallApi());
            }
        } catch (NullPointerException ignore) {
        }

        MenuItem flag = menu.findItem(R.id.toggle_flag);
        if (flag != null) {
            // Blue when flagged; otherwise white for theme mode 1 and black for every other mode.
            flag.setIcon(userFlagged ? R.drawable.ic_menu_user_blue :
                    ContentCache.getThemeMode() == 1 ? R.drawable.ic_menu_user_white : R.drawable.ic_menu_user_black);
            flag.setVisible(cacheCursor != null);
        }

        MenuItem browser = menu.findItem(R.id.view_browser);
        if (browser != null) {
            browser.setVisible(cacheCursor != null);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The editor gets the cache uri as data and the cache code as the "code" extra.
     */
    public void openNoteEditor() {
        Intent i = new Intent().setClass(this, EditNoteActivity.class);
        i.setData(getCacheUri());
        i.putExtra("code", getCacheCode());
        startActivity(i);
    }

    @Override
    protected ImportTab[] createPages() {
        return new ImportTab[] {
                new ImportTab("Info", CacheSummaryFragment.class),
                new ImportTab("Listing", CacheDescriptionFragment.class),
                new ImportTab("Images", CacheImagesFragment.class),
                new ImportTab("Logs", CacheLogsFragment.class),
                new ImportTab("WP's", WaypointsFragment.class),
                new ImportTab("Compass", WaypointCompassFragment.class),
                new ImportTab("Map", MapFragment.class)
        };
    }

    /**
     * The cache name last read by loader 0 in CacheViewerMain; empty before that and in other
     * subclasses.
     */
    @Override
    protected String getDrawerTitle() {
        return cacheName;
    }

}
