/*
 * Runs each settings job end to end through the started app. openSettings picks Settings from the
 * main menu and builds the SettingsActivity the shadow recorded, click taps a preference row by
 * its key, and each sub-screen is built the same way from the next started intent. Results are
 * read back from shared preferences, SettingsSupport, the thresholds table through rows,
 * ReceivedInfo, the alarm, vibrator and notification shadows, and the toasts. Tests that need a
 * meter attach a MeterStandIn through AppHost.connect and close it at the end. The default locale
 * is saved before each test and restored after it, since the language job switches the app's
 * language.
 */
package com.lordalin.apps.gsecotest.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.lordalin.apps.gsecotest.AppHost;
import com.lordalin.apps.gsecotest.HelpQuickActivity;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.PoroguControl;
import com.lordalin.apps.gsecotest.dbhelper.TrackData;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.receiver.Receiver;
import com.lordalin.apps.gsecotest.tracks.TrackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import meter.MeterStandIn;

/** The settings jobs, each from the started app's Settings menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private Locale locale;

	@Before
	public void keepLocale() {
		locale = Locale.getDefault();
		// Every media source reports 1000 ms with no preparation delay, so a threshold's sound can
		// be prepared and played under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void languageRestartsTheMainScreenInItAndTheHelpLinksFollow() throws Exception {
		LordalinActivity main = AppHost.start();
		ActivityController<SettingsActivity> settings = openSettings(main);

		click(settings.get(), "language");
		// Item 1 of the language list stores ru. The settings and main screens then finish, and
		// the main screen starts a fresh LordalinActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppHost.idle(100);

		assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(main).getString("language", null));
		assertTrue(settings.get().isFinishing());
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(LordalinActivity.class.getName(), restart.getComponent().getClassName());
		// The restarted screen is built from that intent and given time to load. Its threshold
		// label and the help screen must then be in Russian, and the help link must end in the
		// Russian path.
		LordalinActivity again = Robolectric.buildActivity(LordalinActivity.class, restart).setup().get();
		AppHost.idle(2000);
		assertEquals("Порог мощности дозы", ((TextView) again.findViewById(R.id.derThresholdLabel)).getText().toString());

		again.onOptionsItemSelected(item(again, R.id.help_menu_item));
		HelpQuickActivity help = Robolectric.buildActivity(HelpQuickActivity.class,
				shadowOf(again).getNextStartedActivity()).setup().get();
		assertEquals("Начало работы",
				((TextView) help.findViewById(R.id.help_quick_activity_textView_title)).getText().toString());
		Spanned link = (Spanned) ((TextView) help.findViewById(R.id.all_about_link)).getText();
		URLSpan[] urls = link.getSpans(0, link.length(), URLSpan.class);
		assertTrue(urls[0].getURL(), urls[0].getURL().endsWith("/android/ru/"));
	}

	@Test
	public void doseThresholdIsAddedEditedAndDeletedAndTheIndicatorUsesIt() throws Exception {
		LordalinActivity main = AppHost.start();
		ActivityController<SettingsActivity> settings = openSettings(main);
		click(settings.get(), "porogu_po_dozi");
		ActivityController<Porogu> list = Robolectric.buildActivity(Porogu.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();

		// On this list the save item opens the add screen. Pausing and stopping the list mirrors
		// it going behind the new screen, so the later restart and resume reload its rows.
		list.get().onOptionsItemSelected(item(list.get(), R.id.save_item));
		list.pause().stop();
		AddNewOrEditPorig add = Robolectric.buildActivity(AddNewOrEditPorig.class,
				shadowOf(list.get()).getNextStartedActivity()).setup().get();
		// Name Shift at 2.5, with sound on and continuous, gives the stored row "Shift 2.5 sound 1
		// 1 vibration 0 0".
		type(add, R.id.new_porig_name, "Shift");
		type(add, R.id.new_porig_value, "2.5");
		add.findViewById(R.id.new_porig_sound).performClick();
		add.findViewById(R.id.sound_continuous).performClick();
		add.onOptionsItemSelected(item(add, R.id.save_item));
		assertTrue(add.isFinishing());
		assertEquals(Arrays.asList("Shift 2.5 sound 1 1 vibration 0 0"), rows(main, "dose"));

		ReceivedInfo info = ReceivedInfo.getInstance();
		// A dose of 3 is at least 2.5, so Shift is the current threshold.
		info.doseValue = 3;
		assertEquals("Shift", info.getCurrentDoseThreshold().name);

		list.restart().resume();
		ListView rowsView = list.get().getListView();
		assertEquals(1, rowsView.getAdapter().getCount());
		shadowOf(rowsView).performItemClick(0);
		list.pause().stop();
		AddNewOrEditPorig edit = Robolectric.buildActivity(AddNewOrEditPorig.class,
				shadowOf(list.get()).getNextStartedActivity()).setup().get();
		EditText value = (EditText) edit.findViewById(R.id.new_porig_value);
		// The edit screen shows the stored value with three decimals.
		assertEquals("2.500", value.getText().toString());
		// Raising the value to 4 and turning vibration on leaves the dose of 3 below every
		// threshold, so none is current.
		type(edit, R.id.new_porig_value, "4");
		edit.findViewById(R.id.new_porig_vidration).performClick();
		edit.onOptionsItemSelected(item(edit, R.id.save_item));
		assertEquals(Arrays.asList("Shift 4.0 sound 1 1 vibration 1 0"), rows(main, "dose"));
		assertNull(info.getCurrentDoseThreshold());

		list.restart().resume();
		rowsView = list.get().getListView();
		// A long press on row 0 asks whether to delete. Confirming empties both the table and the
		// list, and a dose of 5 then finds no threshold.
		rowsView.getOnItemLongClickListener().onItemLongClick(rowsView, null, 0, 0);
		press(ShadowAlertDialog.getLatestAlertDialog());
		AppHost.idle(100);
		assertTrue(rows(main, "dose").isEmpty());
		assertEquals(0, list.get().getListView().getAdapter().getCount());
		info.doseValue = 5;
		assertNull(info.getCurrentDoseThreshold());
	}

	@Test
	public void automaticCloseSetsTheAlarmAndTheMainScreenAsksWithSignalThenEndsTheConnection() throws Exception {
		LordalinActivity main = AppHost.start();
		MeterStandIn meter = AppHost.connect(main, "TERRA", 1234567);
		ActivityController<SettingsActivity> settings = openSettings(main);
		click(settings.get(), "automatic_close_app");
		settings.pause();
		ActivityController<AutomaticCloseActivity> close = Robolectric.buildActivity(AutomaticCloseActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();
		// Relative time, one more hour and signalling are ticked. The screen is then closed and
		// the settings screen resumed, so its summary is refreshed.
		close.get().findViewById(R.id.check_box_relative).performClick();
		close.get().findViewById(R.id.hour_plus_button).performClick();
		close.get().findViewById(R.id.check_box_signalization).performClick();
		close.pause().stop().destroy();
		settings.resume();

		Date shutdown = SettingsSupport.getShutdownTime(main);
		long inMinutes = (shutdown.getTime() - System.currentTimeMillis()) / 60000;
		// A window of 88 to 90 whole minutes allows for time passing and for integer division
		// rounding down.
		assertTrue("" + inMinutes, inMinutes >= 88 && inMinutes <= 90);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The wake-up alarm fires within 2 s of the stored shutdown time, and the preference
		// summary shows that time as HH:mm dd.MM.yyyy.
		assertTrue(Math.abs(alarm.triggerAtTime - shutdown.getTime()) < 2000);
		assertEquals(new java.text.SimpleDateFormat("HH:mm dd.MM.yyyy").format(shutdown),
				settings.get().findPreference("automatic_close_app").getSummary().toString());

		// Firing the alarm's pending intent makes the main screen ask with the shutdown text while
		// it vibrates and posts the shutdown notification.
		alarm.operation.send();
		AppHost.idle(100);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.shutdown_dialog_text), shadowOf(ask).getMessage().toString());
		assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(LordalinActivity.AUTOMATIC_SHUTDOWN_NOTIF_ID));

		// Confirming stops the vibration. The condition yields null while the receiver is still
		// connected, and once it is not, the main screen finishes.
		press(ask);
		assertFalse(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		AppHost.waitFor(() -> Receiver.getInstance().isConnected() ? null : Boolean.TRUE);
		AppHost.idle(3000);
		assertTrue(main.isFinishing());
		meter.close();
	}

	@Test
	public void automaticTrackOptionsAreStoredAndTheNextTrackRecordsThem() throws Exception {
		LordalinActivity main = AppHost.start();
		PoroguControl porogu = new PoroguControl(main).open();
		// Two gamma thresholds, 0.5 and 1.0, give the threshold chooser something to list.
		porogu.addItem("low", 0.5, "", false, false, "gamma", false, false);
		porogu.addItem("high", 1.0, "", false, false, "gamma", false, false);
		porogu.close();
		ActivityController<SettingsActivity> settings = openSettings(main);
		click(settings.get(), "track_automatic_settings");
		AutomaticTrackSettings track = Robolectric.buildActivity(AutomaticTrackSettings.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup().get();

		track.findViewById(R.id.check_box_interval).performClick();
		// Ticking the interval sets 60 s; adding one minute and one second gives 121 s, shown as
		// 00:02:01.
		assertEquals(60, SettingsSupport.getAutoSaveTimeInterval(main));
		track.findViewById(R.id.time_button).performClick();
		AppHost.idle(100);
		AlertDialog interval = (AlertDialog) ShadowDialog.getLatestDialog();
		interval.findViewById(R.id.minute_plus_button).performClick();
		interval.findViewById(R.id.second_plus_button).performClick();
		press(interval);
		assertEquals(121, SettingsSupport.getAutoSaveTimeInterval(main));
		assertEquals("00:02:01", ((TextView) track.findViewById(R.id.time_button)).getText().toString());

		track.findViewById(R.id.check_box_changing_position).performClick();
		// Ticking the position option sets 50. Typing 120 stores 120, and unticking stores 0.
		assertEquals(50, (int) SettingsSupport.getDistance(main));
		track.findViewById(R.id.location_button).performClick();
		AlertDialog distance = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) distance.findViewById(R.id.distance_edit)).setText("120");
		press(distance);
		assertEquals(120, (int) SettingsSupport.getDistance(main));
		track.findViewById(R.id.check_box_changing_position).performClick();
		assertEquals(0, (int) SettingsSupport.getDistance(main));

		track.findViewById(R.id.check_box_exc_threshold_y).performClick();
		track.findViewById(R.id.exc_y_button).performClick();
		AlertDialog thresholds = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = thresholds.getListView();
		// Item 0 of the chooser is the threshold 1.0, stored as a one-element list under
		// exc_threshold_y.
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		press(thresholds);
		assertEquals(Arrays.asList(1.0f), SettingsSupport.getThreshold("exc_threshold_y", main));

		TrackManager manager = TrackManager.getInstance(main.getApplicationContext());
		// The new track is read back before it ends. It carries the interval as 00:02:01, no
		// position value because that option was turned off, the chosen threshold as 1.00 and no
		// bel value.
		manager.startRecordTrack("Walk", "");
		int id = SettingsSupport.getTrackID(main);
		TrackDataControl tracks = new TrackDataControl(main).open();
		TrackData row = tracks.getTrackData(id);
		tracks.close();
		manager.endRecordTrack();
		assertEquals("00:02:01", row.timeParam);
		assertNull(row.locationParam);
		assertEquals("1.00", row.excYParam);
		assertNull(row.belYParam);
	}

	@Test
	public void batteryAlertsFollowTheirSwitch() throws Exception {
		LordalinActivity main = AppHost.start();
		MeterStandIn meter = AppHost.connect(main, "TERRA", 1234567);
		ActivityController<SettingsActivity> settings = openSettings(main);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

		click(settings.get(), "battery_signalization");
		// The first tap turns battery signalling off. A battery of 25 reaching ReceivedInfo must
		// then post no notification 64, even after a further wait.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("battery_signalization", true));
		meter.setBattery(25);
		AppHost.waitFor(() -> ReceivedInfo.getInstance().batteryAccumulator == 25 ? Boolean.TRUE : null);
		AppHost.idle(1000);
		assertNull(shadowOf(notifications).getNotification(64));

		// Turning signalling back on makes notification 64 appear for the already low battery; the
		// test waits until it is present.
		click(settings.get(), "battery_signalization");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("battery_signalization", false));
		AppHost.waitFor(() -> shadowOf(notifications).getNotification(64));
		meter.close();
	}

	@Test
	public void backupAndRestoreBringTheThresholdsBackAndRestartTheMainScreen() throws Exception {
		// The backup writes to external storage, so that storage is marked mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LordalinActivity main = AppHost.start();
		PoroguControl porogu = new PoroguControl(main).open();
		porogu.addItem("kept", 0.3, "", true, false, "gamma", false, false);
		porogu.close();
		ActivityController<SettingsActivity> settings = openSettings(main);

		// The backup copy lands at GS Lordalin/lordalin.db, and the toast names its full path.
		click(settings.get(), "db_backup");
		File backup = new File(Environment.getExternalStorageDirectory(), "GS Lordalin/lordalin.db");
		assertTrue(backup.exists());
		assertEquals(main.getString(R.string.backup_done, backup.getAbsolutePath()), ShadowToast.getTextOfLatestToast());

		porogu = new PoroguControl(main).open();
		// This row is added after the backup, so the restore must drop it.
		porogu.addItem("later", 0.7, "", true, false, "gamma", false, false);
		porogu.close();
		ReceivedInfo info = ReceivedInfo.getInstance();
		// The three threshold lists are loaded first, so their change flags can be checked after
		// the restore.
		info.getDoseThresholds();
		info.getGammaThresholds();
		info.getBetaThresholds();
		click(settings.get(), "db_restore");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One main-looper task at a time, so the reload flags are seen before the indicator takes them.
		for (int i = 0; i < 100 && !settings.get().isFinishing(); i++) {
			// The loop is capped at 100 tasks, so a restore that never finishes the settings
			// screen leaves the loop and fails on the assertions after it.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// All three flags are set once the settings screen finishes. After the idle, gamma holds
		// only kept, both screens are finishing, and a fresh main screen has been started.
		assertTrue(info.doseThresholdChanged && info.gammaThresholdChanged && info.betaThresholdChanged);
		AppHost.idle(100);

		assertEquals(main.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("kept 0.3 sound 1 0 vibration 0 0"), rows(main, "gamma"));
		assertTrue(settings.get().isFinishing());
		assertTrue(main.isFinishing());
		assertEquals(LordalinActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers: the user's moves on the app's screens

	static ActivityController<SettingsActivity> openSettings(LordalinActivity main) {
		// The menu item comes from item, since onOptionsItemSelected needs only its id.
		main.onOptionsItemSelected(item(main, R.id.settings_menu_item));
		// setup takes the activity built from the main screen's recorded intent through create,
		// start and resume.
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		AppHost.idle(100);
		return settings;
	}

	/** Presses the dialog's positive button; its handler runs on the main looper. */
	static void press(android.app.Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
	}

	static ActionMenuItem item(Activity activity, int id) {
		// Only the id carries meaning here; group, order and title are left as zero or empty.
		return new ActionMenuItem(activity, 0, id, 0, 0, "");
	}

	/** Taps the preference's row in the settings list. */
	static void click(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Rows that are not Preference objects are passed over. The first row whose key matches is
		// clicked, with its position also used as the id.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
				list.performItemClick(null, i, i);
				AppHost.idle(100);
				return;
			}
		}
		// Reached only when no row has the key, so a preference missing from this screen fails
		// here.
		fail("no preference " + key);
	}

	/** Clears the field and types the text a character at a time, through its input filters. */
	static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.setText("");
		for (char c : text.toCharArray()) {
			field.getText().append(c);
		}
	}

	static java.util.List<String> rows(Context context, String kind) {
		PoroguControl porogu = new PoroguControl(context).open();
		Cursor c = porogu.fetchItems(kind);
		java.util.List<String> rows = new java.util.ArrayList<String>();
		while (c.moveToNext()) {
			// Builds one string per row: the name, the dose value as a double (so 2.5 prints as
			// 2.5 and 4 as 4.0), then sound on and continuous and vibration on and continuous,
			// each as 0 or 1.
			rows.add(c.getString(c.getColumnIndex("name")) + " " + c.getDouble(c.getColumnIndex("doze_value"))
					+ " sound " + c.getInt(c.getColumnIndex("sound_on")) + " " + c.getInt(c.getColumnIndex("sound_continuous"))
					+ " vibration " + c.getInt(c.getColumnIndex("vibration_on")) + " " + c.getInt(c.getColumnIndex("vibration_continuous")));
		}
		// The cursor is closed before the control that opened the database.
		c.close();
		porogu.close();
		return rows;
	}
}
