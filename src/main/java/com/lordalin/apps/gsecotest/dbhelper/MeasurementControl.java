/*
 * Stores and queries radiation measurements in the SQLite Measurement table. open() builds a
 * DataBaseHelper and puts its writable database into the database field. It then runs the CREATE
 * TABLE IF NOT EXISTS statement, so open() must come before any insert, update or query, and
 * close() releases the helper afterwards. Inserts go through createContentValues. The query
 * methods return cursors that the caller owns and must close, while getMax, getLastMeasurement and
 * getLastMeasurementByType read the first row of such a query into a MeasurementData and close the
 * cursor themselves. The track queries reach the PointData table through pointID.
 */
package com.lordalin.apps.gsecotest.dbhelper;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({ "ParserError", "ParserError", "ParserError" })
public class MeasurementControl {

	// Table name used by the insert, update and query calls here; the CREATE statement and the
	// track queries spell Measurement out in their own SQL text as well, so a rename has to touch
	// those too.
	private static final String DATABASE_TABLE = "Measurement";
	// Assigned only by open(); every insert, update and query method reads it, so calling them
	// before open() throws a NullPointerException.
	private SQLiteDatabase database;
	private DataBaseHelper dbHelper;
	private Context context;

	// Runs against the database field, not its db argument, so it only works once open() has
	// assigned that field. IF NOT EXISTS makes the repeat on every open() harmless.
	public void onCreate(SQLiteDatabase db) {
		String[] DATABASE_CREATE_MEASUREMENT = {"CREATE  TABLE IF NOT EXISTS Measurement ("
			    + "measurementID  int(255) NOT NULL, "
                + "coordsLatitude double(255,0)  NULL, "
                + "coordsLongitude double(255,0)  NULL, "
                + "deviceType varchar(255)  NOT NULL, "
                + "pointDateTime date NOT NULL, "
                + "pointID  int(255) NOT NULL, "
                + "pointValue  double(255,0) NOT NULL, "
                + "radiationType varchar(255)  NOT NULL, "
                + "reliableInformation  tinyint(1) NOT NULL, "
                + "serialNumber varchar(255)  NOT NULL, "
                + "statisticalError float(255,0) NOT NULL, "
                + "textComment varchar(255)  NULL, "
                + "thresholdValue double(255,0) NULL);", 
                };
		database.execSQL(DATABASE_CREATE_MEASUREMENT[0]);
	}
	
	
	public MeasurementControl(Context context) {
		this.context = context;
	}

