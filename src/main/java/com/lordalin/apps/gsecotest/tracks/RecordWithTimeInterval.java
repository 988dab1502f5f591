/*
 * Saves a "TimeInterval" track point right away and then again after each configured number of
 * seconds; an interval of zero disables saving.
 */
package com.lordalin.apps.gsecotest.tracks;

import android.content.Context;
import android.os.Handler;

import com.lordalin.apps.gsecotest.SettingsSupport;

public class RecordWithTimeInterval
{
	public TrackManager trackManager;
	
	private boolean isTimerActive;
	
	public Handler handler;
	private long milliseconds;
	private String timeText = "";
	
	public void start(Context mContext)
	{
		trackManager = TrackManager.getInstance();
		handler = new Handler();
		
		long time = SettingsSupport.getAutoSaveTimeInterval(mContext);
		if (time != 0)
		{
			createTimeText(time);
			isTimerActive = true;
			// The interval is in seconds, and because time is a long the product is computed in
			// long arithmetic.
			milliseconds = 1000 * time;
			savePoint();
			// RecordWithChangingLocation checks this same flag before it saves its own start
			// point.
			trackManager.setFirstSave(true);
			handler.postDelayed(runnable, milliseconds);
		}
	}
	
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			savePoint();
			handler.postDelayed(this, milliseconds);
		}
	};
	
	private void createTimeText(long time)
	{
		// Splits the seconds into hours, minutes and seconds: 3725 gives hour 1, a remainder of
		// 125, min 2 and sec 5, so the text is "01:02:05".
		int hour = (int)time / 3600;
		long sec = time - (hour * 3600);
		int min = (int)sec / 60;
		int secI = (int)(sec - (min * 60));
		timeText = String.format("%02d:%02d:%02d", hour, min, secI);
	}
	
	private void savePoint()
	{
		trackManager.saveMeasurements("TimeInterval", null, timeText);
	}
	
	public void stopHandler()
	{
		if (isTimerActive == true)
		{
			handler.removeCallbacks(runnable);
		}
		isTimerActive = false;
	}
}
