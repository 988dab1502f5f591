/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: a target with a zoom (NaN keeps the current one), or bounds to fit. */
public final class CameraUpdate
{
	final LatLng target;
	final float zoom;
	final LatLngBounds bounds;
	final int width;
	final int height;
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding)
	{
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}
}
