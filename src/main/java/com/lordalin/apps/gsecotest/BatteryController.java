/*
 * Watches the charge that ReceivedInfo accumulates and alerts once when it is 25 or below and
 * again when it reaches 0, each time with a toast and a status notification. One shared instance
 * keeps the alert flags, and every alert, preference read and receiver registration goes through
 * the activity that getInstance last stored, so getInstance must run first. start() arms checking
 * and registers TimerReceiver, checkBattery() compares the charge with the thresholds, and stop()
 * unregisters it and clears the flags. At zero charge an alarm sends TIMER_ACTION five minutes
 * later, and TimerReceiver clears the zero flag and checks again, so the zero alert repeats while
 * the charge stays at 0.
 */
package com.lordalin.apps.gsecotest;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.receiver.Receiver;

import java.util.Calendar;

public class BatteryController implements Cloneable {
	private static BatteryController batteryController;
	/**
	 * Replaced on every getInstance call, so toasts, notifications and receiver calls use the
	 * activity passed last.
	 */
	private static Activity mContext;
	
	/**
	 * Percent that triggers the first alert; the alert text prints this number, not the measured
	 * charge.
	 */
	private final int FIRST_THRESHOLD = 25;  
	private final int ZERO_THRESHOLD = 0;
	private final String TIMER_ACTION = "timer_receiver_action";
	
	private final int BATTERY_NOTIFICATION_ID = 64;
	/**
	 * Milliseconds for Handler.postDelayed: the zero alert's looping sound and vibration stop
	 * after 10 s.
	 */
	private final int SIGNALIZATION_DURATION = 10 * 1000;
	/**
	 * Counted in seconds because it is added with Calendar.SECOND.
	 */
	private final int SECOND_ALERT_DELAY = 5 * 60; //5 minutes
	
	private TimerReceiver timerMsgHandler;
	
	private ReceivedInfo receivedInfo;
	private Receiver receiver;
	
	/**
	 * Record which alerts were shown since the last reset, so each fires once until start(),
	 * stop() or a settings change clears them.
	 */
	private boolean isLowFirst;
	private boolean isLowZero;
	private boolean isStart;
	
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	
	private BatteryController() {
		receivedInfo = ReceivedInfo.getInstance();
		receiver = Receiver.getInstance();
		
		isLowFirst = false;
		isLowZero = false;
		isStart = false;
	}
	
	public static synchronized BatteryController getInstance(Activity context) {
		if (batteryController == null) {
			batteryController = new BatteryController();
		}
		
		mContext = null;
		mContext = context;
		
		return batteryController;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
      throw new CloneNotSupportedException("I'm a singleton!"); 
    }
	
	public void start() {
		// The receiver is registered anew on every call, the earlier one unregistered first, but the
		// flags are reset only when the controller was not already started.
		unregisterTimerHandler();
		registerTimerHandler();
		
		if (!isStart) {
			isStart = true;
			isLowFirst = false;
			isLowZero = false;
		}
	}
	
	/**
	 * Called when we want to stop measure process. 
	 */
	public void stop() {
		release();
		
		// With this cleared, checkBattery returns at once until start() runs again.
		isStart = false;
		
		isLowFirst = false;
		isLowZero = false;
	}
	
	/**
	 * Releases the registered timer receiver
	 */
	public void release() {
		unregisterTimerHandler();
	}
	
	/**
	 * Restart check process
	 */
	private void restart() {
		isLowFirst = false;
		isLowZero = false;
	}			
	
	/**
	 *  Checks the battery charge against the low and zero thresholds
	 */
	public void checkBattery() {
		if (!isStart) return;
		
		// The flag is cleared after use, so one settings change resets the alert flags once and
		// both alerts may fire again.
		if (receivedInfo.batterySettingsChanged) {
			restart();
			
			receivedInfo.batterySettingsChanged = false;
		}
		
		// Zero is excluded so that a charge of 0 falls to the zero branch: 20 with isLowFirst
		// false takes this branch, 20 with it true matches neither branch, and 0 takes the next
		// one.
		if ((!isLowFirst) && 
				(receivedInfo.batteryAccumulator <= FIRST_THRESHOLD) &&
				(receivedInfo.batteryAccumulator != ZERO_THRESHOLD)) {
			
    		isLowFirst = true;
            reportFirstSignalization();        

		} else if ((!isLowZero) && (receivedInfo.batteryAccumulator == ZERO_THRESHOLD)) {
			
			isLowZero = true;
    		reportZeroSignalization();
		}
	}
	
