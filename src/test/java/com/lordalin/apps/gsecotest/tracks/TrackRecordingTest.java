/*
 * Each test starts the app, connects the meter and waits for a first reading of 0.125, then drives
 * recording through the action bar item, the no-fix warning and the track name dialog. GPS fixes
 * are pushed through the shadow location manager and main-looper work is run with AppHost.idle, so
 * recorder timing is set by the test. Results are read straight from the PointData, Measurement
 * and TrackData tables and turned into pipe-joined strings, which the asserts compare whole.
 */
package com.lordalin.apps.gsecotest.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.AppHost;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.DataBaseHelper;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;
import com.lordalin.apps.gsecotest.dbrecord.CreateNewTrackPointActivity;
import com.lordalin.apps.gsecotest.dbrecord.TextCommentActivity;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.views.TrackNameDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import meter.MeterStandIn;

/**
 * Track recording as a user runs it: the app started, the meter connected, GPS fixes from the
 * location manager, the Record track button in the action bar. The recorders run on the main
 * looper, so their time is the looper's clock (AppHost.idle); readings come in on the app's own
 * threads, and waiting for them leaves that clock standing.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {
	/**
	 * The main activity started for the current test.
	 */
	private LordalinActivity app;
	/**
	 * The meter connected in setup; reading changes its value.
	 */
	private MeterStandIn meter;
	/**
	 * Shared received-data holder whose pointValue shows the last reading the app took in.
	 */
	private ReceivedInfo info;

	@Before
	public void startAppWithMeter() throws Exception {
		app = AppHost.start();
		meter = AppHost.connect(app, "TERRA", 1234567);
		info = ReceivedInfo.getInstance();
		// Waiting for this first reading means every test starts with 0.125 as the current value.
		reading(0.125f);
	}

	/** The meter's new reading, once the app's polling has brought it in (within 10 s). */
	private void reading(float value) throws InterruptedException {
		meter.setValue(value);
		// Up to 500 sleeps of 20 ms, 10 s in all; the float is compared exactly because the same
		// float is set and read back.
		for (int i = 0; i < 500 && info.pointValue != value; i++) {
			Thread.sleep(20);
		}
		assertEquals(value, info.pointValue, 0);
	}

	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Both time stamps are set to now so the fix reads as current.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Runs the posted main-looper work so the app's listener receives the fix.
		AppHost.idle(0);
	}

	private static void idleUntil(long uptime) {
		// Turns an absolute uptime into an idle span, e.g. at uptime 1200 idleUntil(6199) idles
		// 4999 ms.
		AppHost.idle(uptime - SystemClock.uptimeMillis());
	}

	private void tapRecordTrack() {
		// The same item starts a recording and, while one runs, stops it.
		app.findViewById(R.id.track_rec_menu_item).performClick();
		AppHost.idle(0);
	}

	private String menuTitle() {
		return ((TextView) app.findViewById(R.id.track_rec_menu_item)).getText().toString();
	}

	private AlertDialog nameDialog() {
		TrackNameDialogFragment f = (TrackNameDialogFragment) app.getSupportFragmentManager()
				.findFragmentByTag("track_name_dialog");
		// Null when the name dialog has not been shown, which the cancel test relies on.
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppHost.idle(0);
	}

	/** Record track, the name typed, OK; returns the looper's clock at the press of OK. */
	private long recordTrack(String name) {
		tapRecordTrack();
		AlertDialog dialog = nameDialog();
		((EditText) dialog.findViewById(R.id.track_name_edit)).setText(name);
		// Read before OK, since pressing it is what starts the recorders.
		long pressed = SystemClock.uptimeMillis();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		return pressed;
	}

	/** The rows' columns joined by "|", numbers as doubles; where takes the track id as its parameter. */
	private List<String> rows(String table, String where, int trackID, String order, String... columns) {
		DataBaseHelper helper = new DataBaseHelper(app);
		// The where clause holds at most one ?, bound to the track id; a null where reads every
		// row and ignores trackID.
		Cursor c = helper.getReadableDatabase().query(table, columns, where,
				where == null ? null : new String[] {String.valueOf(trackID)}, null, null, order);
		List<String> rows = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				row.append(i == 0 ? "" : "|")
						.append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(c.getDouble(i)) : c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		helper.close();
		return rows;
	}

	private List<String> points(int trackID, String... columns) {
		// Points of one track in the order they were numbered on it.
		return rows("PointData", "trackID = ?", trackID, "numberOnTrack", columns);
	}

	private List<String> points(int trackID) {
		// Default columns: point name, number on track, record type and its parameter.
		return points(trackID, "pointName", "numberOnTrack", "recordType", "recordParam");
	}

	/** Highest reading first. */
	private List<String> measurements(int trackID, String... columns) {
		// Measurements reach a track only through their points, hence the subquery on PointData.
		return rows("Measurement", "pointID IN (SELECT pointID FROM PointData WHERE trackID = ?)", trackID,
				"pointValue DESC", columns);
	}

	private List<String> track(int trackID, String... columns) {
		return rows("TrackData", "trackID = ?", trackID, null, columns);
	}

	@Test
	public void aReadingOnABandLimitTakesTheBandItStarts() {
		// A value equal to a limit falls in the band that begins there: 100.0 for gamma and 1 for
		// beta both give band 3.
		assertEquals(3, TrackManager.getInstance().getValueRange(100.0, "gamma"));
		assertEquals(3, TrackManager.getInstance().getValueRange(1, "beta"));
	}

	@Test
	public void recordTrackWithAFixStartsATrackWithTheAutomaticSettings() throws Exception {
		// 3725 s is 1 h 2 min 5 s, stored on the track as 01:02:05.
		SettingsSupport.setAutoSaveTimeInterval(3725, app);
		SettingsSupport.setDistance(60, app);
		SettingsSupport.setThreshold("exc_threshold_y", Arrays.asList(0.3f, 1.2f), app);
		// Thresholds are stored with two decimals, 0.30 and 1.20, the bel_threshold_b value as
		// 2.500; the two unset threshold columns stay null.
		SettingsSupport.setThreshold("bel_threshold_b", Arrays.asList(2.5f), app);
		fix(50.45, 30.52);

		tapRecordTrack();
		EditText name = (EditText) nameDialog().findViewById(R.id.track_name_edit);
		// The suggested name is Track followed by the date and time to the second.
		assertTrue(name.getText().toString(),
				name.getText().toString().matches("Track \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		name.setText("River walk");
		((EditText) nameDialog().findViewById(R.id.text_comment_edit)).setText("Along the bank");
		click(nameDialog(), DialogInterface.BUTTON_POSITIVE);

		int id = SettingsSupport.getTrackID(app);
		assertNotEquals(0, id);
		// endDateTime stays null while the track is being recorded.
		assertEquals(Arrays.asList("River walk|Along the bank|null|01:02:05|60|0.30, 1.20|null|null|2.500"),
				track(id, "trackName", "textComment", "endDateTime", "timeParam", "locationParam", "excYParam",
						"excBParam", "belYParam", "belBParam"));
		assertNotNull(track(id, "startDateTime").get(0));
		assertEquals(app.getString(R.string.stop_rec_track_menu_title), menuTitle());
		assertEquals(app.getString(R.string.start_rec_track_toast), ShadowToast.getTextOfLatestToast());
		// The interval recorder writes the opening point, the distance recorder then none.
		assertEquals(Arrays.asList("River walk#1|1|TimeInterval|01:02:05"), points(id));
		// The opening point carries the setup reading, the fix, gamma as type and the meter's
		// device type and serial.
		assertEquals(Arrays.asList("0.125|50.45|30.52|gamma|TERRA|1234567"), measurements(id, "pointValue",
				"coordsLatitude", "coordsLongitude", "radiationType", "deviceType", "serialNumber"));
	}

	@Test
	public void withoutAFixAWarningComesFirstWhoseCancelStartsNothingAndOkAsksTheName() {
		// No fix yet, so the first tap brings a warning rather than the name dialog.
		tapRecordTrack();
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		click(warning, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.track_rec_dont_start), ShadowToast.getTextOfLatestToast());
		assertNull(nameDialog());

		tapRecordTrack();
		// OK on the warning opens the name dialog, but no track id exists until a name is
		// confirmed.
		click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(nameDialog().isShowing());
		assertEquals(0, SettingsSupport.getTrackID(app));
	}

	@Test
	public void anEmptyNameOrOneInUseStartsNoTrack() {
		TrackDataControl tc = new TrackDataControl(app).open();
		// An existing track named Morning, id 4711, for the duplicate-name case.
		tc.addItem(4711, "Morning", "2024/03/01 10:00:00", "2024/03/01 11:00:00", "", null, null, null, null, null, null);
		tc.close();
		fix(50.45, 30.52);

		recordTrack("");
		assertEquals(app.getString(R.string.name_empty_error), ShadowToast.getTextOfLatestToast());
		recordTrack("Morning");
		assertEquals(app.getString(R.string.error_name_rec_track_toast), ShadowToast.getTextOfLatestToast());

		assertEquals(0, SettingsSupport.getTrackID(app));
		// Neither refusal adds a TrackData row or flips the menu title.
		assertEquals(Arrays.asList("4711"), rows("TrackData", null, 0, null, "trackID"));
		assertEquals(app.getString(R.string.start_rec_track_menu_title), menuTitle());
	}

	@Test
	public void whileRecordingPointsAreWrittenByIntervalDistanceAndThreshold() throws Exception {
		SettingsSupport.setAutoSaveTimeInterval(10, app);
		SettingsSupport.setDistance(50, app);
		SettingsSupport.setThreshold("exc_threshold_y", Arrays.asList(0.3f), app);
		fix(50.45, 30.52);
		// The app takes GPS fixes at most every 3 s.
		AppHost.idle(3000);
		recordTrack("Walk");
		int id = SettingsSupport.getTrackID(app);

		// 50.1 m east, and a reading over the threshold.
		fix(50.45, 30.520706);
		// The reading over 0.3 comes in before the 10 s interval has run out.
		reading(0.5f);
		AppHost.idle(10000);

		// The opening point holds the start fix; the next three hold the moved fix.
		assertEquals(Arrays.asList(
				"Walk#1|1|TimeInterval|00:00:10|50.45|30.52",
				"Walk#2|2|exc_threshold_y|0.30|50.45|30.520706",
				"Walk#3|3|ChangedLocation|50|50.45|30.520706",
				"Walk#4|4|TimeInterval|00:00:10|50.45|30.520706"),
				points(id, "pointName", "numberOnTrack", "recordType", "recordParam", "coordsLatitude", "coordsLongitude"));
		// Highest first: the three points after the move carry 0.5, the opening one the setup's
		// 0.125.
		assertEquals(Arrays.asList("0.5", "0.5", "0.5", "0.125"), measurements(id, "pointValue"));
	}

	@Test
	public void savePointWhileRecordingWritesAManualTrackPoint() throws Exception {
		fix(50.45, 30.52);
		reading(0.25f);
		recordTrack("Walk");
		int id = SettingsSupport.getTrackID(app);

		// Opens the app's own menu, then its save-point entry, each given 500 ms to settle.
		app.findViewById(R.id.menu_button).performClick();
		AppHost.idle(500);
		app.findViewById(R.id.menu_button_save_der).performClick();
		AppHost.idle(500);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(CreateNewTrackPointActivity.class.getName(), intent.getComponent().getClassName());
		CreateNewTrackPointActivity form = Robolectric.buildActivity(CreateNewTrackPointActivity.class, intent)
				.setup().get();
		AppHost.idle(200);
		ListView list = (ListView) form.findViewById(android.R.id.list);
		// The first list entry opens the text comment editor for a result.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent commentIntent = shadowOf(form).getNextStartedActivityForResult().intent;
		TextCommentActivity editor = Robolectric.buildActivity(TextCommentActivity.class, commentIntent).setup().get();
		((EditText) editor.findViewById(R.id.text_field)).setText("Old well");
		editor.onBackPressed();
		// The editor's result is handed to the form by hand, since the two activities are built
		// apart.
		shadowOf(form).receiveResult(commentIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		form.findViewById(R.id.save_item).performClick();
		AppHost.idle(0);

		assertTrue(form.isFinishing());
		// No automatic point is written here, so the manual point is number 1, with no
		// recordParam, the typed comment and the current fix.
		assertEquals(Arrays.asList("Walk#1|1|ManualRecord|null|Old well|50.45|30.52"),
				points(id, "pointName", "numberOnTrack", "recordType", "recordParam", "textComment",
						"coordsLatitude", "coordsLongitude"));
		assertEquals(Arrays.asList("0.25|gamma|TERRA"), measurements(id, "pointValue", "radiationType", "deviceType"));
	}

	@Test
	public void stopTrackEndsTheTrackAndItsRecorders() throws Exception {
		SettingsSupport.setAutoSaveTimeInterval(10, app);
		fix(50.45, 30.52);
		recordTrack("Walk");
		int id = SettingsSupport.getTrackID(app);

		// A second tap while recording stops the track.
		tapRecordTrack();

		assertEquals(0, SettingsSupport.getTrackID(app));
		assertNotNull(track(id, "endDateTime").get(0));
		assertEquals(app.getString(R.string.start_rec_track_menu_title), menuTitle());
		assertEquals(app.getString(R.string.end_rec_track_toast), ShadowToast.getTextOfLatestToast());
		// 30 s at a 10 s interval would add points if the recorder still ran; only the opening one
		// remains.
		AppHost.idle(30000);
		assertEquals(1, points(id).size());
	}

	@Test
	public void theIntervalRecorderWritesAtStartAndThenOncePerInterval() throws Exception {
		SettingsSupport.setAutoSaveTimeInterval(5, app);
		fix(50.45, 30.52);
		// The recorder starts between the press of OK and the return (the dialog's frames move
		// the clock on).
		long pressed = recordTrack("Walk");
		// The recorder started no earlier than pressed and no later than started.
		long started = SystemClock.uptimeMillis();
		int id = SettingsSupport.getTrackID(app);

		assertEquals(1, points(id).size());
		// At pressed + 4999 less than 5 s have passed since any possible start, so only the
		// opening point exists.
		idleUntil(pressed + 4999);
		assertEquals(1, points(id).size());
		// At started + 5000 at least 5 s have passed, so the second point is in.
		idleUntil(started + 5000);
		assertEquals(2, points(id).size());
		// The same bounds one interval later: two points just before, three just after.
		idleUntil(pressed + 9999);
		assertEquals(2, points(id).size());
		idleUntil(started + 10000);
		assertEquals(Arrays.asList("Walk#1|1|TimeInterval|00:00:05", "Walk#2|2|TimeInterval|00:00:05",
				"Walk#3|3|TimeInterval|00:00:05"), points(id));
	}

	@Test
	public void theDistanceRecorderWritesWhenTheFixIsTheSetDistanceFromTheLastPoint() throws Exception {
		SettingsSupport.setDistance(50, app);
		// Started without a fix: the opening point has none.
		tapRecordTrack();
		// OK on the no-fix warning leads to the name dialog.
		click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		((EditText) nameDialog().findViewById(R.id.track_name_edit)).setText("Walk");
		click(nameDialog(), DialogInterface.BUTTON_POSITIVE);
		int id = SettingsSupport.getTrackID(app);
		// Fixes are taken at most every 3 s, so each one below is spaced by that much.
		AppHost.idle(3000);

		// The first fix replaces the empty position.
		fix(50.45, 30.52);
		AppHost.idle(3000);
		// 49.8 m north, which counts as 49 m.
		fix(50.450448, 30.52);
		AppHost.idle(3000);
		// 50.1 m east of the last point.
		fix(50.45, 30.520706);
		AppHost.idle(3000);

		// The opening point holds 0.0, 0.0 for the missing position; the 49.8 m fix adds nothing,
		// and the east fix counts from the point written at 50.45, 30.52.
		assertEquals(Arrays.asList("Walk#1|ChangedLocation|50|0.0|0.0", "Walk#2|ChangedLocation|50|50.45|30.52",
				"Walk#3|ChangedLocation|50|50.45|30.520706"),
				points(id, "pointName", "recordType", "recordParam", "coordsLatitude", "coordsLongitude"));
	}

	@Test
	public void theThresholdRecorderWritesOncePerCrossingAndOnceForAJumpOverTwo() throws Exception {
		// Two exc_threshold_y values and one bel_threshold_y value.
		SettingsSupport.setThreshold("exc_threshold_y", Arrays.asList(0.3f, 0.5f), app);
		SettingsSupport.setThreshold("bel_threshold_y", Arrays.asList(0.2f), app);
		fix(50.45, 30.52);
		// Starting at 0.25, between 0.2 and 0.3, so nothing is crossed at the start.
		reading(0.25f);
		recordTrack("Walk");
		int id = SettingsSupport.getTrackID(app);

		// Polled every 2 s; nothing is crossed yet.
		AppHost.idle(2000);
		reading(0.375f);
		// Two polls, one record.
		AppHost.idle(4000);
		// 0.625 passes 0.5; the fall to 0.125 then passes 0.2 downward, written under
		// bel_threshold_y.
		reading(0.625f);
		AppHost.idle(2000);
		reading(0.125f);
		AppHost.idle(2000);
		// Back over both upper thresholds in one step.
		reading(0.625f);
		AppHost.idle(2000);

		// Falling through 0.5 and 0.3 writes no exc record; the final jump from 0.125 to 0.625
		// passes 0.3 and 0.5 yet writes only 0.50.
		assertEquals(Arrays.asList("exc_threshold_y|0.30", "exc_threshold_y|0.50", "bel_threshold_y|0.20",
				"exc_threshold_y|0.50"), points(id, "recordType", "recordParam"));
	}
}
