/*
 * Stand-in for the Google Maps Android API (Google Play services), used because the real library
 * can't be had here. Only the members the app calls, written from those calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil()
	{
	}

	/** The stand-in maps below are always present, so they are always available. */
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	/** Never reached with the stand-in (it reports no error); there is nothing to offer. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return null;
	}
}