	// Each call creates a fresh helper and database handle and replaces both fields. It makes sure
	// the table exists before returning this, so open() can be chained with other calls.
	public MeasurementControl open() throws SQLiteException {
		dbHelper = new DataBaseHelper(this.context);
		database = dbHelper.getWritableDatabase();
		onCreate(database);
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	// Maps each argument to the column of the same name. A null argument is stored as SQL NULL,
	// which the NOT NULL columns reject when the row is inserted.
	public ContentValues createContentValues(Integer measurementID, Double coordsLatitude, 
			Double coordsLongitude, String deviceType, String pointDateTime, Integer pointID, 
			Double pointValue, String radiationType, Boolean reliableInformation, String serialNumber, Float statisticalError,
			String textComment, Double thresholdValue) {
		ContentValues values = new ContentValues();
		values.put("measurementID", measurementID);
		values.put("coordsLatitude", coordsLatitude);
		values.put("coordsLongitude", coordsLongitude);
		values.put("deviceType", deviceType);
		// Stored as the given text. The readers parse it with the pattern yyyy/MM/dd HH:mm:ss and
		// the date filters compare it as text, so it needs to be in that form.
		values.put("pointDateTime", pointDateTime);
		values.put("pointID", pointID);
		values.put("pointValue", pointValue);
		values.put("radiationType", radiationType);
		// The Boolean is bound as the integer 1 or 0, which is what the readers get back through
		// getInt.
		values.put("reliableInformation", reliableInformation);
		values.put("serialNumber", serialNumber);
		values.put("statisticalError", statisticalError);
		values.put("textComment", textComment);
		values.put("thresholdValue", thresholdValue);
		return values;
	}
	
	public long addItem(Integer measurementID, Double coordsLatitude, Double coordsLongitude, String deviceType,
			String pointDateTime, Integer pointID, Double pointValue, String radiationType, Boolean reliableInformation, String serialNumber, Float statisticalError,
			String textComment, Double thresholdValue) {
		ContentValues setUpVals = createContentValues(measurementID, coordsLatitude, coordsLongitude, deviceType, pointDateTime, pointID, pointValue, radiationType, reliableInformation, serialNumber, statisticalError, textComment, thresholdValue);
		// Returns the new row id, or -1 when SQLite rejects the row, for example when a NOT NULL
		// column is null.
		return database.insert(DATABASE_TABLE, null, setUpVals);
	}

	// Changes only textComment on the rows whose measurementID matches; the id is written into the
	// WHERE text. The true result does not depend on how many rows matched.
	public boolean updateItem(Integer measurementID, String textComment) {
		ContentValues updateVals = new ContentValues();
		updateVals.put("textComment", textComment);
		database.update(DATABASE_TABLE, updateVals, "measurementID=" + measurementID, null);
		return true;
	}
	
	// Picks a filter by filterValue and returns a cursor over all thirteen columns, ordered by
	// pointDateTime descending. Any filterValue outside 0 to 5 leaves dbCursor null, so null is
	// returned. The meaning of filterParams differs per case.
	public Cursor fetchItems(int filterValue, String[] filterParams) {
		Cursor dbCursor = null;
		switch (filterValue) {
			// 0: every measurement; filterParams is not read.
			case 0:
				dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
						"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
						"textComment", "thresholdValue" },
						null, null, null, null, "pointDateTime DESC");
				break;
			// 1: filterParams[0] is the radiation type. LIKE without % or _ acts as an equality
			// test that ignores ASCII case, so Gamma matches gamma.
			case 1:
				String expr1 = "radiationType LIKE ?";
				dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
						"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
						"textComment", "thresholdValue" },
						 expr1, new String[] { String.valueOf(filterParams[0]) }, null, null, "pointDateTime DESC");
				break;
			case 2:
				// 2: filterParams[0] is a comma-separated list of point IDs, such as 3,5,8, placed
				// into the SQL text itself. filterParams[1] is the radiation type bound to the
				// placeholder.
				String expr2 = "pointID in ( " + filterParams[0] + ")" + "AND radiationType LIKE ?";
				dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
						"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
						"textComment", "thresholdValue" },
						 expr2, new String[] { String.valueOf(filterParams[1]) }, null, null, "pointDateTime DESC");
				break;
			case 3: 
				// 3: the placeholders bind in the order type, start, end, so the array passes
				// filterParams[2] first, then the start in filterParams[0] and the end in
				// filterParams[1]. Both bounds are inclusive and are compared as text, which
				// follows time order only when they use the same zero-padded pattern as the stored
				// values.
				String expr3 = "radiationType" + " LIKE ?" + " AND " + "pointDateTime" + " >= ?" + " AND " + "pointDateTime" + " <= ?";
				dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
						"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
						"textComment", "thresholdValue" },
						 expr3, 
						new String [] { String.valueOf(filterParams[2]), filterParams[0], filterParams[1] }, null, null, "pointDateTime DESC");
				break;
			// 4: filterParams[0] is a single point ID.
			case 4: 
				dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
						"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
						"textComment", "thresholdValue" },
						"pointID == ?",  
						new String[] { filterParams[0] }, null, null, "pointDateTime DESC");
				break;
			// 5: filterParams[0] is a single measurement ID.
			case 5: 
				dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
						"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
						"textComment", "thresholdValue" },
						"measurementID == ?",  
						new String[] { filterParams[0] }, null, null, "pointDateTime DESC");
				break;
		}
		return dbCursor;
	}
	
	// Gives the same rows as fetchItems(5, ...) but takes the ID as an int.
	public Cursor getMeasurement(int measurementID) 
	{
	  Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
					"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
					"textComment", "thresholdValue" },
					"measurementID == ?", 
					new String[] { Integer.toString(measurementID) }, null, null, "pointDateTime DESC");
	 return dbCursor;
	}
	
	// Finds the row with the largest pointValue for one radiation type by sorting descending and
	// reading the first row. When no row matches, it still returns an object, with every field
	// left null, rather than returning null. Coordinates and pointDateTime are never filled in
	// here.
	public MeasurementData getMax(String measurementType) 
	{
		String expr = "radiationType" + " LIKE ?";
		Cursor data = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
				"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
				"textComment", "thresholdValue"},
				expr, new String[] { String.valueOf(measurementType) }, null, null, "pointValue DESC");

		data.moveToFirst();
		MeasurementData measurement = new MeasurementData();
		// moveToFirst's result is not checked, so this count test is what keeps the column reads
		// off an empty cursor.
		if (data.getCount() != 0) {
		measurement.measurementID = data.getInt(data.getColumnIndex("measurementID"));
		measurement.pointID = data.getInt(data.getColumnIndex("pointID"));
		measurement.pointValue = data.getDouble(data.getColumnIndex("pointValue"));
		measurement.statisticalError = data.getFloat(data.getColumnIndex("statisticalError"));
		measurement.thresholdValue = data.getDouble(data.getColumnIndex("thresholdValue"));
		measurement.radiationType = data.getString(data.getColumnIndex("radiationType"));
		measurement.reliableInformation = data.getInt(data.getColumnIndex("reliableInformation"));
		measurement.deviceType = data.getString(data.getColumnIndex("deviceType"));
		measurement.serialNumber = data.getString(data.getColumnIndex("serialNumber"));
		measurement.textComment = data.getString(data.getColumnIndex("textComment"));
		}
		data.close();
		
		return measurement;
	}
	
	// Returns measurements of one radiation type whose pointValue lies inclusively between
	// startValue and endValue, so a range of 0.1 to 0.3 keeps both 0.1 and 0.3. The doubles are
	// bound as their String.valueOf text.
	public Cursor fetchItems(double startValue, double endValue, String measurementType) {
		String expr = "radiationType" + " LIKE ?";
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
						"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
						"textComment", "thresholdValue" },
						expr + " AND " + "pointValue" + " >= ?" + " AND " + "pointValue" + " <= ?",
						new String[] {String.valueOf(measurementType), String.valueOf(startValue), String.valueOf(endValue) }, null, null, "pointDateTime DESC");
		return dbCursor;
	}
	
	// Returns all measurements for one point, with the greatest pointDateTime text first;
	// getLastMeasurement relies on this order to take the latest row.
	public Cursor fetchItems(int pointID)
		   {
		      Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
								"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
								"textComment", "thresholdValue" },
		                       "pointID == ?", 
		                      new String[] { Integer.toString(pointID) }, null, null, "pointDateTime DESC");
		      return dbCursor;
		   } 
	
	// Works like fetchItems(int) but also requires the radiationType; here == is used instead of
	// LIKE, so the match is case-sensitive.
	public Cursor fetchItems(int pointID, String radiationType)
	   {
	      Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
							"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
							"textComment", "thresholdValue" },
	                       "pointID == ? AND radiationType == ?", 
	                      new String[] { Integer.toString(pointID), radiationType }, null, null, "pointDateTime DESC");
	      return dbCursor;
	   } 
	
	// Formats both dates with the same pattern as the stored text, so the inclusive text
	// comparison follows time order. SimpleDateFormat uses the device's default time zone.
	public Cursor fetchItems(int pointID, Date startDate, Date endDate) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	      Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {"measurementID", "coordsLatitude", "coordsLongitude", "deviceType",
								"pointDateTime", "pointID", "pointValue", "radiationType", "reliableInformation", "serialNumber", "statisticalError",
								"textComment", "thresholdValue" },
		                       "pointID == ?"	+ " AND " + "pointDateTime >= ?" + " AND " + "pointDateTime <= ?", 
		                      new String [] { Integer.toString(pointID), dateFormatter.format(startDate), dateFormatter.format(endDate) }, 
		                      null, null, "pointDateTime DESC");
	      return dbCursor;
	}
	
	// Returns the first row of fetchItems(pointID), which is the one with the greatest
	// pointDateTime text. The point must have at least one measurement: on an empty cursor
	// moveToFirst returns false and the column reads throw.
	public MeasurementData getLastMeasurement(int pointID) {
		Cursor data = fetchItems(pointID);
		data.moveToFirst();
		MeasurementData measurement = new MeasurementData();
		measurement.measurementID = data.getInt(data.getColumnIndex("measurementID"));
		measurement.pointID = data.getInt(data.getColumnIndex("pointID"));
		measurement.pointValue = data.getDouble(data.getColumnIndex("pointValue"));
		measurement.statisticalError = data.getFloat(data.getColumnIndex("statisticalError"));
		measurement.thresholdValue = data.getDouble(data.getColumnIndex("thresholdValue"));
		measurement.radiationType = data.getString(data.getColumnIndex("radiationType"));
		measurement.reliableInformation = data.getInt(data.getColumnIndex("reliableInformation"));
		measurement.deviceType = data.getString(data.getColumnIndex("deviceType"));
		measurement.serialNumber = data.getString(data.getColumnIndex("serialNumber"));
		measurement.textComment = data.getString(data.getColumnIndex("textComment"));
		// Parses the stored text back into a Date. If the text does not match the pattern, the
		// stack trace is printed and pointDateTime stays null, while the other fields are still
		// returned.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			measurement.pointDateTime = dateFormatter.parse(data.getString(data.getColumnIndex("pointDateTime")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		data.close();
		return measurement;
	}
	
	// Same as getLastMeasurement but limited to one exact radiationType through fetchItems(int,
	// String). It likewise needs at least one matching row.
	public MeasurementData getLastMeasurementByType(int pointID, String radiationType) {
		Cursor data = fetchItems(pointID, radiationType);
		data.moveToFirst();
		MeasurementData measurement = new MeasurementData();
		measurement.measurementID = data.getInt(data.getColumnIndex("measurementID"));
		measurement.pointID = data.getInt(data.getColumnIndex("pointID"));
		measurement.pointValue = data.getDouble(data.getColumnIndex("pointValue"));
		measurement.statisticalError = data.getFloat(data.getColumnIndex("statisticalError"));
		measurement.thresholdValue = data.getDouble(data.getColumnIndex("thresholdValue"));
		measurement.radiationType = data.getString(data.getColumnIndex("radiationType"));
		measurement.reliableInformation = data.getInt(data.getColumnIndex("reliableInformation"));
		measurement.deviceType = data.getString(data.getColumnIndex("deviceType"));
		measurement.serialNumber = data.getString(data.getColumnIndex("serialNumber"));
		measurement.textComment = data.getString(data.getColumnIndex("textComment"));
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			measurement.pointDateTime = dateFormatter.parse(data.getString(data.getColumnIndex("pointDateTime")));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		data.close();
		return measurement;
	}


	// Returns every measurement whose point belongs to the track, found by a subquery on
	// PointData.trackID, with the highest pointValue first. The int trackID is concatenated into
	// the SQL.
	public Cursor fetchItemsForTrack(int trackID)
	{
		Cursor dbCursor = database.rawQuery("SELECT * FROM" + " " + DATABASE_TABLE + " WHERE pointID in (SELECT pointID FROM PointData WHERE trackID = " + trackID + ")" + "ORDER BY pointValue DESC", null);
	    return dbCursor;
	} 
	
	// Same as fetchItemsForTrack, limited to radiationType gamma; the match uses LIKE, so ASCII
	// case is ignored.
	public Cursor fetchItemsForTrackGamma(int trackID)
	{
		String expr = " radiationType LIKE 'gamma'";
			Cursor dbCursor = database.rawQuery("SELECT * FROM" + " " + DATABASE_TABLE + " WHERE" + expr + " AND pointID in (SELECT pointID FROM PointData WHERE trackID = " + trackID + ")" + "ORDER BY pointValue DESC", null);
			return dbCursor;
		}

	// Same as fetchItemsForTrack, limited to radiationType beta, also matched with LIKE.
	public Cursor fetchItemsForTrackBeta(int trackID)
	{
		String expr = " radiationType LIKE 'beta'";
			Cursor dbCursor = database.rawQuery("SELECT * FROM" + " " + DATABASE_TABLE + " WHERE" + expr + " AND pointID in (SELECT pointID FROM PointData WHERE trackID = " + trackID + ")" + "ORDER BY pointValue DESC", null);
			return dbCursor;
		}

	
}
