/*
 * Static decoders for fields of a device frame; ConnectionManager passes either the whole received
 * frame or a four-byte slice copied from it.
 */
package com.lordalin.apps.gsecotest.receiver;

public abstract class DeviceDataParser {

    public static String getDeviceType(byte[] buffer) {
        String dType;
        // The high nibble of byte 6 picks the family, e.g. 0x82 gives 8, STORA; the low nibble is
        // the serial number's top digit.
        switch ((buffer[6] & 0xf0) >> 4) {
            case 7:
                dType = ReceivedInfo.TERRA_DEVICE;
                break;
            case 8:
                dType = ReceivedInfo.STORA_DEVICE;
                break;
            case 9:
                dType = ReceivedInfo.SAPIENS_DEVICE;
                break;
            default:
                dType = "unknown";
                break;
        }
        return dType;
    }

    public static String getDeviceSerialNumber(byte[] buffer) {
        // Seven BCD digits, low nibble first, from byte 3 up: bytes 0x34 0x12 0x56 0x07 give
        // 7561234.
        String dSerialNumber = Integer.toString(((buffer[3] & 0xf) + ((buffer[3] & 0xf0) >> 4) * 10 +  (buffer[4] & 0xf) * 100 + ((buffer[4] & 0xf0) >> 4) * 1000)
                + (buffer[5] & 0xf) * 10000 + ((buffer[5] & 0xf0) >> 4) * 100000 + (buffer[6] & 0xf) * 1000000);
        return dSerialNumber;
    }

    /**
     * Builds IEEE 754 bits. Bit 7 of byte 0 is the sign, and its low bits plus bytes 3 and 2 form
     * the mantissa. Byte 1 minus one is the exponent, so 0x00 0x80 0x00 0x00 gives 1.0f, and
     * exponent 0 stays 0.
     */
    public static float getValue(byte[] bytes) {
        int rabIEEE754 = bytes[2] & 0xff;
        rabIEEE754 |= ((bytes[3] & 0xff) << 8) & 0xff00;
        rabIEEE754 |= (bytes[0] & 0x80) << 24;
        rabIEEE754 |= (bytes[0] & 0x7f) << 16;
        int exp = bytes[1] & 0xff;
        if (exp > 0) {
            exp--;
        }
        rabIEEE754 |= exp << 23;

        return Float.intBitsToFloat(rabIEEE754);
    }

    public static float getBatteryAccumulator(byte[] buffer) {
        float batteryAccumulator = 0.0f;
        int battAndPow = buffer[16];
        // Bit 0 set means empty; otherwise bits 5-6 give 100, 75, 50 or 25, e.g. 0x40 gives 50.
        if ( (battAndPow & 0x01) == 0x01) {
            batteryAccumulator = 0;
        } else if ( (battAndPow & 0x60) == 0x00) {
            batteryAccumulator = 100;
        } else if ( (battAndPow & 0x60) == 0x20) {
            batteryAccumulator = 75;
        } else if ((battAndPow & 0x60) == 0x40) {
            batteryAccumulator = 50;
        } else if ((battAndPow & 0x60) == 0x60) {
            batteryAccumulator = 25;
        }
        return batteryAccumulator;
    }

    public static int getDoseAccumulationTime(byte[] bytes) {
        // Four BCD hour digits in bytes 0-1, seconds in byte 2, minutes in byte 3: 0x12 0x00 0x45
        // 0x30 gives 45045 seconds.
        int hours = (bytes[0] & 0xf) + ((bytes[0] & 0xf0) >> 4) * 10 + (bytes[1] & 0xf) * 100 + ((bytes[1] & 0xf0) >> 4) * 1000;
        int minutes = (bytes[3] & 0xf) + ((bytes[3] & 0xf0) >> 4) * 10;
        int seconds = (bytes[2] & 0xf) + ((bytes[2] & 0xf0) >> 4) * 10;
        return seconds + minutes * 60 + hours * 60 * 60;
    }
}
