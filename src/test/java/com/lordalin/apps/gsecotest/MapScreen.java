package com.lordalin.apps.gsecotest;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lordalin.apps.gsecotest.dbhelper.MeasurementControl;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;
import com.lordalin.apps.gsecotest.dbview.DBViewFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** What the map tab's tests do as a user would: rows as the app writes them, taps, menus, GPS fixes. */
public final class MapScreen {
	/** Rows of the database tab's section list (DBViewFragment). */
	public static final int GAMMA_ROW = 4;
	public static final int BETA_ROW = 5;
	public static final int POINTS_ROW = 6;
	public static final int TRACKS_ROW = 7;

	private static int nextMeasurementID = 1;

	private MapScreen() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static GoogleMap map(FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mappp)).getMap();
	}

	/** A GPS fix on the GPS provider, a few seconds after the last (the map asks for one each 3 s). */
	public static void fix(double latitude, double longitude) {
		AppHost.idle(3500);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		AppHost.idle(100);
	}

	/** A point off any track with one measurement, as CreateNewPointActivity.recordPoint writes it. */
	public static void point(int pointID, String name, double latitude, double longitude, double value, String type,
			String time) {
		PointDataControl points = new PointDataControl(app()).open();
		points.addItem(latitude, longitude, pointID, name, "", null, null, null, null, null, null);
		points.close();
		measurement(pointID, latitude, longitude, value, type, time);
	}

	/** A further measurement at a point, as CreateNewPointActivity.recordMeasurement adds it. */
	public static void measurement(int pointID, double latitude, double longitude, double value, String type, String time) {
		MeasurementControl measurements = new MeasurementControl(app()).open();
		measurements.addItem(nextMeasurementID++, latitude, longitude, "TERRA", time, pointID, value, type, true,
				"1234567", 8f, "", 0.0);
		measurements.close();
	}

	/**
	 * A finished track as TrackManager writes it: the track row, then per point {lat, lng, value}
	 * a point named name#n with its gamma measurement; points get IDs firstPointID, +1, ...
	 * The tracks list shows the latest start first.
	 */
	public static void track(int trackID, String name, String start, int firstPointID, double[]... points) {
		TrackDataControl tracks = new TrackDataControl(app()).open();
		tracks.addItem(trackID, name, start, null, "", "00:01:00", null, null, null, null, null);
		tracks.updateItem(trackID, "2024/03/09 11:00:00", null, null, null, null, null, null, null, null);
		tracks.close();
		for (int n = 1; n <= points.length; n++) {
			double[] p = points[n - 1];
			int pointID = firstPointID + n - 1;
			PointDataControl rows = new PointDataControl(app()).open();
			rows.addItem(p[0], p[1], pointID, name + "#" + n, "", null, null, trackID, n, "TimeInterval", "00:01:00");
			rows.close();
			measurement(pointID, p[0], p[1], p[2], "gamma", String.format("2024/03/01 10:%02d:00", n));
		}
	}

	/** Picks a menu item as the action bar does: the activity first, then its fragments. */
	public static void menu(SherlockFragmentActivity activity, int itemID) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new MenuItemWrapper(new RoboMenuItem(itemID)));
		AppHost.idle(500);
	}

	/** Clicks a row of a list screen and lets the next screen come up. */
	public static void clickRow(ListFragment list, int position) {
		list.getListView().performItemClick(null, position, position);
		AppHost.idle(500);
	}

	/** Clicks a row of a list screen; returns the screen it opens, found by its tag. */
	public static <T extends Fragment> T clickRowOf(ListFragment list, int position, String tag) {
		clickRow(list, position);
		@SuppressWarnings("unchecked")
		T next = (T) list.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, next);
		return next;
	}

	/** Opens the database tab, goes Back to its section list and opens a section; returns its screen. */
	public static <T extends Fragment> T openSection(LordalinActivity activity, int row, String tag) {
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		AppHost.idle(500);
		for (int i = 0; i < 5 && !(shown(activity) instanceof DBViewFragment); i++) {
			activity.onBackPressed();
			AppHost.idle(500);
		}
		clickRow((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("DBViewFragment"), row);
		@SuppressWarnings("unchecked")
		T section = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, section);
		return section;
	}

	/** Opens a section of the database tab and picks Show on map there; returns the section. */
	public static <T extends Fragment> T showOnMap(LordalinActivity activity, int row, String tag) {
		T section = openSection(activity, row, tag);
		menu(activity, R.id.show_on_map);
		return section;
	}

	/** The screen the database tab shows now. */
	public static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.database_container);
	}

	/** Clicks one of the map tab's buttons. */
	public static void click(LordalinActivity activity, int buttonID) {
		activity.getMapFragmentAPI2().getView().findViewById(buttonID).performClick();
		AppHost.idle(500);
	}

	/** A finger tap at (x, y) on the map's view. */
	public static void tap(FragmentActivity activity, int x, int y) {
		View view = activity.getSupportFragmentManager().findFragmentById(R.id.mappp).getView();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Long enough apart that two taps are not one double tap.
		AppHost.idle(500);
	}

	/** Taps a marker, which opens its info window, then taps the window. */
	public static void tapInfoWindow(FragmentActivity activity, Marker marker) {
		GoogleMap map = map(activity);
		Rect icon = marker.getScreenRect(map.getProjection().toScreenLocation(marker.getPosition()), activity);
		tap(activity, icon.centerX(), icon.centerY());
		tap(activity, icon.centerX(), icon.top - 3);
	}

	public static List<Marker> titled(GoogleMap map, boolean withTitle) {
		List<Marker> found = new ArrayList<Marker>();
		for (Marker marker : map.getMarkers()) {
			if ((marker.getTitle() != null) == withTitle)
				found.add(marker);
		}
		return found;
	}

	public static Marker markerOf(GoogleMap map, int pointID) {
		for (Marker marker : map.getMarkers()) {
			if (String.valueOf(pointID).equals(marker.getTitle()))
				return marker;
		}
		return null;
	}

	/** A position as "lat,lng" to two decimals. */
	public static String at(LatLng position) {
		return String.format(Locale.US, "%.2f,%.2f", position.latitude, position.longitude);
	}

	/** Where the markers of the kind stand, as at() gives them, in any order. */
	public static Set<String> places(List<Marker> markers) {
		Set<String> places = new TreeSet<String>();
		for (Marker marker : markers)
			places.add(at(marker.getPosition()));
		return places;
	}

	/** The drawable a marker's icon was made from (the stand-in keeps it, Maps shows it). */
	public static int iconOf(Marker marker) {
		try {
			Object icon = field(Marker.class, "icon").get(marker);
			return field(icon.getClass(), "resourceId").getInt(icon);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	public static Field field(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}
}