	/**
	 * Just notify user about low level of battery charge
	 */
	private void reportFirstSignalization() {
		// The preference defaults to true when never saved, so alerts are on unless turned off.
		if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("battery_signalization", true)) {
			
			Toast.makeText(mContext, 
					String.format("%s: %d%%", mContext.getString(R.string.battery_low_notification_text),
							FIRST_THRESHOLD),
					 Toast.LENGTH_SHORT).show();
        	
			notificateBatteryLowLevel(mContext.getString(R.string.battery_low_notification_title),
					String.format("%s: %d%%", mContext.getString(R.string.battery_low_notification_text), 
												FIRST_THRESHOLD), 
							false);
		}
	}
	
	/**
	 * Notify user about zero charge
	 */
	private void reportZeroSignalization() {
		if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("battery_signalization", true)) {
			
			Toast.makeText(mContext, 
					String.format("%s: %d%%", mContext.getString(R.string.battery_low_notification_text),
							ZERO_THRESHOLD),
					 Toast.LENGTH_SHORT).show();

			notificateBatteryLowLevel(mContext.getString(R.string.battery_low_notification_title),
					String.format("%s: %d%%", mContext.getString(R.string.battery_low_notification_text),
												ZERO_THRESHOLD), 
							true);
			
			//Set alarm to repeat check process
			if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("battery_repeat", true)) {
				Intent intent = new Intent();
				intent.setAction(TIMER_ACTION);
				// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time,
				// and AlarmManager.set replaces an alarm already set for it, so at most one
				// recheck is pending.
				PendingIntent timerIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager timerManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
				
				Calendar time = Calendar.getInstance();
				time.setTimeInMillis(System.currentTimeMillis());
				// 5 * 60 = 300 seconds from now; RTC_WAKEUP fires the alarm even while the device
				// sleeps.
				time.add(Calendar.SECOND, SECOND_ALERT_DELAY);
				timerManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), timerIntent);
			}
		}
	}
	
	/**
	 * Signalize about low or zero level of battery
	 * 
	 * @param title(Title of notification)
	 * @param text(Text of notification)
	 * @param isLong(true - long signalization, false - short)
	 */
	private void notificateBatteryLowLevel(String title, String text, boolean isLong) {
		// Tapping the notification starts an activity with the intent that launched the stored
		// activity.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, mContext.getIntent(), 0);
		
		// The notification is issued under the fixed BATTERY_NOTIFICATION_ID, so each alert
		// replaces the previous one instead of stacking.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
		        .setSmallIcon(R.drawable.ic_tab_indicator_selected)
		        .setContentTitle(title)
		        .setContentText(text);
		
		mBuilder.setContentIntent(contentIntent);
		
		// The zero alert drives sound and vibration itself, looping for SIGNALIZATION_DURATION;
		// the first alert leaves one sound and one vibration pattern to the notification.
		if (isLong) {
			startSoundSignalization();
			startVibration();
		} else {
			mBuilder.setSound(Uri.parse("android.resource://com.lordalin.apps.gsecotest/" + R.raw.battery_low_signalisation));
            mBuilder.setVibrate(new long[]{0, 200, 250, 200, 250, 200});
		}
		
		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager =  (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(BATTERY_NOTIFICATION_ID, mBuilder.getNotification());
	}
	
	private void startSoundSignalization() {
		// A player still running from an earlier alert is released first, so two loops do not play
		// at once.
		if (mediaPlayer != null) {
	    	if (mediaPlayer.isPlaying()) {
		    	mediaPlayer.release();
				mediaPlayer = null;
	    	}
	    }
	    
		mediaPlayer = MediaPlayer.create(mContext, R.raw.threshold_signalisation);
		mediaPlayer.setLooping(true);
		mediaPlayer.start();
		
		// The Handler posts to the calling thread's looper; after 10 s the runnable releases the
		// player if it is still playing.
		Handler stopPlayer = new Handler();
		stopPlayer.postDelayed((new Runnable() {
			public void run() {
				if (mediaPlayer != null) {
			    	if (mediaPlayer.isPlaying()) {
				    	mediaPlayer.release();
						mediaPlayer = null;
			    	}
			    }
			}
		}), SIGNALIZATION_DURATION);
	}
	
	private void startVibration() {
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		
		long[] pattern = {0, 200, 250, 200, 250, 200};
		vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Repeat index 1 replays the pattern from its first 200 ms pulse, so it loops until
		// cancel(), which the handler below calls after 10 s.
		vibrator.vibrate(pattern, 1);
		
		Handler stopVibration = new Handler();
		stopVibration.postDelayed((new Runnable() {
			public void run() {
				if (vibrator != null) {
					vibrator.cancel();
					vibrator = null;
				}
			}
		}), SIGNALIZATION_DURATION);
	}
	
	/**
	 * Register broadcast receiver(It will be used for repeat checking process)
	 */
	private void registerTimerHandler() {
        timerMsgHandler = new TimerReceiver();
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(TIMER_ACTION);       
	    mContext.registerReceiver(timerMsgHandler, intentFilter);
	}

	private void unregisterTimerHandler() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, as on the first start() or a second release(); swallowing both exceptions
		// lets callers unregister unconditionally.
		try {
			mContext.unregisterReceiver(timerMsgHandler);
		} catch (IllegalArgumentException e) {
			
		} catch (NullPointerException npe) {
			
		}
	}
	
	private class TimerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TIMER_ACTION)) {
				if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("battery_repeat", true)) {
					// Only the zero flag is cleared, so checkBattery can report 0% again; the
					// check runs only while receiver reports a connection, and checkBattery still
					// requires start().
					isLowZero = false;
					
					if (receiver.isConnected()) {
						checkBattery();
					}
				}
			}
		}
	}
	
}
