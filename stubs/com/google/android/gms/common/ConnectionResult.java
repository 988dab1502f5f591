/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.common;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;

	private ConnectionResult()
	{
	}
}
