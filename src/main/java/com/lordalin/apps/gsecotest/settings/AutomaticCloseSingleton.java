/*
 * Keeps one process-wide instance that schedules and cancels a single "automatic_shutdown"
 * broadcast alarm at the shutdown time stored through SettingsSupport. The constructor builds the
 * PendingIntent from the static context, and the timer methods read that same context, so
 * getInstance(Context) has to run before the no-arg overload or any timer call. startTimer always
 * cancels the pending alarm through stopTimer before setting a new one.
 */
package com.lordalin.apps.gsecotest.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lordalin.apps.gsecotest.SettingsSupport;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AutomaticCloseSingleton implements Cloneable {
	public static final String TAG = "ReceivedInfo";
	private static AutomaticCloseSingleton automaticClose;
	/**
	 * Overwritten on every getInstance(Context) call, so the most recently passed context is the
	 * one used.
	 */
	private static Context mContext;
	
	private AlarmManager shutdownManager;
	private PendingIntent shutdownIntent;
	
	
	private AutomaticCloseSingleton() {
		Intent intent = new Intent();
        intent.setAction("automatic_shutdown");
        // Request code 0 with the same action gives the same PendingIntent identity each time,
        // which is what lets stopTimer's cancel match the alarm that startTimer set.
        shutdownIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static synchronized AutomaticCloseSingleton getInstance(Context context){
		mContext = context;
		
		if(automaticClose == null){
			automaticClose = new AutomaticCloseSingleton();
		}
		return automaticClose;
	}
	public static synchronized AutomaticCloseSingleton getInstance(){
		
		if(automaticClose == null){
			automaticClose = new AutomaticCloseSingleton();
		}
		return automaticClose;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Always throws, so no second instance can come from cloning.
		throw new CloneNotSupportedException("I'm a singleton!"); 
	}
	
	/**
	 * True only when a stored time exists and is still in the future; a missing or past time gives
	 * false.
	 */
	public boolean isShouldShutdown(){
		Date date = SettingsSupport.getShutdownTime(mContext);
		boolean shouldShutdown = false;
		
		if(date != null){
			Date currentDate = new Date();
			
			if(date.after(currentDate)){
				shouldShutdown = true;
			}
		}
		
		return shouldShutdown;
	}
	
	public void startTimer(){
		stopTimer();
		
		shutdownManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		
		Date date = SettingsSupport.getShutdownTime(mContext);
		
		// seconds left until the stored shutdown time
		long seconds = TimeUnit.MILLISECONDS.toSeconds(date.getTime()) - TimeUnit.MILLISECONDS.toSeconds(((new Date()).getTime()));
		
		// The alarm time is rebuilt as now plus whole seconds, so fractions are dropped: stored
		// 10:00:30.800 with now 10:00:00.900 gives 30 - 0 = 30 s.
		Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(System.currentTimeMillis());
	    cal.add(Calendar.SECOND, (int)seconds);
		
	    // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
	    shutdownManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), shutdownIntent);
	}
	
	
	public void stopTimer(){
		// Looked up again, so an alarm that an earlier process set is cancelled too.
		shutdownManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		if(shutdownManager != null){
			shutdownManager.cancel(shutdownIntent);
			shutdownManager = null;
		}
	}
	
}
