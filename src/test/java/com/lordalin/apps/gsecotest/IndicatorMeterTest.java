package com.lordalin.apps.gsecotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.dbhelper.DoseDataControl;
import com.lordalin.apps.gsecotest.dbhelper.PoroguControl;
import com.lordalin.apps.gsecotest.dbhelper.SessionControl;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.scales.ScaleWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import meter.MeterStandIn;

/**
 * The meter's jobs run from the started app: the indicator's Connect joins the meter stand-in
 * through AcceptThread, ConnectionManager, ReceiverService and Receiver; readings come back by the
 * app's polling and show on the indicator's 500 ms refresh, so every check waits for its result.
 */
@RunWith(RobolectricTestRunner.class)
public class IndicatorMeterTest {
	/**
	 * Set by connect(), or by a test that starts the app itself; tests that never connect leave
	 * meter unset.
	 */
	private LordalinActivity activity;
	private MeterStandIn meter;
	/**
	 * Root view of the pager's first page, found by the tag FragmentPagerAdapter gives page 0; the
	 * text and value helpers search under it.
	 */
	private View screen;
	/**
	 * Every MediaPlayer created during a test, in creation order, so players.get(0) is the first
	 * sound the app started.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void sounds() {
		// Each media source gets a 1000 ms duration and no preparation delay, so the shadow
		// players can prepare, play and finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private void connect() throws Exception {
		activity = AppHost.start();
		meter = AppHost.connect(activity, "TERRA", 1234567);
		screen = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int colour(int id) {
		return ((TextView) screen.findViewById(id)).getCurrentTextColor();
	}

	private int icon() {
		// The resource id the top panel's Bluetooth image was made from, which tells the connected
		// icon from the disconnected one.
		return shadowOf(((ImageView) screen.findViewById(R.id.top_panel_bluetooth)).getDrawable()).getCreatedFromResId();
	}

	/** The value that a scale widget shows. */
	private String value(int scale) {
		return ((TextView) screen.findViewById(scale).findViewById(R.id.digital_current_text)).getText().toString();
	}

	/**
	 * Opens the indicator menu, lets it settle for 100 ms, then taps the given menu row and
	 * settles again.
	 */
	private void menu(int button) {
		screen.findViewById(R.id.menu_button).performClick();
		AppHost.idle(100);
		screen.findViewById(button).performClick();
		AppHost.idle(100);
	}

	/** Waits for a command frame (kind 01) with the given byte 7 among the frames the meter received after the first `from`. */
	private byte[] command(int from, int code) throws InterruptedException {
		// The lambda gives null until a matching frame appears, so the wait goes on until then.
		return AppHost.waitFor(() -> {
			List<byte[]> frames = meter.getReceivedFrames();
			// Frames before `from` were sent before the action under test, so an earlier identical
			// command cannot match.
			for (byte[] f : frames.subList(from, frames.size())) {
				// Byte 2 is the frame kind and byte 7 the command code; the cast lets a code such
				// as 0xFF match the signed byte -1.
				if (f[2] == 0x01 && f[7] == (byte) code) {
					return f;
				}
			}
			return null;
		});
	}

	private Notification notification(int id) throws InterruptedException {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return AppHost.waitFor(() -> shadowOf(nm).getNotification(id));
	}

