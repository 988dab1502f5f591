/*
 * Robolectric tests of the saving screens reached from the indicator's menu. connect enables GPS,
 * starts the app, connects the meter with fixed readings and a fix, and sets the shared main and
 * meter fields. Each later screen is built by open from the intent its caller last started.
 * returnTo passes a finished screen's result back to its caller. row, click, comment and save act
 * on list rows and the save menu item, refusal reads and closes an alert, and rows flattens cursor
 * columns into one string for comparison. Many steps call AppHost.idle so that posted work runs
 * before the next check.
 */
package com.lordalin.apps.gsecotest.dbrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.AppHost;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.DoseDataControl;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementControl;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.dbhelper.SessionControl;
import com.lordalin.apps.gsecotest.dbview.TableHelper;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import meter.MeterStandIn;

/**
 * Saving from the indicator's menu with the meter stand-in connected and a GPS fix: each screen is
 * built from the intent the screen before it started, results go back as the app joins them, and
 * the rows are read back from the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordFromIndicatorTest {
	/**
	 * Set by connect; the last test does not call connect and does not use this field.
	 */
	private LordalinActivity main;
	private MeterStandIn meter;

	/** Starts the app with GPS on, connects the meter and waits for its reading and the fix. */
	private void connect(String family) throws Exception {
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the app starts, so the app finds GPS on at start.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main = AppHost.start();
		// The serial 1234567 is what the saved rows later hold in serialNumber.
		meter = AppHost.connect(main, family, 1234567);
		meter.setValue(0.25f);
		meter.setStatisticalError(12);
		// 2500 reaches the app as 2.5 mSv, the doseValue that later tests wait for.
		meter.setDose(2500);
		// 3725 s is 1 h 2 min 5 s, shown on the dose screen as "1:2:5".
		meter.setDoseTime(3725);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.45);
		fix.setLongitude(30.52);
		fix.setTime(System.currentTimeMillis());
		shadowOf(gps).simulateLocation(fix);
		ReceivedInfo info = ReceivedInfo.getInstance();
		// Waits until both the meter's value and the GPS latitude have reached ReceivedInfo, so
		// the screens read real data.
		AppHost.waitFor(() -> info.pointValue == 0.25 && info.coordsLatitude == 50.45 ? Boolean.TRUE : null);
	}

	private void menu(int button) {
		// The menu button opens the menu, and idling lets it appear before its button is clicked.
		main.findViewById(R.id.menu_button).performClick();
		AppHost.idle(500);
		main.findViewById(button).performClick();
		AppHost.idle(500);
	}

	/** Builds the activity that the given one started last. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the shadow's queue, so two calls return
		// two different starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T started = Robolectric.buildActivity(cls, intent).setup().get();
		AppHost.idle(300);
		return started;
	}

	/** Hands a finished activity's result to the one that started it. */
	private static void returnTo(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		// The finished screen's own intent stands for the request, and its result code and data
		// come from its shadow.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		AppHost.idle(300);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	private static TableHelper.ViewHolder row(Activity a, int position) {
		ListView list = list(a);
		list.setSelection(position);
		AppHost.idle(100);
		// A ListView holds child views only for visible rows, so the position is scrolled into
		// view and then offset by the first visible position.
		return (TableHelper.ViewHolder) list.getChildAt(position - list.getFirstVisiblePosition()).getTag();
	}

	private static void click(Activity a, int position) {
		ListView list = list(a);
		// The position is also passed as the row id, and the row view is null.
		list.performItemClick(null, position, position);
		AppHost.idle(300);
	}

	/** Opens the comment row, types the text and goes back, as the user does. */
	private static void comment(Activity a, int position, String text) {
		click(a, position);
		TextCommentActivity editor = open(a, TextCommentActivity.class);
		((EditText) editor.findViewById(R.id.text_field)).setText(text);
		// Back is how the editor returns its text as the result.
		editor.onBackPressed();
		returnTo(a, editor);
	}

	private static void save(Activity a) {
		// Calls the options handler with a menu item carrying save_item, instead of tapping the
		// action bar.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.save_item));
		AppHost.idle(300);
	}

	/** The refusal's title, after which the dialog is closed with OK. */
	private static String refusal() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The title of the latest alert is the refusal reason; pressing OK then closes it.
		String title = shadowOf(dialog).getTitle().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return title;
	}

	/** The named columns of each row: "|" between columns, "\n" after a row. */
	private static String rows(Cursor c, String... columns) {
		StringBuilder s = new StringBuilder();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			for (int i = 0; i < columns.length; i++) {
				// getString returns numbers as text, so 0.25, 12 and a stored true of 1 compare as
				// strings.
				s.append(c.getString(c.getColumnIndex(columns[i]))).append(i < columns.length - 1 ? "|" : "\n");
			}
		}
		c.close();
		return s.toString();
	}

	private static String now() {
		return time(System.currentTimeMillis());
	}

	private static String time(long millis) {
		// This is the app's stored time format; its fixed-width fields run from most to least
		// significant, so string order matches time order.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(millis));
	}

	private static void assertBetween(String from, String to, String time) {
		assertTrue(time, from.compareTo(time) <= 0 && time.compareTo(to) <= 0);
	}

	private void addPoint(int id, String name, Integer trackID) {
		PointDataControl points = new PointDataControl(main).open();
		// The 1.5 / 2.5 place and the "old" comment set these points apart from rows saved by the
		// screens.
		points.addItem(1.5, 2.5, id, name, "old", null, null, trackID, trackID, null, null);
		points.close();
	}

	@Test
	public void newPointIsSavedWithItsCommentsOnceItsNameIsGivenAndFree() throws Exception {
		connect("TERRA");
		addPoint(7, "Well", null);
		String from = now();
		menu(R.id.menu_button_save_der);
		RecordPointActivity record = open(main, RecordPointActivity.class);
		assertEquals("0.25", row(record, 0).mainValueText.getText().toString());
		// Row 2 shows the meter's statistical error followed by " %".
		assertEquals("12 %", row(record, 2).mainValueText.getText().toString());
		record.findViewById(R.id.create_new_point_button).performClick();
		CreateNewPointActivity create = open(record, CreateNewPointActivity.class);
		comment(create, 1, "By the oak");
		comment(create, 7, "Dry");
		// The list row shortens the comment, while the full text is what gets stored.
		assertEquals("By the...", row(create, 1).mainValueText.getText().toString());

		save(create);
		// An empty name is refused with its own message.
		assertEquals(create.getString(R.string.name_empty_error), refusal());
		row(create, 0).textField.setText("Well");
		save(create);
		// A name another point already has is refused, and the screen stays open.
		assertEquals(create.getString(R.string.name_already_exists_error, "Well"), refusal());
		assertFalse(create.isFinishing());
		row(create, 0).textField.setText("Spring");
		save(create);
		returnTo(record, create);
		// The point screen finishes once the new point's result reaches it.
		assertTrue(record.isFinishing());

		PointDataControl points = new PointDataControl(main).open();
		assertEquals("Spring|50.45|30.52|By the oak\nWell|1.5|2.5|old\n",
				rows(points.fetchItems(0, null), "pointName", "coordsLatitude", "coordsLongitude", "textComment"));
		Cursor spring = points.fetchItems(2, new String[] {"Spring"});
		spring.moveToFirst();
		// The new point's ID is read back from the row found by name.
		int pointID = spring.getInt(spring.getColumnIndex("pointID"));
		spring.close();
		points.close();
		MeasurementControl measurements = new MeasurementControl(main).open();
		Cursor m = measurements.fetchItems(pointID);
		// The measurement carries the meter's value, error and serial, the fix, a reliability flag
		// of 1, and the comment typed on row 7.
		assertEquals("0.25|gamma|12|TERRA|1234567|1|50.45|30.52|Dry\n", rows(m, "pointValue", "radiationType",
				"statisticalError", "deviceType", "serialNumber", "reliableInformation", "coordsLatitude",
				"coordsLongitude", "textComment"));
		m = measurements.fetchItems(pointID);
		m.moveToFirst();
		assertBetween(from, now(), m.getString(m.getColumnIndex("pointDateTime")));
		m.close();
		measurements.close();
	}

	/** The list rows' names, "|" between them. */
	private static String names(Activity a) {
		ListView list = list(a);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// getChildCount counts only rows that are laid out, which is all of them for short
			// lists.
			s.append(i > 0 ? "|" : "").append(((TableHelper.ViewHolder) list.getChildAt(i).getTag()).mainText.getText());
		}
		return s.toString();
	}

	@Test
	public void measurementIsAddedToAPointFoundByPartOfItsNameOrByItsId() throws Exception {
		connect("TERRA");
		addPoint(11, "Old mill", null);
		addPoint(12, "Mill pond", null);
		addPoint(13, "Track mill", 5);
		addPoint(14, "Spring", null);
		menu(R.id.menu_button_save_der);
		RecordPointActivity record = open(main, RecordPointActivity.class);
		record.findViewById(R.id.add_to_exist_button).performClick();
		ChoicePointActivity choice = open(record, ChoicePointActivity.class);
		// The point on a track is left out of the choice list.
		assertEquals("Mill pond|Old mill|Spring", names(choice));

		// The search icon in the action bar opens the search field.
		choice.getWindow().getDecorView().findViewById(R.id.search_item).performClick();
		AppHost.idle(300);
		EditText search = (EditText) choice.getWindow().getDecorView().findViewById(R.id.search_field);
		// "14" matches Spring's ID, and no name contains it.
		search.setText("14");
		AppHost.idle(300);
		assertEquals("Spring", names(choice));
		search.setText("mill");
		AppHost.idle(300);
		// The match ignores case and leaves out the point on a track.
		assertEquals("Mill pond|Old mill", names(choice));
		// Position 1 of the filtered list is Old mill.
		click(choice, 1);
		CreateNewPointActivity create = open(choice, CreateNewPointActivity.class);
		assertEquals("Old mill", row(create, 0).textField.getText().toString());
		save(create);
		returnTo(choice, create);
		// The results go back in order: the point screen to the choice screen, then the choice
		// screen to the record screen.
		returnTo(record, choice);
		assertTrue(record.isFinishing());

		MeasurementControl measurements = new MeasurementControl(main).open();
		// The point's own place is kept for its measurement.
		assertEquals("0.25|gamma|12|TERRA|1.5|2.5\n", rows(measurements.fetchItems(11), "pointValue",
				"radiationType", "statisticalError", "deviceType", "coordsLatitude", "coordsLongitude"));
		measurements.close();
		PointDataControl points = new PointDataControl(main).open();
		// Adding to an existing point creates no new point.
		assertEquals("Mill pond\nOld mill\nSpring\nTrack mill\n", rows(points.fetchItems(0, null), "pointName"));
		points.close();
	}

	@Test
	public void doseIsSavedInTheCurrentSessionAndRefusedInBeta() throws Exception {
		connect("TERRA");
		AppHost.waitFor(() -> ReceivedInfo.getInstance().doseValue == 2.5 ? Boolean.TRUE : null);
		String from = now();
		menu(R.id.menu_button_save_dose);
		RecordDoseActivity record = open(main, RecordDoseActivity.class);
		assertEquals("2.500 mSv", row(record, 0).mainValueText.getText().toString());
		// 3725 s is shown as hours:minutes:seconds without padding.
		assertEquals("1:2:5", row(record, 1).mainValueText.getText().toString());
		comment(record, 3, "Cellar");
		save(record);
		assertTrue(record.isFinishing());

		// The session that is open now is the one under which the dose was saved.
		int session = SettingsSupport.getSessionID(main);
		DoseDataControl doses = new DoseDataControl(main).open();
		Cursor c = doses.fetchItemsForSessionID(session);
		assertEquals("2.5|3725|TERRA|1234567|50.45|30.52|Cellar\n", rows(c, "doseValue", "doseAccumulationTime",
				"deviceType", "serialNumber", "coordsLatitude", "coordsLongitude", "textComment"));
		c = doses.fetchItemsForSessionID(session);
		c.moveToFirst();
		assertBetween(from, now(), c.getString(c.getColumnIndex("doseDateTime")));
		c.close();

		meter.setBeta(true);
		TextView thresholdLabel = (TextView) main.findViewById(R.id.derThresholdLabel);
		String beta = main.getString(R.string.threshold_in_beta);
		// Switching the meter to beta changes the threshold label, which shows the app has seen
		// the switch.
		AppHost.waitFor(() -> thresholdLabel.getText().toString().equals(beta) ? Boolean.TRUE : null);
		assertRefused(R.string.menu_cant_record_dose);
		// The refused save left the single earlier dose row as the only one.
		assertEquals(1, doses.fetchItems().getCount());
		doses.close();
	}

	/** Save dose says why it can't and starts nothing. */
	private void assertRefused(int reason) {
		// peekNextStartedActivity leaves the queue unchanged, so an identical result afterwards
		// means the menu started nothing.
		Intent last = shadowOf(main).peekNextStartedActivity();
		menu(R.id.menu_button_save_dose);
		assertEquals(main.getString(reason), ShadowToast.getTextOfLatestToast());
		assertSame(last, shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void storaDeviceSaysItRecordsNoDose() throws Exception {
		connect("STORA");
		// With this device family, the refusal gives its own reason.
		assertRefused(R.string.menu_cant_record_dose_stora);
	}

	@Test
	public void sessionIsClosedWithItsNameAndCommentAndANewOneStarted() throws Exception {
		connect("TERRA");
		AppHost.waitFor(() -> ReceivedInfo.getInstance().doseValue == 2.5 ? Boolean.TRUE : null);
		int session = SettingsSupport.getSessionID(main);
		DoseDataControl doses = new DoseDataControl(main).open();
		// A dose saved earlier in this session, as RecordDoseActivity does.
		doses.addItem(50.45, 30.52, "TERRA", 600, time(System.currentTimeMillis() - 60000), 31, 1.5, "1234567", session, "", 0.0);
		doses.close();
		String from = now();
		menu(R.id.menu_button_reset_dose);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Resetting the dose asks for confirmation first, and OK opens the session screen.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(300);
		RecordSessionActivity record = open(main, RecordSessionActivity.class);
		// The session screen shows the dose stored so far, 1.5.
		assertEquals("1.500 mSv", row(record, 0).mainValueText.getText().toString());

		click(record, 6);
		SessionHistoryFragmentContainer history = open(record, SessionHistoryFragmentContainer.class);
		assertEquals("1.500 mSv", row(history, 0).mainText.getText().toString());
		// The history lists the single stored dose.
		assertEquals(1, list(history).getAdapter().getCount());

		row(record, 4).textField.setText("Garden");
		comment(record, 5, "Windy");
		save(record);
		assertTrue(record.isFinishing());

		int next = SettingsSupport.getSessionID(main);
		assertNotEquals(0, next);
		// Saving closed the old session and opened a new one with a different ID.
		assertNotEquals(session, next);
		SessionControl sessions = new SessionControl(main).open();
		Cursor c = sessions.fetchItems(session);
		c.moveToFirst();
		assertEquals("Garden", c.getString(c.getColumnIndex("sessionName")));
		assertEquals("Windy", c.getString(c.getColumnIndex("textComment")));
		assertBetween(from, now(), c.getString(c.getColumnIndex("endDateTime")));
		c.close();
		c = sessions.fetchItems(next);
		c.moveToFirst();
		assertBetween(from, now(), c.getString(c.getColumnIndex("startDateTime")));
		// The new session has a start time and no end time.
		assertNull(c.getString(c.getColumnIndex("endDateTime")));
		c.close();
		sessions.close();
		// Closing the session saved the meter's last dose in it.
		doses = new DoseDataControl(main).open();
		// The session's doses are listed newest first, with 2.5 saved at closing ahead of the
		// earlier 1.5.
		assertEquals("2.5\n1.5\n", rows(doses.fetchItemsForSessionID(session), "doseValue"));
		doses.close();
	}

	@Test
	public void recordPointRowsAreLaidOutAgainAfterTheirDataChange() {
		Intent reading = new Intent(RuntimeEnvironment.getApplication(), RecordPointActivity.class);
		reading.putExtra("pointValue", 0.25);
		reading.putExtra("radiationType", "beta");
		// Built straight from an intent with a beta reading, with no meter or main screen
		// involved.
		RecordPointActivity record = Robolectric.buildActivity(RecordPointActivity.class, reading).setup().get();
		AppHost.idle(300);

		((BaseAdapter) list(record).getAdapter()).notifyDataSetChanged();
		AppHost.idle(300);
		// After the relayout, the beta value shows three decimals.
		assertEquals("0.250", row(record, 0).mainValueText.getText().toString());
		// The relayout still produces three rows.
		assertEquals(3, list(record).getChildCount());
	}
}
