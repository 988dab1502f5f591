/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Web Mercator around the camera: the world is 256 * 2^zoom pixels wide and the camera target
 * sits in the middle of the map view.
 */
public final class Projection
{
	private final GoogleMap map;

	Projection(GoogleMap map)
	{
		this.map = map;
	}

	public Point toScreenLocation(LatLng latLng)
	{
		double[] p = world(latLng);
		double[] c = world(map.getCameraTarget());
		double dx = p[0] - c[0];
		if (dx > 0.5)
			dx -= 1;
		else if (dx < -0.5)
			dx += 1;
		double scale = scale();
		return new Point((int) Math.round(map.viewWidth() / 2.0 + dx * scale),
				(int) Math.round(map.viewHeight() / 2.0 + (p[1] - c[1]) * scale));
	}

	LatLng fromScreenLocation(float x, float y)
	{
		double[] c = world(map.getCameraTarget());
		double scale = scale();
		return fromWorld(c[0] + (x - map.viewWidth() / 2.0) / scale,
				c[1] + (y - map.viewHeight() / 2.0) / scale);
	}

	private double scale()
	{
		return 256 * Math.pow(2, map.getCameraZoom());
	}

	/** x and y in 0..1, x growing east and y growing south. */
	static double[] world(LatLng latLng)
	{
		double sin = Math.sin(Math.toRadians(latLng.latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return new double[] { (latLng.longitude + 180) / 360,
				0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) };
	}

	static LatLng fromWorld(double x, double y)
	{
		x = x - Math.floor(x);
		double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
		return new LatLng(lat, x * 360 - 180);
	}
}
