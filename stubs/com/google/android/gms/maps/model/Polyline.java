/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/** Made by GoogleMap.addPolyline. */
public final class Polyline
{
	private final GoogleMap map;
	private final List<LatLng> points;
	private final float width;
	private final int color;

	public Polyline(GoogleMap map, PolylineOptions options)
	{
		this.map = map;
		points = new ArrayList<LatLng>(options.points);
		width = options.width;
		color = options.color;
	}

	/** Does nothing when the line is already off the map (removed or cleared). */
	public void remove()
	{
		if (map.getPolylines().remove(this))
			map.refresh();
	}

	public List<LatLng> getPoints()
	{
		return points;
	}

	public float getWidth()
	{
		return width;
	}

	public int getColor()
	{
		return color;
	}
}
