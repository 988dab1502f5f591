/*
 * Runs the app's main screen: a tabbed action bar over a ViewPager with indicator, map and
 * database tabs, plus menu actions for settings, help, the calculator and track recording.
 * onCreate registers three broadcast receivers and hooks into the shared Receiver and ReceivedInfo
 * instances. On a fresh start it also plays the intro animation, clears notifications and starts
 * the receiver service, while the tabs themselves are added only after a delay. Broadcasts drive
 * three things: a restart after a language change or database restore, an automatic shutdown that
 * may ask the user first, and updates to the track-recording menu title. Back presses are routed
 * per tab, and closing the app only moves it to the background while the receiver is connected.
 */
package com.lordalin.apps.gsecotest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.animation.AnimationAction;
import com.lordalin.apps.gsecotest.calculator.RadiationCalculatorActivity;
import com.lordalin.apps.gsecotest.dbview.DBViewFragment;
import com.lordalin.apps.gsecotest.dbview.DatabaseContainerFragment;
import com.lordalin.apps.gsecotest.dbview.DoseInfoFragment;
import com.lordalin.apps.gsecotest.dbview.DoseResultFragment;
import com.lordalin.apps.gsecotest.dbview.MeasurementInfoFragment;
import com.lordalin.apps.gsecotest.dbview.MeasurementResultFragment;
import com.lordalin.apps.gsecotest.dbview.PointInfoFragment;
import com.lordalin.apps.gsecotest.dbview.PointResultFragment;
import com.lordalin.apps.gsecotest.dbview.SessionInfoFragment;
import com.lordalin.apps.gsecotest.dbview.SessionResultFragment;
import com.lordalin.apps.gsecotest.dbview.TrackInfoFragment;
import com.lordalin.apps.gsecotest.dbview.TrackResultFragment;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.receiver.Receiver;
import com.lordalin.apps.gsecotest.receiver.ReceiverService;
import com.lordalin.apps.gsecotest.settings.AutomaticCloseSingleton;
import com.lordalin.apps.gsecotest.settings.SettingsActivity;
import com.lordalin.apps.gsecotest.tracks.TrackManager;
import com.lordalin.apps.gsecotest.views.TrackNameDialogFragment;

/**
 * Single activity that owns the tab adapter, the shutdown alarm player and vibrator, and the menu
 * item whose title reflects whether a track is being recorded.
 */
public class LordalinActivity extends SherlockFragmentActivity{

	public final String TAG = "LORDALIN";

	/**
	 * Static, so other classes can read it without a reference to the activity; onCreate
	 * overwrites it on every creation, and it is -1 when getDisplayType finds no matching case.
	 */
	public static int DISPLAY_TYPE = 0;

	/**
	 * The indexes must match the order in which fixLocalization adds the tabs, because tab
	 * selection and the fragment tag lookups both use them.
	 */
	public static final int NUMBER_OF_TABS = 3, INDICATOR_TAB_INDEX = 0, MAP_TAB_INDEX = 1, DATABASE_TAB_INDEX = 2;

	public Receiver receiver;
	public ReceivedInfo receivedInfo;


	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	/**
	 * isActive follows onResume and onPause. isActionBarBackButtonPress marks a back press that
	 * came from the Home button and is cleared at the end of onBackPressed. askForShutdownOnResume
	 * postpones the shutdown dialog while the activity is paused.
	 */
	private boolean isActive = true, isActionBarBackButtonPress = false, askForShutdownOnResume = false;

	private AutomaticShutdown autoShutdownMsgHandler;
	public static final String AUTOMATIC_SHUTDOWN = "automatic_shutdown";
	/**
	 * Request code for the animation activity; onActivityResult has no case for it, so its result
	 * is ignored.
	 */
	public static final int ANIMATION_CLOSED = 301;

	private MediaPlayer shutdownMediaPlayer;
	private Vibrator shutdownVibrator;

