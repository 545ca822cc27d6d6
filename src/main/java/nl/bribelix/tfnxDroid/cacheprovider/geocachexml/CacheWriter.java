/*
 * Writes one geocache record per writeAll call into Caches and CacheMemo, reusing statements
 * compiled once in the constructor. A caller fills the fields, calls setCacheType and
 * setPlacedDate, then calls writeAll. The updateMode flag is fixed at construction. In updateMode
 * a narrower column set leaves country, state, the HTML flags, descriptions and hints alone and
 * marks new rows isLite = 1; otherwise a full set writes them and sets isLite = 0. Existing rows
 * are updated first, split on HasCorrected, and the insert uses insert or ignore, so columns
 * outside these statements stay as stored.
 */
package nl.bribelix.tfnxDroid.cacheprovider.geocachexml;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class CacheWriter extends RecordWriter {

    /**
     * Shared by all instances and made unmodifiable once the static block has filled it. Codes are
     * not unique per id: 4 and 12 both give "V", and 453 and 3774 both give "Z".
     */
    private static final Map<Integer, String> cacheTypeCodes;

    // numeric cache type ids mapped to the single-letter codes stored in the database
    static {
        HashMap<Integer, String> codes = new HashMap<Integer, String>();
        codes.put(2, "T");
        codes.put(3, "M");
        codes.put(4, "V");
        codes.put(5, "B");
        codes.put(6, "E");
        codes.put(8, "U");
        codes.put(9, "A");
        codes.put(11, "W");
        codes.put(12, "V");
        codes.put(13, "C");
        codes.put(137, "R");
        codes.put(453, "Z");
        codes.put(605, "O");
        codes.put(1304, "X");
        codes.put(1858, "I");
        codes.put(3653, "F");
        codes.put(3773, "Q");
        codes.put(3774, "Z");
        codes.put(4738, "Y");
        codes.put(7005, "J");

        cacheTypeCodes = Collections.unmodifiableMap(codes);
    }

    /**
     * Parses placed dates with the default locale and time zone; one static instance serves every
     * writer.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Formats placedDate as a date only, so the parsed time of day is dropped. Both formats use
     * the default time zone, so the stored day stays the one given in the input.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.US);
    /**
     * Read only in full mode and only when hasCorrection is true. They become Latitude/Longitude,
     * and latitude/longitude move to LatOriginal/LonOriginal.
     */
    double correctedLatitude;

    double correctedLongitude;

    /**
     * Bound with bindString, which rejects null on Android, and the constructor gives it no
     * default, so it must be set before writeAll. The same holds for name, placedBy, container,
     * ownerName, url and code, and in full mode also for country, state, the descriptions and
     * hints.
     */
    String ownerId;

    /**
     * travelBugCount is written to NumTravelBug, and hasTravelBug to HasTravelBug.
     */
    int travelBugCount;
    /**
     * Matches only rows with HasCorrected = 0 and overwrites their Latitude and Longitude with the
     * imported position.
     */
    private final SQLiteStatement updateStatement;
    /**
     * Matches only rows with HasCorrected = 1 and never sets Latitude or Longitude. A stored
     * correction therefore survives a re-import, while the imported position lands in
     * LatOriginal/LonOriginal.
     */
    private final SQLiteStatement updateCorrectedStatement;
    private final SQLiteStatement memoUpdateStatement;
    private final SQLiteStatement memoInsertStatement;
    /**
     * Compiled in both modes but executed only by the full-mode branch of writeAll.
     */
    private final SQLiteStatement correctionStatement;
    String code;
    String name;
    String placedBy;
    boolean archived;
    long cacheId;
    /**
     * Null until setCacheType runs; writeAll binds it with bindString, so setCacheType must be
     * called first.
     */
    private String cacheType;
    String container;
    String country;
    float difficulty;
    boolean found;
    double latitude;
    boolean longHtm;
    double longitude;
    String ownerName;
    /**
     * Null until setPlacedDate succeeds; writeAll formats it without a check, so writing without
     * it fails.
     */
    private Date placedDate;
    boolean shortHtm;
    String state;
    float terrain;
    String url;
    String shortDescription;
    String longDescription;
    String hints;
    String guid;
    boolean isPremium;
    boolean isOwner;
    /**
     * Not reset by writeAll, so once set it stays true for later records until the caller clears
     * it.
     */
    boolean hasCorrection;
    /**
     * Combined with archived into the Status letter. available takes precedence, so with available
     * and archived both true the stored letter is still "A".
     */
    boolean available;
    int favPoints;
    String gcNote;
    int hasTravelBug;

    CacheWriter(SQLiteDatabase database, boolean updateMode) {
        super(database, updateMode);

        // Defaults for values a record may omit; guid and gcNote start as empty strings so
        // bindString never meets null for them. The insert statement has already been compiled by
        // the super call.
        guid = "";
        favPoints = 0;
        gcNote = "";
        found = false;
        isPremium = false;
        isOwner = false;
        hasCorrection = false;
        hasTravelBug = 0;

        // Each branch compiles the two row updates and the two memo statements. The bind indexes
        // in writeAll follow the column order in these strings exactly, so adding or moving a
        // column means renumbering its binds.
        if (updateMode) {
            // The Found CASE takes the bound value only when the row is not found yet, so an
            // import never clears a stored found flag. LastGPXDate comes from SQLite's
            // current_date rather than a bound value.
            updateStatement = database.compileStatement("update caches set "
                    + "Name=?, "
                    + "PlacedBy=?, "
                    + "Archived=?, "
                    + "CacheId=?, "
                    + "CacheType=?, "
                    + "Container=?, "
                    + "Difficulty=?, "
                    + "Found=case when found = 1 then 1 else ? end, "
                    + "Latitude=?, "
                    + "Longitude=?, "
                    + "OwnerName=?, "
                    + "OwnerId=?, "
                    + "PlacedDate=?, "
                    + "Terrain=?, "
                    + "IsOwner=?, "
                    + "Status=?, "
                    + "IsPremium=?, "
                    + "Guid=?, "
                    + "FavPoints=?, "
                    + "HasTravelBug=?, "
                    + "NumTravelBug=?  ,"
                    + "LastGPXDate = current_date "
                    + "where code = ? and HasCorrected = 0; ");
            // Same columns as the update above, but the imported position goes to
            // LatOriginal/LonOriginal, which leaves a corrected Latitude/Longitude in place.
            updateCorrectedStatement = database.compileStatement("update caches set "
                    + "Name=?, "
                    + "PlacedBy=?, "
                    + "Archived=?, "
                    + "CacheId=?, "
                    + "CacheType=?, "
                    + "Container=?, "
                    + "Difficulty=?, "
                    + "Found=case when found = 1 then 1 else ? end, "
                    + "LatOriginal=?, "
                    + "LonOriginal=?, "
                    + "OwnerName=?, "
                    + "OwnerId=?, "
                    + "PlacedDate=?, "
                    + "Terrain=?, "
                    + "IsOwner=?, "
                    + "Status=?, "
                    + "IsPremium=?, "
                    + "Guid=?, "
                    + "FavPoints=?, "
                    + "HasTravelBug=?, "
                    + "NumTravelBug=?  ,"
                    + "LastGPXDate = current_date "
                    + "where code = ?  and HasCorrected = 1; ");

            // In updateMode the memo update touches only Url, keeping stored descriptions and
            // hints.
            memoUpdateStatement = database.compileStatement("Update Cachememo "
                    + "set url = ? "
                    + "where code = ? ;");
            // New memo rows in updateMode carry only Code and Url.
            memoInsertStatement = database.compileStatement(" insert or ignore INTO CacheMemo (Code, "
                    + "Url) " +
                    "VALUES(" +
                    "?,?);");
        } else {
            // The full-mode update also writes Country, LongHtm, ShortHtm, State and GcNote. It
            // copies the imported position into LatOriginal/LonOriginal as well and sets isLite to
            // 0, the column the updateMode insert sets to 1.
            updateStatement = database.compileStatement("update caches set "
                    + "Name=?, "
                    + "PlacedBy=?, "
                    + "Archived=?, "
                    + "CacheId=?, "
                    + "CacheType=?, "
                    + "Container=?, "
                    + "Country=?, "
                    + "Difficulty=?, "
                    + "Found=case when found = 1 then 1 else ? end, "
                    + "Latitude=?, "
                    + "LongHtm=?, "
                    + "Longitude=?, "
                    + "OwnerName=?, "
                    + "OwnerId=?, "
                    + "PlacedDate=?, "
                    + "ShortHtm=?, "
                    + "State=?, "
                    + "Terrain=?, "
                    + "IsOwner=?, "
                    + "LatOriginal=?, "
                    + "LonOriginal=?, "
                    + "Status=?, "
                    + "GcNote=?, "
                    + "IsPremium=?, "
                    + "Guid=?, "
                    + "FavPoints=?, "
                    + "HasTravelBug=?, "
                    + "NumTravelBug=?, "
                    + "isLite=0  ,"
                    + "LastGPXDate = current_date "
                    + "where code = ? and HasCorrected = 0; ");
            // The full-mode corrected update writes the imported position only to
            // LatOriginal/LonOriginal.
            updateCorrectedStatement = database.compileStatement("update caches set "
                    + "Name=?, "
                    + "PlacedBy=?, "
                    + "Archived=?, "
                    + "CacheId=?, "
                    + "CacheType=?, "
                    + "Container=?, "
                    + "Country=?, "
                    + "Difficulty=?, "
                    + "Found=case when found = 1 then 1 else ? end, "
                    + "LongHtm=?, "
                    + "OwnerName=?, "
                    + "OwnerId=?, "
                    + "PlacedDate=?, "
                    + "ShortHtm=?, "
                    + "State=?, "
                    + "Terrain=?, "
                    + "IsOwner=?, "
                    + "LatOriginal=?, "
                    + "LonOriginal=?, "
                    + "Status=?, "
                    + "GcNote=?, "
                    + "IsPremium=?, "
                    + "Guid=?, "
                    + "FavPoints=?, "
                    + "HasTravelBug=?, "
                    + "NumTravelBug=?, "
                    + "isLite=0  ,"
                    + "LastGPXDate = current_date "
                    + "where code = ? and HasCorrected = 1; ");


            // The full-mode memo update rewrites the descriptions, Url and Hints, but not Usernote
            // or TravelBugs.
            memoUpdateStatement = database.compileStatement("Update cachememo "
                    + "set LongDescription = ?, "
                    + "shortDescription = ?, "
                    + "Url = ?, "
                    + "Hints = ? "
                    + "where code = ? ;");

            // Usernote and TravelBugs are set only here, when the memo row is first inserted.
            memoInsertStatement = database.compileStatement("insert or ignore INTO CacheMemo (Code, "
                    + "LongDescription, shortDescription, Url, Hints, Usernote, TravelBugs ) " +
                    "VALUES(" +
                    "?,?,?,?,?,?,?);");
        }
        // Sets the flag and both coordinate pairs in one statement for the given code, whatever
        // its current HasCorrected value.
        correctionStatement = database.compileStatement("update caches set HasCorrected = 1, "
                + "Latitude = ?, "
                + "Longitude = ?, "
                + "LatOriginal = ?, "
                + "LonOriginal = ? Where Code = ?");
    }

    @Override
    public String sql() {
        // Called from the RecordWriter constructor before this class's field initializers run, so
        // it may read only updateMode. The updateMode insert has 22 placeholders with isLite fixed
        // at 1; the full insert has 29 with isLite fixed at 0.
        return updateMode ?
                " insert or ignore INTO Caches" +
                "(" +
                "Code, " +
                "Name , " +
                "PlacedBy, " +
                "Archived, " +
                "CacheId, " +
                "CacheType, " +
                "Container, " +
                "Difficulty, " +
                "Found, " +
                "Latitude, " +
                "Longitude, " +
                "OwnerName, " +
                "OwnerId, " +
                "PlacedDate, " +
                "Terrain, " +
                "IsOwner, " +
                "Status, " +
                "IsPremium, " +
                "Guid, " +
                "FavPoints, " +
                "HasTravelBug, " +
                "NumTravelBug, " +
                "isLite" +
                ") " +
                "VALUES (" +
                "?,?,?,?,?," +
                "?,?,?,?,?," +
                "?,?,?,?,?," +
                "?,?,?,?,?," +
                "?,?,1);"
                : " insert or ignore INTO Caches" +
                "(" +
                "Code, " +
                "Name , " +
                "PlacedBy, " +
                "Archived, " +
                "CacheId, " +
                "CacheType, " +
                "Container, " +
                "Country, " +
                "Difficulty, " +
                "Found, " +
                "Latitude, " +
                "LongHtm, " +
                "Longitude, " +
                "OwnerName, " +
                "OwnerId, " +
                "PlacedDate, " +
                "ShortHtm, " +
                "State, " +
                "Terrain, " +
                "IsOwner, " +
                "LatOriginal, " +
                "LonOriginal, " +
                "Status, " +
                "GcNote, " +
                "IsPremium, " +
                "Guid, " +
                "FavPoints, " +
                "HasTravelBug, " +
                "NumTravelBug, " +
                "isLite" +
                ") " +
                "VALUES (" +
                "?,?,?,?,?," +
                "?,?,?,?,?," +
                "?,?,?,?,?," +
                "?,?,?,?,?," +
                "?,?,?,?,?," +
                "?,?,?,?,0);";
    }

    /**
     * Looks the id up in cacheTypeCodes and falls back to "O" for ids not in it, so cacheType is
     * never null afterwards. For example, 3 gives "M", 12 gives "V", and 999 gives "O", the same
     * code the map holds for 605.
     */
    public void setCacheType(int cacheTypeId) {

        cacheType = cacheTypeCodes.get(cacheTypeId);

        if (cacheType == null) {
            cacheType = "O";// unknown cache type
        }
    }

    public void setPlacedDate(String date) {

        try {
            // trim drops surrounding whitespace, and the pattern needs a literal T between date
            // and time. parse reads from the start without requiring all text to be consumed, so a
            // suffix after the seconds, such as a zone marker, is ignored. A null argument fails
            // at trim.
            placedDate = dateTimeFormat.parse(date.trim());
        } catch (ParseException e) {
            // Unlike WaypointWriter.setDate, a bad date is rethrown unchecked, and placedDate
            // keeps its previous value.
            throw new RuntimeException(e);
        }

    }

    /**
     * Runs five statements in a fixed order, or six in full mode with a correction: update the
     * uncorrected row, update the corrected row, insert the row if absent, update the memo, insert
     * the memo if absent, then apply the correction. The two row updates filter on HasCorrected 0
     * and 1, so at most one of them changes a given row. Every placeholder is rebound on each
     * call, but the fields themselves keep their values from one record to the next.
     */
    public void writeAll() {
        if (updateMode) {
            updateStatement.bindString(1, name);
            updateStatement.bindString(2, placedBy);
            updateStatement.bindLong(3, archived ? 1 : 0);
            updateStatement.bindLong(4, cacheId);
            updateStatement.bindString(5, cacheType);
            updateStatement.bindString(6, container);
            updateStatement.bindDouble(7, difficulty);
            updateStatement.bindLong(8, found ? 1 : 0);
            updateStatement.bindDouble(9, latitude);
            updateStatement.bindDouble(10, longitude);
            updateStatement.bindString(11, ownerName);
            updateStatement.bindString(12, ownerId);
            updateStatement.bindString(13, dateFormat.format(placedDate));
            updateStatement.bindDouble(14, terrain);
            updateStatement.bindLong(15, isOwner ? 1 : 0);
            // available gives "A", otherwise archived gives "X", otherwise "T". For example,
            // available false and archived true stores "X".
            updateStatement.bindString(16, available ? "A" : archived ? "X" : "T");
            updateStatement.bindLong(17, isPremium ? 1 : 0);
            updateStatement.bindString(18, guid);
            updateStatement.bindLong(19, favPoints);
            updateStatement.bindLong(20, hasTravelBug);
            updateStatement.bindLong(21, travelBugCount);
            updateStatement.bindString(22, code);
            updateStatement.execute();

            // Binds the same values in the same positions as updateStatement; only the SQL
            // differs, which sends positions 9 and 10 to LatOriginal/LonOriginal.
            updateCorrectedStatement.bindString(1, name);
            updateCorrectedStatement.bindString(2, placedBy);
            updateCorrectedStatement.bindLong(3, archived ? 1 : 0);
            updateCorrectedStatement.bindLong(4, cacheId);
            updateCorrectedStatement.bindString(5, cacheType);
            updateCorrectedStatement.bindString(6, container);
            updateCorrectedStatement.bindDouble(7, difficulty);
            updateCorrectedStatement.bindLong(8, found ? 1 : 0);
            updateCorrectedStatement.bindDouble(9, latitude);
            updateCorrectedStatement.bindDouble(10, longitude);
            updateCorrectedStatement.bindString(11, ownerName);
            updateCorrectedStatement.bindString(12, ownerId);
            updateCorrectedStatement.bindString(13, dateFormat.format(placedDate));
            updateCorrectedStatement.bindDouble(14, terrain);
            updateCorrectedStatement.bindLong(15, isOwner ? 1 : 0);
            updateCorrectedStatement.bindString(16, available ? "A" : archived ? "X" : "T");
            updateCorrectedStatement.bindLong(17, isPremium ? 1 : 0);
            updateCorrectedStatement.bindString(18, guid);
            updateCorrectedStatement.bindLong(19, favPoints);
            updateCorrectedStatement.bindLong(20, hasTravelBug);
            updateCorrectedStatement.bindLong(21, travelBugCount);
            updateCorrectedStatement.bindString(22, code);
            updateCorrectedStatement.execute();

            // The insert from sql() starts with Code at position 1, so every other index is one
            // higher than in the updates.
            statement.bindString(1, code);
            statement.bindString(2, name);
            statement.bindString(3, placedBy);
            statement.bindLong(4, archived ? 1 : 0);
            statement.bindLong(5, cacheId);
            statement.bindString(6, cacheType);
            statement.bindString(7, container);
            statement.bindDouble(8, difficulty);
            statement.bindLong(9, found ? 1 : 0);
            statement.bindDouble(10, latitude);
            statement.bindDouble(11, longitude);
            statement.bindString(12, ownerName);
            statement.bindString(13, ownerId);
            statement.bindString(14, dateFormat.format(placedDate));
            statement.bindDouble(15, terrain);
            statement.bindLong(16, isOwner ? 1 : 0);
            statement.bindString(17, available ? "A" : archived ? "X" : "T");
            statement.bindLong(18, isPremium ? 1 : 0);
            statement.bindString(19, guid);
            statement.bindLong(20, favPoints);
            statement.bindLong(21, hasTravelBug);
            statement.bindLong(22, travelBugCount);
            statement.execute();

            memoUpdateStatement.bindString(1, url);
            memoUpdateStatement.bindString(2, code);
            memoUpdateStatement.execute();

            // Runs after the memo update, so an existing memo gets the new Url and a missing one
            // is created.
            memoInsertStatement.bindString(1, code);
            memoInsertStatement.bindString(2, url);
            memoInsertStatement.execute();
        } else {
            updateStatement.bindString(1, name);
            updateStatement.bindString(2, placedBy);
            updateStatement.bindLong(3, archived ? 1 : 0);
            updateStatement.bindLong(4, cacheId);
            updateStatement.bindString(5, cacheType);
            updateStatement.bindString(6, container);
            updateStatement.bindString(7, country);
            updateStatement.bindDouble(8, difficulty);
            updateStatement.bindLong(9, found ? 1 : 0);
            updateStatement.bindDouble(10, latitude);
            updateStatement.bindLong(11, longHtm ? 1 : 0);
            updateStatement.bindDouble(12, longitude);
            updateStatement.bindString(13, ownerName);
            updateStatement.bindString(14, ownerId);
            updateStatement.bindString(15, dateFormat.format(placedDate));
            updateStatement.bindLong(16, shortHtm ? 1 : 0);
            updateStatement.bindString(17, state);
            updateStatement.bindDouble(18, terrain);
            updateStatement.bindLong(19, isOwner ? 1 : 0);
            // The imported position is bound a second time at positions 20 and 21, for
            // LatOriginal/LonOriginal.
            updateStatement.bindDouble(20, latitude);
            updateStatement.bindDouble(21, longitude);
            updateStatement.bindString(22, available ? "A" : archived ? "X" : "T");
            updateStatement.bindString(23, gcNote);
            updateStatement.bindLong(24, isPremium ? 1 : 0);
            updateStatement.bindString(25, guid);
            updateStatement.bindLong(26, favPoints);
            updateStatement.bindLong(27, hasTravelBug);
            updateStatement.bindLong(28, travelBugCount);
            updateStatement.bindString(29, code);
            updateStatement.execute();

            updateCorrectedStatement.bindString(1, name);
            updateCorrectedStatement.bindString(2, placedBy);
            updateCorrectedStatement.bindLong(3, archived ? 1 : 0);
            updateCorrectedStatement.bindLong(4, cacheId);
            updateCorrectedStatement.bindString(5, cacheType);
            updateCorrectedStatement.bindString(6, container);
            updateCorrectedStatement.bindString(7, country);
            updateCorrectedStatement.bindDouble(8, difficulty);
            updateCorrectedStatement.bindLong(9, found ? 1 : 0);
            updateCorrectedStatement.bindLong(10, longHtm ? 1 : 0);
            updateCorrectedStatement.bindString(11, ownerName);
            updateCorrectedStatement.bindString(12, ownerId);
            updateCorrectedStatement.bindString(13, dateFormat.format(placedDate));
            updateCorrectedStatement.bindLong(14, shortHtm ? 1 : 0);
            updateCorrectedStatement.bindString(15, state);
            updateCorrectedStatement.bindDouble(16, terrain);
            updateCorrectedStatement.bindLong(17, isOwner ? 1 : 0);
            // Only positions 18 and 19 carry the imported position here, into the
            // original-coordinate columns.
            updateCorrectedStatement.bindDouble(18, latitude);
            updateCorrectedStatement.bindDouble(19, longitude);
            updateCorrectedStatement.bindString(20, available ? "A" : archived ? "X" : "T");
            updateCorrectedStatement.bindString(21, gcNote);
            updateCorrectedStatement.bindLong(22, isPremium ? 1 : 0);
            updateCorrectedStatement.bindString(23, guid);
            updateCorrectedStatement.bindLong(24, favPoints);
            updateCorrectedStatement.bindLong(25, hasTravelBug);
            updateCorrectedStatement.bindLong(26, travelBugCount);
            updateCorrectedStatement.bindString(27, code);
            updateCorrectedStatement.execute();

            statement.bindString(1, code);
            statement.bindString(2, name);
            statement.bindString(3, placedBy);
            statement.bindLong(4, archived ? 1 : 0);
            statement.bindLong(5, cacheId);
            statement.bindString(6, cacheType);
            statement.bindString(7, container);
            statement.bindString(8, country);
            statement.bindDouble(9, difficulty);
            statement.bindLong(10, found ? 1 : 0);
            statement.bindDouble(11, latitude);
            statement.bindLong(12, longHtm ? 1 : 0);
            statement.bindDouble(13, longitude);
            statement.bindString(14, ownerName);
            statement.bindString(15, ownerId);
            statement.bindString(16, dateFormat.format(placedDate));
            statement.bindLong(17, shortHtm ? 1 : 0);
            statement.bindString(18, state);
            statement.bindDouble(19, terrain);
            statement.bindLong(20, isOwner ? 1 : 0);
            // As in the full update, the imported position also fills LatOriginal/LonOriginal on a
            // new row.
            statement.bindDouble(21, latitude);
            statement.bindDouble(22, longitude);
            statement.bindString(23, available ? "A" : archived ? "X" : "T");
            statement.bindString(24, gcNote);
            statement.bindLong(25, isPremium ? 1 : 0);
            statement.bindString(26, guid);
            statement.bindLong(27, favPoints);
            statement.bindLong(28, hasTravelBug);
            statement.bindLong(29, travelBugCount);
            statement.execute();

            memoUpdateStatement.bindString(1, longDescription);
            memoUpdateStatement.bindString(2, shortDescription);
            memoUpdateStatement.bindString(3, url);
            memoUpdateStatement.bindString(4, hints);
            memoUpdateStatement.bindString(5, code);
            memoUpdateStatement.execute();

            memoInsertStatement.bindString(1, code);
            memoInsertStatement.bindString(2, longDescription);
            memoInsertStatement.bindString(3, shortDescription);
            memoInsertStatement.bindString(4, url);
            memoInsertStatement.bindString(5, hints);
            // Usernote is seeded from gcNote, and TravelBugs starts empty.
            memoInsertStatement.bindString(6, gcNote);
            memoInsertStatement.bindString(7, "");
            memoInsertStatement.execute();
            // Runs after the insert so that a cache new to the table already exists to be flagged.
            // Example: imported position P and correction C leave Latitude/Longitude at C and
            // LatOriginal/LonOriginal at P. On the next import, updateCorrectedStatement matches
            // this code instead of updateStatement.
            if(hasCorrection) {
                correctionStatement.bindDouble(1, correctedLatitude);
                correctionStatement.bindDouble(2, correctedLongitude);
                correctionStatement.bindDouble(3, latitude);
                correctionStatement.bindDouble(4, longitude);
                correctionStatement.bindString(5, code);
                correctionStatement.execute();
            }
        }
    }

}
