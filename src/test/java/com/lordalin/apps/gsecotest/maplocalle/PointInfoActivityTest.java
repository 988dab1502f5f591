/*
 * Checks which screens a tapped info window opens from the map, and how those screens survive
 * being recreated. tapWindowOf shows a list section on the map, taps one marker's info window and
 * returns the activity request that tap produced. The tests then build that activity from the
 * captured intent themselves, and for deletion they hand its result back to the map's activity by
 * hand. commentThenTurnThenBack instead starts a point screen directly, opens its comment row,
 * recreates the activity and presses Back.
 */
package com.lordalin.apps.gsecotest.maplocalle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.lordalin.apps.gsecotest.AppHost;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.MapFragmentAPI2;
import com.lordalin.apps.gsecotest.MapScreen;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.comments.TextCommentFragment;
import com.lordalin.apps.gsecotest.dbview.PointInfoFragment;
import com.lordalin.apps.gsecotest.dbview.TrackPointInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PointInfoActivityTest {

	/**
	 * Stores two points, 11 and 13, so deleting one can be checked against the other still having
	 * its marker.
	 */
	private static void twoPoints() {
		MapScreen.point(11, "Alpha", 50.40, 30.50, 0.2, "gamma", "2024/03/01 10:00:00");
		MapScreen.point(13, "Charlie", 50.46, 30.60, 150, "gamma", "2024/03/01 10:20:00");
	}

	/**
	 * Stores track 101 with two points; the tests refer to its second point as 202 and expect its
	 * name row to read River#2.
	 */
	private static void river() {
		MapScreen.track(101, "River", "2024/03/02 10:00:00", 201, new double[] {50.40, 30.50, 0.3},
				new double[] {50.42, 30.54, 2.0});
	}

	/** The name row of a point screen's list. */
	private static String nameRow(ListFragment screen) {
		// Builds row 0 fresh, with a null convertView, and reads its main value, which the tests
		// expect to hold the point's name.
		return ((TextView) screen.getListAdapter().getView(0, null, screen.getListView())
				.findViewById(R.id.main_value_text)).getText().toString();
	}

	private static Intent forPoint(Class<?> screen, int pointID) {
		// Carries pointID the same way the map's request does, so a screen can be started without
		// tapping a marker.
		return new Intent(MapScreen.app(), screen).putExtra("pointID", pointID);
	}

	/** Shows a list section on the map, taps a point's info window; returns the screen asked for. */
	private static ShadowActivity.IntentForResult tapWindowOf(LordalinActivity activity, int row, String tag,
			int pointID, Class<?> screen) {
		MapScreen.showOnMap(activity, row, tag);
		MapScreen.tapInfoWindow(activity, MapScreen.markerOf(MapScreen.map(activity), pointID));

		// The next started-for-result request is taken off the shadow's queue, so each call checks
		// only the request its own tap made.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(pointID, started.intent.getIntExtra("pointID", 0));
		assertEquals(MapFragmentAPI2.MAP_POINT_INFO_RESULT, started.requestCode);
		return started;
	}

	@Test
	public void aPointsInfoWindowOpensItsScreenWhoseDeleteTakesTheMarkerOffTheMap() {
		twoPoints();
		LordalinActivity activity = AppHost.start();
		GoogleMap map = MapScreen.map(activity);

		ShadowActivity.IntentForResult started = tapWindowOf(activity, MapScreen.POINTS_ROW, "PointResultFragment", 13,
				PointInfoActivity.class);

		// setup runs create through resume, so the fragment in database_container is ready to be
		// checked.
		PointInfoActivity info = Robolectric.buildActivity(PointInfoActivity.class, started.intent).setup().get();
		assertTrue(info.getSupportFragmentManager().findFragmentById(R.id.database_container) instanceof PointInfoFragment);

		MapScreen.menu(info, R.id.delete_item);
		assertTrue(info.isFinishing());
		// The delete's result code and intent are fed back to the map's activity as if the info
		// screen had returned. After the idle, marker 13 is gone and marker 11 stays.
		shadowOf(activity).receiveResult(started.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		AppHost.idle(100);

		assertNull(MapScreen.markerOf(map, 13));
		assertNotNull(MapScreen.markerOf(map, 11));
	}

	@Test
	public void aTrackPointsInfoWindowOpensTheTrackPointScreen() {
		river();
		LordalinActivity activity = AppHost.start();

		ShadowActivity.IntentForResult started = tapWindowOf(activity, MapScreen.TRACKS_ROW, "TrackResultFragment", 202,
				TrackPointInfoActivity.class);

		TrackPointInfoActivity info = Robolectric.buildActivity(TrackPointInfoActivity.class, started.intent).setup().get();
		assertEquals("River#2", nameRow((ListFragment) info.getSupportFragmentManager().findFragmentById(R.id.database_container)));
	}

	/** Opens the comment row, turns the screen and goes Back to the point. */
	private static <A extends FragmentActivity> A commentThenTurnThenBack(Class<A> screen, int pointID, int commentRow) {
		// Starts the screen from forPoint rather than a map tap, then clicks the comment row: row
		// 1 for a point and row 2 for a track point.
		ActivityController<A> controller = Robolectric.buildActivity(screen, forPoint(screen, pointID)).setup();
		MapScreen.clickRow((ListFragment) controller.get().getSupportFragmentManager()
				.findFragmentById(R.id.database_container), commentRow);

		// recreate destroys and rebuilds the activity the way a rotation does. The comment
		// fragment must come back in database_container, and Back then returns to the point's own
		// list.
		controller.recreate();
		AppHost.idle(500);

		A turned = controller.get();
		assertTrue(turned.getSupportFragmentManager().findFragmentById(R.id.database_container) instanceof TextCommentFragment);
		turned.onBackPressed();
		AppHost.idle(500);
		return turned;
	}

	@Test
	public void pointScreensKeepTheirCommentScreenAndTheirPointWhenTurned() {
		twoPoints();
		river();

		// After the turn and Back, the point screen still shows Charlie, and its delete still
		// reports DELETE_MARKER_CODE with point 13, so the point id outlived the recreation.
		PointInfoActivity point = commentThenTurnThenBack(PointInfoActivity.class, 13, 1);
		PointInfoFragment pointScreen = (PointInfoFragment) point.getSupportFragmentManager()
				.findFragmentById(R.id.database_container);
		assertEquals("Charlie", nameRow(pointScreen));
		MapScreen.menu(point, R.id.delete_item);
		assertEquals(MapFragmentAPI2.DELETE_MARKER_CODE, shadowOf(point).getResultCode());
		assertEquals(13, shadowOf(point).getResultIntent().getIntExtra("pointID", 0));

		TrackPointInfoActivity trackPoint = commentThenTurnThenBack(TrackPointInfoActivity.class, 202, 2);
		assertEquals("River#2", nameRow((TrackPointInfoFragment) trackPoint.getSupportFragmentManager()
				.findFragmentById(R.id.database_container)));
	}
}
