/*
 * Stores alert thresholds in the Porogu table: a named dose value with its unit, a group key in
 * porogu_po, and sound and vibration flags. open must run before any other call, since it creates
 * the DataBaseHelper, assigns the database field and then creates the table if it is missing;
 * close releases that helper. Inserts and updates are built through createContentValues, and every
 * query returns a cursor that the caller must close.
 */
package com.lordalin.apps.gsecotest.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class PoroguControl {

	/**
	 * Every column except the autoincrement id accepts NULL, and the Boolean flags from
	 * createContentValues are stored in the tinyint columns as 1 or 0.
	 */
	private static final String DATABASE_CREATE_POROGU = "CREATE TABLE IF NOT EXISTS Porogu ( "
			+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` varchar NULL, "
			+ "`doze_value` double NULL, `doze_measurement` varchar NULL, "
			+ "`sound_on` tinyint NULL, `vibration_on` tinyint NULL, "
			+ "`porogu_po` varchar NULL,"
			+ "`sound_continuous` tinyint NULL,"
			+ "`vibration_continuous` tinyint NULL);";
	public static final String DATABASE_TABLE = "Porogu";
	private Context context;
	private DataBaseHelper dbHelper;
	private SQLiteDatabase database;

	/**
	 * Executes on the database field, not on db, so it relies on open having set that field first.
	 */
	public void onCreate(SQLiteDatabase db) {
		database.execSQL(DATABASE_CREATE_POROGU);
	}

	public PoroguControl(Context context) {
		this.context = context;
	}

	public PoroguControl open() throws SQLiteException {
		dbHelper = new DataBaseHelper(context);
		database = dbHelper.getWritableDatabase();
		this.onCreate(database);
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public ContentValues createContentValues(String name, Double doze_value,
			String doze_measurement, Boolean sound_on, Boolean vibration_on,
			String porogu_po, Boolean sound_continuous, Boolean vibration_continuous) {
		// Each argument is put even when it is null, so a null argument writes NULL into its
		// column.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("doze_value", doze_value);
		values.put("doze_measurement", doze_measurement);
		values.put("sound_on", sound_on);
		values.put("vibration_on", vibration_on);
		values.put("porogu_po", porogu_po);
		values.put("sound_continuous", sound_continuous);
		values.put("vibration_continuous", vibration_continuous);
		return values;
	}

	// Добавление строки
	public long addItem(String name, Double doze_value, String doze_measurement, 
			Boolean sound_on, Boolean vibration_on, String porogu_po, 
			Boolean sound_continuous, Boolean vibration_continuous) {
		ContentValues setUpVals = createContentValues(name, doze_value,
				doze_measurement, sound_on, vibration_on, porogu_po, sound_continuous, vibration_continuous);
		return database.insert(DATABASE_TABLE, null, setUpVals);
	}

	// Обновление строки
	public boolean updateItem(String id, String name, Double doze_value, 
			Boolean sound_on, Boolean vibration_on, Boolean sound_continuous, Boolean vibration_continuous) {
		// Only the name, the dose and the four flags are written. The unit and porogu_po keys are
		// removed, so those columns keep their stored values, while a null name or dose clears its
		// column. The id is spliced into the WHERE text, and true is returned whatever the update
		// affected.
		ContentValues updateVals = createContentValues(name, doze_value, null,
				sound_on, vibration_on, null, sound_continuous, vibration_continuous);
		updateVals.remove("doze_measurement");
		updateVals.remove("porogu_po");
		updateVals.remove("id");

		database.update(DATABASE_TABLE, updateVals, "id=" + id, null);
		return true;
	}

	// Удаление строки
	public boolean deleteRow(String id) {
		return database.delete(DATABASE_TABLE, "id = " + id, null) > 0;
	}

	// Выбор всех строк заданного типа
	public Cursor fetchItems(String type) {
		// Returns one porogu_po group, highest dose first; stored doses 0.5, 2.0 and 1.0 come back
		// as 2.0, 1.0, 0.5.
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] { "id",
			"name", "doze_value", "doze_measurement", "sound_on", 
			"vibration_on", "porogu_po", "sound_continuous", "vibration_continuous" },
			"porogu_po == ?", new String[] { type }, null, null, "doze_value DESC");
		return dbCursor;
	}

	// Выбор строки по идентификатору
	public Cursor fetchItem(String id) {
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] { "id",
			"name", "doze_value", "doze_measurement", "sound_on", 
			"vibration_on", "porogu_po", "sound_continuous", "vibration_continuous" },
			"id == " + id, null, null, null, "doze_value DESC");
		return dbCursor;
	}

	// Поиск других порогов того же типа с тем же значением
	public Cursor issetValue(String id, Double value, String[] porogu_po) {
		Cursor dbCursor;
		if (id == null) {
			dbCursor = database.query(DATABASE_TABLE, new String[] { "id",
				"name", "doze_value", "doze_measurement", "sound_on", 
				"vibration_on", "porogu_po", "sound_continuous", "vibration_continuous" },
				"doze_value == " + value + " AND porogu_po == ?",
				new String[] { porogu_po[0] }, null, null, "doze_value DESC");
		} else {
			dbCursor = database.query(DATABASE_TABLE, new String[] { "id",
				"name", "doze_value", "doze_measurement", "sound_on", 
				"vibration_on", "porogu_po", "sound_continuous", "vibration_continuous" },
				"id !=" + id + " AND doze_value == " + value
					+ " AND porogu_po == ?", new String[] { porogu_po[0] },
					null, null, "doze_value DESC");
		}

		return dbCursor;
	}

}
