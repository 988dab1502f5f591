/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A marker icon: a bitmap, or a drawable resource decoded when first drawn. */
public final class BitmapDescriptor
{
	private final int resourceId;
	private Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap)
	{
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	Bitmap getBitmap(Context context)
	{
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
		return bitmap;
	}
}
