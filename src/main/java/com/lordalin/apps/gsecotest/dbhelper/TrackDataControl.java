/*
 * Keeps track records in the TrackData table: start and end times as text, a name, a comment and
 * six parameter strings, keyed by trackID. open must run first, since it assigns the database
 * field and creates the table if needed. The fetch methods then return cursors by id, id list,
 * name or period, and the track being recorded, identified through SettingsSupport.getTrackID, is
 * listed even without an end time. getTrackData builds a TrackData object from one row, parsing
 * both times with the same pattern the period queries compare against.
 */
package com.lordalin.apps.gsecotest.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lordalin.apps.gsecotest.SettingsSupport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TrackDataControl {

	/**
	 * No primary key is declared and trackID is not unique, so updates and deletes by trackID act
	 * on every matching row.
	 */
	private static final String DATABASE_CREATE_TRACK_DATA = 
			"CREATE TABLE IF NOT EXISTS TrackData (startDateTime date NOT NULL,"
			+ " endDateTime date NULL, "
			+ "textComment varchar(255) NULL, trackID int NOT NULL,"
			+ " trackName varchar(255) NULL,"
			+ "timeParam varchar(255) NULL,"
			+ "locationParam varchar(255) NULL,"
			+ "excYParam varchar(255) NULL,"
			+ "excBParam varchar(255) NULL,"
			+ "belYParam varchar(255) NULL,"
			+ "belBParam varchar(255) NULL);";
	
	public static final String DATABASE_TABLE = "TrackData";
	private DataBaseHelper dbHelper;
	private Context context;
	private SQLiteDatabase database;

	public void onCreate(SQLiteDatabase db) {

		// Runs on the database field, not on db, so it depends on open having set that field.
		database.execSQL(DATABASE_CREATE_TRACK_DATA);
	}

	public TrackDataControl(Context context) {
		this.context = context;
	}

	/**
	 * Each call makes a new helper, and close closes only the most recent one.
	 */
	public TrackDataControl open() throws SQLiteException {
		dbHelper = new DataBaseHelper(context);
		database = dbHelper.getWritableDatabase();
		this.onCreate(database);
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public ContentValues createContentValues(
														Integer trackID,
														String trackName,
														String startDateTime,
														String endDateTime,
														String textComment,
														String timeParam,
														String locationParam,
														String excYParam,
														String excBParam,
														String belYParam,
														String belBParam) {
		// Every argument is put even when it is null, so a null becomes NULL on insert; updateItem
		// strips the keys it must not overwrite.
		ContentValues values = new ContentValues();
		values.put("trackID", trackID);
		values.put("trackName", trackName);
		values.put("textComment", textComment);
		values.put("startDateTime", startDateTime);
		values.put("endDateTime", endDateTime);	
		values.put("timeParam", timeParam);	
		values.put("locationParam", locationParam);	
		values.put("excYParam", excYParam);	
		values.put("excBParam", excBParam);	
		values.put("belYParam", belYParam);
		values.put("belBParam", belBParam);
		return values;
	}

    /**
     * Добавление строки
     */
	public long addItem(Integer trackID, String trackName, String startDateTime, String endDateTime,
			String textComment,	String timeParam, String locationParam, 
			String excYParam, String excBParam, String belYParam,String belBParam) {
		ContentValues setUpVals = createContentValues(trackID, trackName,
				startDateTime, endDateTime, textComment, timeParam,
				locationParam, excYParam, excBParam, belYParam, belBParam);
		// Returns the new row id, or -1 if the insert fails.
		return database.insert(DATABASE_TABLE, null, setUpVals);
	}

    /**
     * Обновление строки
     */
	public boolean updateItem(Integer trackID, String endDateTime,
			 String trackName, String textComment, String timeParam, 
			String locationParam, String excYParam, String excBParam,
			String belYParam,String belBParam) {
		// Only the name, comment and end time can change. The id, the start time and the six
		// parameter columns are always dropped, so the parameter arguments have no effect. A null
		// name, comment or end time is also dropped, which leaves that column as it was instead of
		// clearing it.
		ContentValues updateVals = createContentValues(trackID, trackName,
				null, endDateTime, textComment, timeParam,
				locationParam, excYParam, excBParam, belYParam, belBParam);
		updateVals.remove("trackID");
		updateVals.remove("startDateTime");		
		updateVals.remove("timeParam");		
		updateVals.remove("locationParam");		
		updateVals.remove("excYParam");		
		updateVals.remove("excBParam");		
		updateVals.remove("belYParam");		
		updateVals.remove("belBParam");		
		if(trackName == null) {
			updateVals.remove("trackName");
		}
		if(textComment == null) {
			updateVals.remove("textComment");
		}
		if(endDateTime == null) {
			updateVals.remove("endDateTime");
		}
		// The row is picked by splicing trackID into the WHERE text. If the name, comment and end
		// time are all null, no values remain and SQLiteDatabase.update throws
		// IllegalArgumentException for the empty set. Otherwise true is returned whatever the
		// update affected.
		database.update(DATABASE_TABLE, updateVals, "trackID=" + trackID, null);
		return true;
	}

    /**
     * Удаление строки
     */
	public void deleteItem(int trackID) {
		database.delete(DATABASE_TABLE, "trackID=" + trackID, null);
	}
	
    /**
     * Выбор всех строк
     */
	public Cursor fetchItems() {
		// Lists finished tracks plus the one being recorded, newest start first.
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {
						"trackID", "trackName", "startDateTime",
						"endDateTime", "textComment","timeParam",
						"locationParam", "excYParam", "excBParam", 
						"belYParam","belBParam"}, "endDateTime NOT NULL OR  trackID == ?",
                        new String[]{Integer.toString(SettingsSupport.getTrackID(context))},
                        null, null, "startDateTime DESC");
		return dbCursor;
	}
	
    /**
     * Выбор строки по идентификатору
     */
	public Cursor fetchItems(int trackID) {
		
		// trackID is written straight into the WHERE text, and an unknown id gives an empty
		// cursor.
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {
						"trackID", "trackName", "startDateTime", 
						"endDateTime", "textComment","timeParam",	
						"locationParam", "excYParam", "excBParam", 
						"belYParam","belBParam"}, "trackID == " + trackID, 
						null, null, null, "startDateTime DESC");
		return dbCursor;
	}
    /**
     * Выбор строк по списку идентификаторов из первого элемента
     */
	public Cursor fetchItems(String[] tracksID) {
		// Only the first element is read, and it is inserted verbatim, so it must already hold a
		// comma-separated id list: {"3, 5"} gives "trackID in ( 3, 5)". Further elements are
		// ignored.
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {
						"trackID", "trackName", "startDateTime", 
						"endDateTime", "textComment","timeParam",
						"locationParam", "excYParam", "excBParam", 
						"belYParam","belBParam"}, 
						"trackID in ( " + tracksID[0] +")", null, null, null,
						"startDateTime DESC");
		return dbCursor;
	}
    /**
     * Выбор строк, начатых за период
     */
	public Cursor fetchItems(Date startDate, Date endDate, int currentTrackID) {
		// Uses the same text comparison as the overlap query, because the zero-padded pattern
		// keeps string order equal to time order when stored times use it. Both bounds are
		// inclusive, and unfinished tracks other than currentTrackID are left out.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		Cursor dbCursor = database.query(
				DATABASE_TABLE, new String[] {
						"trackID", "trackName", "startDateTime", 
						"endDateTime","textComment",
						"timeParam","locationParam","excYParam",
						"excBParam","belYParam","belBParam"},
				"startDateTime >= ?  AND startDateTime <= ? AND (endDateTime NOT NULL OR trackID == ?)",
                new String[]{dateFormatter.format(startDate),
                        dateFormatter.format(endDate), Integer.toString(currentTrackID)},
                null, null, "startDateTime DESC");
		return dbCursor;
	}
    /**
     * Выбор строк, пересекающихся с периодом
     */
	public Cursor fetchItems(Date startDate, Date endDate) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		// A finished track passes when it starts or ends at or after startDate and starts or ends
		// at or before endDate. A track from 09:00 to 11:00 overlaps a period from 10:00 to 12:00,
		// while one from 13:00 to 14:00 fails because neither of its times is at or before 12:00.
		// The current track passes if it started by endDate.
		Cursor dbCursor = database.query(
				DATABASE_TABLE,	new String[] {
						"trackID", "trackName", "startDateTime", "endDateTime",
						 "textComment","timeParam","locationParam",
						 "excYParam","excBParam","belYParam",
						 "belBParam"},
						 "(((startDateTime >= ? OR endDateTime >= ?) AND (startDateTime <= ? OR endDateTime <= ?)) AND (endDateTime NOT NULL)) "
	                     +"OR (startDateTime <= ? AND trackID == ?)",
					new String[]{ dateFormatter.format(startDate), dateFormatter.format(startDate),
	                        dateFormatter.format(endDate), dateFormatter.format(endDate),
	                        dateFormatter.format(endDate), Integer.toString(SettingsSupport.getTrackID(context))
	                        },
						null, null,
						"startDateTime DESC");
		return dbCursor;
	}

	public Cursor fetchItems(String name) {
        // A non-numeric name gets id -1, so it matches by name only unless a row has trackID -1. A
        // numeric name such as "7" matches names containing 7 and also track 7.
        int id;
        try {
            id = Integer.parseInt(name);
        } catch (NumberFormatException e) {
            id = -1;
        }
		Cursor dbCursor = database.query(
				DATABASE_TABLE,	new String[] {
		"trackID", "trackName", "startDateTime", "endDateTime",
        "textComment","timeParam", "locationParam",
         "excYParam","excBParam", "belYParam","belBParam"},
         "trackName LIKE ? OR  trackID == ?",
         new String[]{"%" + name + "%", Integer.toString(id)}, null, null,
        "startDateTime DESC");
		return dbCursor;
	}

    public Cursor fetchItemsByFullName(String name) {
        // Unlike fetchItems(String), the name must match exactly and no match by id is tried.
        Cursor dbCursor = database.query(
				DATABASE_TABLE,	new String[] {
		"trackID", "trackName", "startDateTime", "endDateTime",
        "textComment","timeParam", "locationParam",
         "excYParam","excBParam", "belYParam","belBParam"},
         "trackName == ?",
         new String[]{name}, null, null,
        "startDateTime DESC");
		return dbCursor;
    }

	public int[] getTracksIDByName(String name){
        Cursor tracks = this.fetchItems(name);
        tracks.moveToFirst();
        int[] idArray;
        // Null, not an empty array, signals no match. Each id goes to its cursor position, so the
        // order is newest start first.
        if (tracks.getCount() == 0){
            idArray = null;
        } else {
            idArray = new int[tracks.getCount()];
            tracks.moveToFirst();
            while (!tracks.isAfterLast()) {

                idArray[tracks.getPosition()] = tracks.getInt(
                        tracks.getColumnIndex("trackID")
                );
                tracks.moveToNext();
            }
        }
        tracks.close();
        return idArray;
    }

	public TrackData getTrackData(String trackName) {
        // The lookup is a partial name or id match ordered newest first. The row used is therefore
        // the most recently started track whose name contains trackName or whose id equals it, not
        // necessarily an exact name match.
        int[] trackIds = this.getTracksIDByName(trackName);
        TrackData trackData;
        if (trackIds == null) {
            trackData = null;
        } else {
            Cursor data = this.fetchItems(trackIds[0]);
            data.moveToFirst();
            trackData = new TrackData();
            trackData.trackID = data.getInt(data.getColumnIndex("trackID"));
            trackData.trackName = data.getString(data.getColumnIndex("trackName"));
            trackData.textComment = data.getString(data.getColumnIndex("textComment"));
            SimpleDateFormat dateFormatter = new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss");
            // If startDateTime fails to parse, endDateTime is not attempted and both stay null.
            // The text fields below are still read. The track being recorded has no end time yet,
            // so its endDateTime stays null.
            try {
                trackData.startDateTime = dateFormatter.parse(data.getString(data.getColumnIndex("startDateTime")));
                if(SettingsSupport.getTrackID(context)!=trackData.trackID){//if track is saved
                    trackData.endDateTime = dateFormatter.parse(data.getString(data.getColumnIndex("endDateTime")));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            trackData.timeParam = data.getString(data.getColumnIndex("timeParam"));
            trackData.locationParam = data.getString(data.getColumnIndex("locationParam"));
            trackData.excYParam = data.getString(data.getColumnIndex("excYParam"));
            trackData.excBParam = data.getString(data.getColumnIndex("excBParam"));
            trackData.belYParam = data.getString(data.getColumnIndex("belYParam"));
            trackData.belBParam = data.getString(data.getColumnIndex("belBParam"));
            data.close();
        }
        return trackData;
    }

	public TrackData getTrackData(int trackID) {

        Cursor data = this.fetchItems(trackID);
        data.moveToFirst();
        TrackData trackData = new TrackData();
        trackData.trackID = data.getInt(data.getColumnIndex("trackID"));
        trackData.trackName = data.getString(data.getColumnIndex("trackName"));
        trackData.textComment = data.getString(data.getColumnIndex("textComment"));
        // A ParseException on the start time skips the end time as well, leaving both null. The
        // error is only printed, and the text fields are still read.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        // The track being recorded has no end time yet, so its endDateTime stays null.
        try {
            trackData.startDateTime = dateFormatter.parse(data.getString(data.getColumnIndex("startDateTime")));
            if(SettingsSupport.getTrackID(context)!=trackID){//if track is saved
                trackData.endDateTime = dateFormatter.parse(data.getString(data.getColumnIndex("endDateTime")));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        trackData.timeParam = data.getString(data.getColumnIndex("timeParam"));
        trackData.locationParam = data.getString(data.getColumnIndex("locationParam"));
        trackData.excYParam = data.getString(data.getColumnIndex("excYParam"));
        trackData.excBParam = data.getString(data.getColumnIndex("excBParam"));
        trackData.belYParam = data.getString(data.getColumnIndex("belYParam"));
        trackData.belBParam = data.getString(data.getColumnIndex("belBParam"));
        data.close();
        return trackData;
    }
}