	/**
	 * Shared by both shutdown notifications and the dialog's "No" button, so a later notification
	 * replaces an earlier one and a single cancel removes either.
	 */
	public static final int AUTOMATIC_SHUTDOWN_NOTIF_ID = 58;

	public static final String LANGUAGE_CHANGED = "locale", DATABASE_RESTORED = "database_restored";

	private TrackRecording trackRecordingMsgHandler;
	public static final String START_REC_TRACK = "start_recording_track", END_REC_TRACK = "end_recording_track";

	private SettingsMessageReceiver settingsMsgHandler;
	private MenuItem trackRecordItem;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DISPLAY_TYPE = this.getDisplayType();

		// Applied before setContentView so that the inflated layout and the action bar title use
		// the chosen locale.
		SettingsSupport.changeLocalization(this);

		// Each of these three receivers is unregistered in onDestroy.
		registerSettingsMsgHandler();
		registerAutomaticShutdownHandler();
		registerTrackHandler();
		setupActionBar();
		setContentView(R.layout.main);

		mViewPager = (ViewPager)findViewById(R.id.pager);
		// With three tabs, a limit of 3 keeps every tab's fragment alive while swiping, so the map
		// and database views are not rebuilt.
		mViewPager.setOffscreenPageLimit(3);
		mTabsAdapter = new TabsAdapter(this, mViewPager);

		AutomaticCloseSingleton automaticClose = AutomaticCloseSingleton.getInstance(this);
		// Restarts the close timer when the automatic-close setting is on.
		if(automaticClose.isShouldShutdown()) automaticClose.startTimer();

		receivedInfo = ReceivedInfo.getInstance(getApplicationContext());

		// Receiver is given this activity; onDestroy later compares Receiver.mActivity against
		// this instance.
		receiver = Receiver.getInstance(getApplicationContext(), this);
		receiver.registerMessageReceiver();

		boolean isLanguageChange = false;
		// The languageChange extra is set by SettingsMessageReceiver when it restarts the
		// activity; the extras are null on a plain launch.
		if(getIntent().getExtras() != null){
			isLanguageChange = getIntent().getExtras().getBoolean("languageChange");
		}

