/*
 * Turns each new point-rate and dose reading into threshold state and alerts. refreshThresholds
 * loads the active and minimum thresholds from the shared ReceivedInfo; correctPointThreshold and
 * correctDoseThreshold then compare a rounded reading against them, tell the ThresholdDelegate
 * whether a threshold applies, and alert once per newly reached level. Point and dose run as
 * parallel channels keyed by POINT_NOTIFICATION_ID and DOSE_NOTIFICATION_ID, each with its own
 * player, vibrator, dialog and resume flag. Signalization stops via the dialog's OK button, by
 * dismissing the notification (caught by the inner receiver), or when the reading falls below the
 * minimum.
 */
package com.lordalin.apps.gsecotest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.lordalin.apps.gsecotest.dbhelper.Threshold;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ThresholdController {
	
	private Activity mContext;
	private ThresholdDelegate mDelegate;
	private ThresholdMessageReceiver thresholdMsgHandler;
	private MediaPlayer pointMediaPlayer;
	private MediaPlayer doseMediaPlayer;
	private Vibrator pointVibrator;
	private Vibrator doseVibrator;
	private AlertDialog pointThresholdAlert;
	private AlertDialog doseThresholdAlert;
	private ReceivedInfo receivedInfo;
	
	public double minPointThreshold;	
	public double minDoseThreshold;
	/**
	 * Set when a continuous alert fires while the activity is not active; the message waits in
	 * pointAlertText or doseAlertText instead of a dialog.
	 */
	public boolean pointAlertOnResume = false;
	public boolean doseAlertOnResume = false;	
	public String pointAlertText;
	public String doseAlertText;
	public Threshold currentPointThreshold;
	public Threshold currentDoseThreshold;
	public static final int POINT_NOTIFICATION_ID = 45;
	public static final int DOSE_NOTIFICATION_ID = 46;
	/**
	 * Value of the last announced point threshold; 0 means none, so a reading that re-enters the
	 * threshold range alerts again.
	 */
	public double thresholdExceeded;
	public double doseThresholdExceeded;
	public boolean showAlert = true;
	public static final String STOP_SIGNALIZATION_ACTION = "stop_threshold_signalization";
	
	public ThresholdController(Activity context, ThresholdDelegate delegate) {
		mContext = context;
		mDelegate = delegate;
		receivedInfo = ReceivedInfo.getInstance();
	}
	
	/**
	 * Only wires up ReceivedInfo and turns showAlert off, so the correct methods skip
	 * notificateAboutThreshold through this instance.
	 */
	public ThresholdController() {
		receivedInfo = ReceivedInfo.getInstance();
		this.showAlert = false;
	}

	public void correctPointThreshold(double newPoint) {		
		boolean isGamma = receivedInfo.radiationType.equals("gamma");
		// Gamma readings are compared at two decimals, beta at three: a gamma reading of 0.1249
		// becomes round(12.49) = 12, i.e. 0.12.
		int m = isGamma ? 100 : 1000;

		// No threshold applies when the rounded reading is below the lowest configured threshold,
		// when that minimum is 0 (also its value before refreshThresholds runs), or when no
		// current threshold was found.
		if ((Math.round(newPoint*m))/ (double) m < minPointThreshold || minPointThreshold == 0 || currentPointThreshold == null) {
			updateToNoPointThreshold();
			thresholdExceeded = 0;
		} else {			
			updateToHasPointThreshold();
			// Clamping means stepping down to a lower level is recorded silently; only a level
			// above the last announced one, or the first after a reset to 0, passes the check
			// below.
			if (thresholdExceeded > currentPointThreshold.value) {
				thresholdExceeded = currentPointThreshold.value;
			}
			if (thresholdExceeded < currentPointThreshold.value) {
				if (this.showAlert) {
					String tickerText = mContext.getResources().getString(
						isGamma ? R.string.threshold_exceeded_gamma : R.string.threshold_exceeded_beta);
					String units = mContext.getResources().getString(
							isGamma	? R.string.unit_type_gamma_micro: R.string.unit_type_beta);
					String value = String.format(isGamma ? "%.2f %s" : "%.3f %s",
						currentPointThreshold.value, units);
					notificateAboutThreshold(tickerText, value,	POINT_NOTIFICATION_ID, currentPointThreshold);
				}
				// Recorded whether or not an alert was shown, so the same level is not announced
				// again on the next reading.
				thresholdExceeded = currentPointThreshold.value;
			}			
		}
	}
	
	private void updateToNoPointThreshold() {
		mDelegate.updateToNoPointThreshold();
		pointAlertOnResume = false;
		stopThresholdSignalizationIfExists(POINT_NOTIFICATION_ID);
		closeThresholdAlertIfExists(POINT_NOTIFICATION_ID);
	}
	
	private void updateToHasPointThreshold() {
		mDelegate.updateToHasPointThreshold();		
	}
	
	public void correctDoseThreshold(double newDose) {
		// Dose is always rounded to three decimals; otherwise the point channel's rules apply.
		if ((Math.round(newDose * 1000)) / (double) 1000 < minDoseThreshold
				|| minDoseThreshold == 0 || currentDoseThreshold == null) {
			updateToNoDoseThreshold();
			doseThresholdExceeded = 0;
		} else {
			
			updateToHasDoseThreshold();
			if (doseThresholdExceeded > currentDoseThreshold.value) {
				doseThresholdExceeded = currentDoseThreshold.value;
			}

			// After the clamp above, != holds only when the active dose threshold is above the
			// last announced one, or after a reset to 0.
			if (doseThresholdExceeded != currentDoseThreshold.value) {
				if (this.showAlert) {
					String tickerText = mContext.getResources().getString(
							R.string.threshold_exceeded_dose);
					String value = String.format("%.3f %s",
							currentDoseThreshold.value,
							mContext.getString(R.string.unit_type_dose));
					notificateAboutThreshold(tickerText, value,	DOSE_NOTIFICATION_ID, currentDoseThreshold);
				}
				doseThresholdExceeded = currentDoseThreshold.value;
			}
		}
	}
	
	private void updateToNoDoseThreshold() {
		mDelegate.updateToNoDoseThreshold();
		doseAlertOnResume = false;
		stopThresholdSignalizationIfExists(DOSE_NOTIFICATION_ID);
		closeThresholdAlertIfExists(DOSE_NOTIFICATION_ID);
	}
	
	private void updateToHasDoseThreshold() {
		mDelegate.updateToHasDoseThreshold();			
	}
	
	public void notificateAboutThreshold(String title, String text, int nID, Threshold threshold) {
		// Clears any earlier sound, vibration or dialog on this channel first; any nID other than
		// POINT_NOTIFICATION_ID is treated as the dose channel.
		stopThresholdSignalizationIfExists(nID == POINT_NOTIFICATION_ID ? POINT_NOTIFICATION_ID : DOSE_NOTIFICATION_ID);
		closeThresholdAlertIfExists(nID != POINT_NOTIFICATION_ID ? DOSE_NOTIFICATION_ID : POINT_NOTIFICATION_ID);
		
		// Tapping the notification relaunches the activity with its current intent.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, mContext.getIntent(), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
		  .setSmallIcon(R.drawable.ic_tab_indicator_selected)
		  .setContentTitle(title)
		  .setContentText(text);
		mBuilder.setContentIntent(contentIntent);
		// Dismissing the notification broadcasts STOP_SIGNALIZATION_ACTION, handled by
		// ThresholdMessageReceiver.
		mBuilder.setDeleteIntent(getDeleteIntent(nID));
		
		if (threshold.isSound) {
			startSoundSignalization(nID, threshold.soundContinuous);			
		}
		
		if(threshold.isVibration) {
			startVibration(nID, threshold.vibrationContinuous);
		}
		
		Notification mNotification = mBuilder.getNotification();
		// FLAG_INSISTENT repeats the notification's audio until it is cancelled or the
		// notification window is opened.
		if (threshold.soundContinuous || threshold.vibrationContinuous) {
			mNotification.flags |= Notification.FLAG_INSISTENT;
		}
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(nID, mNotification);
		
		// One-shot alerts only get a toast; continuous ones get a dialog whose OK button stops
		// them, stamped with the time of day.
		if (!threshold.soundContinuous && !threshold.vibrationContinuous) {
			Toast.makeText(mContext, title + " " + text, Toast.LENGTH_LONG).show();
		} else {
			SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");
			showThresholdAlertDialog(title + "\n" + text + " - " + dateFormatter.format(new Date()), nID);
		}
	}

	private void startSoundSignalization(int notificationID, boolean isContinuous) {
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Sets the music-stream volume to the current notification-stream volume before playing.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager
						.getStreamVolume(AudioManager.STREAM_NOTIFICATION), 0);
		MediaPlayer thresholdMediaPlayer = MediaPlayer.create(mContext, R.raw.threshold_signalisation);
		// Continuous alerts loop until stopThresholdSignalizationIfExists releases the player.
		thresholdMediaPlayer.setLooping(isContinuous);
		if (notificationID == POINT_NOTIFICATION_ID) {
			pointMediaPlayer = thresholdMediaPlayer;
			pointMediaPlayer.start();
		} else if (notificationID == DOSE_NOTIFICATION_ID) {
			doseMediaPlayer = thresholdMediaPlayer;
			doseMediaPlayer.start();
		}
	}
	
	private void startVibration (int notificationID, boolean isContinuous) {
		// Milliseconds: no delay, then three 200 ms pulses separated by 250 ms pauses.
		long[] pattern = {0, 200, 250, 200, 250 , 200};
		Vibrator thresholdVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Repeat index 1 loops from the first pulse, skipping the 0 ms delay; -1 plays the pattern
		// once.
		thresholdVibrator.vibrate(pattern, isContinuous ? 1 : -1);
		if (notificationID == POINT_NOTIFICATION_ID) {
			// Only continuous vibrators are kept, since a one-shot pattern ends by itself and
			// needs no cancel.
			pointVibrator = isContinuous ? thresholdVibrator : null;
		} else if (notificationID == DOSE_NOTIFICATION_ID) {
			doseVibrator = isContinuous ? thresholdVibrator : null;
		}
	}
	
	public void showThresholdAlertDialog(String message, final int notificationID) {
		// While the activity is not active no dialog is shown; the message is parked in the
		// channel's text field with its resume flag set.
		if (!((LordalinActivity) mContext).isActive()) {
			if(notificationID == POINT_NOTIFICATION_ID) {
				pointAlertOnResume = true;
				pointAlertText = message;
			}
			if(notificationID == DOSE_NOTIFICATION_ID) {
				doseAlertOnResume = true;
				doseAlertText = message;
			}			
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.threshold_alert_title);
			builder.setMessage(message);
			// Not cancelable, so the user must press OK, which stops this channel's sound and
			// vibration.
			builder.setCancelable(false);
			
			builder.setPositiveButton(mContext.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							stopThresholdSignalizationIfExists(notificationID);
						}
					});
			if (notificationID == POINT_NOTIFICATION_ID) {
				// Kept so closeThresholdAlertIfExists can dismiss it when the reading falls back
				// or a new alert replaces it.
				pointThresholdAlert = builder.create();
				pointThresholdAlert.show();
			} else if (notificationID == DOSE_NOTIFICATION_ID) {
				doseThresholdAlert = builder.create();
				doseThresholdAlert.show();
			}
		}
	}
	
	public void closeThresholdAlertIfExists(int notificationID) {
		if (notificationID == POINT_NOTIFICATION_ID && pointThresholdAlert != null) 
		{
			pointThresholdAlert.cancel();
			// Nulling makes repeated calls no-ops.
			pointThresholdAlert = null;

		}
		if (notificationID == DOSE_NOTIFICATION_ID && doseThresholdAlert != null) 
		{
			doseThresholdAlert.cancel();
			doseThresholdAlert = null;
		}
	}
	
	public void stopThresholdSignalizationIfExists(int notificationID) {
		if(notificationID == POINT_NOTIFICATION_ID) {
			if (pointVibrator != null) {
				pointVibrator.cancel();
				pointVibrator = null;
				// cancelling stops all vibration, so resume the other continuous one
				if (this.doseVibrator != null ) {
					startVibration(DOSE_NOTIFICATION_ID, true);
				}
			}
			if (pointMediaPlayer != null) 
			{
				if(pointMediaPlayer.isPlaying()) {
	        	    pointMediaPlayer.stop();
				}
        	    // Released after stopping; clearing the field lets the next alert create a fresh
        	    // player.
        	    pointMediaPlayer.release();
        	    pointMediaPlayer = null;
			}
		} else if(notificationID == DOSE_NOTIFICATION_ID) {
			if (doseVibrator != null) {
				doseVibrator.cancel();
				doseVibrator = null;
				if (this.pointVibrator != null ) {
					startVibration(POINT_NOTIFICATION_ID, true);
				}
			}
			if (doseMediaPlayer != null) 
			{
				if(doseMediaPlayer.isPlaying()) {
	        	    doseMediaPlayer.stop();
				}
        	    doseMediaPlayer.release();
        	    doseMediaPlayer = null;
			}
		}
	}
	
	public void refreshThresholds() {
		boolean isGamma = receivedInfo.radiationType.equals("gamma");		
		
		// correctPointThreshold rereads radiationType only for rounding, so it relies on this
		// having loaded thresholds for the same type.
		currentPointThreshold = isGamma ? receivedInfo.getCurrentGammaThreshold() : receivedInfo.getCurrentBetaThreshold();
		minPointThreshold = isGamma ? receivedInfo.getMinGammaThreshold() : receivedInfo.getMinBetaThreshold();
		// Publishes the effective point threshold back to ReceivedInfo: the active value, or the
		// minimum when none is active.
		receivedInfo.currentPointThreshold = currentPointThreshold != null ? currentPointThreshold.value : minPointThreshold;
		currentDoseThreshold = receivedInfo.getCurrentDoseThreshold();		
		minDoseThreshold = receivedInfo.getMinDoseThreshold();	
		
	}
	
	private PendingIntent getDeleteIntent(int notificationID) {
	    Intent intent = new Intent();
	    intent.setAction(STOP_SIGNALIZATION_ACTION);
	    intent.putExtra("notificationID", notificationID);
	    // Using the notification ID as request code keeps point and dose PendingIntents separate;
	    // FLAG_UPDATE_CURRENT refreshes the extra of an existing one.
	    return PendingIntent.getBroadcast(mContext, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Needed for the delete intent to stop anything; pair with unregisterThresholdMsgHandler.
	 */
	public void registerThresholdMsgHandler() {
		thresholdMsgHandler = new ThresholdMessageReceiver();
		IntentFilter intentFilter = new IntentFilter();		
		intentFilter.addAction(STOP_SIGNALIZATION_ACTION);
		mContext.registerReceiver(thresholdMsgHandler, intentFilter);	
	}

	public void unregisterThresholdMsgHandler() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, ignored
		// here so this can run more than once or without a prior register.
		try {
			mContext.unregisterReceiver(thresholdMsgHandler);
		} catch (IllegalArgumentException e) {

		}
	}
	
	/**
	 * Works on the controller's own state, so a dismissed notification stops that channel's sound,
	 * vibration and dialog and drops any pending resume alert.
	 */
	private class ThresholdMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(STOP_SIGNALIZATION_ACTION)) {
				int notificationID = intent.getExtras().getInt("notificationID");
				if(notificationID == POINT_NOTIFICATION_ID) {
					stopThresholdSignalizationIfExists(POINT_NOTIFICATION_ID);
					closeThresholdAlertIfExists(POINT_NOTIFICATION_ID);
					pointAlertOnResume = false;
				}
				if(notificationID == DOSE_NOTIFICATION_ID) {
					stopThresholdSignalizationIfExists(DOSE_NOTIFICATION_ID);
					closeThresholdAlertIfExists(DOSE_NOTIFICATION_ID);
					doseAlertOnResume = false;
				}
			}
		}		
	}
}
