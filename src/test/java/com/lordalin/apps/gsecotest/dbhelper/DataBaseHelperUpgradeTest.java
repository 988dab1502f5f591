package com.lordalin.apps.gsecotest.dbhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An old database is made by hand with the schema that onUpgrade implies for its version, then
 * opened through the helper.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperUpgradeTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * The column list is left open, so each test can append its own columns and the closing
	 * parenthesis.
	 */
	private static final String OLD_POROGU = "CREATE TABLE Porogu (`id` INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "`name` varchar NULL, `doze_value` double NULL, `doze_measurement` varchar NULL, "
			+ "`sound_on` tinyint NULL, `vibration_on` tinyint NULL, `porogu_po` varchar NULL";
	private static final List<String> NEW_POINT_COLUMNS =
			Arrays.asList("trackID", "numberOnTrack", "recordType", "recordParam");

	private void makeOldDatabase(int version, String... statements) {
		// The helper's own DATABASE_NAME is used so that the helper opens this hand-made file.
		SQLiteDatabase old = ctx.openOrCreateDatabase(DataBaseHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
		for (String sql : statements) {
			old.execSQL(sql);
		}
		// setVersion writes user_version, which the helper compares with its own version to choose
		// the onUpgrade path.
		old.setVersion(version);
		old.close();
	}

	private static List<String> columns(SQLiteDatabase db, String table) {
		List<String> names = new ArrayList<String>();
		// table_info returns one row per column, with the column name in "name".
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return names;
	}

	@Test
	public void fromVersion1AddsTheContinuousAlertAndTrackPointColumnsKeepingRows() {
		makeOldDatabase(1, OLD_POROGU + ");",
				"CREATE TABLE PointData (coordsLatitude double(255,0) NULL, coordsLongitude double(255,0) NULL, "
						+ "pointID int(255) NOT NULL, pointName varchar(255) NOT NULL, textComment varchar(255) NULL);",
				"INSERT INTO PointData (pointID, pointName) VALUES (1, 'Well');");

		DataBaseHelper helper = new DataBaseHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Version 3 shows that the upgrade ran all the way to the current schema.
		assertEquals(3, db.getVersion());
		assertTrue(columns(db, "Porogu").containsAll(Arrays.asList("sound_continuous", "vibration_continuous")));
		assertTrue(columns(db, "PointData").containsAll(NEW_POINT_COLUMNS));
		// The pre-existing row reads back with NULL in the added trackID column, which proves the
		// upgrade kept it.
		Cursor c = db.rawQuery("SELECT pointName FROM PointData WHERE trackID IS NULL", null);
		assertTrue(c.moveToFirst());
		assertEquals("Well", c.getString(0));
		c.close();
		helper.close();
	}

	@Test
	public void fromVersion2WithoutPointDataCreatesItWhole() {
		// A version-2 file has the continuous-alert columns but no PointData table, so the upgrade
		// must create that table with all its columns.
		makeOldDatabase(2, OLD_POROGU + ", `sound_continuous` tinyint NULL, `vibration_continuous` tinyint NULL);");

		DataBaseHelper helper = new DataBaseHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		assertEquals(3, db.getVersion());
		List<String> point = columns(db, "PointData");
		assertTrue(point.containsAll(NEW_POINT_COLUMNS));
		assertTrue(point.containsAll(Arrays.asList("coordsLatitude", "coordsLongitude", "pointID", "pointName", "textComment")));
		helper.close();
	}
}
