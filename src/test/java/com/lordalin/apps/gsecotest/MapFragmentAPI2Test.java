/*
 * Robolectric tests that use the map tab as a user would and then inspect the GoogleMap the app
 * draws on. Each test seeds points, measurements or tracks through MapScreen, starts the app with
 * AppHost, and pushes GPS fixes or picks Show on map from a database section. It then checks the
 * markers, polylines, camera target and info windows. Markers whose title is a point ID stand for
 * points, so markerOf finds them by ID. Untitled markers are the position marker, the arrows and
 * the gap labels. Positions are compared as two-decimal "lat,lng" strings from at(), mostly
 * gathered into sorted sets so that order does not matter.
 */
package com.lordalin.apps.gsecotest;

import static com.lordalin.apps.gsecotest.MapScreen.at;
import static com.lordalin.apps.gsecotest.MapScreen.iconOf;
import static com.lordalin.apps.gsecotest.MapScreen.markerOf;
import static com.lordalin.apps.gsecotest.MapScreen.places;
import static com.lordalin.apps.gsecotest.MapScreen.titled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.ui.IconGenerator;
import com.lordalin.apps.gsecotest.dbhelper.PoroguControl;
import com.lordalin.apps.gsecotest.dbview.PointResultFragment;
import com.lordalin.apps.gsecotest.dbview.TrackInfoFragment;
import com.lordalin.apps.gsecotest.maplocalle.PointInfoActivity;
import com.lordalin.apps.gsecotest.maplocalle.TrackPointInfoActivity;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.tracks.TrackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFragmentAPI2Test {

	/**
	 * A track point {latitude, longitude, value} at (0, 0). The tests expect such a point to get
	 * no marker and to stay out of the camera bounds, while its value of 0.3 is still stored.
	 */
	private static final double[] NO_FIX = {0, 0, 0.3};

	private static Set<String> set(String... items) {
		// A TreeSet makes equality ignore order and duplicates, matching what places() and lines()
		// return.
		return new TreeSet<String>(Arrays.asList(items));
	}

	private static Set<String> lines(GoogleMap map) {
		// Each polyline is reduced to its first two points. This assumes every line has at least
		// two points and ignores any beyond the second.
		Set<String> lines = new TreeSet<String>();
		for (Polyline line : map.getPolylines())
			lines.add(at(line.getPoints().get(0)) + " " + at(line.getPoints().get(1)));
		return lines;
	}

	/** Two tracks: River with two points without a fix between A and B, and Road. */
	private static void riverAndRoad() {
		// Point IDs run 201 to 205 in order: A is 201, the two unlocated points are 202 and 203, B
		// (50.42, 30.54) is 204 and the last point is 205. Later tests rely on 204 being B.
		MapScreen.track(101, "River", "2024/03/02 10:00:00", 201, new double[] {50.40, 30.50, 0.3}, NO_FIX, NO_FIX,
				new double[] {50.42, 30.54, 2.0}, new double[] {50.44, 30.50, 0.5});
		// Road starts earlier than River, so River is row 0 of the tracks list, which shows the
		// latest start first.
		MapScreen.track(102, "Road", "2024/03/01 10:00:00", 301, new double[] {50.50, 30.70, 0.4},
				new double[] {50.52, 30.72, 0.6});
	}

	/**
	 * Starts the app at a GPS fix and records a track from there, as TrackNameDialogFragment starts
	 * it; the recorder saves a point every 5 s.
	 */
	private static LordalinActivity startRecording(double latitude, double longitude) {
		// The interval is saved before the app starts, so the recording below runs with the 5 s
		// interval.
		SettingsSupport.setAutoSaveTimeInterval(5, MapScreen.app());
		LordalinActivity activity = AppHost.start();
		// The fix comes before recording starts, so the track's first point is at this position.
		// The recording tests check for this.
		MapScreen.fix(latitude, longitude);
		TrackManager.getInstance(activity).startRecordTrack("Walk", "");
		AppHost.idle(100);
		return activity;
	}

	/** The live window that the map asks the app's adapter for, for the marker given. */
	private static View infoWindow(GoogleMap map, Marker marker) throws IllegalAccessException {
		// The adapter is read from the map's private field by reflection and asked for the window,
		// which yields the same view the map would show.
		return ((GoogleMap.InfoWindowAdapter) MapScreen.field(GoogleMap.class, "infoWindowAdapter").get(map))
				.getInfoWindow(marker);
	}

	/** The picture a marker made from a bitmap shows. */
	private static Bitmap iconBitmap(Marker marker) {
		try {
			Object icon = MapScreen.field(Marker.class, "icon").get(marker);
			// This works only for icons built from a bitmap. Icons built from a drawable are read
			// through iconOf's resourceId instead.
			return (Bitmap) MapScreen.field(icon.getClass(), "bitmap").get(icon);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(View window, int id) {
		// Throws if the id is missing from the window or is not a TextView.
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	@Test
	public void gpsFixesMoveThePositionMarkerWhoseWindowShowsTheLiveReading() throws Exception {
		// A gamma threshold as the threshold settings save it.
		PoroguControl thresholds = new PoroguControl(MapScreen.app()).open();
		// A gamma threshold of 0.2. The reading below, 0.25, is at or above it.
		thresholds.addItem("High", 0.2, "uSv/h", false, false, "gamma", false, false);
		thresholds.close();
		LordalinActivity activity = AppHost.start();
		GoogleMap map = MapScreen.map(activity);
		// ReceivedInfo is a shared instance, so the fields set here are what the info window
		// reads.
		ReceivedInfo reading = ReceivedInfo.getInstance();
		// As the receiver leaves a gamma reading.
		reading.pointValue = 0.25;
		reading.statisticalError = 12.6;
		reading.range = 2;

		MapScreen.fix(50.45, 30.52);

		assertEquals(1, map.getMarkers().size());
		Marker position = map.getMarkers().get(0);
		assertNull(position.getTitle());
		assertEquals("50.45,30.52", at(position.getPosition()));
		assertEquals("50.45,30.52", at(map.getCameraTarget()));
		// The first fix opens the position marker's window without a tap.
		assertSame(position, map.getInfoWindowMarker());
		final View window = infoWindow(map, position);
		// The window fills in after the fix, so this polls. The lambda returns TRUE once both
		// texts match and null until then.
		AppHost.waitFor(() -> text(window, R.id.point_value).equals("0.25")
				&& text(window, R.id.threshold_value).equals("0.20") ? Boolean.TRUE : null);
		assertEquals(activity.getString(R.string.unit_type_gamma_micro), text(window, R.id.unit_type));
		assertEquals(activity.getResources().getColor(R.color.range_2),
				((TextView) window.findViewById(R.id.point_value)).getCurrentTextColor());
		// A statistical error of 12.6 is shown rounded to a whole percent.
		assertEquals("13 %", text(window, R.id.statistical_error_value));
		// The reading is at the threshold, which turns red.
		assertEquals("0.20", text(window, R.id.threshold_value));
		assertEquals(Color.RED, ((TextView) window.findViewById(R.id.threshold_value)).getCurrentTextColor());
		// The fix is also written back into the shared reading.
		assertEquals(50.45, reading.coordsLatitude, 0);

		MapScreen.fix(50.46, 30.53);

		// A second fix moves the same marker rather than adding another.
		assertEquals(Arrays.asList(position), map.getMarkers());
		assertEquals("50.46,30.53", at(position.getPosition()));
		assertEquals(30.53, reading.coordsLongitude, 0);
	}

	@Test
	public void withGpsOffTheMapOffersTheLocationSettingsAndShowsNoPosition() {
		Context app = MapScreen.app();
		// GPS is switched off before the activity starts, so the start shows the dialog.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		LordalinActivity activity = AppHost.start();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.map_dialog_title), shadowOf(dialog).getTitle().toString());
		// The positive button opens the system's location settings.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// A fix on a disabled provider draws no position marker.
		MapScreen.fix(50.45, 30.52);
		assertTrue(MapScreen.map(activity).getMarkers().isEmpty());
	}

	@Test
	public void showOnMapFromPointsAndMeasurementsMarksEachLocatedPointInItsRangeColourAndFitsTheCamera() {
		// Alpha's colour comes from its latest value of 5.0, which is yellow on the gamma scale.
		// Its first value, 0.2, would be green.
		MapScreen.point(11, "Alpha", 50.40, 30.50, 0.2, "gamma", "2024/03/01 10:00:00");
		// Its last value, 5.0, sets the colour.
		MapScreen.measurement(11, 50.40, 30.50, 5.0, "gamma", "2024/03/01 10:05:00");
		// Bravo at (0, 0) gets no marker, which leaves two titled markers below.
		MapScreen.point(12, "Bravo", 0, 0, 2000, "gamma", "2024/03/01 10:10:00");
		MapScreen.point(13, "Charlie", 50.46, 30.60, 150, "gamma", "2024/03/01 10:20:00");
		// Charlie's latest value is beta 20, which makes it red in the points list. In the gamma
		// list its gamma value of 150 makes it orange.
		MapScreen.measurement(13, 50.46, 30.60, 20, "beta", "2024/03/01 10:30:00");
		LordalinActivity activity = AppHost.start();
		GoogleMap map = MapScreen.map(activity);

		PointResultFragment points = MapScreen.showOnMap(activity, MapScreen.POINTS_ROW, "PointResultFragment");

		// Show on map switches to tab 1, the map.
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(2, titled(map, true).size());
		assertEquals("50.40,30.50", at(markerOf(map, 11).getPosition()));
		assertEquals(R.drawable.annotation_yellow, iconOf(markerOf(map, 11)));
		assertEquals(R.drawable.annotation_red, iconOf(markerOf(map, 13)));
		assertNull(markerOf(map, 12));
		// The camera centre is the middle of Alpha and Charlie only: (50.40 + 50.46) / 2 = 50.43
		// and (30.50 + 30.60) / 2 = 30.55.
		assertEquals("50.43,30.55", at(map.getCameraTarget()));

		// A point's detail: Charlie alone, the camera on it.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		// The points list is sorted by name (Alpha, Bravo, Charlie), so row 2 is Charlie.
		MapScreen.clickRow(points, 2);
		MapScreen.menu(activity, R.id.show_on_map);
		assertEquals(Arrays.asList(markerOf(map, 13)), map.getMarkers());
		assertEquals("50.46,30.60", at(map.getCameraTarget()));

		// The gamma list: Charlie by its gamma value, and Alpha once though listed twice in a row.
		MapScreen.showOnMap(activity, MapScreen.GAMMA_ROW, "MeasurementResultFragment");
		// The gamma list holds Alpha's two gamma rows and Charlie's one, which yields two markers.
		assertEquals(2, map.getMarkers().size());
		assertEquals(R.drawable.annotation_orange, iconOf(markerOf(map, 13)));
		assertEquals(R.drawable.annotation_yellow, iconOf(markerOf(map, 11)));

		// A beta measurement's detail.
		MapScreen.clickRow(MapScreen.openSection(activity, MapScreen.BETA_ROW, "MeasurementResultFragment"), 0);
		MapScreen.menu(activity, R.id.show_on_map);
		assertEquals(Arrays.asList(markerOf(map, 13)), map.getMarkers());
		assertEquals(R.drawable.annotation_red, iconOf(markerOf(map, 13)));
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void showOnMapFitsAndOpensTheLocatedPointsWhenTheLastListedOneHasNoLocation() {
		// Alpha and Charlie give the same bounds as in the test above.
		MapScreen.point(11, "Alpha", 50.40, 30.50, 0.2, "gamma", "2024/03/01 10:00:00");
		MapScreen.point(13, "Charlie", 50.46, 30.60, 150, "gamma", "2024/03/01 10:20:00");
		// Last in both lists: by name, and by time with the newest first.
		MapScreen.point(14, "Zulu", 0, 0, 0.3, "gamma", "2024/03/01 09:00:00");
		LordalinActivity activity = AppHost.start();
		GoogleMap map = MapScreen.map(activity);

		// Each list is tried in turn. In both, the unlocated Zulu comes last and must not spoil
		// the fit or the tap.
		for (Object[] list : new Object[][] {{MapScreen.POINTS_ROW, "PointResultFragment"},
				{MapScreen.GAMMA_ROW, "MeasurementResultFragment"}}) {
			MapScreen.showOnMap(activity, (Integer) list[0], (String) list[1]);
			assertEquals("50.43,30.55", at(map.getCameraTarget()));
			MapScreen.tapInfoWindow(activity, markerOf(map, 13));
			assertEquals(PointInfoActivity.class.getName(),
					shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
	}

	@Test
	public void showOnMapOfAPointOnTheNullMeridianDrawsNoMarkerAndLeavesTheCameraOnThePosition() {
		// A point with longitude 0 gets no marker here.
		MapScreen.point(15, "Greenwich", 51.48, 0, 0.2, "gamma", "2024/03/01 10:00:00");
		LordalinActivity activity = AppHost.start();
		GoogleMap map = MapScreen.map(activity);
		MapScreen.fix(48.00, 25.00);

		MapScreen.showOnMap(activity, MapScreen.POINTS_ROW, "PointResultFragment");

		assertTrue(titled(map, true).isEmpty());
		// With no located point, the camera stays on the last fix (48, 25) instead of fitting
		// bounds.
		assertEquals("48.00,25.00", at(map.getCameraTarget()));
	}

	@Test
	public void showOnMapFromTheGammaListToastsWhenItsOnlyPointMeasuredTwiceHasNoLocation() {
		// Both of Zulu's gamma rows are at (0, 0), so the gamma list has nothing to show.
		MapScreen.point(14, "Zulu", 0, 0, 0.3, "gamma", "2024/03/01 09:00:00");
		MapScreen.measurement(14, 0, 0, 0.4, "gamma", "2024/03/01 09:05:00");
		LordalinActivity activity = AppHost.start();

		MapScreen.showOnMap(activity, MapScreen.GAMMA_ROW, "MeasurementResultFragment");

		assertEquals(activity.getString(R.string.point_has_no_coords), ShadowToast.getTextOfLatestToast());
		// Instead of switching to the map, the app stays on tab 2 and shows the toast.
		assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void showOnMapFromTracksJoinsEachTracksPointsWithArrowsAndCountsTheUnlocatedOnes() {
		riverAndRoad();
		LordalinActivity activity = AppHost.start();
		GoogleMap map = MapScreen.map(activity);

		MapScreen.showOnMap(activity, MapScreen.TRACKS_ROW, "TrackResultFragment");

		// The lines checked below are A to B, B to the last River point, and Road's single
		// segment. The unlocated points are skipped in between.
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(set("50.40,30.50", "50.42,30.54", "50.44,30.50", "50.50,30.70", "50.52,30.72"),
				places(titled(map, true)));
		assertEquals(set("50.40,30.50 50.42,30.54", "50.42,30.54 50.44,30.50", "50.50,30.70 50.52,30.72"),
				lines(map));
		List<Polyline> river = new ArrayList<Polyline>();
		// River's segments are the ones that start west of 30.6, because Road lies at 30.70 and
		// beyond.
		for (Polyline line : map.getPolylines()) {
			if (line.getPoints().get(0).longitude < 30.6)
				river.add(line);
		}
		// Both segments of one track share a colour.
		assertEquals(river.get(0).getColor(), river.get(1).getColor());
		// Arrows at the ends of the segments, and the gap label halfway from A to B.
		assertEquals(set("50.41,30.52", "50.42,30.54", "50.44,30.50", "50.52,30.72"), places(titled(map, false)));
		Marker label = null;
		for (Marker marker : titled(map, false)) {
			if (at(marker.getPosition()).equals("50.41,30.52"))
				label = marker;
		}
		// The label should be a red IconGenerator bubble reading "2", the number of River's
		// unlocated points.
		IconGenerator expected = new IconGenerator(activity);
		expected.setStyle(IconGenerator.STYLE_RED);
		assertTrue(iconBitmap(label).sameAs(expected.makeIcon("2")));
		// The camera centre is the middle of all five located points: (50.40 + 50.52) / 2 = 50.46
		// and (30.50 + 30.72) / 2 = 30.61.
		assertEquals("50.46,30.61", at(map.getCameraTarget()));

		// A track's detail: River alone.
		TrackInfoFragment detail = MapScreen.clickRowOf(
				MapScreen.openSection(activity, MapScreen.TRACKS_ROW, "TrackResultFragment"), 0, "TrackInfoFragment");
		MapScreen.menu(activity, R.id.show_on_map);
		// River alone gives A, B and its last point, joined by two lines.
		assertEquals(3, titled(map, true).size());
		assertEquals(2, map.getPolylines().size());

		// Its point B: the camera on B, its window open.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		MapScreen.clickRow(detail, 10 + 3);
		MapScreen.menu(activity, R.id.show_on_map);
		assertEquals(3, titled(map, true).size());
		// B's marker title is 201 + 3 = 204, its fourth point.
		assertSame(markerOf(map, 204), map.getInfoWindowMarker());
		assertEquals("50.42,30.54", at(map.getCameraTarget()));
	}

	@Test
	public void tracksShownOnTheMapAreShownAgainWhenTheAppComesBackFromItsSavedState() {
		riverAndRoad();
		LordalinActivity activity = AppHost.start();
		MapScreen.showOnMap(activity, MapScreen.TRACKS_ROW, "TrackResultFragment");

		// As after the process was ended in the background: the state goes through a parcel.
		Bundle state = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
		// Passing through a Parcel forces everything in the saved state to be written and read
		// back, not just held in memory.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		parcel.setDataPosition(0);
		ActivityController<LordalinActivity> again = Robolectric.buildActivity(LordalinActivity.class)
				.setup(parcel.readBundle(getClass().getClassLoader()));
		// Two seconds of idling lets the new map load and redraw the tracks.
		AppHost.idle(2000);

		assertEquals(set("50.40,30.50", "50.42,30.54", "50.44,30.50", "50.50,30.70", "50.52,30.72"),
				places(titled(MapScreen.map(again.get()), true)));
		// The second activity is taken down so that it does not outlive the test.
		again.pause().stop().destroy();
	}

	@Test
	public void mapButtonsToggleTheMapTypeGoToThePositionHideLinesAndClear() {
		riverAndRoad();
		LordalinActivity activity = AppHost.start();
		GoogleMap map = MapScreen.map(activity);
		MapScreen.fix(50.30, 30.40);

		MapScreen.click(activity, R.id.satellite);
		// The satellite button switches between hybrid and normal each press.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		MapScreen.click(activity, R.id.satellite);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

		MapScreen.showOnMap(activity, MapScreen.TRACKS_ROW, "TrackResultFragment");
		assertEquals("50.46,30.61", at(map.getCameraTarget()));
		MapScreen.click(activity, R.id.current_location_button);
		// The location button moves the camera back to the last fix.
		assertEquals("50.30,30.40", at(map.getCameraTarget()));

		// The first press hides lines, arrows and the label, but keeps the five point markers.
		MapScreen.click(activity, R.id.delete_all_lines);
		assertTrue(map.getPolylines().isEmpty());
		// Only the position marker is left without a title: arrows and the label are gone too.
		assertEquals(set("50.30,30.40"), places(titled(map, false)));
		assertEquals(5, titled(map, true).size());
		// A second press brings back the 3 lines and 5 untitled markers: 3 arrows, the label and
		// the position marker.
		MapScreen.click(activity, R.id.delete_all_lines);
		assertEquals(3, map.getPolylines().size());
		assertEquals(5, titled(map, false).size());

		// Clearing markers also drops lines and leaves only the position marker, and the three
		// buttons below then hide.
		MapScreen.click(activity, R.id.delete_all_markers);
		assertEquals(set("50.30,30.40"), places(map.getMarkers()));
		assertTrue(map.getPolylines().isEmpty());
		View mapView = activity.getMapFragmentAPI2().getView();
		for (int button : new int[] {R.id.delete_all_markers, R.id.delete_all_lines, R.id.export_kmz})
			assertEquals(View.GONE, mapView.findViewById(button).getVisibility());
	}

	@Test
	public void theTrackBeingRecordedIsDrawnAsItGrowsAndTheCameraFollowsItsNewestPoint() {
		LordalinActivity activity = startRecording(50.40, 30.50);
		GoogleMap map = MapScreen.map(activity);
		assertEquals(set("50.40,30.50"), places(titled(map, true)));

		MapScreen.fix(50.42, 30.54);
		AppHost.idle(2000);
		assertEquals(set("50.40,30.50", "50.42,30.54"), places(titled(map, true)));
		assertEquals(set("50.40,30.50 50.42,30.54"), lines(map));
		// The track being recorded is drawn in red.
		assertEquals(Color.RED, map.getPolylines().get(0).getColor());
		assertEquals("50.42,30.54", at(map.getCameraTarget()));

		MapScreen.fix(50.44, 30.50);
		AppHost.idle(2000);
		assertEquals(3, titled(map, true).size());
		assertEquals(set("50.40,30.50 50.42,30.54", "50.42,30.54 50.44,30.50"), lines(map));
		assertEquals("50.44,30.50", at(map.getCameraTarget()));

		// Ending the recording removes its markers and lines, leaving only the position marker at
		// the last fix.
		TrackManager.getInstance(activity).endRecordTrack();
		AppHost.idle(100);
		assertEquals(set("50.44,30.50"), places(map.getMarkers()));
		assertTrue(map.getPolylines().isEmpty());
	}

	@Test
	public void whileATrackRecordsAListedPointsWindowOpensThePointAndARecordedPointsTheTrackPoint() {
		MapScreen.point(11, "Spring", 50.40, 30.50, 0.2, "gamma", "2024/03/01 10:00:00");
		LordalinActivity activity = startRecording(50.42, 30.54);
		GoogleMap map = MapScreen.map(activity);

		MapScreen.showOnMap(activity, MapScreen.POINTS_ROW, "PointResultFragment");

		MapScreen.tapInfoWindow(activity, markerOf(map, 11));
		Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PointInfoActivity.class.getName(), opened.getComponent().getClassName());
		// The opened screen gets the listed point's ID.
		assertEquals(11, opened.getIntExtra("pointID", 0));
		// A point the recording takes after the list is shown: its marker alone stands there.
		MapScreen.fix(50.41, 30.53);
		// Five seconds of idling covers the recorder's 5 s interval, so a point is saved at this
		// fix.
		AppHost.idle(5000);
		Marker recorded = null;
		for (Marker marker : titled(map, true)) {
			if (at(marker.getPosition()).equals("50.41,30.53"))
				recorded = marker;
		}
		MapScreen.tapInfoWindow(activity, recorded);
		assertEquals(TrackPointInfoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The recording is stopped so that it does not run past the test.
		TrackManager.getInstance(activity).endRecordTrack();
	}

	@Test
	public void markerColoursFollowTheValueRangesOfGammaAndBeta() {
		LordalinActivity activity = AppHost.start();
		GoogleMap map = MapScreen.map(activity);
		MapFragmentAPI2 mapFragment = activity.getMapFragmentAPI2();
		// Boundary cases that the asserts pin down. On the gamma scale, 1.0 is green, 1.01 to 99.9
		// is yellow, 100.0 and 100.1 are orange, and 1000.0 is red. On the beta scale, 0.1 is
		// green, 0.11 is yellow, 1.0 to 9.9 is orange, and 10.0 is red.
		Object[][] cases = {{1.0, "gamma", R.drawable.annotation_green}, {1.01, "gamma", R.drawable.annotation_yellow},
				{99.9, "gamma", R.drawable.annotation_yellow}, {100.0, "gamma", R.drawable.annotation_orange},
				{100.1, "gamma", R.drawable.annotation_orange},
				{1000.0, "gamma", R.drawable.annotation_red}, {0.1, "beta", R.drawable.annotation_green},
				{0.11, "beta", R.drawable.annotation_yellow}, {1.0, "beta", R.drawable.annotation_orange},
				{9.9, "beta", R.drawable.annotation_orange},
				{10.0, "beta", R.drawable.annotation_red}};

		for (int i = 0; i < cases.length; i++) {
			// Each case gets ID i + 1 and its own latitude, 0.01 apart. The last argument is true
			// only on the final call.
			mapFragment.showPoint(i + 1, "P" + i, (Double) cases[i][0], (String) cases[i][1], new Date(), 50 + i * 0.01,
					30, 0, "", i == cases.length - 1);
		}

		for (int i = 0; i < cases.length; i++)
			assertEquals(cases[i][0] + " " + cases[i][1], cases[i][2], iconOf(markerOf(map, i + 1)));
	}

	@Test
	public void cameraFitsOnlyLocatedPointsEvenWhenATrackStartsWithoutAFix() {
		// Bridge starts with an unlocated point, followed by two located ones.
		MapScreen.track(101, "Bridge", "2024/03/02 10:00:00", 201, NO_FIX, new double[] {50.40, 30.50, 0.3},
				new double[] {50.44, 30.60, 0.3});
		LordalinActivity activity = AppHost.start();
		GoogleMap map = MapScreen.map(activity);
		MapScreen.fix(48.00, 25.00);

		MapScreen.showOnMap(activity, MapScreen.TRACKS_ROW, "TrackResultFragment");

		// Neither (0, 0) nor the position far away widens the bounds.
		assertEquals("50.42,30.55", at(map.getCameraTarget()));
		// A zoom above 10 shows that the bounds stay tight around the two points.
		assertTrue(map.getCameraZoom() > 10);
	}
}
