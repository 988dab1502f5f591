/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the markers, lines and camera, and draws them into the view of its SupportMapFragment.
 * Camera moves take effect at once.
 */
public class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MAX_ZOOM = 21;

	public interface OnMapLongClickListener
	{
		void onMapLongClick(LatLng point);
	}

	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private int mapType = MAP_TYPE_NORMAL;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private OnMapLongClickListener longClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private Marker infoWindowMarker;
	private Bitmap infoWindow;

	GoogleMap()
	{
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	public void setMapType(int type)
	{
		mapType = type;
		refresh();
	}

	public int getMapType()
	{
		return mapType;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener)
	{
		longClickListener = listener;
	}

	public Projection getProjection()
	{
		return new Projection(this);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		infoWindowClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(this, options);
		markers.add(marker);
		refresh();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		refresh();
		return polyline;
	}

	public void animateCamera(CameraUpdate update)
	{
		if (update.bounds != null)
		{
			LatLngBounds bounds = update.bounds;
			double[] sw = Projection.world(bounds.southwest);
			double[] ne = Projection.world(bounds.northeast);
			double dx = ne[0] - sw[0];
			if (dx < 0)
				dx += 1;
			double dy = Math.abs(sw[1] - ne[1]);
			// A single point (dx = dy = 0) fits at any zoom and ends at MAX_ZOOM.
			double fit = Math.min(Math.max(1, update.width - 2 * update.padding) / (dx * 256),
					Math.max(1, update.height - 2 * update.padding) / (dy * 256));
			zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2)));
			target = Projection.fromWorld(sw[0] + dx / 2, (sw[1] + ne[1]) / 2);
		}
		else
		{
			target = update.target;
			if (!Float.isNaN(update.zoom))
				zoom = update.zoom;
		}
		refresh();
	}

	public void clear()
	{
		markers.clear();
		polylines.clear();
		refresh();
	}

	/** Live list of the markers on the map, oldest first. */
	public List<Marker> getMarkers()
	{
		return markers;
	}

	/** Live list of the lines on the map, oldest first. */
	public List<Polyline> getPolylines()
	{
		return polylines;
	}

	public LatLng getCameraTarget()
	{
		return target;
	}

	public float getCameraZoom()
	{
		return zoom;
	}

	/** The marker whose info window is open, or null. */
	public Marker getInfoWindowMarker()
	{
		return infoWindowMarker;
	}

	/**
	 * Asks the adapter for the marker's window (getInfoWindow, then getInfoContents, else a plain
	 * title box; none for an untitled marker) and keeps it as an image. Called by Marker.
	 */
	public void showInfoWindow(Marker marker)
	{
		if (!markers.contains(marker))
			return;
		View window = null;
		if (infoWindowAdapter != null)
		{
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null)
				window = infoWindowAdapter.getInfoContents(marker);
		}
		if (window == null && marker.getTitle() != null && view != null)
		{
			TextView title = new TextView(view.getContext());
			title.setText(marker.getTitle());
			title.setTextColor(Color.BLACK);
			title.setBackgroundColor(Color.WHITE);
			title.setPadding(12, 8, 12, 8);
			window = title;
		}
		infoWindowMarker = window == null ? null : marker;
		infoWindow = window == null ? null : render(window);
		refresh();
	}

	/** Closes a window whose marker is gone and redraws. Called by Marker and Polyline. */
	public void refresh()
	{
		if (infoWindowMarker != null && !markers.contains(infoWindowMarker))
		{
			infoWindowMarker = null;
			infoWindow = null;
		}
		if (view != null)
			view.invalidate();
	}

	private static Bitmap render(View window)
	{
		if (window.getParent() instanceof ViewGroup)
			((ViewGroup) window.getParent()).removeView(window);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		window.measure(unspecified, unspecified);
		window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getMeasuredWidth()),
				Math.max(1, window.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		return bitmap;
	}

	int viewWidth()
	{
		return view == null ? 0 : view.getWidth();
	}

	int viewHeight()
	{
		return view == null ? 0 : view.getHeight();
	}

	private Rect markerRect(Marker marker)
	{
		return marker.getScreenRect(getProjection().toScreenLocation(marker.getPosition()), view.getContext());
	}

	/** The open window sits centred above its marker's icon. */
	private Rect infoWindowRect()
	{
		if (infoWindowMarker == null || view == null)
			return null;
		Rect icon = markerRect(infoWindowMarker);
		int left = icon.centerX() - infoWindow.getWidth() / 2;
		return new Rect(left, icon.top - infoWindow.getHeight(), left + infoWindow.getWidth(), icon.top);
	}

	void draw(Canvas canvas)
	{
		canvas.drawColor(mapType == MAP_TYPE_HYBRID ? 0xFF3A5A40 : 0xFFEEEADF);
		Projection projection = getProjection();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeCap(Paint.Cap.ROUND);
		for (Polyline line : polylines)
		{
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			List<LatLng> points = line.getPoints();
			for (int i = 1; i < points.size(); i++)
			{
				Point a = projection.toScreenLocation(points.get(i - 1));
				Point b = projection.toScreenLocation(points.get(i));
				canvas.drawLine(a.x, a.y, b.x, b.y, paint);
			}
		}
		for (Marker marker : markers)
			marker.draw(canvas, projection.toScreenLocation(marker.getPosition()), view.getContext());
		Rect window = infoWindowRect();
		if (window != null)
			canvas.drawBitmap(infoWindow, window.left, window.top, null);
	}

	/** A tap on the open window clicks it, a tap on a marker opens its window, else closes it. */
	void tap(float x, float y)
	{
		Rect window = infoWindowRect();
		if (window != null && window.contains((int) x, (int) y))
		{
			if (infoWindowClickListener != null)
				infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
			return;
		}
		for (int i = markers.size() - 1; i >= 0; i--)
		{
			if (markerRect(markers.get(i)).contains((int) x, (int) y))
			{
				showInfoWindow(markers.get(i));
				return;
			}
		}
		infoWindowMarker = null;
		infoWindow = null;
		refresh();
	}

	void longPress(float x, float y)
	{
		if (uiSettings.gesturesEnabled && longClickListener != null)
			longClickListener.onMapLongClick(getProjection().fromScreenLocation(x, y));
	}

	void pan(float dx, float dy)
	{
		if (!uiSettings.gesturesEnabled)
			return;
		target = getProjection().fromScreenLocation(viewWidth() / 2f + dx, viewHeight() / 2f + dy);
		refresh();
	}
}