	private static String notificationText(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	// As the threshold screen (AddNewOrEditPorig) stores a row and tells the readings to reload that kind.
	private void threshold(String kind, double value, boolean continuous) {
		// Stores a row named "T", with both continuous flags taken from the one argument.
		PoroguControl pc = new PoroguControl(activity).open();
		pc.addItem("T", value, "", true, true, kind, continuous, continuous);
		pc.close();
		ReceivedInfo info = ReceivedInfo.getInstance(activity.getApplicationContext());
		// The flag for the given kind is set and the other cleared, so the reload below picks up
		// only that kind.
		info.doseThresholdChanged = kind.equals("dose");
		info.gammaThresholdChanged = kind.equals("gamma");
		// Loaded at once, so that the next reading is checked against the new threshold.
		info.getGammaThresholds();
		info.getDoseThresholds();
	}

	@Test
	public void connectStartsASessionAndTheIndicatorShowsTheMeter() throws Exception {
		connect();

		// Connecting must open exactly one session row, with a start time but no end time yet.
		int session = SettingsSupport.getSessionID(activity);
		SessionControl sc = new SessionControl(activity).open();
		Cursor c = sc.fetchItems(session);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertNotNull(c.getString(c.getColumnIndex("startDateTime")));
		assertNull(c.getString(c.getColumnIndex("endDateTime")));
		c.close();
		sc.close();
		assertEquals("1234567", SettingsSupport.getDeviceSerialNumber(activity));
		String asked = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(asked.contains(activity.getString(R.string.device_type_terra)) && asked.contains("1234567"));

		assertEquals(activity.getString(R.string.device_type_terra), text(R.id.device_type_label));
		assertEquals("1234567", text(R.id.device_serial_number_label));
		assertEquals(R.drawable.top_panel_bluetooth, icon());
		// The start confirmation echoes the identity's serial bytes; a new session clears the meter's dose.
		AppHost.waitFor(() -> meter.getReceivedFrames().stream().anyMatch(f -> f[2] == 0x20
				&& f[3] == 0x67 && f[4] == 0x45 && f[5] == 0x23 && f[6] == 0x71) ? Boolean.TRUE : null);
		AppHost.waitFor(() -> meter.getReceivedFrames().stream().anyMatch(f -> f[2] == 0x05) ? Boolean.TRUE : null);
		// The service's messages came in above; the receiver takes none from other apps.
		int messageReceivers = 0;
		// Exactly one registered receiver may listen for the "connected" action, and it must carry
		// RECEIVER_NOT_EXPORTED.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.intentFilter.hasAction("connected")) {
				messageReceivers++;
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
			}
		}
		assertEquals(1, messageReceivers);
	}

	@Test
	public void aServiceEndedWhileItWaitsForTheMeterClosesItsListener() throws Exception {
		activity = AppHost.start();
		// Tapping Bluetooth asks for Bluetooth to be enabled; the test enables the adapter and
		// answers that request with result code 300.
		activity.findViewById(R.id.menu_button).performClick();
		AppHost.idle(500);
		activity.findViewById(R.id.menu_button_bluetooth).performClick();
		AppHost.idle(500);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(activity).receiveResult(request, 300, null);
		// Reads private fields by reflection until the service's accept thread exists and holds
		// its server socket.
		BluetoothServerSocket listener = AppHost.waitFor(() -> {
			Object thread = AppHost.field(AppHost.service, "acceptThread");
			return thread == null ? null : (BluetoothServerSocket) AppHost.field(thread, "mmServerSocket");
		});

		// Destroys the service directly while its accept thread is still waiting for the meter.
		AppHost.service.onDestroy();

		try {
			// The test passes only if accept fails with exactly "Socket closed"; a return, or any
			// other IOException message, fails it.
			listener.accept(10);
		} catch (IOException e) {
			assertEquals("Socket closed", e.getMessage());
			return;
		}
		throw new AssertionError("the listener still accepts");
	}

	@Test
	public void aLocationChangeWhileTheMeterJoinsKeepsItsAddressSoItsLinkLossEndsTheConnection() throws Exception {
		activity = AppHost.start();
		// The meter's link comes up, then the location providers change before the exchange starts.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// The link-up broadcast for a fixed address and the providers change both come before
		// AppHost.connect starts the exchange.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		activity.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
		AppHost.idle(100);
		meter = AppHost.connect(activity, "TERRA", 1234567);

		// Link loss for the same address must end the connection; the wait ends once the service
		// reports it is not connected.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

		AppHost.waitFor(() -> AppHost.service.isConnected() ? null : Boolean.TRUE);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void inRussianTheInfoRowsKeepTheirUnitsWholeAndTheOpenMenuFitsTheScaleAreaWithItsTextWhole() {
		// The language preference is stored before start, so the whole indicator comes up with
		// Russian labels.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("language", "ru").commit();
		activity = AppHost.start();
		screen = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		Rect area = new Rect();
		for (int id : new int[] {R.id.derThresholdUnitType, R.id.statisticalErrorUnitType, R.id.accumulatedDoseUnitType,
				R.id.deThresholdUnitType}) {
			TextView unit = (TextView) screen.findViewById(id);
			assertTrue(unit.getGlobalVisibleRect(area));
			// A visible width equal to the view's width means the unit text is not cut off
			// sideways, and one line means it did not wrap.
			assertEquals(unit.getText().toString(), unit.getWidth(), area.width());
			assertEquals(1, unit.getLineCount());
		}
		// area now holds the scale layout's screen rectangle, which every row of the open menu
		// must fall inside.
		assertTrue(screen.findViewById(R.id.main_scale_layout).getGlobalVisibleRect(area));
		screen.findViewById(R.id.menu_button).performClick();
		AppHost.idle(100);
		for (int id : new int[] {R.id.menu_button_bluetooth, R.id.menu_label_bluetooth, R.id.menu_button_save_der,
				R.id.menu_label_save_der, R.id.menu_button_save_dose, R.id.menu_button_reset_dose,
				R.id.menu_button_reset_measuring, R.id.menu_button_close}) {
			View row = screen.findViewById(id);
			int[] at = new int[2];
			row.getLocationOnScreen(at);
			String name = activity.getResources().getResourceEntryName(id);
			assertTrue(name + " " + at[1] + " in " + area,
					area.contains(new Rect(at[0], at[1], at[0] + row.getWidth(), at[1] + row.getHeight())));
			TextView text = (TextView) row;
			// The text layout's height must fit inside the view less its padding, so no line of
			// the label is cut off.
			assertTrue(name, text.getLayout().getHeight() <= text.getHeight() - text.getTotalPaddingTop()
					- text.getTotalPaddingBottom());
		}
	}

	@Test
	public void liveReadingsShowOnEachScaleTheButtonCyclesTo() throws Exception {
		connect();
		meter.setValue(0.35f);
		meter.setStatisticalError(12.4f);
		meter.setBattery(75);
		meter.setDose(2500);
		// 45930 s is 12 h 45 min 30 s, hence "12:45:30"; the dose 2500 reads as "2.500" on screen
		// and 2.5 in ReceivedInfo.
		meter.setDoseTime(45930);

		AppHost.waitFor(() -> text(R.id.doseAccumulationTimeValue).equals("12:45:30")
				&& value(R.id.scale_widget).equals("0.35") && text(R.id.battery_label).equals("75%") ? Boolean.TRUE : null);
		// The error of 12.4 is shown as its whole part, "12".
		assertEquals("12", text(R.id.statisticalErrorValue));
		assertEquals("2.500", text(R.id.accumulatedDoseValue));
		ReceivedInfo info = ReceivedInfo.getInstance();
		assertEquals(0.35, info.pointValue, 1e-6);
		assertEquals(2.5, info.doseValue, 1e-6);
		assertEquals(45930, info.doseAccumulationTime);
		assertEquals(75, info.batteryAccumulator, 0);

		// Analog, then digital, column, linear and analog again: one scale shows at a time.
		int[] order = {R.id.digital_widget, R.id.column_widget, R.id.linear_widget, R.id.scale_widget};
		for (int scale : order) {
			screen.findViewById(R.id.scale_button).performClick();
			for (int other : order) {
				// After each click only the scale clicked to is VISIBLE, and it must then show
				// 0.35.
				assertEquals(other == scale, screen.findViewById(other).getVisibility() == View.VISIBLE);
			}
			AppHost.waitFor(() -> value(scale).equals("0.35") ? Boolean.TRUE : null);
		}
	}

	@Test
	public void radiationButtonSwitchesTheMeterToBetaAndBackAndTheIndicatorFollows() throws Exception {
		connect();
		// In gamma the value 500 shows as "0.50" on the digital scale; after the switch to beta
		// the same value shows as "500.000".
		meter.setValue(500);
		AppHost.waitFor(() -> value(R.id.digital_widget).equals("0.50") ? Boolean.TRUE : null);

		int before = meter.getReceivedFrames().size();
		screen.findViewById(R.id.radiation_button).performClick();
		// The switch to beta sends command 0x03, and the switch back to gamma below sends 0x02.
		command(before, 0x03);
		AppHost.waitFor(() -> text(R.id.derThresholdLabel).equals(activity.getString(R.string.threshold_in_beta))
				&& value(R.id.digital_widget).equals("500.000") ? Boolean.TRUE : null);
		assertEquals("beta", ReceivedInfo.getInstance().radiationType);
		assertEquals(activity.getString(R.string.unit_type_beta), text(R.id.derThresholdUnitType));
		// In beta the accumulated dose value is hidden, and it shows again after the switch back
		// to gamma.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.accumulatedDoseValue).getVisibility());

		before = meter.getReceivedFrames().size();
		screen.findViewById(R.id.radiation_button).performClick();
		command(before, 0x02);
		AppHost.waitFor(() -> text(R.id.derThresholdLabel).equals(activity.getString(R.string.threshold_in_der_label)) ? Boolean.TRUE : null);
		assertEquals("gamma", ReceivedInfo.getInstance().radiationType);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.accumulatedDoseValue).getVisibility());
		// The threshold beside the unit is in µSv/h even while the scale reads mSv/h.
		assertEquals(activity.getString(R.string.unit_type_gamma_micro), text(R.id.derThresholdUnitType));
	}

	@Test
	public void aReadingOnABandLimitTakesTheBandItStarts() throws Exception {
		connect();
		meter.setValue(100);
		// In gamma 100 takes range 3 and shows "0.10"; in beta 1 also takes range 3 and shows
		// "1.000".
		AppHost.waitFor(() -> ReceivedInfo.getInstance().range == 3 ? Boolean.TRUE : null);
		assertEquals("0.10", value(R.id.scale_widget));

		screen.findViewById(R.id.radiation_button).performClick();
		AppHost.waitFor(() -> "beta".equals(ReceivedInfo.getInstance().radiationType) ? Boolean.TRUE : null);
		meter.setValue(1);
		AppHost.waitFor(() -> ReceivedInfo.getInstance().range == 3 && value(R.id.scale_widget).equals("1.000") ? Boolean.TRUE : null);
	}

	/** The hand's rotation where the animation is at the given time, in degrees. */
	private static float angle(Animation an, long time) {
		// Applies the animation at the given time to a fresh Transformation and takes the rotation
		// from the matrix's scale-x and skew-y entries with atan2.
		Transformation t = new Transformation();
		an.getTransformation(time, t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
	}

	@Test
	public void theAnalogHandTurnsAboutItsPivotAndASwingOfHalfTheScaleGoesOnFromTheMiddleKeepingTheReading() {
		activity = AppHost.start();
		ScaleWidget scale = new ScaleWidget(activity);
		View hand = scale.findViewById(R.id.hand);
		// The hand's first turn, to 0, is about the pivot on the arrow, not about its corner.
		Transformation start = new Transformation();
		// The call at time 0 starts the animation and the call at 1000 reads its end state.
		hand.getAnimation().getTransformation(0, start);
		hand.getAnimation().getTransformation(1000, start);
		float[] corner = {0, 0};
		start.getMatrix().mapPoints(corner);
		// A turn about (0, 0) would leave the view's corner at the origin, so a corner moved more
		// than 1 px shows that the pivot lies elsewhere.
		assertTrue(Math.hypot(corner[0], corner[1]) > 1);

		// 12000 on the top range is above the clamp at 10000: the hand turns from 0 to the top.
		scale.rangeChange(4);
		scale.setValue(12000);
		Animation first = hand.getAnimation();
		assertEquals(scale.calculateAngle(0), angle(first, 0), 0.5);
		// Running the first animation to its end makes the hand start a second one, from
		// calculateAngle(5000) in the middle to calculateAngle(10000) at the clamp; each angle may
		// be off by 0.5 degrees.
		angle(first, 1000);
		Animation second = hand.getAnimation();
		assertEquals(scale.calculateAngle(5000), angle(second, 0), 0.5);
		assertEquals(scale.calculateAngle(10000), angle(second, 1000), 0.5);
		// The text keeps the real reading: 12000 shows as "12.00" though the hand stops at 10000.
		assertEquals("12.00", ((TextView) scale.findViewById(R.id.digital_current_text)).getText().toString());
	}

	@Test
	public void resetMeasuringSendsTheResetFrame() throws Exception {
		connect();
		int before = meter.getReceivedFrames().size();

		menu(R.id.menu_button_reset_measuring);

		byte[] reset = command(before, 0xFF);
		assertEquals(0x55, reset[0]);
		assertEquals((byte) 0xAA, reset[1]);
		// Bytes 3-6: the seconds since 2002/01/01 00:00 local time, lowest byte first.
		Calendar epoch = Calendar.getInstance();
		// The calendar keeps the current milliseconds, an error below one second that the 30 s
		// tolerance absorbs.
		epoch.set(2002, Calendar.JANUARY, 1, 0, 0, 0);
		// The four bytes are read unsigned and lowest first, then compared with the seconds since
		// the same epoch computed here.
		long sent = (reset[3] & 0xFFL) | (reset[4] & 0xFFL) << 8 | (reset[5] & 0xFFL) << 16 | (reset[6] & 0xFFL) << 24;
		assertEquals((System.currentTimeMillis() - epoch.getTimeInMillis()) / 1000.0, sent, 30);
		// After the reset the analog scale is the one showing.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.scale_widget).getVisibility());
	}

	@Test
	public void disconnectEndsTheExchangeStoresTheDoseAndClosesTheSession() throws Exception {
		connect();
		meter.setValue(0.2f);
		meter.setDose(1500);
		meter.setDoseTime(600);
		AppHost.waitFor(() -> text(R.id.accumulatedDoseValue).equals("1.500") ? Boolean.TRUE : null);
		int session = SettingsSupport.getSessionID(activity);
		int before = meter.getReceivedFrames().size();

		menu(R.id.menu_button_bluetooth);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog must send command 0x01 before the service reports the meter as
		// disconnected.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		command(before, 0x01);
		AppHost.waitFor(() -> !AppHost.service.isConnected() && text(R.id.device_type_label).isEmpty() ? Boolean.TRUE : null);
		// Today's date as yyyy/MM/dd, the form the session's end time starts with and its default
		// name "Session <date>" uses.
		String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

		DoseDataControl dc = new DoseDataControl(activity).open();
		Cursor d = dc.fetchItemsForSessionID(session);
		assertEquals(1, d.getCount());
		d.moveToFirst();
		assertEquals(1.5, d.getDouble(d.getColumnIndex("doseValue")), 1e-6);
		assertEquals(600, d.getInt(d.getColumnIndex("doseAccumulationTime")));
		assertEquals("TERRA", d.getString(d.getColumnIndex("deviceType")));
		assertEquals("1234567", d.getString(d.getColumnIndex("serialNumber")));
		d.close();
		dc.close();
		SessionControl sc = new SessionControl(activity).open();
		Cursor c = sc.fetchItems(session);
		c.moveToFirst();
		assertTrue(c.getString(c.getColumnIndex("endDateTime")).startsWith(today));
		assertEquals("Session " + today, c.getString(c.getColumnIndex("sessionName")));
		c.close();
		sc.close();
		// Once the session is closed, the stored session id is back to 0.
		assertEquals(0, SettingsSupport.getSessionID(activity));

		// The indicator clears the serial, switches to the Bluetooth-off icon and puts the scale
		// back to 0.00.
		assertEquals("", text(R.id.device_serial_number_label));
		assertEquals(R.drawable.top_panel_bluetooth_off, icon());
		assertEquals("0.00", value(R.id.scale_widget));
	}

	@Test
	public void gammaThresholdReachedTurnsItsLabelRedAndNotifiesWithSoundAndVibration() throws Exception {
		connect();
		// A one-shot gamma threshold of 0.3 µSv/h, which the reading of 0.35 exceeds.
		threshold("gamma", 0.3, false);
		meter.setValue(0.35f);

		Notification n = notification(ThresholdController.POINT_NOTIFICATION_ID);
		assertEquals(activity.getString(R.string.threshold_exceeded_gamma), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("0.30 " + activity.getString(R.string.unit_type_gamma_micro), notificationText(n));
		// For a one-shot threshold the notification is not insistent, the sound does not loop and
		// the vibration repeat index is -1, so it does not repeat.
		assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
		assertEquals(Color.RED, colour(R.id.derThresholdValue));
		assertEquals("0.30", text(R.id.derThresholdValue));
		assertEquals(activity.getString(R.string.threshold_exceeded_gamma) + " " + notificationText(n), ShadowToast.getTextOfLatestToast());
		assertEquals(1, players.size());
		assertFalse(players.get(0).isLooping());
		assertEquals(-1, vibrator().getRepeat());

		// Once the sound has played, dismissing the notification still releases its player.
		AppHost.waitFor(() -> players.get(0).isPlaying() ? null : Boolean.TRUE);
		n.deleteIntent.send();
		AppHost.waitFor(() -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END ? Boolean.TRUE : null);
	}

	@Test
	public void continuousDoseThresholdAsksInADialogAndDismissingItsNotificationStopsTheSignal() throws Exception {
		connect();
		threshold("dose", 2.0, true);
		meter.setDose(2500);

		AppHost.waitFor(() -> colour(R.id.deThresholdValue) == Color.RED ? Boolean.TRUE : null);
		Notification n = notification(ThresholdController.DOSE_NOTIFICATION_ID);
		assertEquals("2.000 " + activity.getString(R.string.unit_type_dose), notificationText(n));
		assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		MediaPlayer sound = players.get(0);
		assertTrue(sound.isLooping());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
		assertTrue(vibrator().isVibrating());
		// Repeat index 1 means the vibration pattern keeps repeating from its second entry.
		assertEquals(1, vibrator().getRepeat());

		// Dismissing the notification must close the dialog, release the looping player and stop
		// the vibration.
		n.deleteIntent.send();

		AppHost.waitFor(() -> alert.isShowing() ? null : Boolean.TRUE);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		assertFalse(vibrator().isVibrating());
	}

	@Test
	public void batteryAtAQuarterAndAtZeroRaisesTheBatteryNotification() throws Exception {
		connect();
		// Started again, as when the indicator comes back to the live connection: one timer receiver stays.
		BatteryController.getInstance(activity).start();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("timer_receiver_action")).size());
		meter.setBattery(25);

		// 64 is the id the battery notification is posted under.
		Notification low = notification(64);
		assertTrue(notificationText(low).endsWith(": 25%"));
		// At 25% the notification carries its own sound and a six-entry vibration pattern, and no
		// MediaPlayer is created.
		assertEquals("android.resource://com.lordalin.apps.gsecotest/" + R.raw.battery_low_signalisation, low.sound.toString());
		assertEquals(6, low.vibrate.length);
		assertEquals("25%", text(R.id.battery_label));
		assertTrue(players.isEmpty());

		meter.setBattery(0);
		// Notification 64 is replaced for 0%, so the wait goes on until its text ends with ": 0%".
		Notification zero = AppHost.waitFor(() -> {
			Notification z = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(64);
			return notificationText(z).endsWith(": 0%") ? z : null;
		});
		// At zero the notification has no sound of its own; a looping player and a repeating
		// vibration signal instead.
		assertNull(zero.sound);
		assertTrue(players.get(0).isLooping());
		assertEquals(1, vibrator().getRepeat());
		// The zero alert is checked again after five minutes.
		assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}
}
