package com.lordalin.apps.gsecotest.dbhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.lordalin.apps.gsecotest.SettingsSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rows are written through one controller, as the recording code does, and read back through a
 * freshly opened one, as the screens do; so every open() below also meets an existing table.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static int[] ids(Cursor c, String column) {
		int[] result = new int[c.getCount()];
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			result[c.getPosition()] = c.getInt(c.getColumnIndex(column));
		}
		c.close();
		return result;
	}

	// As Receiver.startNewSession and then endCurrentSession.
	private void session(int id, String start, String end, String name) {
		SessionControl sc = new SessionControl(ctx).open();
		sc.addItem(null, id, null, start, null);
		sc.updateItem(id, end, name, "");
		sc.close();
	}

	// As Receiver.recordLastDose.
	private void dose(int doseID, int sessionID, String time, double value) {
		DoseDataControl dc = new DoseDataControl(ctx).open();
		dc.addItem(50.45, 30.52, "device", 60, time, doseID, value, "SN1", sessionID, "", 0.3);
		dc.close();
	}

	@Test
	public void sessionIsFoundByIdAndByNameOrIdSearch() {
		session(5, "2024/03/01 10:00:00", "2024/03/01 11:00:00", "Field 12");
		session(12, "2024/03/02 09:00:00", "2024/03/02 10:00:00", "Morning");

		SessionControl sc = new SessionControl(ctx).open();
		Cursor c = sc.fetchItems(5);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The update at the end keeps the start time.
		assertEquals("2024/03/01 10:00:00", c.getString(c.getColumnIndex("startDateTime")));
		assertEquals("2024/03/01 11:00:00", c.getString(c.getColumnIndex("endDateTime")));
		assertEquals("Field 12", c.getString(c.getColumnIndex("sessionName")));
		c.close();
		// "12" is session 12's ID and part of session 5's name; newest start first.
		assertArrayEquals(new int[] {12, 5}, sc.getSessionsIDByName("12"));
		assertArrayEquals(new int[] {12}, sc.getSessionsIDByName("morn"));
		assertNull(sc.getSessionsIDByName("evening"));
		sc.close();
	}

	@Test
	public void dosesAreFetchedBySessionNewestFirstAndItsPeakIsTheAccumulatedDose() {
		dose(1, 7, "2024/03/01 10:10:00", 1.0);
		dose(2, 7, "2024/03/01 10:30:00", 3.0);
		dose(3, 8, "2024/03/01 10:20:00", 9.0);

		DoseDataControl dc = new DoseDataControl(ctx).open();
		assertArrayEquals(new int[] {2, 1}, ids(dc.fetchItemsForSessionID(7), "doseID"));
		assertEquals(3.0, dc.getAccumulatedDose(7), 0);
		assertEquals(0, dc.getAccumulatedDose(99), 0);
		dc.close();
	}

	@Test
	public void measurementsAreFetchedByTypeAndByInclusiveDateRangeOfThatType() {
		MeasurementControl rec = new MeasurementControl(ctx).open();
		// As CreateNewPointActivity.recordPoint.
		String[][] rows = {{"1", "2024/03/01 10:00:00", "gamma"}, {"2", "2024/03/01 11:00:00", "beta"},
				{"3", "2024/03/01 12:00:00", "gamma"}, {"4", "2024/03/01 13:00:00", "gamma"}};
		for (String[] r : rows) {
			int id = Integer.parseInt(r[0]);
			rec.addItem(id, 50.45, 30.52, "device", r[1], id, 0.12, r[2], true, "SN1", 0.05f, "", 0.3);
		}
		rec.close();

		MeasurementControl mc = new MeasurementControl(ctx).open();
		assertArrayEquals(new int[] {4, 3, 1}, ids(mc.fetchItems(1, new String[] {"gamma"}), "measurementID"));
		assertArrayEquals(new int[] {3, 1}, ids(mc.fetchItems(3,
				new String[] {"2024/03/01 10:00:00", "2024/03/01 12:00:00", "gamma"}), "measurementID"));
		mc.close();
	}

	@Test
	public void pointNameIsUniqueUnlessAnotherPointHasItAndPointsAreSearchedByNamePartOrId() {
		PointDataControl rec = new PointDataControl(ctx).open();
		// As CreateNewPointActivity.recordPoint: a point off any track.
		rec.addItem(50.45, 30.52, 1, "Well", "", null, null, null, null, null, null);
		rec.addItem(50.46, 30.53, 21, "Old mill", "", null, null, null, null, null, null);
		rec.addItem(50.47, 30.54, 3, "Pit 1", "", null, null, null, null, null, null);
		rec.close();

		PointDataControl pc = new PointDataControl(ctx).open();
		assertFalse(pc.isPointNameUnique("Well", 4));
		assertTrue(pc.isPointNameUnique("Well", 1));
		assertTrue(pc.isPointNameUnique("Spring", 4));
		// As PointResultFragment.getPointsId: "1" is part of "Pit 1" and point 1's ID, not 21's.
		assertArrayEquals(new int[] {3, 1}, ids(pc.fetchItems(3, new String[] {"1", "1"}), "pointID"));
		assertArrayEquals(new int[] {21}, ids(pc.fetchItems(3, new String[] {"mill", "-1"}), "pointID"));
		pc.close();
	}

	@Test
	public void trackFullNameMatchesExactlyAndTheTrackBeingRecordedIsListedWithFinishedOnes() {
		TrackDataControl rec = new TrackDataControl(ctx).open();
		// As TrackManager: added with no end, given one when it stops.
		rec.addItem(1, "River", "2024/03/01 10:00:00", null, "", "60", null, null, null, null, null);
		rec.updateItem(1, "2024/03/01 11:00:00", null, null, null, null, null, null, null, null);
		// Never ended and not the current one.
		rec.addItem(2, "River bank", "2024/03/02 10:00:00", null, "", "60", null, null, null, null, null);
		rec.addItem(3, "Road", "2024/03/03 10:00:00", null, "", "60", null, null, null, null, null);
		rec.close();
		SettingsSupport.setTrackID(3, ctx);

		TrackDataControl tc = new TrackDataControl(ctx).open();
		assertArrayEquals(new int[] {1}, ids(tc.fetchItemsByFullName("River"), "trackID"));
		assertArrayEquals(new int[] {3, 1}, ids(tc.fetchItems(), "trackID"));
		// Read by name while it records, it has a start and no end yet.
		TrackData road = tc.getTrackData("Road");
		assertEquals(3, road.trackID);
		assertNull(road.endDateTime);
		tc.close();
	}

	@Test
	public void thresholdValueIsTakenOnlyByAnotherRowOfTheSameType() {
		PoroguControl rec = new PoroguControl(ctx).open();
		// As AddNewOrEditPorig.saveNewPorig.
		rec.addItem("High", 0.5, "uSv/h", true, false, "gamma", true, false);
		rec.close();

		PoroguControl pc = new PoroguControl(ctx).open();
		int[] found = ids(pc.issetValue(null, 0.5, new String[] {"gamma"}), "id");
		assertEquals(1, found.length);
		// Editing that row may keep its value; other types and values are free.
		assertEquals(0, pc.issetValue(Integer.toString(found[0]), 0.5, new String[] {"gamma"}).getCount());
		assertEquals(0, pc.issetValue(null, 0.5, new String[] {"beta"}).getCount());
		assertEquals(0, pc.issetValue(null, 0.25, new String[] {"gamma"}).getCount());
		pc.close();
	}

	@Test
	public void summaryDoseOverARangeCuttingIntoTwoSessions() throws Exception {
		session(1, "2024/03/01 08:00:00", "2024/03/01 09:00:00", "Before");
		dose(1, 1, "2024/03/01 08:30:00", 9.0);
		session(2, "2024/03/01 10:00:00", "2024/03/01 11:00:00", "First");
		dose(2, 2, "2024/03/01 10:10:00", 1.0);
		dose(3, 2, "2024/03/01 10:30:00", 3.0);
		dose(4, 2, "2024/03/01 10:50:00", 5.0);
		session(3, "2024/03/01 12:00:00", "2024/03/01 13:00:00", "Second");
		dose(5, 3, "2024/03/01 12:10:00", 0.5);
		dose(6, 3, "2024/03/01 12:40:00", 2.0);
		dose(7, 3, "2024/03/01 12:55:00", 2.6);

		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date start = f.parse("2024/03/01 10:20:00");
		Date end = f.parse("2024/03/01 12:30:00");
		DoseDataControl dc = new DoseDataControl(ctx).open();
		// Session 1 ends before the range and is left out.
		// Session 2 at 10:20, between 1.0 (10:10) and 3.0 (10:30): 1.0 + 10 min * 2.0 / 20 min = 2.0;
		//   it gains 5.0 - 2.0 = 3.0 inside the range.
		// Session 3 at 12:30, between 0.5 (12:10) and 2.0 (12:40): 0.5 + 20 min * 1.5 / 30 min = 1.5;
		//   it gains 1.5 - 0 = 1.5 inside the range.
		// Total 3.0 + 1.5 = 4.5 (the code's form: peaks 5.0 + 2.6 - 2.0 - (2.6 - 1.5) = 4.5).
		assertEquals(4.5, dc.getSummaryDose(start, end), 1e-9);
		dc.close();
	}

	@Test
	public void summaryDoseOverARangeEndingInASessionWithoutReadings() throws Exception {
		session(2, "2024/03/01 10:00:00", "2024/03/01 11:00:00", "First");
		dose(2, 2, "2024/03/01 10:10:00", 1.0);
		dose(3, 2, "2024/03/01 10:30:00", 3.0);
		dose(4, 2, "2024/03/01 10:50:00", 5.0);
		// Connected and ended before the meter sent a dose.
		session(3, "2024/03/01 12:00:00", "2024/03/01 13:00:00", "Second");

		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		DoseDataControl dc = new DoseDataControl(ctx).open();
		// Session 2 gains 5.0 - 2.0 = 3.0 inside the range; session 3 adds nothing.
		assertEquals(3.0, dc.getSummaryDose(f.parse("2024/03/01 10:20:00"), f.parse("2024/03/01 12:30:00")), 1e-9);
		dc.close();
	}
}
