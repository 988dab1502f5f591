/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		return new CameraUpdate(latLng, zoom, null, 0, 0, 0);
	}

	public static CameraUpdate newLatLng(LatLng latLng)
	{
		return new CameraUpdate(latLng, Float.NaN, null, 0, 0, 0);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding)
	{
		return new CameraUpdate(null, Float.NaN, bounds, width, height, padding);
	}
}
