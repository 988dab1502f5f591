/*
 * Stores dose readings in a SQLite table named DoseData, queries them in several filtered forms,
 * and derives per-session maximum doses and a dose total over a date range. A caller builds it
 * with a Context, calls open() before any insert, update or query, and calls close() afterward;
 * open() also runs the table's CREATE statement. Query methods return Cursors ordered by
 * doseDateTime, newest first, which the caller must close, while getMaxDose and getAccumulatedDose
 * close their own. getSummaryDose combines SessionControl's session list with the numbered filter
 * modes of fetchItems to interpolate readings at the range edges and sum per-session maxima.
 */
package com.lordalin.apps.gsecotest.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DoseDataControl {

    /**
     * Assigned only by open(), so every query, insert and update needs open() to have run first.
     */
    private SQLiteDatabase database;
    /**
     * Kept so close() can release the database the helper handed out.
     */
    private DataBaseHelper dbHelper;
    /**
     * Used by open() to build the helper and by getSummaryDose to build a SessionControl.
     */
    private Context context;
    private static final String DATABASE_TABLE  = "DoseData";
    /**
     * IF NOT EXISTS lets this run on each open without failing when the table already exists.
     * SQLite ignores the size figures and assigns affinity from the type names. doseID has no key
     * or unique constraint, so several rows can share one doseID.
     */
    private static final String DATABASE_CREATE_DOSE_DATA =
            "CREATE TABLE IF NOT EXISTS DoseData (coordsLatitude double(255,0) NULL, "+
                    "coordsLongitude double(255,0) NULL, "+
                    "deviceType varchar(255)  NOT NULL, "+
                    "doseAccumulationTime  int(255) NOT NULL, "+
                    "doseDateTime date NOT NULL, "+
                    "doseID int NOT NULL, "+
                    "doseValue double(255,0) NOT NULL, "+
                    "serialNumber varchar(255) NOT NULL, "+
                    "sessionID int(255) NOT NULL, "+
                    "textComment varchar(255) NULL, "+
                    "thresholdValue double(255,0) NULL DEFAULT NULL);";

    /**
     * Runs the CREATE statement on the database field, which open() sets just before calling this.
     */
    public void onCreate(SQLiteDatabase db) {
        database.execSQL(DATABASE_CREATE_DOSE_DATA);
    }

    /**
     * Only stores the context; no database work happens until open().
     */
    public DoseDataControl(Context c){
        context = c;
    }

    // ---opens the database---
    public DoseDataControl open() throws SQLiteException{
        // A new helper is built on every open, and its writable database becomes the one all other
        // methods use.
        dbHelper = new DataBaseHelper(context);
        database = dbHelper.getWritableDatabase();
        // Ensures the DoseData table exists before any caller queries or inserts.
        onCreate(database);
        // Returning this allows chaining, as in new DoseDataControl(c).open().
        return this;
    }
    // ---closes the database---
    public void close() {
        dbHelper.close();
    }

    /**
     * Maps each argument to the column of the same name. A null argument is stored as SQL NULL,
     * which the NOT NULL columns (deviceType, doseAccumulationTime, doseDateTime, doseID,
     * doseValue, serialNumber, sessionID) reject on insert.
     */
    public ContentValues createContentValues(Double coordsLatitude, Double coordsLongitude, String deviceType,
                                             Integer doseAccumulationTime, String doseDateTime,
                                             Integer doseID, Double doseValue, String serialNumber,
                                             Integer sessionID, String textComment,
                                             Double thresholdValue) {
        ContentValues values = new ContentValues();
        values.put("coordsLatitude", coordsLatitude);
        values.put("coordsLongitude", coordsLongitude);
        values.put("deviceType", deviceType);
        values.put("doseAccumulationTime", doseAccumulationTime);
        values.put("doseDateTime", doseDateTime);
        values.put("doseID", doseID);
        values.put("doseValue", doseValue);
        values.put("serialNumber", serialNumber);
        values.put("sessionID", sessionID);
        values.put("textComment", textComment);
        values.put("thresholdValue", thresholdValue);
        return values;
    }

    public long addItem(Double coordsLatitude, Double coordsLongitude, String deviceType,
                        Integer doseAccumulationTime, String doseDateTime,
                        Integer doseID, Double doseValue, String serialNumber,
                        Integer sessionID, String textComment,
                        Double thresholdValue) {
        ContentValues setUpVals = createContentValues(coordsLatitude, coordsLongitude, deviceType,
                doseAccumulationTime, doseDateTime, doseID, doseValue, serialNumber, sessionID, textComment, thresholdValue);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for example
        // on a NOT NULL violation.
        return database.insert(DATABASE_TABLE, null, setUpVals);
    }

    /**
     * Sets textComment on every row whose doseID matches, since doseID is not unique. The result
     * is true whether or not any row changed; a null doseID yields "doseID=null", which matches no
     * row.
     */
    public boolean updateItem(Integer doseID,String textComment) {
        ContentValues updateVals = new ContentValues();
        updateVals.put("textComment", textComment);
        database.update(DATABASE_TABLE, updateVals, "doseID=" + doseID, null);
        return true;
    }

    /**
     * Picks a query by mode number; each mode reads a fixed number of entries from filterParams,
     * and every result is ordered by doseDateTime descending. A filterValue outside 0 to 9 matches
     * no case and returns null.
     */
    public  Cursor fetchItems(int filterValue, String[] filterParams) {
        Cursor dbCursor = null;
        switch(filterValue) {
            case 0: {
                // Mode 0 returns every row and ignores filterParams.
                dbCursor = database.query(DATABASE_TABLE, new String[] { "coordsLatitude",
                                "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                                "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                                  "thresholdValue"},
                        null, null, null, null, "doseDateTime DESC");
                break;
            }
            case 1: {
                // Mode 1 splices filterParams[0] into the IN clause as written, so it must be a
                // comma-separated list of IDs; "3, 5" gives sessionID in ( 3, 5).
                String par = "sessionID in ( " + filterParams[0] + ")";
                dbCursor = database.query(DATABASE_TABLE, new String[] { "coordsLatitude",
                                "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                                "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                                 "thresholdValue"},
                        par, null, null, null, "doseDateTime DESC");
                break;
            }
            case 2: {
                // Mode 2 keeps rows whose doseDateTime text lies between filterParams[0] and
                // filterParams[1], both bounds included.
                dbCursor = database.query(DATABASE_TABLE, new String[] { "coordsLatitude",
                                "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                                "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                                 "thresholdValue"},
                        "doseDateTime>=?  AND doseDateTime<=?",
                        new String[]{filterParams[0], filterParams[1]}, null, null, "doseDateTime DESC");
                break;
            }
            case 3: {
                // Mode 3 matches doseID to filterParams[0]; the column's integer affinity converts
                // bound text such as "12" to a number before comparing.
                dbCursor = database.query(DATABASE_TABLE, new String[]{"coordsLatitude",
                                "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                                "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                                 "thresholdValue"},
                        "doseID==?",
                        new String[]{filterParams[0]}, null, null, "doseDateTime DESC");
                break;
            }
            case 4: {
                // Mode 4 keeps readings of session filterParams[0] at or before time
                // filterParams[1]; because rows run newest first, the first row is the latest
                // reading not after that time.
                dbCursor = database.query(DATABASE_TABLE, new String[]{"coordsLatitude",
                                "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                                "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                                 "thresholdValue"},
                        "sessionID==? AND doseDateTime<=?",
                        new String[]{filterParams[0],filterParams[1]}, null, null, "doseDateTime DESC");
                break;
            }
            case 5: {
                // Mode 5 keeps readings of session filterParams[0] at or after time
                // filterParams[1]; with rows newest first, the last row is the earliest reading
                // not before that time.
                dbCursor = database.query(DATABASE_TABLE, new String[]{"coordsLatitude",
                                "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                                "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                                 "thresholdValue"},
                        "sessionID==? AND doseDateTime>=?",
                        new String[]{filterParams[0],filterParams[1]}, null, null, "doseDateTime DESC");
                break;
            }
            case 6: {
                // Mode 6 groups rows within the date range by sessionID and returns one row per
                // session, with its largest doseValue as maxdoseValue. With a single MAX
                // aggregate, SQLite takes the other columns from the row that holds the maximum.
                dbCursor = database.query(DATABASE_TABLE, new String[] { "coordsLatitude",
                                "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                                "doseID", "MAX(doseValue) as maxdoseValue", "serialNumber", "sessionID",
                                "textComment", "thresholdValue"},
                        "doseDateTime>=?  AND doseDateTime<=?",
                        new String[]{filterParams[0], filterParams[1]},"sessionID", null, "doseDateTime DESC");
                break;
            }
            case 7: {
                // Mode 7 applies the same per-session grouping to the sessions listed in
                // filterParams[0], with no date limit.
                String par = "sessionID in ( " + filterParams[0] + ")";
                dbCursor = database.query(DATABASE_TABLE, new String[]{"coordsLatitude",
                                "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                                "doseID", "MAX(doseValue) as maxdoseValue", "serialNumber", "sessionID",
                                "textComment", "thresholdValue"},
                        par,null, "sessionID", null, "doseDateTime DESC");
                break;
            }
            case 8: {
                // Mode 8 keeps readings at or after filterParams[0], so its first row is the
                // newest reading in the table at or after that time.
                dbCursor = database.query(DATABASE_TABLE, new String[]{"coordsLatitude",
                                "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                                "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                                 "thresholdValue"},
                        "doseDateTime>=?",
                        new String[]{filterParams[0]}, null, null, "doseDateTime DESC");
                break;
            }
            case 9: {
                // Mode 9 keeps readings at or before filterParams[0], so its first row is the
                // latest reading not after that time.
                dbCursor = database.query(DATABASE_TABLE, new String[]{"coordsLatitude",
                                "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                                "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                                 "thresholdValue"},
                        "doseDateTime<=?",
                        new String[]{filterParams[0]}, null, null, "doseDateTime DESC");
                break;
            }
        }

        // Null here means no mode matched.
        return dbCursor;
    }

    /**
     * Same result as mode 0: all rows, newest first.
     */
    public Cursor fetchItems() {
        Cursor dbCursor = database.query(DATABASE_TABLE, new String[] { "coordsLatitude",
                        "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                        "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                         "thresholdValue"},
                null, null, null, null, "doseDateTime DESC");
        return dbCursor;
    }
    /**
     * Can return more than one row, because doseID is not unique.
     */
    public Cursor fetchItems(int doseID) {
        Cursor dbCursor = database.query(DATABASE_TABLE, new String[]{"coordsLatitude",
                        "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                        "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                         "thresholdValue"},
                "doseID == ?",
                new String[]{Integer.toString(doseID)}, null, null, "doseDateTime DESC");
        return dbCursor;
    }

    /**
     * The int is concatenated into the selection, so no binding is needed for it.
     */
    public Cursor fetchItemsForSessionID(int sessionID) {
        Cursor dbCursor = database.query(DATABASE_TABLE, new String[]{"coordsLatitude",
                        "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                        "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                         "thresholdValue"},
                "sessionID == "+sessionID,
                null, null, null, "doseDateTime DESC");
        return dbCursor;
    }

    /**
     * Builds a comma-separated ID list for an IN clause; {3, 5, 8} becomes "3, 5, 8".
     */
    public Cursor fetchItems(int[] sessionIDs) {
        String params = "";
        for (int i = 0; i < sessionIDs.length; i++) {
            // A separator is added only once the string is non-empty, so none appears before the
            // first ID.
            if (params.length() != 0) {
                params += ", ";
            }
            params += Integer.toString(sessionIDs[i]);
        }
        Cursor dbCursor = database.query(DATABASE_TABLE, new String[]{"coordsLatitude",
                        "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                        "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                         "thresholdValue"},
                "sessionID in ( "+params+")",
                null, null, null, "doseDateTime DESC");
        return dbCursor;
    }

    public Cursor fetchItems(Date startDate, Date endDate) {
        // The bounds are formatted in the same pattern that stored dates are parsed with, so the
        // text comparison orders correctly; fields run zero-padded from year down to second. The
        // formatter uses the default time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Cursor dbCursor = database.query(DATABASE_TABLE, new String[] { "coordsLatitude",
                        "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                        "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                         "thresholdValue"},
                "doseDateTime>=?  AND doseDateTime<=?",
                new String[]{dateFormatter.format(startDate), dateFormatter.format(endDate)}, null, null, "doseDateTime DESC");
        return dbCursor;
    }

    /**
     * Sorts all rows by doseValue descending and reads the top row. An empty table yields a
     * DoseData whose fields keep their defaults; the coordinate columns are queried but not
     * copied.
     */
    public DoseData getMaxDose() {
        Cursor data = database.query(DATABASE_TABLE, new String[] { "coordsLatitude",
                        "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                        "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                         "thresholdValue"},
                null, null, null, null,"doseValue DESC");
        // On an empty cursor this returns false, and the count check below then skips every read.
        data.moveToFirst();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        DoseData doseData = new DoseData();
        if (data.getCount() !=0) {
            doseData.doseID = data.getInt(data.getColumnIndex("doseID"));
            doseData.sessionID = data.getInt(data.getColumnIndex("sessionID"));
            doseData.doseValue = data.getDouble(data.getColumnIndex("doseValue"));
            // doseAccumulationTime is read as a float even though the column is declared int.
            doseData.doseAccumulationTime = data.getFloat(data.getColumnIndex("doseAccumulationTime"));
            doseData.thresholdValue = data.getDouble(data.getColumnIndex("thresholdValue"));
            try {
                // If the stored text does not match the pattern, doseDateTime keeps its default
                // and the remaining fields are still filled.
                doseData.doseDateTime = dateFormatter.parse(data.getString(data.getColumnIndex("doseDateTime")));
            } catch(ParseException e) {
                e.printStackTrace();
            }
            doseData.deviceType = data.getString(data.getColumnIndex("deviceType"));
            doseData.serialNumber = data.getString(data.getColumnIndex("serialNumber"));
            doseData.textComment = data.getString(data.getColumnIndex("textComment"));
        }
        // Closed here, so callers receive only the DoseData.
        data.close();
        return doseData;
    }

    /**
     * Keeps readings with doseValue in the inclusive range; the bounds are bound as text via
     * String.valueOf, e.g. 0.5 becomes "0.5", and the column's real affinity converts them to
     * numbers.
     */
    public Cursor fetchItems(double startValue, double endValue) {
        Cursor dbCursor = database.query(DATABASE_TABLE, new String[] { "coordsLatitude",
                        "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                        "doseID", "doseValue", "serialNumber", "sessionID", "textComment",
                         "thresholdValue"},
                "doseValue >= ? AND doseValue <= ?",
                new String[]{ String.valueOf(startValue),String.valueOf(endValue)}, null, null, "doseDateTime DESC");
        return dbCursor;
    }

    /**
     * Returns the largest doseValue of one session; grouping by sessionID with a single ID yields
     * at most one row.
     */
    public double getAccumulatedDose(int sessionID) {
        Cursor data = database.query(DATABASE_TABLE, new String[] { "coordsLatitude",
                        "coordsLongitude", "deviceType", "doseAccumulationTime", "doseDateTime",
                        "doseID", "MAX(doseValue) as maxdoseValue", "serialNumber", "sessionID",
                        "textComment"},
                "sessionID in ( "+ Integer.toString(sessionID) + ")",
                null,"sessionID", null, "doseDateTime DESC");
        // A session with no readings gives 0, and the cursor is closed before returning.
        if (data.getCount() == 0){
            data.close();
            return  0;
        }
        data.moveToFirst();
        double maxDose = data.getDouble(data.getColumnIndex("maxdoseValue"));
        data.close();
        return maxDose;
    }

    /**
     * Returns the dose total between startDate and endDate: the sum of per-session maxima over the
     * spanned sessions, minus the dose interpolated at startDate in the first session, minus what
     * the last session gained after endDate, taken as an absolute value. It treats the session
     * cursor's last row as the earliest session and its first row as the latest, so it relies on
     * SessionControl returning sessions newest first.
     */
    public double getSummaryDose(Date startDate, Date endDate) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        SessionControl sessionController = new SessionControl(context);
        sessionController.open();
        Cursor sessions = sessionController.fetchItems(startDate,endDate);
        // With no dose row at all there is nothing to sum, even for an open session in the range.
        if (sessions.getCount() == 0 || DatabaseUtils.queryNumEntries(database, DATABASE_TABLE) == 0) {
            // The session controller and cursor are closed on both return paths.
            sessions.close();
            sessionController.close();
            return  0;
        }
        // The last row is taken as the earliest session in the range.
        sessions.moveToLast();
        Integer firstSessionId = sessions.getInt(sessions.getColumnIndex("sessionID"));
        Date firstSessionStartDate = null;
        try {
            firstSessionStartDate = dateFormatter.parse(sessions.getString(sessions.getColumnIndex("startDateTime")));
            // For a session with no endDateTime, the first session ID is replaced by that of the
            // newest reading at or after endDate (mode 8), or else by the latest reading at or
            // before endDate (mode 9). If neither exists, the ID is left as it was.
            if (sessions.getString(sessions.getColumnIndex("endDateTime")) == null) {
                Cursor lastDoseData = fetchItems(8, new String[]{dateFormatter.format(endDate)});
                if (lastDoseData.getCount() > 0) {
                    lastDoseData.moveToFirst();
                    firstSessionId = lastDoseData.getInt(lastDoseData.getColumnIndex("sessionID"));
                } else {
                    lastDoseData.close();
                    lastDoseData = fetchItems(9, new String[]{dateFormatter.format(endDate)});
                    if (lastDoseData.getCount() > 0) {
                        lastDoseData.moveToFirst();
                        firstSessionId = lastDoseData.getInt(lastDoseData.getColumnIndex("sessionID"));
                    }
                }
                lastDoseData.close();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The first row is taken as the latest session in the range.
        sessions.moveToFirst();

        Integer lastSessionId = sessions.getInt(sessions.getColumnIndex("sessionID"));
        Date lastSessionStartDate = null;
        Date lastSessionEndDate = null;


        try {
            lastSessionStartDate = dateFormatter.parse(sessions.getString(sessions.getColumnIndex("startDateTime")));
            // A closed session supplies its own end time.
            if (sessions.getString(sessions.getColumnIndex("endDateTime")) != null) {
                lastSessionEndDate = dateFormatter.parse(sessions.getString(sessions.getColumnIndex("endDateTime")));
            } else {
                // For a session still open, the end time and session ID come from the newest
                // reading at or after endDate, or else from the latest reading at or before it.
                // With no readings at all, lastSessionEndDate stays null.
                Cursor lastDoseData = fetchItems(8, new String[]{dateFormatter.format(endDate)});
                if (lastDoseData.getCount() > 0) {
                    lastDoseData.moveToFirst();
                    try {
                        lastSessionEndDate = dateFormatter.parse(lastDoseData.getString(lastDoseData.getColumnIndex("doseDateTime")));
                        lastSessionId = lastDoseData.getInt(lastDoseData.getColumnIndex("sessionID"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    lastDoseData.close();
                    lastDoseData = fetchItems(9, new String[]{dateFormatter.format(endDate)});
                    if (lastDoseData.getCount() > 0) {
                        lastDoseData.moveToFirst();
                        try {
                            lastSessionEndDate = dateFormatter.parse(lastDoseData.getString(lastDoseData.getColumnIndex("doseDateTime")));
                            lastSessionId = lastDoseData.getInt(lastDoseData.getColumnIndex("sessionID"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                lastDoseData.close();
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        // These stay 0 or null when no bracketing reading is found, and interpolation then starts
        // from 0.
        double firstSessionSmallerDose = 0;
        double firstSessionBiggerDose = 0;
        Date firstSessionSmallerDate = null;
        Date firstSessionBiggerDate = null;
        double lastSessionSmallerDose = 0;
        Date lastSessionSmallerDate = null;
// calculating for first session
        Cursor firstSessionNearestData = fetchItems(4,new String[]{Integer.toString(firstSessionId), dateFormatter.format(startDate)});
        // Defaults to the session start when no reading precedes startDate, pairing that time with
        // dose 0.
        firstSessionSmallerDate = firstSessionStartDate;
        // Mode 4 is newest first, so the first row is the latest reading at or before startDate.
        if (firstSessionNearestData.getCount() != 0) {
            firstSessionNearestData.moveToFirst();
            firstSessionSmallerDose = firstSessionNearestData.getDouble(firstSessionNearestData.getColumnIndex("doseValue"));
            try {
                firstSessionSmallerDate = dateFormatter.parse(firstSessionNearestData.getString(firstSessionNearestData.getColumnIndex("doseDateTime")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        firstSessionNearestData.close();
        firstSessionNearestData = fetchItems(5,new String[]{Integer.toString(firstSessionId), dateFormatter.format(startDate)});
        if (firstSessionNearestData.getCount()!=0){
            // Mode 5 is newest first, so the last row is the earliest reading at or after
            // startDate.
            firstSessionNearestData.moveToLast();
            firstSessionBiggerDose = firstSessionNearestData.getDouble(firstSessionNearestData.getColumnIndex("doseValue"));
            try {
                firstSessionBiggerDate = dateFormatter.parse(firstSessionNearestData.getString(firstSessionNearestData.getColumnIndex("doseDateTime")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        firstSessionNearestData.close();
        double firstSection = 0;
        // Interpolates only when startDate falls at or after the first session's start and a later
        // reading exists; otherwise firstSection stays 0.
        if (startDate.getTime() >= firstSessionStartDate.getTime() && firstSessionBiggerDate!=null) {
            // The seconds difference is a long divided by 60 in integer arithmetic before widening
            // to double, so minutes are truncated: 90 seconds gives 1.
            double dx_1  =   (TimeUnit.MILLISECONDS.toSeconds(firstSessionBiggerDate.getTime())
                    - TimeUnit.MILLISECONDS.toSeconds(firstSessionSmallerDate.getTime()))/60;
            // Both readings within the same minute give 0 minutes, and 1 is used in its place to
            // avoid division by zero.
            if (dx_1 == 0) {dx_1 = 1;}
            double dy_1 = firstSessionBiggerDose-firstSessionSmallerDose;
            double x_1 = (TimeUnit.MILLISECONDS.toSeconds(startDate.getTime())
                    - TimeUnit.MILLISECONDS.toSeconds(firstSessionSmallerDate.getTime()))/60;
            // Linear interpolation at startDate. Reading 2.0 at 10:00 and 5.0 at 10:30 with
            // startDate 10:10 give dx_1 30, dy_1 3.0 and x_1 10, so firstSection is 10*3/30 + 2 =
            // 3.0.
            firstSection = ((x_1)*dy_1)/dx_1 + firstSessionSmallerDose;
        }

// calculating for last session
        Cursor lastSessionNearestData = fetchItems(4,new String[]{Integer.toString(lastSessionId), dateFormatter.format(endDate)});
        // As with the first session, the session start stands in when no reading precedes endDate.
        lastSessionSmallerDate = lastSessionStartDate;
        if (lastSessionNearestData.getCount() != 0) {
            lastSessionNearestData.moveToFirst();
            lastSessionSmallerDose = lastSessionNearestData.getDouble(lastSessionNearestData.getColumnIndex("doseValue"));
            try {
                lastSessionSmallerDate = dateFormatter.parse(lastSessionNearestData.getString(lastSessionNearestData.getColumnIndex("doseDateTime")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        double lastSessionBiggerDose;
        Date lastSessionBiggerDate = null;
        lastSessionNearestData.close();
        lastSessionNearestData = fetchItems(5,new String[]{Integer.toString(lastSessionId), dateFormatter.format(endDate)});
        // Mode 5 runs newest first, so moveToLast gives the earliest reading at or after endDate.
        if (lastSessionNearestData.getCount()!=0){
            lastSessionNearestData.moveToLast();
            lastSessionBiggerDose = lastSessionNearestData.getDouble(lastSessionNearestData.getColumnIndex("doseValue"));
            try {
                lastSessionBiggerDate = dateFormatter.parse(lastSessionNearestData.getString(lastSessionNearestData.getColumnIndex("doseDateTime")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // With no later reading, both ends coincide, so dy_1 becomes 0 and the interpolated
            // dose equals the earlier reading.
            lastSessionBiggerDose = lastSessionSmallerDose;
            lastSessionBiggerDate = lastSessionSmallerDate;
        }
        lastSessionNearestData.close();
        // Mode 7 for a single session gives at most one row, carrying that session's maximum as
        // maxdoseValue.
        Cursor lastSessionBiggerDoseData = fetchItems(7,new String[]{Integer.toString(lastSessionId)});
        lastSessionBiggerDoseData.moveToFirst();
        double lastSection = 0;
        // This applies only when endDate lies at or before the last session's resolved end and the
        // last session has a reading. Otherwise lastSection stays 0.
        if  (endDate.getTime()<=lastSessionEndDate.getTime() && lastSessionBiggerDoseData.getCount() != 0) {
            double dx_1 = (TimeUnit.MILLISECONDS.toSeconds(endDate.getTime())
                    - TimeUnit.MILLISECONDS.toSeconds(lastSessionSmallerDate.getTime()))/60;
            double dy_1 = lastSessionBiggerDose - lastSessionSmallerDose;
            double dx_2 = (TimeUnit.MILLISECONDS.toSeconds(lastSessionBiggerDate.getTime())
                    - TimeUnit.MILLISECONDS.toSeconds(lastSessionSmallerDate.getTime()))/60;
            if (dx_2 == 0) {dx_2 = 1;}
            // Session maximum minus the dose interpolated at endDate. Readings 4.0 at 11:00 and
            // 6.0 at 11:20, endDate 11:05 and a maximum of 9.0 give dx_1 5, dy_1 2.0 and dx_2 20,
            // so lastSection is 9.0 - (5*2/20 + 4.0) = 4.5.
            lastSection =  lastSessionBiggerDoseData.getDouble(lastSessionBiggerDoseData.getColumnIndex("maxdoseValue")) - ((dx_1 * dy_1) / dx_2 + lastSessionSmallerDose);
        }
        lastSessionBiggerDoseData.close();
//     Calculating all  doses
        Cursor allDoses = fetchItems(6, new String[]{dateFormatter.format(firstSessionStartDate),dateFormatter.format(lastSessionEndDate)});
        double sum = 0;
        allDoses.moveToFirst();
        // On an empty cursor moveToFirst leaves it past the end, so the loop is skipped and sum
        // stays 0.
        while (!allDoses.isAfterLast()) {
            double value = allDoses.getDouble(allDoses.getColumnIndex("maxdoseValue"));
            sum = sum + value;
            allDoses.moveToNext();
        }
        allDoses.close();
        // Closed only after all queries, since sessions was read at both its last and first rows
        // above.
        sessions.close();
        sessionController.close();
        // With sum 12.0, firstSection 3.0 and lastSection 4.5, the result is |12.0 - 3.0 - 4.5| =
        // 4.5.
        return Math.abs(sum - firstSection - lastSection);
    }
}
