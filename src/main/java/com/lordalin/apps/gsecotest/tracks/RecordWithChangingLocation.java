/*
 * Records a track point whenever the position taken from ReceivedInfo has moved at least the
 * configured distance from the last recorded point, checking every 3 seconds on a Handler. A
 * distance setting of zero leaves polling off, and stopHandler cancels polling and drops the
 * stored locations.
 */
package com.lordalin.apps.gsecotest.tracks;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;

public class RecordWithChangingLocation
{
	private ReceivedInfo receiveInfo;
	private TrackManager trackManager;
	private Location lastLocation;
	private Location currentLocation;
	private int currentDistance;

	private boolean isTimerActive;

	public Handler handler;
	private long milliseconds = 3000;
	private int settingsDistance;

	public void start(Context mContext)
	{
		receiveInfo = ReceivedInfo.getInstance();
		trackManager = TrackManager.getInstance();
		handler = new Handler();
		// A coordinate of 0.00 means no fix, so a point with zero latitude or longitude is never
		// measured from.
		lastLocation = new Location("lastPoint");
		currentLocation = new Location("currentPoint");
		lastLocation.setLatitude(0.00);
		lastLocation.setLongitude(0.00);
		currentLocation.setLatitude(0.00);
		currentLocation.setLongitude(0.00);
		currentDistance = 0;

		settingsDistance = SettingsSupport.getDistance(mContext);
		if (settingsDistance != 0)
		{
			isTimerActive = true;
			saveLastLocation();
			// The start point is saved only if no start point is recorded yet;
			// RecordWithTimeInterval sets this same flag.
			if (!trackManager.getFirstSave())
			{
				savePoint();
				trackManager.setFirstSave(true);
			}
			handler.postDelayed(runnable, milliseconds);
		}
	}

	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			getCurrentLocation();
			if ((currentLocation.getLatitude() != 0.00) && (currentLocation.getLongitude() != 0.00))
			{
				// The first valid fix after a start without one is saved directly, because there
				// is no point to measure from.
				if ((lastLocation.getLatitude() == 0.00) || (lastLocation.getLongitude() == 0.00))
				{
					savePoint();
					saveLastLocation();
				}
				else
				{
					// distanceTo returns metres as a float, and the cast truncates it: 49.9
					// becomes 49, which does not reach a setting of 50.
					currentDistance = (int) lastLocation.distanceTo(currentLocation);
					if (currentDistance >= settingsDistance)
					{
						savePoint();
						saveLastLocation();
					}
				}
			}
			handler.postDelayed(this, milliseconds);
		}
	};

	private void saveLastLocation()
	{
		lastLocation.setLatitude(receiveInfo.coordsLatitude);
		lastLocation.setLongitude(receiveInfo.coordsLongitude);
	}

	private void getCurrentLocation()
	{
		currentLocation.setLatitude(receiveInfo.coordsLatitude);
		currentLocation.setLongitude(receiveInfo.coordsLongitude);
	}

	private void savePoint()
	{
		// The record stores the configured distance, not the coordinates.
		trackManager.saveMeasurements("ChangedLocation", null, String.valueOf(settingsDistance));
	}

	public void stopHandler()
	{
		if (isTimerActive == true)
		{
			handler.removeCallbacks(runnable);
		}
		// The locations are dropped here and rebuilt by the next start.
		currentLocation = null;
		lastLocation = null;
		currentDistance = 0;
		isTimerActive = false;
	}
}
