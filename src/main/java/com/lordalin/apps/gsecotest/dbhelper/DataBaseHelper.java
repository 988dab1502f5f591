/*
 * Opens the app's SQLite database at schema version 3 and upgrades older copies in place by adding
 * columns. onCreate builds nothing, so the tables are expected to exist already. A static helper
 * removes the database file from a fixed path.
 */
package com.lordalin.apps.gsecotest.dbhelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old number on the next
	 * open.
	 */
	private static final int SCHEMA_VERSION = 3;
	private static final int VERSION_LAUNCH = 1; 
    public static final String DATABASE_NAME = "lordalin.db";
    public static final String DATABASE_PATH = "/data/data/com.lordalin.apps.gsecotest/databases/";
    public static final String DATABASE_CURRENT_PATH = "/data/com.lordalin.apps.gsecotest/databases/";
	public static final String DATABASE_BACKUP_FOLDER = "/GS Lordalin/"; 

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, SCHEMA_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DatabaseHelper",	"onUpgrade() from " + oldVersion + " to " + newVersion);

		// The cases have no break, so each version runs every later step: a version 1 database
		// gets the Porogu sound and vibration columns and then the PointData changes, while
		// version 2 gets only the PointData changes.
		switch (oldVersion) {
		case VERSION_LAUNCH:
			db.execSQL("ALTER TABLE Porogu ADD COLUMN sound_continuous tinyint NULL;");
			db.execSQL("ALTER TABLE Porogu ADD COLUMN vibration_continuous tinyint NULL;");
		case VERSION_LAUNCH + 1:
			// PointData may be missing from older databases, so it is either extended with the
			// track and record columns or created with them already present.
			if (isTableExists(db, "PointData")) {
				db.execSQL("ALTER TABLE PointData ADD COLUMN trackID int(255) NULL;");
				db.execSQL("ALTER TABLE PointData ADD COLUMN numberOnTrack int(255) NULL;");
				db.execSQL("ALTER TABLE PointData ADD COLUMN recordType varchar(255) NULL;");
				db.execSQL("ALTER TABLE PointData ADD COLUMN recordParam varchar(255) NULL;");
			} else {
				db.execSQL("CREATE  TABLE IF NOT EXISTS PointData (coordsLatitude double(255,0)  NULL, coordsLongitude double(255,0)  NULL, pointID  int(255) NOT NULL, pointName varchar(255) NOT NULL, textComment varchar(255) NULL, trackID int(255) NULL, numberOnTrack int(255) NULL, recordType varchar(255) NULL,recordParam varchar(255) NULL);");
			}
		}
		
		// At this point the database is up to date.
	}

	private boolean isTableExists(SQLiteDatabase db, String tableName) {
	    boolean isExist = false;
	    if (tableName != null && db != null && db.isOpen()) {
	        // Counts sqlite_master rows of type table with this name; the method returns false if
	        // an argument is null or the database is closed.
	        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName});
	        if (cursor.moveToFirst()) {
	            int count = cursor.getInt(0);
	            cursor.close();
	            isExist = (count > 0);
	        }
	    }
	    return isExist;
	}
	
	public static void deleteDatabase() {		
		File fCurrent = new File(DATABASE_PATH, DATABASE_NAME);		

		// File.delete returns false instead of throwing, so a failure is only logged.
		if (!fCurrent.delete()) {
			Log.e("DataBaseHelper", "Failed to delete database.");
		}
	}
}
