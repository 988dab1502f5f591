/*
 * Checks DeviceDataParser's static readers against frames built by hand: the identity fields,
 * four-byte values, battery level and dose accumulation time.
 */
package com.lordalin.apps.gsecotest.receiver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules by which ConnectionManager reads the meter's frames. */
public class DeviceDataParserTest {

	/**
	 * Narrows each int to its low 8 bits, so values above 0x7F, such as 0xC2, become negative
	 * bytes the way a received frame holds them.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void identityGivesTheSerialLowestDigitFirstAndTheFamilyFromTheTopNibble() {
		// The serial is read from the last byte backwards: the low nibble of 0x71, then 0x23, 0x45
		// and 0x67, giving 1 23 45 67. The top nibble of that last byte picks the family: 7 gives
		// TERRA, 8 STORA, 9 Sapiens and 0 unknown.
		byte[] terra = bytes(0x55, 0x00, 0x20, 0x67, 0x45, 0x23, 0x71);
		assertEquals("1234567", DeviceDataParser.getDeviceSerialNumber(terra));
		assertEquals("TERRA", DeviceDataParser.getDeviceType(terra));
		byte[] stora = bytes(0x55, 0x00, 0x20, 0x42, 0x00, 0x00, 0x80);
		assertEquals("42", DeviceDataParser.getDeviceSerialNumber(stora));
		assertEquals("STORA", DeviceDataParser.getDeviceType(stora));
		assertEquals("Sapiens", DeviceDataParser.getDeviceType(bytes(0x55, 0x00, 0x20, 0, 0, 0, 0x90)));
		byte[] other = bytes(0x55, 0x00, 0x20, 0x21, 0x43, 0x65, 0x07);
		assertEquals("7654321", DeviceDataParser.getDeviceSerialNumber(other));
		assertEquals("unknown", DeviceDataParser.getDeviceType(other));
	}

	@Test
	public void fourByteValueIsSignAndHighMantissaThenExponentPlusOneThenLowAndMiddleMantissa() {
		assertEquals(1.0f, DeviceDataParser.getValue(bytes(0x00, 0x80, 0x00, 0x00)), 0);
		// As a float, 0.12f has exponent 0x7B and mantissa 0x75C28F. Byte 0 holds the sign and the
		// high mantissa bits 0x75, byte 1 holds the exponent plus one (0x7C), then come the low
		// byte 0x8F and the middle byte 0xC2. Setting the top bit, as in 0xF5, flips the sign.
		assertEquals(0.12f, DeviceDataParser.getValue(bytes(0x75, 0x7C, 0x8F, 0xC2)), 0);
		assertEquals(-0.12f, DeviceDataParser.getValue(bytes(0xF5, 0x7C, 0x8F, 0xC2)), 0);
		assertEquals(2500f, DeviceDataParser.getValue(bytes(0x1C, 0x8B, 0x00, 0x40)), 0);
		assertEquals(0f, DeviceDataParser.getValue(bytes(0x00, 0x00, 0x00, 0x00)), 0);
	}

	@Test
	public void batteryBitsGiveQuartersAndBitZeroGivesEmpty() {
		// Bits 5 and 6 of byte 16 count down in quarters from 100. Bit 0 forces 0 whatever those
		// bits hold, and bit 7 (0xA0) has no effect.
		int[][] cases = {{0x00, 100}, {0x20, 75}, {0x40, 50}, {0x60, 25}, {0x01, 0}, {0x21, 0}, {0xA0, 75}};
		for (int[] c : cases) {
			byte[] frame = new byte[17];
			frame[16] = (byte) c[0];
			assertEquals("byte 16 = " + c[0], c[1], DeviceDataParser.getBatteryAccumulator(frame), 0);
		}
	}

	@Test
	public void accumulationTimeIsFourDigitHoursThenSecondsThenMinutesInBcd() {
		// The hours come from 0x12 0x00 with the second byte high, giving 12; the minutes are 0x45
		// and the seconds 0x30. That gives 12*3600 + 45*60 + 30 = 45930.
		assertEquals(45930, DeviceDataParser.getDoseAccumulationTime(bytes(0x12, 0x00, 0x30, 0x45)));
		assertEquals(1234 * 3600 + 59 * 60 + 58, DeviceDataParser.getDoseAccumulationTime(bytes(0x34, 0x12, 0x58, 0x59)));
	}
}
