/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng position;
	String title;
	BitmapDescriptor icon;
	float rotation;
	float anchorU = 0.5f;
	float anchorV = 1f;

	public MarkerOptions()
	{
	}

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		this.icon = icon;
		return this;
	}

	/** Degrees clockwise, about the anchor. */
	public MarkerOptions rotation(float rotation)
	{
		this.rotation = rotation;
		return this;
	}

	/** The point of the icon, as fractions of its width and height, that sits on the position. */
	public MarkerOptions anchor(float u, float v)
	{
		anchorU = u;
		anchorV = v;
		return this;
	}

	/** The stand-in map never tilts or turns, so flat and upright markers draw the same. */
	public MarkerOptions flat(boolean flat)
	{
		return this;
	}
}
