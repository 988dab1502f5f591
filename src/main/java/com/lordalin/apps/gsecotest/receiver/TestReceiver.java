package com.lordalin.apps.gsecotest.receiver;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simulated device for test mode (Receiver.isTest): fills ReceivedInfo with made-up readings once
 * a second instead of reading them from Bluetooth.
 */
public class TestReceiver {

	private static final long PERIOD_MS = 1000;
	private Timer timer;
	private final Random random = new Random();

	public void start() {
		final ReceivedInfo info = ReceivedInfo.getInstance();
		// Set before start() returns: Receiver.deviceConnected() reads them right after.
		info.deviceType = ReceivedInfo.TERRA_DEVICE;
		info.serialNumber = "1234567";

		timer = new Timer();
		timer.schedule(new TimerTask() {
			private int seconds = 0;

			@Override
			public void run() {
				seconds += (int) (PERIOD_MS / 1000);
				boolean beta = random.nextInt(10) == 0;
				info.radiationType = beta ? ReceivedInfo.BETA_TYPE : ReceivedInfo.GAMMA_TYPE;
				info.pointValue = beta ? 1 + random.nextDouble() * 10 : 0.08 + random.nextDouble() * 0.1;
				info.statisticalError = 10 + random.nextInt(20);
				info.batteryAccumulator = 100 - 25 * (seconds / 600 % 4);
				info.reliableInformation = seconds > 5;
				info.doseAccumulationTime = seconds;
				// The dose grows at the gamma rate (per hour), in the device's unit (the rate / 1000).
				if (!beta) {
					info.doseValue += info.pointValue * PERIOD_MS / 3600000.0 / 1000.0;
				}
			}
		}, 0, PERIOD_MS);
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
