package com.lordalin.apps.gsecotest.receiver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The checksum that ends every frame the app sends to the meter, and the queue's log. */
@RunWith(RobolectricTestRunner.class)
public class SendDataTest {

	@Test
	public void checksumSumsTheFrameSubtracting255WheneverItPasses255() {
		SendData send = new SendData();
		// The start confirmation echoes the identity's serial bytes and gets its checksum there.
		send.addStartFrame(new byte[] {0x55, 0x00, 0x20, 0x67, 0x45, 0x23, 0x71});
		byte[] start = send.getSendFrame();
		assertEquals((byte) 0x61, start[7]);
		// Gamma mode at 700000000 s after 2002 (little-endian 00 27 B9 29); the last byte is not summed.
		byte[] gamma = {0x55, (byte) 0xAA, 0x01, 0x00, 0x27, (byte) 0xB9, 0x29, 0x02, 0x77};
		assertEquals((byte) 0x0D, send.calculateCRC(gamma, 9));
		// 55 + AA is exactly 255, which stays.
		assertEquals((byte) 0xFF, send.calculateCRC(new byte[] {0x55, (byte) 0xAA, 0x00}, 3));
	}

	@Test
	public void theQueueIsLoggedWithEachFramesOwnPositionEvenForTheSameFrameTwice() {
		SendData send = new SendData();
		send.addDoseRateFrame();
		send.addDoseRateFrame();

		send.printStack();

		List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("SendData");
		assertEquals(4, lines.size());
		assertEquals("0: ", lines.get(1).msg.substring(0, 3));
		assertEquals("1: ", lines.get(2).msg.substring(0, 3));
	}
}
