package com.lordalin.apps.gsecotest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import meter.MeterStandIn;

/**
 * The start command (README): launches LordalinActivity under Robolectric and writes a
 * screenshot of the screen to target/screenshot.png. With -Dmeter=value,error,type,battery,dose,seconds
 * (gamma or beta; any trailing ones may be left out) the meter stand-in is connected first and sends
 * those readings. Not a test; surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		LordalinActivity activity = AppHost.start();
		String readings = System.getProperty("meter");
		if (readings != null) {
			String[] r = (readings + ",,,,,").split(",", -1);
			MeterStandIn meter = AppHost.connect(activity, "TERRA", 1234567);
			meter.setValue(r[0].isEmpty() ? 0.1f : Float.parseFloat(r[0]));
			meter.setStatisticalError(r[1].isEmpty() ? 10 : Float.parseFloat(r[1]));
			meter.setBattery(r[3].isEmpty() ? 100 : Integer.parseInt(r[3]));
			meter.setDose(r[4].isEmpty() ? 0 : Float.parseFloat(r[4]));
			meter.setDoseTime(r[5].isEmpty() ? 0 : Integer.parseInt(r[5]));
			if (r[2].equals("beta")) {
				// As a user does, once the app's own gamma mode frame of the handshake has gone out.
				AppHost.waitFor(() -> meter.getReceivedFrames().stream()
						.anyMatch(f -> f[2] == 0x01 && f[7] == 0x02) ? Boolean.TRUE : null);
				activity.findViewById(R.id.radiation_button).performClick();
			}
			for (int i = 0; i < 30; i++) {
				AppHost.idle(100);
				Thread.sleep(100);
			}
		}
		File shot = new File("target/screenshot.png");
		AppHost.screenshot(activity, shot);
		System.out.println("Screenshot: " + shot.getAbsolutePath());
	}
}
