/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions
{
	final List<LatLng> points = new ArrayList<LatLng>();
	float width = 10;
	int color = 0xFF000000;

	public PolylineOptions()
	{
	}

	public PolylineOptions add(LatLng... points)
	{
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	/** Line width in screen pixels. */
	public PolylineOptions width(float width)
	{
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color)
	{
		this.color = color;
		return this;
	}
}
