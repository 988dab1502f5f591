/*
 * Stores and queries survey points in the PointData table; a point can be tied to a track by
 * trackID and placed along it by numberOnTrack. As in MeasurementControl, open() creates a
 * DataBaseHelper, keeps its writable database in the database field and creates the table if it is
 * missing. So open() must come before every other call, and close() ends the session. The query
 * methods return cursors that the caller must close, while getPoint and isPointNameUnique read the
 * first row and close it themselves. updateAllItem renames a track's points from the TrackData
 * table.
 */
package com.lordalin.apps.gsecotest.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class PointDataControl {

	/**
	 * SQLite accepts sizes such as int(255) but does not limit stored values by them; the type
	 * text only selects the column affinity.
	 */
	public static final String DATABASE_CREATE_POINT_DATA = "CREATE  TABLE IF NOT EXISTS PointData ("
			    + "coordsLatitude double(255,0)  NULL, "
			    + "coordsLongitude double(255,0)  NULL, "
				+ "pointID  int(255) NOT NULL, "
                + "pointName varchar(255) NOT NULL, "
                + "textComment varchar(255) NULL, "
                + "trackID int(255) NULL, "
                + "numberOnTrack int(255) NULL, "
                + "recordType varchar(255) NULL,"
                + "recordParam varchar(255) NULL);";
	/**
	 * Public so that other code can name the table. MeasurementControl's track queries write the
	 * literal PointData in their subqueries instead.
	 */
	public static final String DATABASE_TABLE = "PointData";
	private SQLiteDatabase database;
	private DataBaseHelper dbHelper;
	private Context context;
	
	/**
	 * Uses the database field, not db, so it works only after open() has set that field.
	 */
	public void onCreate(SQLiteDatabase db) {
		database.execSQL(DATABASE_CREATE_POINT_DATA);
	}
	
	public PointDataControl(Context context) {
		this.context = context;
	}

	public PointDataControl open() throws SQLiteException {
		dbHelper = new DataBaseHelper(this.context);
		database = dbHelper.getWritableDatabase();
		onCreate(database);
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public ContentValues createContentValues(Double coordsLatitude, Double coordsLongitude, Integer pointID, String pointName,
			String textComment, String photoComment,  String soundComment, Integer trackID, Integer numberOnTrack, String recordType, String recordParam) {
		ContentValues values = new ContentValues();
		values.put("coordsLatitude", coordsLatitude);
		values.put("coordsLongitude", coordsLongitude);
		values.put("pointID", pointID);
		values.put("pointName", pointName);
		values.put("textComment", textComment);
		values.put("trackID", trackID);
		values.put("numberOnTrack", numberOnTrack);
		values.put("recordType", recordType);
		values.put("recordParam", recordParam);
		return values;
	}
	
	/**
	 * Returns the new row id, or -1 when the row is rejected, for example for a null pointID or
	 * pointName, which are NOT NULL.
	 */
	public long addItem(Double coordsLatitude, Double coordsLongitude, Integer pointID,	String pointName, String textComment,
			String photoComment, String soundComment, Integer trackID, Integer numberOnTrack, String recordType, String recordParam) {
		ContentValues setUpVals = createContentValues(coordsLatitude, coordsLongitude, pointID, pointName, textComment, photoComment, soundComment, trackID, numberOnTrack, recordType, recordParam);
		return database.insert(DATABASE_TABLE, null, setUpVals);
	}

	/**
	 * Always writes pointName and textComment, nulls included. Coordinates are written only when
	 * at least one is non-null, so passing both null keeps the stored position, while passing just
	 * one writes NULL for the other. Rows are matched by a pointID placed into the WHERE text, and
	 * the true result does not depend on how many rows changed.
	 */
	public boolean updateItem(Integer pointID, String pointName, Double coordsLatitude, Double coordsLongitude,
			String textComment, String photoComment,  String soundComment, String recordType, String recordParam) {
		ContentValues updateVals = new ContentValues();
		updateVals.put("pointName", pointName);
		updateVals.put("textComment", textComment);
		if ((coordsLatitude != null) || (coordsLongitude != null)) {
			updateVals.put("coordsLatitude", coordsLatitude);
			updateVals.put("coordsLongitude", coordsLongitude);
		}
		database.update(DATABASE_TABLE, updateVals, "pointID=" + pointID, null);
		return true;
	}

	/**
	 * Filters by filterValue and orders by pointName; a filterValue outside 0 to 3 returns null.
	 */
	public Cursor fetchItems(int filterValue, String[] filterParams) {
		Cursor dbCursor = null;
		switch (filterValue) {
			case 0:
				dbCursor = database.query(DATABASE_TABLE, new String[] {"coordsLatitude", "coordsLongitude", "pointID", "pointName",
						"textComment", "trackID", "numberOnTrack", "recordType", "recordParam" },
						null, null, null, null, "pointName");
				break;
			case 1:
				// 1: filterParams[0] is a comma-separated ID list, such as 2,4, inserted into the
				// SQL text.
				String expr1 = "pointID in ( " + filterParams[0] + ")";
				dbCursor = database.query(DATABASE_TABLE, new String[] {"coordsLatitude", "coordsLongitude", "pointID", "pointName",
						"textComment", "trackID", "numberOnTrack", "recordType", "recordParam" },
						expr1, null, null, null, "pointName");
				break;
			case 2:
				// 2: filterParams[0] is bound as the whole LIKE pattern, so without % or _ it must
				// match the full name, ignoring ASCII case. isPointNameUnique depends on this.
				String expr2 = "pointName LIKE ?";
				dbCursor = database.query(DATABASE_TABLE, new String[] {"coordsLatitude", "coordsLongitude", "pointID", "pointName",
						"textComment", "trackID", "numberOnTrack", "recordType", "recordParam" },
						expr2, new String[] { String.valueOf(filterParams[0]) }, null, null, "pointName");
				break;
			case 3:
				// 3: finds names containing filterParams[0] anywhere, or the point whose ID equals
				// filterParams[1]. For example, riv with 7 returns River and Oriva as well as
				// point 7.
				String expr3 = "pointName LIKE ?";
				dbCursor = database.query(DATABASE_TABLE, new String[] {"coordsLatitude", "coordsLongitude", "pointID", "pointName",
						"textComment", "trackID", "numberOnTrack", "recordType", "recordParam" },
						expr3 + " OR pointID == ?", 
						new String[] { "%" + filterParams[0] + "%", filterParams[1] }, null, null, "pointName");
				break;

		}	
		return dbCursor;
	}
	
	/**
	 * Returns standalone points, meaning those with no track assigned.
	 */
	public Cursor fetchItemsWithoutTrackPoints() {
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {"coordsLatitude", "coordsLongitude", "pointID", "pointName",
				"textComment", "trackID", "numberOnTrack", "recordType", "recordParam" },
				"trackID IS NULL", null, null, null, "pointName");
		return dbCursor;
	}
	
	/**
	 * Same as above, limited to the comma-separated ID list in filterParams[0].
	 */
	public Cursor fetchItemsWithoutTrackPoints(String[] filterParams) {
		String expr1 = "pointID in ( " + filterParams[0] + ")";
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {"coordsLatitude", "coordsLongitude", "pointID", "pointName",
				"textComment", "trackID", "numberOnTrack", "recordType", "recordParam" },
				expr1 + " AND trackID IS NULL", null, null, null, "pointName");
		return dbCursor;
	}
	
	public Cursor fetchItems(int pointID)
	   {
	      Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {"coordsLatitude", "coordsLongitude", "pointID", "pointName",
					"textComment", "trackID", "numberOnTrack", "recordType", "recordParam" },
	                       "pointID == ?", 
	                      new String[] { Integer.toString(pointID) }, null, null, "pointName");
	      return dbCursor;
	   } 
	
	/**
	 * Reads the first row for pointID into a PointData. The point must exist, since an empty
	 * cursor makes the column reads throw. pointID is copied from the argument rather than read
	 * back from the row.
	 */
	public PointData getPoint(int pointID) 
	{
		Cursor data = fetchItems(pointID);
		data.moveToFirst();
		PointData point = new PointData();
		point.pointID = pointID;
		point.pointName = data.getString(data.getColumnIndex("pointName"));
		point.coordsLatitude = data.getDouble(data.getColumnIndex("coordsLatitude"));
		point.coordsLongitude = data.getDouble(data.getColumnIndex("coordsLongitude"));
		point.textComment = data.getString(data.getColumnIndex("textComment"));
		point.trackID = data.getInt(data.getColumnIndex("trackID"));
		point.numberOnTrack = data.getInt(data.getColumnIndex("numberOnTrack"));
		point.recordType = data.getString(data.getColumnIndex("recordType"));
		point.recordParam = data.getString(data.getColumnIndex("recordParam"));
		data.close();
		return point;
		
	}

	/**
	 * Returns the points of one track ordered by numberOnTrack, which is their order along the
	 * track.
	 */
	public Cursor fetchItemsByTrackID(int trackID)
	   {
	      Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {"coordsLatitude", "coordsLongitude", "pointID", "pointName",
					"textComment", "trackID", "numberOnTrack", "recordType", "recordParam" },
	                       "trackID == ?", 
	                      new String[] { Integer.toString(trackID) }, null, null, "numberOnTrack");
	      return dbCursor;
	   } 
	
	/**
	 * True when no point has this name, or when exactly one does and it is pointID itself, so
	 * keeping a point's own name passes. Say the name belongs only to point 7: pointID 7 gives
	 * true and 8 gives false. If two points share the name, both get false.
	 */
	public boolean isPointNameUnique(String pointName, int pointID) {
		Cursor data = fetchItems(2, new String[] { pointName });
		data.moveToFirst();
		boolean check = true;
		if (data.getCount() != 0) {
			if ((pointID == data.getInt(data.getColumnIndex("pointID"))) && (data.getCount() == 1)) {
				check = true;
			} else {
				check = false;
			}
		}
		data.close();
		return check;
	}
	
	/**
	 * Renames every point of the track to the track name, then #, then its numberOnTrack; a track
	 * named Ridge with number 3 gives Ridge#3.
	 */
	public boolean updateAllItem(Integer trackID) {
		Cursor dbCursor = database.rawQuery("UPDATE PointData SET pointName=(SELECT trackName FROM TrackData WHERE trackID=" + trackID + ") || \"#\" || numberOnTrack WHERE trackID=" + trackID, null);
		// rawQuery runs its statement only when the cursor is first moved, so this call is what
		// performs the UPDATE. Without it the rename would not happen.
		dbCursor.moveToFirst();
		dbCursor.close();
		return true;
	}
}
