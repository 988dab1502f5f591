package com.lordalin.apps.gsecotest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.receiver.Receiver;
import com.lordalin.apps.gsecotest.receiver.ReceiverService;
import com.lordalin.apps.gsecotest.settings.AutomaticCloseSingleton;
import com.lordalin.apps.gsecotest.tracks.TrackManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.Supplier;

import meter.MeterStandIn;

/**
 * The host's part of running the app under Robolectric, as a phone would: the app's service is
 * handed to bindService, LordalinActivity is started and its tabs come up. Used by the start
 * command (AppStart) and the tests.
 */
public final class AppHost {

	public static ReceiverService service;
	private static ActivityController<LordalinActivity> running;
	private static MeterStandIn meter;

	private AppHost() {
	}

	/** Starts the app as the launcher does and lets the tabs come up (they are added after a delay). */
	public static LordalinActivity start() {
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(ReceiverService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ReceiverService.class), service.onBind(null));
		running = Robolectric.buildActivity(LordalinActivity.class).setup();
		LordalinActivity activity = running.get();
		idle(2000);
		return activity;
	}

	/**
	 * The app's singletons outlive a test in Robolectric's class loader, and so do the timers of
	 * the screen and the meter link that the last test left running; a new process has none.
	 */
	private static void freshProcess() {
		if (meter != null) {
			// The old link ends, "disconnected" and all, before the new app listens.
			Thread link = service.connectionManager;
			meter.close();
			meter = null;
			try {
				if (link != null) {
					link.join(10000);
				}
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		if (running != null) {
			try {
				running.pause().stop().destroy();
				// Refreshes that its timers posted since that test ended run now, on that test's
				// singletons: later, they would load the new app's thresholds from the old app.
				ShadowLooper.idleMainLooper();
			} catch (RuntimeException e) {
				// That test's application is gone; its timers are cancelled all the same.
			}
			running = null;
		}
		try {
			for (Class<?> c : new Class<?>[] {Receiver.class, ReceivedInfo.class, TrackManager.class,
					BatteryController.class, AutomaticCloseSingleton.class}) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Connects the meter stand-in as a user does: the indicator's menu, Connect, the discoverable
	 * request answered (which turns Bluetooth on), the meter connecting to the app's listener and
	 * identifying itself, and Yes in the app's dialog. Returns once the app says "connected".
	 */
	public static MeterStandIn connect(LordalinActivity activity, String family, int serial) throws Exception {
		activity.findViewById(R.id.menu_button).performClick();
		idle(500);
		activity.findViewById(R.id.menu_button_bluetooth).performClick();
		idle(500);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		shadowOf(activity).receiveResult(request, 300, null);

		Object acceptThread = waitFor(() -> field(service, "acceptThread"));
		BluetoothServerSocket server = (BluetoothServerSocket) field(acceptThread, "mmServerSocket");
		BluetoothSocket socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
		InputStream appIn = socket.getInputStream();
		meter = new MeterStandIn(shadowOf(socket).getOutputStreamSink(),
				shadowOf(socket).getInputStreamFeeder(), family, serial, () -> {
					try {
						return appIn.available() == 0;
					} catch (IOException e) {
						return true;
					}
				});
		meter.start();

		AlertDialog ask = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> service.isConnected() && SettingsSupport.getSessionID(activity) != 0 ? Boolean.TRUE : null);
		return meter;
	}

	/** Runs the main looper until the supplier gives a value; fails after 10 s. */
	public static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			T value = condition.get();
			if (value != null) {
				return value;
			}
			idle(50);
			Thread.sleep(50);
		}
		throw new AssertionError("the app did not get there in 10 s");
	}

	static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper's work for the given time. */
	public static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Draws the activity's window into a PNG (needs Robolectric's native graphics). */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
