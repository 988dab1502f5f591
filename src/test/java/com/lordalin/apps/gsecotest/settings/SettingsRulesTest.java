/*
 * Robolectric tests that drive the settings screens through the shared helpers of SettingsJobsTest
 * and check what each rule leaves behind: threshold entry and saving with its reload flags, the
 * automatic shutdown time with its alarm, the language of the automatic track screen, and backup
 * and restore of the database. Most tests start the app with AppHost.start, open the screen under
 * test from settings or by intent, act on its views or dialogs, then assert on toasts, stored
 * settings, scheduled alarms or table rows. The default locale is saved before and put back after
 * every test, so a test that switches language cannot leave it changed for the next.
 */
package com.lordalin.apps.gsecotest.settings;

import static com.lordalin.apps.gsecotest.settings.SettingsJobsTest.click;
import static com.lordalin.apps.gsecotest.settings.SettingsJobsTest.item;
import static com.lordalin.apps.gsecotest.settings.SettingsJobsTest.openSettings;
import static com.lordalin.apps.gsecotest.settings.SettingsJobsTest.press;
import static com.lordalin.apps.gsecotest.settings.SettingsJobsTest.rows;
import static com.lordalin.apps.gsecotest.settings.SettingsJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.AppHost;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.PoroguControl;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import meter.MeterStandIn;

