package com.lordalin.apps.gsecotest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The host's part of running the app under Robolectric, as a phone would: the app's service is
 * handed to bindService, LordalinActivity is started and its tabs come up. Used by the start
 * command (AppStart) and the tests.
 */
public final class AppHost {

	public static ReceiverService service;

	private AppHost() {
	}

	/** Starts the app as the launcher does and lets the tabs come up (they are added after a delay). */
	public static LordalinActivity start() {
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(ReceiverService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ReceiverService.class), service.onBind(null));
		LordalinActivity activity = Robolectric.buildActivity(LordalinActivity.class).setup().get();
		idle(2000);
		return activity;
	}

	/** The app's singletons outlive a test in Robolectric's class loader; a new process has none. */
	private static void freshProcess() {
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
