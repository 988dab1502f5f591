/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.maps;

public final class UiSettings
{
	boolean gesturesEnabled = true;

	UiSettings()
	{
	}

	/** Off stops panning and long presses on the map view; marker and window taps still work. */
	public void setAllGesturesEnabled(boolean enabled)
	{
		gesturesEnabled = enabled;
	}

	/** The stand-in draws no compass, so there is nothing to switch. */
	public void setCompassEnabled(boolean enabled)
	{
	}

	/** The stand-in draws no my-location button, so there is nothing to switch. */
	public void setMyLocationButtonEnabled(boolean enabled)
	{
	}
}
