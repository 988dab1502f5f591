/*
 * Keeps session records in the Session table: start and end times stored as text, a name and a
 * comment, keyed by sessionID. After open creates the table if needed, callers insert and update
 * rows and fetch cursors by id, id list, name or time period. The current session, whose id comes
 * from SettingsSupport, is included in listings even while its endDateTime is still NULL.
 * getSummaryDose combines this table with DoseDataControl by summing the accumulated dose of each
 * session that overlaps a period.
 */
package com.lordalin.apps.gsecotest.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lordalin.apps.gsecotest.SettingsSupport;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SessionControl {

	/**
	 * No primary key is declared and sessionID is not unique, so updates and deletes by sessionID
	 * act on every row that carries it.
	 */
	private static final String DATABASE_CREATE_SESSION =
			"CREATE  TABLE IF NOT EXISTS Session "
			+ "(endDateTime date NULL, sessionID int(255) NOT NULL, "
			+ "sessionName varchar(255) NULL, "
			+ "startDateTime date NOT NULL, "
			+ "textComment varchar(255) NULL);";
    
	private static final String DATABASE_TABLE = "Session";
	private Context context;
	private DataBaseHelper dbHelper;
	private SQLiteDatabase database;

	public void onCreate(SQLiteDatabase db) {
		database.execSQL(DATABASE_CREATE_SESSION);
	}

	public SessionControl(Context context) {
		this.context = context;
	}

	public SessionControl open() throws SQLiteException {
		dbHelper = new DataBaseHelper(context);
		database = dbHelper.getWritableDatabase();
		this.onCreate(database);
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public ContentValues createContentValues(String endDateTime,
			Integer sessionID, String sessionName, String startDateTime,
			String textComment) {
		ContentValues values = new ContentValues();
		values.put("endDateTime", endDateTime);
		values.put("sessionID", sessionID);
		values.put("sessionName", sessionName);
		values.put("startDateTime", startDateTime);
		values.put("textComment", textComment);
		return values;
	}

    /**
     * Добавление строки
     */
	public long addItem(String endDateTime, Integer sessionID,
			String sessionName, String startDateTime, String textComment) {
		ContentValues setUpVals = createContentValues(endDateTime, sessionID,
				sessionName, startDateTime, textComment);
		return database.insert(DATABASE_TABLE, null, setUpVals);
	}

    /**
     * Обновление строки
     */
	public boolean updateItem( Integer sessionID,
			String endDateTime, String sessionName, String textComment) {
		// The id and start time keys are removed after building, so only the end time, name and
		// comment are rewritten, and null arguments among those are written as NULL. True is
		// returned whatever the update affected.
		ContentValues updateVals = createContentValues(endDateTime, sessionID,
				sessionName, null, textComment);
		updateVals.remove("sessionID");
		updateVals.remove("startDateTime");
        database.update(DATABASE_TABLE, updateVals, "sessionID=" + sessionID, null);
		return true;
	}

    /**
     * Удаление строки
     */
	public void deleteItem(int sessionID) {
		database.delete(DATABASE_TABLE, "sessionID=" + sessionID, null);
	}
	
    /**
     * Выбор всех строк
     */
	public Cursor fetchItems() {
		// Lists finished sessions, meaning those with an end time, plus the current one, newest
		// start first.
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {
                "endDateTime", "sessionID", "sessionName", "startDateTime",
                "textComment"},
				"endDateTime NOT NULL OR  sessionID == ?",
                new String[]{Integer.toString(SettingsSupport.getSessionID(context))},
                null, null, "startDateTime DESC");
		return dbCursor;
	}
	
    /**
     * Выбор строки по идентификатору
     */
	public Cursor fetchItems(int sessionID) {
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {
                "endDateTime", "sessionID", "sessionName", "startDateTime",
                "textComment"}, "sessionID == " + sessionID,
                null, null, null, "startDateTime DESC");
		return dbCursor;
	}
    /**
     * Выбор строк по списку идентификаторов
     */
	public Cursor fetchItems(int[] sessionsID) {
		// Joins the ids with ", ", so {4, 7} gives "sessionID in ( 4, 7)".
		String params = "";
		for (int i=0; i<sessionsID.length; i++) {
			if (params.length() != 0) {
				params += ", ";
			}
			params += Integer.toString(sessionsID[i]);
		}
		Cursor dbCursor = database.query(DATABASE_TABLE, new String[] {
                "endDateTime", "sessionID", "sessionName", "startDateTime",
                "textComment"}, "sessionID in ( "+params+")",
                null, null, null, "startDateTime DESC");
		return dbCursor;
	}
    /**
     * Выбор строк, начатых за период
     */
	public Cursor fetchItems(Date startDate, Date endDate, int currentSessionID) {
		// Times are compared as text. This zero-padded, fixed-width pattern sorts in time order,
		// so the comparisons follow chronology as long as stored values use the same pattern. Both
		// bounds are inclusive, and open sessions other than currentSessionID are left out.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		Cursor dbCursor = database.query(
                DATABASE_TABLE, new String[]{
                "endDateTime", "sessionID", "sessionName", "startDateTime",
                "textComment"},
                "startDateTime >= ?  AND startDateTime <= ? AND (endDateTime NOT NULL OR sessionID == ?)",
                new String[]{
				dateFormatter.format(startDate), dateFormatter.format(endDate), Integer.toString(currentSessionID)},
                null, null, "startDateTime DESC");
		return dbCursor;
	}
    /**
     * Выбор строк, пересекающихся с периодом
     */
	public Cursor fetchItems(Date startDate, Date endDate) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		// A finished session is kept when it starts or ends at or after startDate and starts or
		// ends at or before endDate. A session from 09:00 to 11:00 and a period from 10:00 to
		// 12:00 pass on end >= 10:00 and start <= 12:00, while a session from 07:00 to 08:00 fails
		// the first test. The current session is kept if it began by endDate.
		Cursor dbCursor = database.query(
                DATABASE_TABLE, new String[]{"endDateTime", "sessionID",
				"sessionName", "startDateTime", "textComment"},
                "(((startDateTime >= ? OR endDateTime >= ?) AND (startDateTime <= ? OR endDateTime <= ?)) AND (endDateTime NOT NULL)) "
                     +"OR (startDateTime <= ? AND sessionID == ?)",
				new String[]{ dateFormatter.format(startDate), dateFormatter.format(startDate),
                        dateFormatter.format(endDate), dateFormatter.format(endDate),
                        dateFormatter.format(endDate), Integer.toString(SettingsSupport.getSessionID(context))
                        },
				null, null, "startDateTime DESC");
		return dbCursor;
	}

	public Cursor fetchItems(String name) {
        int id;
        // A non-numeric name gets id -1, so it matches by name only unless a row has sessionID -1.
        // The name "12" matches names containing 12 and also session 12.
        try {
            id = Integer.parseInt(name);
        } catch (NumberFormatException e) {
            id = -1;
        }
		Cursor dbCursor = database.query(
                DATABASE_TABLE, new String[]{ "endDateTime", "sessionID",
                "sessionName", "startDateTime", "textComment"},
                "sessionName LIKE ? OR  sessionID == ?",
                new String[]{"%" + name + "%", Integer.toString(id)}, null, null,
                "startDateTime DESC");
		return dbCursor;
	}

	public int[] getSessionsIDByName(String name){
        Cursor sessions = this.fetchItems(name);
        sessions.moveToFirst();
        int[] idArray;
        // No match yields null rather than an empty array. Each id is stored at its cursor
        // position, so the array keeps the newest-first order.
        if (sessions.getCount() == 0){
            idArray = null;
        } else {
            idArray = new int[sessions.getCount()];
            sessions.moveToFirst();
            while (!sessions.isAfterLast()) {
                idArray[sessions.getPosition()] = sessions.getInt(
                        sessions.getColumnIndex("sessionID")
                );
                sessions.moveToNext();
            }
        }
        sessions.close();
        return idArray;
    }

    public double getSummaryDose(Date startDate, Date endDate) {
        Cursor data = fetchItems(startDate, endDate);
		// getAccumulatedDose receives only a session id, so each overlapping session adds its
		// figure regardless of the period bounds. When no sessions overlap, the sum is 0.
		DoseDataControl doseController = new DoseDataControl(context);
		doseController.open();
        double sum = 0;
        data.moveToFirst();
        while (!data.isAfterLast()) {
            sum += doseController.getAccumulatedDose(data.getInt(data.getColumnIndex("sessionID")));
            data.moveToNext();
        }
        data.close();
        doseController.close();
        return sum;
    }
}