		// Both a recreation (saved state present) and a settings restart skip the one-time setup,
		// so the animation, the notification clearing and the service start do not repeat.
		if(savedInstanceState == null && !isLanguageChange){
			setupOnlyAtStart();
		}
		// The tabs are created later, inside the delayed runnable posted here.
		fixLocalization(savedInstanceState);
	}


	/**
	 *  This method figures out display type.
	 *
	 * @return      Display type,
	 *              accordingly to DISPLAY_TYPE class variable.
	 */
	public int getDisplayType(){
		// The size bucket comes from masking screenLayout, and densityDpi is an exact value. Each
		// size has its own switch, so the pair must match one case exactly. A normal screen at 320
		// dpi returns NORMAL_XHDPI (2). A large screen at 480 dpi has no case, reaches the log
		// line and returns -1.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int density = getResources().getDisplayMetrics().densityDpi;

		switch(screenSize){
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			switch(density){
			case DisplayMetrics.DENSITY_MEDIUM: //value: 160
				return NORMAL_MDPI;
			case DisplayMetrics.DENSITY_HIGH: //value: 240
				return NORMAL_HDPI;
			case DisplayMetrics.DENSITY_XHIGH: //value: 320
				return NORMAL_XHDPI;
			case DisplayMetrics.DENSITY_XXHIGH: //value: 480
				return NORMAL_XXHDPI;
			case DisplayMetrics.DENSITY_560:
				return NORMAL_560;
			case DisplayMetrics.DENSITY_XXXHIGH:
				return NORMAL_640;
			}
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			switch(density){
			case DisplayMetrics.DENSITY_MEDIUM: //value: 160
				return LARGE_MDPI;
			case DisplayMetrics.DENSITY_HIGH: //value: 240
				return LARGE_HDPI;
			case DisplayMetrics.DENSITY_XHIGH: //value: 320
				return LARGE_XHDPI;
			case DisplayMetrics.DENSITY_560:
				return LARGE_560;
			case DisplayMetrics.DENSITY_TV: // tvdpi
				return LARGE_TVDPI;
			}
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			switch(density){
			case DisplayMetrics.DENSITY_MEDIUM: //value: 160
				return XLARGE_MDPI;
			case DisplayMetrics.DENSITY_HIGH: //value: 240
				return XLARGE_HDPI;
			case DisplayMetrics.DENSITY_XHIGH: //value: 320
				return XLARGE_XHDPI;
			}
			break;
		}
		Log.e(TAG, "Cannot figure out the display type. Screen size: " + screenSize + "  Density: " + density);
		return -1;
	}
	/**
	 * The display type codes are not declared in numeric order and are not contiguous; 20, 21 and
	 * 30 sit apart from 0 to 10. Code that compares DISPLAY_TYPE must use these names.
	 */
	public static final int NORMAL_MDPI = 0;
	public static final int NORMAL_HDPI = 1;
	public static final int NORMAL_XHDPI = 2;
	public static final int NORMAL_XXHDPI = 3;
	public static final int LARGE_MDPI = 4;
	public static final int LARGE_HDPI = 6;
	public static final int XLARGE_HDPI = 9;
	public static final int XLARGE_MDPI = 8;
	public static final int LARGE_TVDPI = 5;
	public static final int LARGE_XHDPI = 7;
	public static final int XLARGE_XHDPI = 10;

	public static final int NORMAL_560 = 20;
	public static final int LARGE_560 = 21;

	public static final int NORMAL_640 = 30;

	private void setupActionBar() {
		// Tab navigation must be set before fragments are added as tabs in fixLocalization. The up
		// arrow starts hidden, and setActionBarHomeButton toggles it later for the database tab.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.app_name);
	}

	private void setupOnlyAtStart(){
		// The "animation" preference defaults to true, so the intro animation plays unless the
		// user turned it off.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("animation", true)) {
			Intent settings = new Intent(getBaseContext(), AnimationAction.class);
			startActivityForResult(settings, ANIMATION_CLOSED);
		}

		/* Clearing notifications */
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app posted, including leftover shutdown or disconnect
		// notices from an earlier run.
		mNotificationManager.cancelAll();

		// The service is started and bound only when checkForBluetooth reports true.
		if(receiver.checkForBluetooth()){
			Intent intent = new Intent(this, ReceiverService.class);
			this.startService(intent);
			receiver.bindReceiverService();
		}

	}

	private void fixLocalization(final Bundle savedInstanceState){
		// Delay before the tabs are built: 1000 ms by default, or 500 ms when
		// SettingsSupport.isAllowDisconnect is true.
		int mdelay = 1000;
		if(SettingsSupport.isAllowDisconnect(this))
			mdelay = 500;

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Locale is applied again just before the tabs are built.
				SettingsSupport.changeLocalization(LordalinActivity.this);

				ActionBar bar = getSupportActionBar();
				// onDestroy nulls the adapter, so if the activity is destroyed before the delay
				// ends, no tabs are added.
				if(mTabsAdapter != null){
					mTabsAdapter.addTab(
							bar.newTab()
							.setIcon(R.drawable.ic_tab_indicator), InfoRealTimeFragment.class, null);
					mTabsAdapter.addTab(
							bar.newTab()
							.setIcon(R.drawable.ic_tab_map), MapFragmentAPI2.class, null);
					mTabsAdapter.addTab(
							bar.newTab()
							.setIcon(R.drawable.ic_tab_database), DatabaseContainerFragment.class, null);

					// getInt returns 0 when the key is missing, so the indicator tab is the
					// default.
					int selectedTab = 0;
					if (savedInstanceState != null) {
						selectedTab = savedInstanceState.getInt("selectedTab");
					}

					// Only an index from 0 to the tab count minus one is applied; any other saved
					// value leaves the default selection.
					if(selectedTab < bar.getNavigationItemCount()
							&& selectedTab >= 0){
						bar.setSelectedNavigationItem(selectedTab);
					}
				}
				// Runs even when no tabs were added.
				receiver.checkForReconnect(LordalinActivity.this);

			}
		}, mdelay);
	}

	/**
	 * Both actions lead to the same restart in SettingsMessageReceiver.
	 */
	private void registerSettingsMsgHandler(){
		settingsMsgHandler = new SettingsMessageReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(LANGUAGE_CHANGED);
		intentFilter.addAction(DATABASE_RESTORED);
		registerReceiver(settingsMsgHandler, intentFilter);
	}


	/* ----------------- AUTOMATIC SHUTDOWN FEATURE ----------------- */

	private void registerAutomaticShutdownHandler(){
		autoShutdownMsgHandler = new AutomaticShutdown();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AUTOMATIC_SHUTDOWN);
		registerReceiver(autoShutdownMsgHandler, intentFilter);
	}

	/**
	 * When the activity is in front, shows a dialog that cannot be cancelled. Both buttons stop
	 * the alarm; "Yes" then shuts down, and "No" removes the shutdown notification. When the
	 * activity is paused, only the flag is set, and onResume calls this method again.
	 */
	private void askForShutdown(){
		if(isActive()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.shutdown_dialog_title);
			builder.setMessage(R.string.shutdown_dialog_text);
			// Not cancelable, so the user must press a button, and one of the buttons always stops
			// the looping alarm.
			builder.setCancelable(false);
			builder
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					stopShutdownSignalization();
					shutdownAutomatically();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					stopShutdownSignalization();
					NotificationManager notificationManager =
							(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(AUTOMATIC_SHUTDOWN_NOTIF_ID);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else askForShutdownOnResume = true;
	}

	private void playShutdownSignalization(){
		// Copies the notification stream volume onto the music stream, so the alarm plays at
		// notification loudness; flag 0 shows no volume UI.
		final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
				0);

		shutdownMediaPlayer = MediaPlayer.create(this, R.raw.threshold_signalisation);
		shutdownMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		// Looping makes the sound repeat until stopShutdownSignalization releases the player.
		shutdownMediaPlayer.setLooping(true);
		shutdownMediaPlayer.start();

		shutdownVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern waits 0 ms, then alternates 200 ms of vibration with 250 ms pauses. Repeat
		// index 1 loops from the first 200 ms vibration until cancel is called.
		shutdownVibrator.vibrate(new long[]{0, 200, 250, 200, 250, 200}, 1);
	}

	private void stopShutdownSignalization(){
		// The player is nulled after release, so later calls from the dialog buttons or onDestroy
		// skip it.
		if(shutdownMediaPlayer != null){
			shutdownMediaPlayer.release();
			shutdownMediaPlayer = null;
		}
		if(shutdownVibrator != null){
			shutdownVibrator.cancel();
		}
	}

	private void shutdownAutomatically(){
		// Passing false posts the final "shutting down" text, which replaces any question
		// notification under the same ID.
		notificateAboutShutdown(false);
		if(receiver.isConnected()) receiver.stopReceiving();

		Toast.makeText(getApplicationContext(), R.string.shutdown_now, Toast.LENGTH_LONG).show();
		// finish waits 3000 ms, so the long toast is visible before the activity closes.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				finish();
			}
		}, 3000);
	}

	private void notificateAboutShutdown(boolean isAskForConfirmation){
		// Tapping the notification reopens this activity with its current intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getIntent(), 0);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_tab_indicator_selected)
		.setContentTitle(getString(R.string.shutdown_notification_title))
		.setContentText(getString(isAskForConfirmation ? R.string.shutdown_ask_notification_text : R.string.shutdown_notification_text));
		mBuilder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same ID as the "No" button's cancel. Example: the alarm path posts the question
		// text under ID 58, and pressing "Yes" re-posts under ID 58 with the final text.
		mNotificationManager.notify(AUTOMATIC_SHUTDOWN_NOTIF_ID, mBuilder.getNotification());
	}

	/* ----------------- END OF AUTOMATIC SHUTDOWN FEATURE ----------------- */

	//----------------TRACK HANDLER

	private void registerTrackHandler(){
		// Both actions are handled by TrackRecording, which only updates the menu title and shows
		// a toast.
		trackRecordingMsgHandler = new TrackRecording();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(START_REC_TRACK);
		intentFilter.addAction(END_REC_TRACK);
		registerReceiver(trackRecordingMsgHandler, intentFilter);
	}

	//----------------TRACK HANDLER

	protected boolean isRouteDisplayed() {
		return false;
	}

	public boolean isActive(){
		return isActive;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// askForShutdown checks this flag to decide between showing its dialog now and deferring
		// it.
		isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Returning to the screen removes the receiver's disconnect notification.
		notificationManager.cancel(Receiver.NOTIFICATION_DISCONNECT_ID);

		if(askForShutdownOnResume){
			// Cleared before the call so the deferred dialog is shown once per shutdown request.
			askForShutdownOnResume = false;
			askForShutdown();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		try{
			// The three receivers registered in onCreate are released here; any
			// IllegalArgumentException is caught and ignored.
			unregisterReceiver(settingsMsgHandler);
			unregisterReceiver(autoShutdownMsgHandler);
			unregisterReceiver(trackRecordingMsgHandler);
			// After a restart the new instance's receiver is the one registered; it unregisters it.
			if (Receiver.mActivity == this) receiver.unregisterMessageReceiver();
		} catch (IllegalArgumentException e) {
			// Do Nothing because if receiver has not been started
		}

		// Nulling the adapter makes a still-pending fixLocalization runnable skip tab creation.
		mViewPager = null;
		mTabsAdapter = null;
		// Stops the alarm if the activity is destroyed while the shutdown dialog is still open.
		stopShutdownSignalization();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by fixLocalization when the tabs are rebuilt.
		outState.putInt("selectedTab", getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Receiver.REQUEST_ENABLING_DISCOVERABILITY: // Bluetooth connection popup result
			// Anything other than a cancel of the discoverability prompt starts waiting for a
			// connection.
			if (resultCode != Activity.RESULT_CANCELED) {
				receiver.waitForConnection();
			}
			break;
		case MapFragmentAPI2.MAP_POINT_INFO_RESULT:
			// A point-info screen that returns DELETE_MARKER_CODE sends the point ID, and the
			// marker is removed from the map tab's fragment.
			if(resultCode == MapFragmentAPI2.DELETE_MARKER_CODE){
				int pointID = data.getExtras().getInt("pointID");
				getMapFragmentAPI2().deleteMarker(pointID);
			}
			break;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Locale is applied again because the menu may be rebuilt after a language change.
		SettingsSupport.changeLocalization(this);

		// Clearing first prevents duplicate items when the menu is rebuilt.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);

		trackRecordItem = menu.findItem(R.id.track_rec_menu_item);
		// A track ID of 0 means no recording is in progress, so the item offers to start; any
		// other value offers to stop.
		if(SettingsSupport.getTrackID(this) == 0)
			trackRecordItem.setTitle(getMenuItemText(getString(R.string.start_rec_track_menu_title)));
		else
			trackRecordItem.setTitle(getMenuItemText(getString(R.string.stop_rec_track_menu_title)));

		// Before Honeycomb, the remaining menu titles are also drawn white using getMenuItemText.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			MenuItem aboutItem = menu.findItem(R.id.help_menu_item);
			aboutItem.setTitle(getMenuItemText(getString(R.string.help_title)));

			MenuItem settingsItem = menu.findItem(R.id.settings_menu_item);
			settingsItem.setTitle(getMenuItemText(getString(R.string.settings_menu)));

			MenuItem calculatorItem = menu.findItem(R.id.calculator_menu_item);
			calculatorItem.setTitle(getMenuItemText(getString(R.string.calculator_menu_title)));
		}
		return super.onCreateOptionsMenu(menu);
	}

	private SpannableStringBuilder getMenuItemText(String text){
		SpannableStringBuilder menuText = new SpannableStringBuilder();
		menuText.append(text);
		// The span covers the whole text, from 0 to its length, so the entire title is white.
		menuText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, menuText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return menuText;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; unknown items defer to the superclass.
		boolean returnValue = true;


		if (item.getItemId() == android.R.id.home){
			// The flag tells onBackPressed that the Home button, not the device back key,
			// triggered it, so the app is not closed.
			isActionBarBackButtonPress = true;
			onBackPressed();
		}
		else if (item.getItemId() == R.id.settings_menu_item) {
			Intent settings = new Intent(this, SettingsActivity.class);
			startActivity(settings);
		} else if (item.getItemId() == R.id.help_menu_item) {
			Intent help = new Intent(this, HelpQuickActivity.class);
			startActivity(help);
		} else if (item.getItemId() == R.id.calculator_menu_item) {
			showCalculator();
		} else if (item.getItemId() == R.id.track_rec_menu_item) {
			if(receiver.isConnected() && SettingsSupport.getTrackID(getApplicationContext()) == 0){
				// Both coordinates must be nonzero. For example, latitude 0 with longitude 12
				// shows the warning dialog instead of the name dialog.
				if(receivedInfo.coordsLatitude != 0 && receivedInfo.coordsLongitude != 0){
					showTrackNameDialog();
				}
				else{
					showNullGPSDialog();
				}
			}
			else if(receiver.isConnected() && SettingsSupport.getTrackID(getApplicationContext()) != 0){
				item.setTitle(getMenuItemText(getString(R.string.start_rec_track_menu_title)));
				TrackManager recordTrack = TrackManager.getInstance(getApplicationContext());
				recordTrack.endRecordTrack();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.end_rec_track_toast), Toast.LENGTH_SHORT).show();
			}
			returnValue = super.onOptionsItemSelected(item);
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	private void showTrackNameDialog(){
		DialogFragment dialog = new TrackNameDialogFragment();
		// The name dialog is shown with the tag "track_name_dialog".
		dialog.show(getSupportFragmentManager(), "track_name_dialog");
	}

	/**
	 * Warns the user that there are no GPS coordinates yet and
	 * lets the track recording start anyway.
	 */
	private void showNullGPSDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();

		View view = inflater.inflate(R.layout.track_null_coords_dialog_layout, null);

		// OK only continues to the name dialog; Cancel shows a toast saying recording did not
		// start.
		builder.setView(view)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				showTrackNameDialog();

			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.track_rec_dont_start), Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showCalculator(){
		Intent calculator = new Intent(this, RadiationCalculatorActivity.class);
		// Passes the latest received point value to the calculator under the "doseRateValue"
		// extra.
		calculator.putExtra("doseRateValue", receivedInfo.pointValue);
		startActivity(calculator);
	}

	@Override
	public void onBackPressed() {
		// Back handling depends on the selected tab. Each path either closes the app, pops
		// fragments, or restores the database list pane.
		FragmentManager fm = getSupportFragmentManager();
		switch(getSupportActionBar().getSelectedNavigationIndex()){
		case INDICATOR_TAB_INDEX:

			Fragment indicatorFragment = mTabsAdapter.getItem(INDICATOR_TAB_INDEX);

			// Closes the app only when the tab shows its base fragment and the press came from the
			// back key. Otherwise it pops back-stack entries up to and including the one named
			// "indicator".
			if(indicatorFragment.getClass() == InfoRealTimeFragment.class
					&& !isActionBarBackButtonPress){
				closeApp();
			} else {
				fm.popBackStack("indicator", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

			break;
			//---------------------------------------------------
		case MAP_TAB_INDEX:

			Fragment mapFragment = mTabsAdapter.getItem(MAP_TAB_INDEX);

			// Same rule as the indicator tab, using the back-stack entry named "map".
			if(mapFragment.getClass() == MapFragmentAPI2.class
					&& !isActionBarBackButtonPress){
				closeApp();
			} else {
				fm.popBackStack("map", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

			break;
			//---------------------------------------------------
		case DATABASE_TAB_INDEX:
			// The fragment currently in the database container decides the action.
			Fragment fragment = fm.findFragmentById(R.id.database_container);

			// This branch applies to result fragments on any screen size other than normal; a
			// DoseResultFragment counts only when it is not session history.
			if((fragment.getClass() == DoseResultFragment.class
					&& !((DoseResultFragment)fragment).isSessionHistory()
					|| fragment.getClass() == SessionResultFragment.class
					|| fragment.getClass() == MeasurementResultFragment.class
					|| fragment.getClass() == PointResultFragment.class
					|| fragment.getClass() == TrackResultFragment.class)
					&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_NORMAL){

				// Large screens: the list container can be hidden only in portrait mode
				if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
					// On a large screen in portrait, a hidden list pane is shown again instead of
					// popping. With the list already visible, or in landscape, a back-key press
					// closes the app. This path always returns without popping the back stack.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						ViewGroup view = (ViewGroup)findViewById(R.id.dblist_container);
						if(view != null && view.getVisibility() == View.GONE){
							setActionBarHomeButton(false);
							view.setVisibility(View.VISIBLE);
							DBViewFragment dbViewFragment = (DBViewFragment)fm.findFragmentByTag("DBViewFragment");
							// Marks the list fragment as visible again so it matches the restored
							// pane.
							if(dbViewFragment != null) 
								dbViewFragment.isVisible = true;
						} else if(!isActionBarBackButtonPress){
							closeApp();
						}
					} else if(!isActionBarBackButtonPress){
						closeApp();
					}
					isActionBarBackButtonPress = false;
					return;
				}
			} else if(!checkContainerVisible(true)
					&& (fragment.getClass() == DoseResultFragment.class
					&& !((DoseResultFragment)fragment).isSessionHistory()
					|| fragment.getClass() == SessionResultFragment.class)
					|| fragment.getClass() == MeasurementResultFragment.class
					|| fragment.getClass() == PointResultFragment.class
					|| fragment.getClass() == TrackResultFragment.class
					|| !checkContainerVisible(true)
					&& (fragment.getClass() == DoseInfoFragment.class
					|| fragment.getClass() == SessionInfoFragment.class
					|| fragment.getClass() == MeasurementInfoFragment.class
					|| fragment.getClass() == PointInfoFragment.class
					|| fragment.getClass() == TrackInfoFragment.class)){
				setActionBarHomeButton(false);
			} else if((getResources().getConfiguration().screenLayout
					&Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
					&& !isActionBarBackButtonPress) {
				closeApp();
				return;
			}

			// The list fragment is the database tab's root, so a back-key press there closes the
			// app.
			if(fragment.getClass() == DBViewFragment.class
					&& !isActionBarBackButtonPress){
				closeApp();
				break;
			}

			// Otherwise one back-stack entry is removed.
			fm.popBackStack();
			break;
		}
		// Reset after each press so the next press is treated as a back-key press unless Home sets
		// the flag again.
		isActionBarBackButtonPress = false;
	}

	private void closeApp(){
		// While connected, the task only moves to the background, so the activity and its receiver
		// keep running; otherwise the activity finishes.
		if(receiver.isConnected()){
			moveTaskToBack(true);
		} else finish();
	}

	/**
	 * On normal screens with backPress true, returns false when a result fragment is shown; with
	 * backPress false, returns whether the list fragment is shown. On larger screens, returns true
	 * only when the list container exists and is GONE.
	 */
	public boolean checkContainerVisible(boolean backPress){
		boolean result = true;
		ViewGroup viewDBList = (ViewGroup)this.findViewById(R.id.dblist_container);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.database_container);
		if((this.getResources().getConfiguration().screenLayout
				&Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL){
			if(backPress)
				result = !(fragment instanceof DoseResultFragment
				|| fragment instanceof SessionResultFragment
				|| fragment instanceof MeasurementResultFragment
				|| fragment instanceof PointResultFragment
				|| fragment instanceof TrackResultFragment);
			else
				result = (fragment instanceof DBViewFragment) == true;
		} else
			result = (viewDBList != null && viewDBList.getVisibility() == View.GONE);
		return result;
	}

	public void setActionBarHomeButton(boolean setVisible){
		getSupportActionBar().setDisplayHomeAsUpEnabled(setVisible);
	}

	public InfoRealTimeFragment getInfoRealTimeFragment(){
		// Looks up the fragment by a tag built from the pager ID and tab index; findFragmentByTag
		// returns null when no fragment has that tag.
		return (InfoRealTimeFragment) getSupportFragmentManager().findFragmentByTag(
				"android:switcher:"+R.id.pager+":"+INDICATOR_TAB_INDEX);
	}

	public MapFragmentAPI2 getMapFragmentAPI2(){
		return ((MapFragmentAPI2)getSupportFragmentManager().findFragmentByTag(
				"android:switcher:"+R.id.pager+":"+MAP_TAB_INDEX));
	}

	public void showIndicator(){
		getSupportActionBar().setSelectedNavigationItem(INDICATOR_TAB_INDEX);
	}

	public void showMap(){
		getSupportActionBar().setSelectedNavigationItem(MAP_TAB_INDEX);
	}

	/**
	 * Restarts the activity with the languageChange extra, so the new instance skips
	 * setupOnlyAtStart but still rebuilds its tabs under the new locale or database.
	 */
	private class SettingsMessageReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String message = intent.getAction();
			if(message.equals(LANGUAGE_CHANGED)
					|| message.equals(DATABASE_RESTORED)){
				Intent thisIntent = getIntent();
				thisIntent.putExtra("languageChange", true);
				finish();
				startActivity(thisIntent);
			}
		}

	}

	/**
	 * When the shutdown-signalization setting is on, this plays the alarm, posts the question
	 * notification and asks the user. When it is off, it shuts down at once.
	 */
	private class AutomaticShutdown extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String message = intent.getAction();
			if(message.equals(AUTOMATIC_SHUTDOWN)){
				if(SettingsSupport.isShutdownSignalization(getApplicationContext())){
					playShutdownSignalization();
					notificateAboutShutdown(true);
					askForShutdown();
				} else shutdownAutomatically();
			}
		}

	}

	/**
	 * trackRecordItem is assigned in onCreateOptionsMenu. The two checks are separate ifs, but an
	 * intent has only one action, so at most one runs.
	 */
	private class TrackRecording extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String message = intent.getAction();
			if(message.equals(START_REC_TRACK)){
				trackRecordItem.setTitle(getMenuItemText(getString(R.string.stop_rec_track_menu_title)));
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.start_rec_track_toast), Toast.LENGTH_LONG).show();
			}
			if(message.equals(END_REC_TRACK)){
				trackRecordItem.setTitle(getMenuItemText(getString(R.string.start_rec_track_menu_title)));
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.end_rec_track_toast), Toast.LENGTH_LONG).show();
			}
		}

	}

}
