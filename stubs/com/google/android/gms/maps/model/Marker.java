/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.GoogleMap;

/** Made by GoogleMap.addMarker. Equal only to itself. */
public final class Marker
{
	private static final float DOT_RADIUS_DP = 6;

	private final GoogleMap map;
	private LatLng position;
	private final String title;
	private final BitmapDescriptor icon;
	private final float rotation;
	private final float anchorU;
	private final float anchorV;

	public Marker(GoogleMap map, MarkerOptions options)
	{
		this.map = map;
		position = options.position;
		title = options.title;
		icon = options.icon;
		rotation = options.rotation;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	public String getTitle()
	{
		return title;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public void setPosition(LatLng position)
	{
		this.position = position;
		map.refresh();
	}

	/** Does nothing when the marker is already off the map (removed or cleared). */
	public void remove()
	{
		if (map.getMarkers().remove(this))
			map.refresh();
	}

	public void showInfoWindow()
	{
		map.showInfoWindow(this);
	}

	public boolean isInfoWindowShown()
	{
		return map.getInfoWindowMarker() == this;
	}

	/** Screen area of the icon (unrotated) or the dot when the marker is drawn at the given point. */
	public Rect getScreenRect(Point at, Context context)
	{
		Bitmap bitmap = icon == null ? null : icon.getBitmap(context);
		if (bitmap == null)
		{
			int r = Math.round(DOT_RADIUS_DP * context.getResources().getDisplayMetrics().density);
			return new Rect(at.x - r, at.y - r, at.x + r, at.y + r);
		}
		int left = Math.round(at.x - anchorU * bitmap.getWidth());
		int top = Math.round(at.y - anchorV * bitmap.getHeight());
		return new Rect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
	}

	/** Draws the icon, turned about its anchor, or a red dot when it has none. */
	public void draw(Canvas canvas, Point at, Context context)
	{
		Bitmap bitmap = icon == null ? null : icon.getBitmap(context);
		Rect area = getScreenRect(at, context);
		if (bitmap == null)
		{
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.RED);
			canvas.drawCircle(at.x, at.y, area.width() / 2f, paint);
			return;
		}
		canvas.save();
		canvas.rotate(rotation, at.x, at.y);
		canvas.drawBitmap(bitmap, area.left, area.top, null);
		canvas.restore();
	}
}