/** The rules, branches and error paths that the settings jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	/**
	 * The default locale as it stood before the current test; keepLocale writes it and
	 * restoreLocale puts it back.
	 */
	private Locale locale;

	@Before
	public void keepLocale() {
		locale = Locale.getDefault();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void doseFieldTakesDecimalsUpToTheGammaBoundOnly() {
		AddNewOrEditPorig add = thresholdScreen("dose");
		EditText value = (EditText) add.findViewById(R.id.new_porig_value);

		// The dose field accepts values up to 10000 inclusive: 10000 stays, while the edit that
		// would make 10001 is refused and leaves 1000.
		type(add, R.id.new_porig_value, "10000");
		assertEquals("10000", value.getText().toString());
		type(add, R.id.new_porig_value, "10001");
		assertEquals("1000", value.getText().toString());
		// Decimals are allowed, but a leading point is not, so ".5" ends as "5".
		type(add, R.id.new_porig_value, "0.125");
		assertEquals("0.125", value.getText().toString());
		type(add, R.id.new_porig_value, ".5");
		assertEquals("5", value.getText().toString());
	}

	@Test
	public void saveRefusesAnEmptyOrZeroValueAndOneItsKindAlreadyHas() {
		AppHost.start();
		// A gamma threshold of 5 is put straight into the table, so the screens below meet an
		// existing value.
		PoroguControl porogu = new PoroguControl(RuntimeEnvironment.getApplication()).open();
		porogu.addItem("five", 5.0, "", false, false, "gamma", false, false);
		porogu.close();

		AddNewOrEditPorig gamma = thresholdScreen("gamma");
		// An empty field and zero both count as no value and give the same toast.
		for (String refused : new String[] {"", "0"}) {
			type(gamma, R.id.new_porig_value, refused);
			gamma.onOptionsItemSelected(item(gamma, R.id.save_item));
			assertEquals(gamma.getString(R.string.value_equals_null), ShadowToast.getTextOfLatestToast());
		}
		// 5 again for gamma duplicates a value of its kind: refused, and the screen stays open.
		type(gamma, R.id.new_porig_value, "5");
		gamma.onOptionsItemSelected(item(gamma, R.id.save_item));
		assertEquals(gamma.getString(R.string.value_isset), ShadowToast.getTextOfLatestToast());
		assertFalse(gamma.isFinishing());

		// The same 5 for dose is accepted and closes the screen, since the duplicate check is per
		// kind; each kind ends with one row.
		AddNewOrEditPorig dose = thresholdScreen("dose");
		type(dose, R.id.new_porig_value, "5");
		dose.onOptionsItemSelected(item(dose, R.id.save_item));
		assertTrue(dose.isFinishing());
		assertEquals(1, rows(dose, "gamma").size());
		assertEquals(1, rows(dose, "dose").size());
	}

	@Test
	public void savingOneKindLeavesAnotherKindsReloadPending() {
		AppHost.start();
		AddNewOrEditPorig dose = thresholdScreen("dose");
		type(dose, R.id.new_porig_value, "1");
		// Reading the dose and beta lists first leaves them loaded, while gamma's flag is set by
		// hand as a reload still pending.
		ReceivedInfo info = ReceivedInfo.getInstance();
		info.getDoseThresholds();
		info.getBetaThresholds();
		info.gammaThresholdChanged = true;

		dose.onOptionsItemSelected(item(dose, R.id.save_item));

		// The save marks dose for reload; gamma's pending flag survives and beta stays clear.
		assertTrue(info.gammaThresholdChanged);
		assertTrue(info.doseThresholdChanged);
		assertFalse(info.betaThresholdChanged);
	}

	@Test
	public void aPastShutdownTimeGivesHalfAnHourFromNowAndATimePickedAloneKeepsThatDate() {
		LordalinActivity main = AppHost.start();
		// 86400000 ms is 24 hours, so the stored shutdown time lies a day in the past.
		SettingsSupport.setShutdownTime(new Date(System.currentTimeMillis() - 86400000L), main);
		ActivityController<SettingsActivity> settings = openSettings(main);
		click(settings.get(), "automatic_close_app");
		// Paused as it would be when another screen opens over it.
		settings.pause();
		// The screen replaces a past time by now plus 30 minutes; the expected value is taken just
		// before the shutdown screen is built.
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.MINUTE, 30);
		ActivityController<AutomaticCloseActivity> close = Robolectric.buildActivity(AutomaticCloseActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();

		// The date must match exactly; the time may differ by one minute, since the clock can
		// cross a minute boundary between this Calendar and the screen's own.
		String day = new SimpleDateFormat("dd.MM.yyyy").format(expected.getTime());
		assertEquals(day, ((TextView) close.get().findViewById(R.id.date_button)).getText().toString());
		String time = ((TextView) close.get().findViewById(R.id.time_button)).getText().toString();
		assertTrue(time, Math.abs(minutes(time) - minutes(new SimpleDateFormat("HH:mm").format(expected.getTime()))) <= 1);

		// Ticking the absolute mode and then picking only a time on the dialog must leave the
		// shown day as it was.
		close.get().findViewById(R.id.check_box_absolute).performClick();
		close.get().findViewById(R.id.time_button).performClick();
		// Lets the picker dialog show before it is fetched.
		AppHost.idle(100);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(23, 59);
		press(picker);
		// The stored time is checked only after the screen has gone through pause, stop and
		// destroy.
		close.pause().stop().destroy();

		// Expected: the day computed above at 23:59, so picking a time alone did not move the
		// date.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(expected.getTime()) + " 23:59",
				new SimpleDateFormat("yyyy/MM/dd HH:mm").format(SettingsSupport.getShutdownTime(main)));
	}

	@Test
	public void untickingBothModesClearsTheTimeAndCancelsTheAlarm() {
		LordalinActivity main = AppHost.start();
		// 7200000 ms is 2 hours ahead; by the time settings is open one alarm is scheduled for it.
		SettingsSupport.setShutdownTime(new Date(System.currentTimeMillis() + 7200000L), main);
		ActivityController<SettingsActivity> settings = openSettings(main);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		click(settings.get(), "automatic_close_app");
		settings.pause();
		ActivityController<AutomaticCloseActivity> close = Robolectric.buildActivity(AutomaticCloseActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup();

		// One click on the absolute box leaves neither mode ticked here.
		close.get().findViewById(R.id.check_box_absolute).performClick();
		close.pause().stop().destroy();
		// Settings is resumed after the shutdown screen is gone, and its summary is checked only
		// after that.
		settings.resume();

		assertNull(SettingsSupport.getShutdownTime(main));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// With no time set the preference shows its plain summary again.
		assertEquals(main.getString(R.string.settings_auto_shutdown_summary),
				settings.get().findPreference("automatic_close_app").getSummary().toString());
	}

	@Test
	public void anAlarmOfTheAppBeforeItsRestartIsCancelledWhenTheTimeIsCleared() throws Exception {
		LordalinActivity main = AppHost.start();
		// 2 hours ahead, with the timer started directly on the singleton, which schedules the one
		// alarm.
		SettingsSupport.setShutdownTime(new Date(System.currentTimeMillis() + 7200000L), main);
		AutomaticCloseSingleton.getInstance(main).startTimer();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// A new process comes back on the shutdown screen, with a new singleton.
		Field instance = AutomaticCloseSingleton.class.getDeclaredField("automaticClose");
		// The static field is nulled, so the singleton that started the timer is no longer the one
		// the screens reach.
		instance.setAccessible(true);
		instance.set(null, null);
		// Built with no intent, as when the app comes back straight onto this screen.
		ActivityController<AutomaticCloseActivity> close = Robolectric.buildActivity(AutomaticCloseActivity.class).setup();

		close.get().findViewById(R.id.check_box_absolute).performClick();
		close.pause().stop().destroy();
		// A fresh settings screen is created; the alarm set earlier must be gone even though the
		// current singleton never scheduled it.
		Robolectric.buildActivity(SettingsActivity.class).setup();

		assertNull(SettingsSupport.getShutdownTime(main));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void withoutTheSignalOptionTheMainScreenClosesByItself() {
		LordalinActivity main = AppHost.start();
		// 3600000 ms is one hour ahead; the alarm is fired at once rather than waited for.
		SettingsSupport.setShutdownTime(new Date(System.currentTimeMillis() + 3600000L), main);
		AutomaticCloseSingleton.getInstance(main).startTimer();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		AppHost.idle(100);
		// With the signal option off no dialog asks the user; only the toast appears, and the main
		// screen finishes after the 3 s idle.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.shutdown_now), ShadowToast.getTextOfLatestToast());
		AppHost.idle(3000);
		assertTrue(main.isFinishing());
	}

	@Test
	public void automaticTrackScreenIsLaidOutInTheChosenLanguage() {
		LordalinActivity main = AppHost.start();
		ActivityController<SettingsActivity> settings = openSettings(main);
		// The language is written after settings is open and before the track screen is built, so
		// that screen is the one that must pick it up.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("language", "uk").commit();
		click(settings.get(), "track_automatic_settings");
		AutomaticTrackSettings track = Robolectric.buildActivity(AutomaticTrackSettings.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup().get();

		// The check box label must come from the Ukrainian strings.
		assertEquals("За інтервалом часу", ((TextView) track.findViewById(R.id.check_box_interval)).getText().toString());
	}

	@Test
	public void backupIsRefusedWhileTheMeterIsConnected() throws Exception {
		// Storage is mounted, so a refusal here can only come from the open connection.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LordalinActivity main = AppHost.start();
		// Connects the meter with device type TERRA and serial 1234567.
		MeterStandIn meter = AppHost.connect(main, "TERRA", 1234567);
		ActivityController<SettingsActivity> settings = openSettings(main);

		click(settings.get(), "db_backup");

		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// The notice asks to close the connection first, and no backup file is written in the GS
		// Lordalin folder.
		assertEquals(main.getString(R.string.close_connection_dialog), shadowOf(notice).getMessage().toString());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "GS Lordalin/lordalin.db").exists());
		// Closes the meter connection opened above.
		meter.close();
	}

	@Test
	public void restoreWithoutABackupSaysSoAndChangesNothing() {
		// Mounted storage with no backup file on it, so the restore reaches the check for the
		// file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LordalinActivity main = AppHost.start();
		ActivityController<SettingsActivity> settings = openSettings(main);

		click(settings.get(), "db_restore");

		File backup = new File(Environment.getExternalStorageDirectory(), "GS Lordalin/lordalin.db");
		// The toast names the full path looked for; no confirm dialog appears and settings stays
		// open.
		assertEquals(main.getString(R.string.restore_no_backup, backup.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(settings.get().isFinishing());
	}

	/** The threshold screen as the list's add action opens it. */
	private static AddNewOrEditPorig thresholdScreen(String kind) {
		// The kind travels in the porogu_po extra; setup takes the screen through create, start
		// and resume.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddNewOrEditPorig.class).putExtra("porogu_po", kind);
		return Robolectric.buildActivity(AddNewOrEditPorig.class, intent).setup().get();
	}

	private static int minutes(String hhmm) {
		// Turns "HH:mm" into minutes since midnight, e.g. "23:59" gives 23 * 60 + 59 = 1439.
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}
}
