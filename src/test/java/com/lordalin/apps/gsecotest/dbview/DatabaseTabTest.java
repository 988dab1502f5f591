/*
 * Seeds the app's database through its controller classes, then starts the activity on the
 * database tab and works it as a user would: tapping list rows, pressing back, choosing action bar
 * items, typing into search fields and setting picker dialogs. Each check is made against the rows
 * the list adapters render, or against a column read straight back from its table. The @Before
 * method runs before every test, so each one starts from the same sessions, doses, points,
 * measurements and tracks; some tests add or delete rows before the tab is opened. The helpers
 * share the activity field, which startOnDatabaseTab or the test itself must set before any helper
 * that reads the screen, and most steps end with AppHost.idle before the next read.
 */
package com.lordalin.apps.gsecotest.dbview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.lordalin.apps.gsecotest.AppHost;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.comments.TextCommentFragment;
import com.lordalin.apps.gsecotest.dbhelper.DataBaseHelper;
import com.lordalin.apps.gsecotest.dbhelper.DoseDataControl;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementControl;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.dbhelper.SessionControl;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The database tab (page 2) as a user drives it, on rows written beforehand through the app's
 * controllers the way its recording code writes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTabTest {
	/**
	 * Positions in the section list, whose order the first test asserts: 0 and 1 both read
	 * "Accumulated dose", 2 "Sessions", 3 "Dose rate", then 4 to 7 Gamma, Beta, Points and Tracks.
	 * Positions 0 and 3 have no constant.
	 */
	private static final int DOSES = 1, SESSIONS = 2, GAMMA = 4, BETA = 5, POINTS = 6, TRACKS = 7;

	/**
	 * The controllers, DataBaseHelper and the activity all use this one application, so rows
	 * seeded here are the rows the tab lists.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set by startOnDatabaseTab or by a test; the rotation test replaces it with the recreated
	 * activity.
	 */
	private LordalinActivity a;

	/**
	 * Sessions 41 and 42 are closed and 43 has no end; each has one dose (4.0, 1.5 and 0.5 mSv).
	 * Points 5 and 6 stand alone, points 11, 12 and 21 belong to tracks 1 and 2, and each
	 * measurement id is its point id times ten plus one, which later stored calls rely on.
	 */
	@Before
	public void rowsTheAppWrote() {
		// Sessions as Receiver.startNewSession, closed by endCurrentSession; 43 still runs.
		SessionControl sessions = new SessionControl(ctx).open();
		sessions.addItem(null, 41, null, "2024/02/28 09:00:00", null);
		// The first tests bear out what this call sets: session 42 shows End 11:00:00 and the name
		// Field.
		sessions.updateItem(41, "2024/02/28 10:00:00", "Old", "");
		sessions.addItem(null, 42, null, "2024/03/01 10:00:00", null);
		sessions.updateItem(42, "2024/03/01 11:00:00", "Field", "");
		// Left without updateItem, so the list shows it as running with End "-".
		sessions.addItem(null, 43, null, "2024/03/01 12:00:00", null);
		sessions.close();
		// Doses as Receiver.recordLastDose.
		DoseDataControl doses = new DoseDataControl(ctx).open();
		// The 3725 here reappears in the dose detail as "Accumulation time | 01:02:05" (3600 + 120
		// + 5 seconds); 6, 7 and 8 are the doseID values that stored reads back, and 0.3 is shown
		// as "Threshold: 0.300".
		doses.addItem(50.45, 30.52, "TERRA", 3725, "2024/02/28 09:30:00", 6, 4.0, "1234567", 41, "", 0.3);
		doses.addItem(50.45, 30.52, "TERRA", 3725, "2024/03/01 10:30:00", 7, 1.5, "1234567", 42, "", 0.3);
		doses.addItem(50.45, 30.52, "TERRA", 3725, "2024/03/01 12:30:00", 8, 0.5, "1234567", 43, "", 0.3);
		doses.close();
		// Free points pass null track, number and record type, so their interval argument below is
		// also null.
		point(5, "Well", null, null, null, 51, "2024/03/01 10:40:00", 0.12, "gamma");
		point(6, "Old mill", null, null, null, 61, "2024/03/01 10:50:00", 0.045, "beta");
		track(1, "River", "2024/03/02 09:00:00", "2024/03/02 10:00:00");
		// Track points are named after the track with "#" and their number, which is why renaming
		// the track later renames them too.
		point(11, "River#1", 1, 1, "TimeInterval", 111, "2024/03/02 09:01:00", 0.25, "gamma");
		point(12, "River#2", 1, 2, "ChangedLocation", 121, "2024/03/02 09:30:00", 0.9, "gamma");
		track(2, "Road", "2024/03/03 09:00:00", "2024/03/03 10:00:00");
		point(21, "Road#1", 2, 1, "TimeInterval", 211, "2024/03/03 09:01:00", 2.5, "gamma");
	}

	// A point with its first measurement, as CreateNewPointActivity.recordPoint, or on a track as
	// TrackManager.saveMeasurements.
	private void point(int id, String name, Integer track, Integer number, String recType, int measID,
			String time, double value, String type) {
		// Open and close each controller around its single write so the activity later opens the
		// database without these handles still held.
		PointDataControl pc = new PointDataControl(ctx).open();
		pc.addItem(50.45, 30.52, id, name, "", null, null, track, number, recType,
				recType == null ? null : recType.equals("TimeInterval") ? "00:01:00" : "100");
		pc.close();
		MeasurementControl mc = new MeasurementControl(ctx).open();
		// The 15f is rendered as "Statistical error: 15 %" and 0.3 as the gamma threshold "0.30
		// µSv/h".
		mc.addItem(measID, 50.45, 30.52, "TERRA", time, id, value, type, true, "1234567", 15f, "", 0.3);
		mc.close();
	}

	// As TrackManager.startRecordTrack, then endRecordTrack.
	private void track(int id, String name, String start, String end) {
		TrackDataControl tc = new TrackDataControl(ctx).open();
		// Opens the track with its start time and the time and distance parameters the track
		// detail later shows as "00:01:00" and "100 m".
		tc.addItem(id, name, start, null, "", "00:01:00", "100", null, null, null, null);
		// Only the end time is given; the rest stay null.
		tc.updateItem(id, end, null, null, null, null, null, null, null, null);
		tc.close();
	}

	/** Starts the app with the meter connected (session 43 runs) and opens the database tab. */
	private void startOnDatabaseTab() {
		a = AppHost.start();
		// Marks 43 as the running session before the tab is opened, so the session list labels it
		// "Current session" and adds it to dose sums.
		SettingsSupport.setSessionID(43, ctx);
		// Index 2 of the action bar navigation is the database tab.
		a.getSupportActionBar().setSelectedNavigationItem(2);
		AppHost.idle(1000);
	}

	/**
	 * On screens where the section list sits in its own dblist_container, this is still the list
	 * chosen beside it.
	 */
	private ListFragment shown() {
		return (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.database_container);
	}

	/**
	 * Walks the view tree depth first: a TextView, EditText included, gives its own text even when
	 * empty, while a group joins its children's non-empty texts with " | ". A row holding
	 * "Comment" and an empty value view thus yields just "Comment"; a view that is neither gives
	 * "".
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		List<String> parts = new ArrayList<String>();
		// The instanceof test in the loop condition keeps the cast from running on a plain view.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			if (t.length() > 0) {
				parts.add(t);
			}
		}
		return String.join(" | ", parts);
	}

	/** Each row of the shown list as its adapter lays it out, the texts joined with " | ". */
	private List<String> rows() {
		ListView list = shown().getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build each row fresh, so rows off screen are
			// read too.
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** Asserts that the shown list has just these rows, each given by how it starts. */
	private void showsRowsStarting(String... starts) {
		List<String> rows = rows();
		// The count is checked first, with the whole list as the message, so a short list fails
		// here and not on an index.
		assertEquals(rows.toString(), starts.length, rows.size());
		for (int i = 0; i < starts.length; i++) {
			assertTrue(rows.get(i), rows.get(i).startsWith(starts[i]));
		}
	}

	private void tap(int position) {
		tap(shown(), position);
	}

	private void tap(ListFragment fragment, int position) {
		ListView list = fragment.getListView();
		// The id passed is the position; the click goes through the list's item listener as a
		// touch would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHost.idle(1000);
	}

	private void back() {
		a.onBackPressed();
		AppHost.idle(1000);
	}

	private void open(int section) {
		// From a detail screen more than one back may be needed to reach the section list.
		while (!(shown() instanceof DBViewFragment)) {
			back();
		}
		tap(section);
	}

	/** The action bar menu as the app builds it now. */
	private RoboMenu menu() {
		// Built anew on each call, so item visibility reflects the current screen and edit mode.
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private void press(int itemId) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(itemId));
		AppHost.idle(1000);
	}

	/** The action bar's search field of the shown list; the list follows what is typed in it. */
	private EditText searchField() {
		// The field lives in the search item's action view; setting its text filters the list
		// without further steps.
		return (EditText) menu().findItem(R.id.search_item).getActionView().findViewById(R.id.search_field);
	}

	/** Opens a picker of the time search panel and sets it as the user does. */
	private void pick(View panel, int button, int... value) {
		// The button opens a picker dialog, which ShadowDialog then reports as the latest one.
		panel.findViewById(button).performClick();
		AppHost.idle(500);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Date pickers take a zero-based month, so 2024, 2, 1 sets 2024/03/01; time pickers take
		// hour and minute.
		if (dialog instanceof DatePickerDialog) {
			((DatePickerDialog) dialog).updateDate(value[0], value[1], value[2]);
		} else {
			((TimePickerDialog) dialog).updateTime(value[0], value[1]);
		}
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(500);
	}

	/** Searches 2024/03/01 10:15 to 12:45 through the time button and its panel. */
	private void timeSearch() {
		press(R.id.time_item);
		// The panel is found by its fragment tag and must be visible before its pickers are used.
		View panel = a.getSupportFragmentManager().findFragmentByTag("TimeSearchView").getView();
		assertEquals(View.VISIBLE, panel.findViewById(R.id.root_layout).getVisibility());
		pick(panel, R.id.start_date_button, 2024, 2, 1);
		pick(panel, R.id.start_time_button, 10, 15);
		pick(panel, R.id.end_date_button, 2024, 2, 1);
		pick(panel, R.id.end_time_button, 12, 45);
		// Done applies the range; the list then starts with the summary rows checked by the
		// callers.
		panel.findViewById(R.id.done_button).performClick();
		AppHost.idle(500);
	}

	/** The row's own view on screen, as the user edits it. */
	private EditText field(int position) {
		// Unlike rows(), this reads the view actually on screen, since the app takes typed text
		// from the laid-out row, not from a freshly built copy; the idle lets the list lay out
		// first, and the index is made relative to the first visible position.
		AppHost.idle(500);
		ListView list = shown().getListView();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return (EditText) row.findViewById(R.id.text_field);
	}

	/** Opens the comment screen from a row, types the text and leaves it with Save or Cancel. */
	private void comment(int row, String text, int saveOrCancel) {
		tap(row);
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.database_container);
		// The comment screen replaces the list in the same container, so leaving it must bring the
		// list back.
		assertTrue(f instanceof TextCommentFragment);
		RoboMenu menu = menu();
		assertTrue(menu.findItem(R.id.save_item).isVisible() && menu.findItem(R.id.cancel_item).isVisible());
		((EditText) f.getView().findViewById(R.id.text_field)).setText(text);
		// Selects from the same menu instance whose items were just checked.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(saveOrCancel));
		AppHost.idle(1000);
	}

	/** Edit: types a new name into the name row, writes a comment, then Save. */
	private void renameAndComment(int nameRow, String name, int commentRow, String text) {
		// The first press enters edit mode; the name is typed before the comment screen is opened,
		// so it must survive the trip there and back to be stored by the second press.
		press(R.id.edit_item);
		field(nameRow).setText(name);
		comment(commentRow, text, R.id.save_item);
		press(R.id.edit_item);
	}

	/** The title of the dialog the app showed last. */
	private static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** A column of a stored row, as the app reads it back. */
	private String stored(String table, String idColumn, int id, String column) {
		DataBaseHelper helper = new DataBaseHelper(ctx);
		Cursor c = helper.getReadableDatabase().query(table, new String[] {column}, idColumn + " = ?",
				new String[] {Integer.toString(id)}, null, null, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		helper.close();
		return value;
	}

	@Test
	public void eachSectionShowsItsRowsAsItsAdapterLaysThemOut() {
		startOnDatabaseTab();
		// Positions 0 and 1 read alike; DOSES picks position 1.
		assertEquals(Arrays.asList("Accumulated dose", "Accumulated dose", "Sessions", "Dose rate", "Gamma",
				"Beta", "Points", "Tracks"), rows());

		tap(DOSES);
		// Doses appear newest first, each with its session id padded to six digits.
		assertEquals(Arrays.asList(
				"0.500 mSv | Threshold: 0.300 | 2024/03/01 12:30:00 | Sessions: 000043",
				"1.500 mSv | Threshold: 0.300 | 2024/03/01 10:30:00 | Sessions: 000042",
				"4.000 mSv | Threshold: 0.300 | 2024/02/28 09:30:00 | Sessions: 000041"), rows());

		open(SESSIONS);
		showsRowsStarting("Current session | 0.500 mSv | Session: 000043 | Accumulation time: ",
				"Field | 1.500 mSv | Session: 000042 | Accumulation time: 01:00:00 | Start: 2024/03/01 10:00:00"
						+ " | End: 2024/03/01 11:00:00",
				"Old | 4.000 mSv | Session: 000041 | ");
		// The running session counts its time up to now and has no end.
		assertTrue(rows().get(0), rows().get(0).endsWith(" | Start: 2024/03/01 12:00:00 | End: -"));

		open(GAMMA);
		assertEquals(Arrays.asList(
				"2.50 µSv/h | Road#1 | Threshold: 0.30 µSv/h | Statistical error: 15 % | 2024/03/03 09:01:00",
				"0.90 µSv/h | River#2 | Threshold: 0.30 µSv/h | Statistical error: 15 % | 2024/03/02 09:30:00",
				"0.25 µSv/h | River#1 | Threshold: 0.30 µSv/h | Statistical error: 15 % | 2024/03/02 09:01:00",
				"0.12 µSv/h | Well | Threshold: 0.30 µSv/h | Statistical error: 15 % | 2024/03/01 10:40:00"), rows());

		open(BETA);
		assertEquals(Arrays.asList("0.045 10³ part/(cm²·min) | Old mill | Threshold: 0.300 10³ part/(cm²·min)"
				+ " | Statistical error: 15 % | 2024/03/01 10:50:00"), rows());

		open(POINTS);
		// Points are ordered by name, so Well comes last.
		assertEquals(Arrays.asList("Old mill | 000006", "River#1 | 000011", "River#2 | 000012", "Road#1 | 000021",
				"Well | 000005"), rows());

		open(TRACKS);
		assertEquals(Arrays.asList(
				"Road | Track: 000002 | Start: 2024/03/03 09:00:00 | End: 2024/03/03 10:00:00 | Gamma points: 1"
						+ " | 2.50 | Beta points: 0 | -",
				"River | Track: 000001 | Start: 2024/03/02 09:00:00 | End: 2024/03/02 10:00:00 | Gamma points: 2"
						+ " | 0.90 | Beta points: 0 | -"), rows());
	}

	@Test
	public void searchFieldFiltersEachListByNameOrId() {
		startOnDatabaseTab();
		tap(DOSES);
		EditText field = searchField();
		// "fie" finds the dose of session 42 through that session's name, Field.
		field.setText("fie");
		assertEquals(Arrays.asList("1.500 mSv | Threshold: 0.300 | 2024/03/01 10:30:00 | Sessions: 000042"), rows());
		// A number matches the session id.
		field.setText("43");
		assertEquals(Arrays.asList("0.500 mSv | Threshold: 0.300 | 2024/03/01 12:30:00 | Sessions: 000043"), rows());
		field.setText("");
		assertEquals(3, rows().size());

		open(SESSIONS);
		searchField().setText("old");
		showsRowsStarting("Old | 4.000 mSv | Session: 000041 | ");

		open(GAMMA);
		field = searchField();
		field.setText("river#2");
		showsRowsStarting("0.90 µSv/h | River#2 | ");
		// Measurements are found by the whole name of their point.
		field.setText("river");
		showsRowsStarting();

		open(POINTS);
		field = searchField();
		// Matching ignores case.
		field.setText("MILL");
		assertEquals(Arrays.asList("Old mill | 000006"), rows());
		// "5" matches point 5 by id and no other point id contains it.
		field.setText("5");
		assertEquals(Arrays.asList("Well | 000005"), rows());

		open(TRACKS);
		field = searchField();
		// "ro" is in Road but not in River.
		field.setText("ro");
		showsRowsStarting("Road | Track: 000002 | ");
		// "1" matches track 1 by id; Road is track 2.
		field.setText("1");
		showsRowsStarting("River | Track: 000001 | ");
	}

	@Test
	public void timeSearchListsTheRangeUnderItsSummaryRows() {
		startOnDatabaseTab();
		tap(DOSES);
		timeSearch();
		// Session 42 stands at 0.75 at 10:15 (0 at its 10:00 start, 1.5 at 10:30) and ends at 1.5;
		// the running session 43 adds its 0.5: 1.5 - 0.75 + 0.5.
		assertEquals(Arrays.asList("Accumulated dose | 1.250 mSv", "Start | 10:15 2024/03/01",
				"End | 12:45 2024/03/01", "Session history",
				"0.500 mSv | Threshold: 0.300 | 2024/03/01 12:30:00 | Sessions: 000043",
				"1.500 mSv | Threshold: 0.300 | 2024/03/01 10:30:00 | Sessions: 000042"), rows());
		// The summary row opens nothing, so the dose list stays shown.
		tap(0);
		assertTrue(shown() instanceof DoseResultFragment);
		// Position 5 is the dose of session 42, after the four summary rows and the dose of
		// session 43.
		tap(5);
		assertEquals("Recorded | 2024/03/01 10:30:00", rows().get(2));

		open(SESSIONS);
		timeSearch();
		// The session list adds up the whole doses of the sessions it lists.
		showsRowsStarting("Accumulated dose | 2.000 mSv", "Start | 10:15 2024/03/01", "End | 12:45 2024/03/01",
				"Session history", "Current session | 0.500 mSv | Session: 000043 | ",
				"Field | 1.500 mSv | Session: 000042 | ");
	}

	@Test
	public void timeSearchOfDosesWithASessionOpenAndNoDoseSavedShowsASummaryOfZero() {
		// As on a new install: session 43 runs, and no dose has been saved yet.
		DataBaseHelper helper = new DataBaseHelper(ctx);
		// Removes every dose while sessions stay, including the running 43.
		helper.getWritableDatabase().delete("DoseData", null, null);
		helper.close();
		startOnDatabaseTab();
		tap(DOSES);
		timeSearch();
		// Only the summary rows remain and the sum is zero.
		assertEquals(Arrays.asList("Accumulated dose | 0.000 mSv", "Start | 10:15 2024/03/01",
				"End | 12:45 2024/03/01", "Session history"), rows());
	}

	@Test
	public void valueSearchKeepsTheTracksWhoseHighestGammaLiesInTheRange() {
		startOnDatabaseTab();
		tap(TRACKS);
		press(R.id.value_item);
		View panel = a.getSupportFragmentManager().findFragmentByTag("ValueSearchView").getView();
		assertEquals(View.VISIBLE, panel.findViewById(R.id.root_layout).getVisibility());
		EditText from = (EditText) panel.findViewById(R.id.start_value_edit);
		EditText to = (EditText) panel.findViewById(R.id.end_value_edit);
		// The bar runs from 0 to the highest gamma reading of any track.
		assertEquals("0.00", from.getText().toString());
		assertEquals("2.50", to.getText().toString());
		// Focus is given to each field before typing, as a user's tap would.
		from.requestFocus();
		from.setText("0.50");
		to.requestFocus();
		to.setText("1.00");
		panel.findViewById(R.id.done_button).performClick();
		AppHost.idle(500);
		// River's highest, 0.9, is between 0.50 and 1.00; Road's 2.5 is above it.
		showsRowsStarting("River | ");

		// Dragging the bar's upper thumb to its end writes the field.
		press(R.id.value_item);
		View bar = ((ViewGroup) panel.findViewById(R.id.line2)).getChildAt(0);
		float y = bar.getHeight() / 2f;
		// A press and release at the bar's right edge moves the upper thumb to 2.50 and leaves the
		// lower bound at 0.50.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, bar.getWidth() - 1, y, 0));
		assertEquals("0.50", from.getText().toString());
		assertEquals("2.50", to.getText().toString());
		panel.findViewById(R.id.done_button).performClick();
		AppHost.idle(500);
		showsRowsStarting("Road | ", "River | ");
	}

	@Test
	public void valueRangeTakesEachTracksHighestGammaWithBothBoundsIncluded() {
		// Lake gets only a beta reading of 5.0, above any gamma bound used below.
		track(3, "Lake", "2024/03/04 09:00:00", "2024/03/04 10:00:00");
		point(31, "Lake#1", 3, 1, "TimeInterval", 311, "2024/03/04 09:01:00", 5.0, "beta");
		startOnDatabaseTab();
		tap(TRACKS);
		TrackResultFragment tracks = (TrackResultFragment) shown();
		// River's highest is 0.9 and Road's 2.5, each bound taken in.
		tracks.valueSearchDone(0.9, 2.5);
		showsRowsStarting("Road | ", "River | ");
		// River's lower reading of 0.25 does not count.
		tracks.valueSearchDone(0.2, 0.3);
		showsRowsStarting();
		// A track without gamma readings is never in range.
		tracks.valueSearchDone(0, 100);
		showsRowsStarting("Road | ", "River | ");
	}

	@Test
	public void valueSearchFieldsTakeANumberTypedFromItsDecimalPoint() {
		startOnDatabaseTab();
		tap(TRACKS);
		press(R.id.value_item);
		View panel = a.getSupportFragmentManager().findFragmentByTag("ValueSearchView").getView();
		EditText from = (EditText) panel.findViewById(R.id.start_value_edit);
		EditText to = (EditText) panel.findViewById(R.id.end_value_edit);
		from.requestFocus();
		// The lone "." is typed first, as a user starting a number there would, and must not stop
		// the field from taking ".50".
		from.setText(".");
		from.setText(".50");
		to.requestFocus();
		to.setText(".");
		to.setText(".95");
		panel.findViewById(R.id.done_button).performClick();
		AppHost.idle(500);
		// 0.50 to 0.95 keeps River at 0.9 and drops Road at 2.5.
		showsRowsStarting("River | ");
	}

	@Test
	public void sessionDetailStoresItsNameAndCommentAndShowsItsDoseHistory() {
		startOnDatabaseTab();
		tap(SESSIONS);
		// Position 1 is session 42, after the running session.
		tap(1);
		assertEquals(Arrays.asList("Accumulated dose | 1.500 mSv", "Accumulation time | 01:00:00",
				"Session start | 2024/03/01 10:00:00", "Session end | 2024/03/01 11:00:00", "Session name | Field",
				"Comment", "Session history"), rows());
		renameAndComment(4, "Meadow", 5, "Windy day");
		assertEquals("Meadow", stored("Session", "sessionID", 42, "sessionName"));
		assertEquals("Windy day", stored("Session", "sessionID", 42, "textComment"));
		// The stored comment is shown shortened in the row.
		assertEquals(Arrays.asList("Session name | Meadow", "Comment | Windy ..."), rows().subList(4, 6));

		// Row 6 is the session history, which lists only the doses of session 42.
		tap(6);
		assertEquals(Arrays.asList("1.500 mSv | Threshold: 0.300 | 2024/03/01 10:30:00 | Sessions: 000042"), rows());
	}

	@Test
	public void doseCommentIsStoredFromTheCommentScreenWhoseCancelKeepsTheOldOne() {
		startOnDatabaseTab();
		tap(DOSES);
		tap(1);
		assertEquals(Arrays.asList("Dose | 1.500 mSv | Threshold | 0.300 mSv", "Accumulation time | 01:02:05",
				"Recorded | 2024/03/01 10:30:00", "Device type | TERRA", "Serial number | 1234567", "Comment"),
				rows());
		press(R.id.edit_item);
		// Cancel must leave the row without a comment.
		comment(5, "Rain", R.id.cancel_item);
		assertEquals("Comment", rows().get(5));
		comment(5, "Rain", R.id.save_item);
		assertEquals("Comment | Rain", rows().get(5));
		// Leaving edit mode is what makes the stored value checked below.
		press(R.id.edit_item);
		assertEquals("Rain", stored("DoseData", "doseID", 7, "textComment"));
	}

	@Test
	public void measurementDetailShowsItsPointAndReadingAndOpensCommentsReadOnly() {
		startOnDatabaseTab();
		tap(GAMMA);
		// Position 3 is Well, whose 10:40 reading on 2024/03/01 is the oldest gamma reading.
		tap(3);
		assertEquals(Arrays.asList("Name | Well", "Comment", "Coordinates | 50.4500, 30.5200", "Measurement",
				"Gamma dose rate | 0.12 | Threshold | 0.30", "Measured | 2024/03/01 10:40:00",
				"Statistical error | 15 %", "Device type | TERRA", "Serial number | 1234567", "Comment"), rows());
		tap(1);
		TextCommentFragment comment = (TextCommentFragment) a.getSupportFragmentManager()
				.findFragmentById(R.id.database_container);
		// Reached outside edit mode, the comment screen cannot be typed into and offers neither
		// Save nor Cancel.
		assertFalse(comment.getView().findViewById(R.id.text_field).isFocusable());
		RoboMenu menu = menu();
		assertFalse(menu.findItem(R.id.save_item).isVisible() || menu.findItem(R.id.cancel_item).isVisible());
	}

	@Test
	public void pointDetailStoresNameAndCommentsButRefusesAnEmptyOrTakenName() {
		startOnDatabaseTab();
		tap(POINTS);
		// Position 4 is Well, fifth by name.
		tap(4);
		assertEquals("Name | Well", rows().get(0));
		press(R.id.edit_item);
		field(0).setText("");
		// Pressing edit again tries to leave edit mode and store the empty name, which brings up
		// an alert.
		press(R.id.edit_item);
		assertEquals("The name must not be empty", alertTitle());
		press(R.id.edit_item);
		field(0).setText("Old mill");
		press(R.id.edit_item);
		assertEquals("The name \"Old mill\" already exists", alertTitle());
		// Both refused names leave the stored name unchanged.
		assertEquals("Well", stored("PointData", "pointID", 5, "pointName"));

		press(R.id.edit_item);
		field(0).setText("Spring");
		comment(1, "Clean", R.id.save_item);
		// Row 1 is the point's comment and row 9 its measurement's, measurement 51.
		comment(9, "Cold", R.id.save_item);
		press(R.id.edit_item);
		assertEquals("Spring", stored("PointData", "pointID", 5, "pointName"));
		assertEquals("Clean", stored("PointData", "pointID", 5, "textComment"));
		assertEquals("Cold", stored("Measurement", "measurementID", 51, "textComment"));
	}

	@Test
	public void trackDetailStoresNameAndCommentAndShowsItsParametersAndPoints() {
		startOnDatabaseTab();
		tap(TRACKS);
		// Position 1 is River; Road is listed first.
		tap(1);
		assertEquals(Arrays.asList("Track name | River", "Comment", "Start | 2024/03/02 09:00:00",
				"End | 2024/03/02 10:00:00", "Gamma points | 2", "Beta points | 0"), rows().subList(0, 6));
		renameAndComment(0, "Creek", 1, "Fishing");
		assertEquals("Creek", stored("TrackData", "trackID", 1, "trackName"));
		assertEquals("Fishing", stored("TrackData", "trackID", 1, "textComment"));
		List<String> rows = rows();
		// The detail lists the track's rows, its parameters and its two points, twelve rows in
		// all.
		assertEquals(12, rows.size());
		assertEquals("Track name | Creek", rows.get(0));
		// The track's points are renamed after it.
		assertEquals("Creek#1 | 0.25 | Point: 000011 | Measured: 2024/03/02 09:01:00", rows.get(10));

		// Row 8 opens the track's recording parameters.
		tap(8);
		assertEquals(Arrays.asList("By time interval | 00:01:00", "By change of location | 100 m"),
				rows().subList(0, 2));
		back();
		// Row 10 opens the first point.
		tap(10);
		assertEquals(Arrays.asList("Point name | Creek#1", "Coordinates | 50.4500, 30.5200", "Comment"),
				rows().subList(0, 3));
		press(R.id.edit_item);
		comment(2, "Bridge", R.id.save_item);
		press(R.id.edit_item);
		assertEquals("Bridge", stored("PointData", "pointID", 11, "textComment"));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void onAnExtraLargeScreenTheSectionListStaysBesideTheChosenList() {
		startOnDatabaseTab();
		ListFragment sections = (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.dblist_container);
		assertTrue(sections instanceof DBViewFragment);
		// The dose list is shown beside the sections without a tap.
		assertTrue(shown() instanceof DoseResultFragment);
		tap(sections, SESSIONS);
		assertTrue(shown() instanceof SessionResultFragment);
		showsRowsStarting("Current session | ", "Field | ", "Old | ");
		// Choosing a section keeps the same section list fragment in place.
		assertSame(sections, a.getSupportFragmentManager().findFragmentById(R.id.dblist_container));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dblist_container).getVisibility());
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenTheDoseListOfTheStartShowsADoseSavedSinceOnOpeningTheTab() {
		a = AppHost.start();
		// As RecordDoseActivity saves it in the running session.
		DoseDataControl doses = new DoseDataControl(ctx).open();
		// Saved after the activity started but before the tab opened, in session 43.
		doses.addItem(50.45, 30.52, "TERRA", 3725, "2024/03/01 13:30:00", 9, 2.5, "1234567", 43, "", 0.3);
		doses.close();
		a.getSupportActionBar().setSelectedNavigationItem(2);
		AppHost.idle(1000);
		assertTrue(shown() instanceof DoseResultFragment);
		assertEquals("2.500 mSv | Threshold: 0.300 | 2024/03/01 13:30:00 | Sessions: 000043", rows().get(0));
		// Three seeded doses plus this one, the newest shown first.
		assertEquals(4, rows().size());
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenInPortraitTheSectionListStepsAsideUntilBack() {
		startOnDatabaseTab();
		ListFragment sections = (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.dblist_container);
		tap(sections, TRACKS);
		assertTrue(shown() instanceof TrackResultFragment);
		// In portrait the section list is hidden once a list is chosen; back shows it again while
		// the track list stays.
		assertEquals(View.GONE, a.findViewById(R.id.dblist_container).getVisibility());
		back();
		assertEquals(View.VISIBLE, a.findViewById(R.id.dblist_container).getVisibility());
		assertTrue(shown() instanceof TrackResultFragment);
	}

	/** Puts the app in the background and back, as the home button and the recent apps list do. */
	private void toBackgroundAndBack() {
		// Drives the activity through pause, stop, restart, start and resume in that order.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(a);
		instrumentation.callActivityOnStop(a);
		instrumentation.callActivityOnRestart(a);
		instrumentation.callActivityOnStart(a);
		instrumentation.callActivityOnResume(a);
		AppHost.idle(1000);
	}

	@Test
	public void doseCommentIsStoredBySaveAfterTheAppWasInTheBackground() {
		startOnDatabaseTab();
		tap(DOSES);
		tap(1);
		press(R.id.edit_item);
		comment(5, "Rain", R.id.save_item);
		// The saved comment must still show after the activity is paused, stopped and resumed, and
		// must be stored once edit mode is left.
		toBackgroundAndBack();
		assertEquals("Comment | Rain", rows().get(5));
		press(R.id.edit_item);
		assertEquals("Rain", stored("DoseData", "doseID", 7, "textComment"));
	}

	@Test
	public void trackPointCommentTypedInEditModeSurvivesARotationAndIsSaved() {
		startOnDatabaseTab();
		tap(TRACKS);
		tap(1);
		tap(10);
		press(R.id.edit_item);
		comment(2, "Bridge", R.id.save_item);
		// recreate replaces the activity, so the field is set to the resumed one before any helper
		// reads the screen.
		a.recreate();
		AppHost.idle(1000);
		a = (LordalinActivity) ActivityLifecycleMonitorRegistry.getInstance()
				.getActivitiesInStage(Stage.RESUMED).iterator().next();
		assertEquals("Comment | Bridge", rows().get(2));
		press(R.id.edit_item);
		assertEquals("Bridge", stored("PointData", "pointID", 11, "textComment"));
	}

	@Test
	public void detailsShowAMissingStoredCommentAsEmpty() {
		// A track started without a comment; a point whose comment screens gave back no text.
		TrackDataControl tc = new TrackDataControl(ctx).open();
		// Unlike track(), this passes null as the comment, and the point and measurement below do
		// the same.
		tc.addItem(3, "Lake", "2024/03/04 09:00:00", null, null, "00:01:00", "100", null, null, null, null);
		tc.updateItem(3, "2024/03/04 10:00:00", null, null, null, null, null, null, null, null);
		tc.close();
		PointDataControl pc = new PointDataControl(ctx).open();
		pc.addItem(50.45, 30.52, 7, "Spring", null, null, null, null, null, null, null);
		pc.close();
		MeasurementControl mc = new MeasurementControl(ctx).open();
		mc.addItem(71, 50.45, 30.52, "TERRA", "2024/03/04 10:00:00", 7, 0.2, "gamma", true, "1234567", 15f, null, 0.3);
		mc.close();
		startOnDatabaseTab();
		tap(GAMMA);
		// Spring's reading, on 2024/03/04, is the newest, so it is at position 0.
		tap(0);
		assertEquals(Arrays.asList("Name | Spring", "Comment"), rows().subList(0, 2));
		assertEquals("Comment", rows().get(9));
		open(POINTS);
		// Spring is fifth by name, after Old mill, River#1, River#2 and Road#1.
		tap(4);
		assertEquals(Arrays.asList("Name | Spring", "Comment"), rows().subList(0, 2));
		assertEquals("Comment", rows().get(9));
		open(TRACKS);
		// Lake is at position 0, above Road and River.
		tap(0);
		assertEquals(Arrays.asList("Track name | Lake", "Comment"), rows().subList(0, 2));
	}
}
