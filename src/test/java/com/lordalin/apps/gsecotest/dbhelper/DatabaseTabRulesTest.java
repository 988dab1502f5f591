package com.lordalin.apps.gsecotest.dbhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lordalin.apps.gsecotest.SettingsSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

/**
 * Rules the database tab's lists rest on, on rows written as the recording code writes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTabRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void summaryDoseCountsWhatTheRunningSessionGainedInsideTheRangeAndNothingOutsideAnySession()
			throws Exception {
		// As Receiver.startNewSession: the session runs, with no end.
		SessionControl sc = new SessionControl(ctx).open();
		sc.addItem(null, 43, null, "2024/03/01 12:00:00", null);
		sc.close();
		SettingsSupport.setSessionID(43, ctx);
		// Its doses as Receiver.recordLastDose.
		DoseDataControl rec = new DoseDataControl(ctx).open();
		rec.addItem(50.45, 30.52, "TERRA", 60, "2024/03/01 12:10:00", 1, 0.2, "1234567", 43, "", 0.3);
		rec.addItem(50.45, 30.52, "TERRA", 60, "2024/03/01 12:40:00", 2, 0.8, "1234567", 43, "", 0.3);
		rec.addItem(50.45, 30.52, "TERRA", 60, "2024/03/01 13:00:00", 3, 1.0, "1234567", 43, "", 0.3);
		rec.close();

		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		DoseDataControl dc = new DoseDataControl(ctx).open();
		// From before the start to 12:30, between 0.2 (12:10) and 0.8 (12:40): 0.2 + 20 min * 0.6 / 30 min.
		// The code's form: peak 1.0 less what came after 12:30, 1.0 - 0.6.
		assertEquals(0.6, dc.getSummaryDose(f.parse("2024/03/01 11:00:00"), f.parse("2024/03/01 12:30:00")), 1e-9);
		assertEquals(0, dc.getSummaryDose(f.parse("2024/03/01 09:00:00"), f.parse("2024/03/01 11:00:00")), 0);
		dc.close();
	}

	@Test
	public void trackSearchMatchesAPartOfTheNameOrTheWholeId() {
		// As TrackManager.startRecordTrack, then endRecordTrack.
		TrackDataControl rec = new TrackDataControl(ctx).open();
		String[][] tracks = {{"7", "Hill", "2024/03/01"}, {"8", "Route 7", "2024/03/02"}, {"17", "Lake", "2024/03/03"}};
		for (String[] t : tracks) {
			int id = Integer.parseInt(t[0]);
			rec.addItem(id, t[1], t[2] + " 09:00:00", null, "", null, null, null, null, null, null);
			rec.updateItem(id, t[2] + " 10:00:00", null, null, null, null, null, null, null, null);
		}
		rec.close();

		TrackDataControl tc = new TrackDataControl(ctx).open();
		// The query of TrackResultFragment's search field, newest start first. 17 holds a 7 but is not
		// track 7.
		assertArrayEquals(new int[] {8, 7}, tc.getTracksIDByName("7"));
		assertArrayEquals(new int[] {17, 7}, tc.getTracksIDByName("l"));
		tc.close();
	}
}
