/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory
{
	private BitmapDescriptorFactory()
	{
	}

	public static BitmapDescriptor fromResource(int resourceId)
	{
		return new BitmapDescriptor(resourceId, null);
	}

	public static BitmapDescriptor fromBitmap(Bitmap image)
	{
		return new BitmapDescriptor(0, image);
	}
}
