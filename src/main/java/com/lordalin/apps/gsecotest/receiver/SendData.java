/*
 * Holds a queue of byte frames waiting to go to the meter, each starting with 0x55, 0xAA. Frames
 * with a payload get four little-endian bytes of seconds since 2002 at positions 3–6 and a
 * checksum in the last byte from calculateCRC. Some builders insert at the head of the list and
 * others append, and getSendFrame always pops from the head. The frame arrays are fields reused
 * and changed in place, so a frame still queued shows any later change to it, and repeated adds
 * queue the same array more than once.
 */
package com.lordalin.apps.gsecotest.receiver;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SendData {
    byte[] start_exchange_confirmation = {0x55, (byte)0xAA, 0x20, 0, 0, 0, 0, 0x00};
    byte[] end_exchange_confirmation = {0x55, (byte)0xAA, 0x01, 0, 0, 0, 0, 0x01, 0x02};
    byte[] data_request_frame = {0x55, (byte)0xAA, 0x00, 0, 0, 0, 0, 0, (byte)0xFF};
    byte[] ed_request_frame = {0x55, (byte)0xAA, 0x04, 0, 0, 0, 0, 0, 0x04};
    byte[] delete_ed_request_frame = {0x55, (byte)0xAA, 0x05, 0, 0x05};
    byte[] reset_frame = {0x55, (byte)0xAA, 0x01, 0x00, 0x00, 0x00, 0x00, (byte)0xFF, 0x01};
    byte[] beta_mode = {0x55, (byte)0xAA, 0x01, 0x00, 0x00, 0x00, 0x00, 0x03, 0x04};
    byte[] gamma_mode = {0x55, (byte)0xAA, 0x01, 0x00, 0x00, 0x00, 0x00, 0x02, 0x03};

    private List<byte[]> sendList;

    public SendData() {
        sendList = new ArrayList<byte[]>();
    }

    public boolean hasDataToSend() {
        return !sendList.isEmpty();
    }

    // pop a frame
    public byte[] getSendFrame() {
        byte[] result;

        if (!hasDataToSend()) {
            result = null;
        } else {
            result = sendList.get(0);
            sendList.remove(0);
        }

        return result;
    }

    public void reset() {
        sendList.clear();
    }

    public void addTemp() {
        sendList.add(new byte[]{0x55, (byte)0xAA, 0x01});
    }

    /**
     * Logs each queued frame with its index, head first, using
     * ConnectionManager.byteArrayToString.
     */
    public void printStack() {
        Log.d("SendData", "Stack ---------------------------------");

        for (int i = 0; i < sendList.size(); i++) {
            Log.d("SendData", i + ": " + ConnectionManager.byteArrayToString(sendList.get(i)));
        }

        Log.d("SendData", "---------------------------------------");
    }

    // sum of all bytes except the last one, wrapped at 255
    public byte calculateCRC(byte[] arr, int expectedTerraLen) {
        int crc = 0;

        for (int i = 0; i < expectedTerraLen - 1; i++) {
            crc += (arr[i] & 0xff);

            if (crc > 255) {
                crc -= 255;
            }
        }

        return (byte)crc;
    }

    /**
     * Returns whole seconds from 2002/01/01 00:00 in the default time zone to now, or 0 if parsing
     * fails.
     */
    public long getSecondsForDevice() {
        long secondsDigit = 0;
        String strDate = "2002/01/01 00:00";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        try {
            Date mDate = sdf.parse(strDate);
            Date now = new Date();
            long timeInMilliseconds = now.getTime() - mDate.getTime();

            secondsDigit = TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return secondsDigit;
    }

    public void addCustomFrame(byte[] data) {
        sendList.add(data);
    }

    /**
     * receivedData needs at least seven bytes; its bytes 3–6 are echoed back, the checksum is
     * recomputed at index 7, and the frame goes to the head of the queue.
     */
    public void addStartFrame(byte[] receivedData) {
        start_exchange_confirmation[3] = receivedData[3];
        start_exchange_confirmation[4] = receivedData[4];
        start_exchange_confirmation[5] = receivedData[5];
        start_exchange_confirmation[6] = receivedData[6];
        start_exchange_confirmation[7] = calculateCRC(start_exchange_confirmation, 8);

        sendList.add(0, start_exchange_confirmation);
    }

    /**
     * Appended, so it goes out after any head-inserted frames.
     */
    public void addDoseRateFrame() {
        sendList.add(data_request_frame);
    }

    public void addEDFrame() {
        sendList.add(ed_request_frame);
    }

    public void addDeleteEDFrame() {
        // Fixed frame with a precomputed checksum, inserted at the head.
        sendList.add(0, delete_ed_request_frame);
    }

    public void addDisconnectFrame() {
        long secondsDigit = getSecondsForDevice();

        // Little-endian split of the low 32 bits: for example 0x12345678 seconds gives 0x78, 0x56,
        // 0x34, 0x12 at positions 3 to 6; higher bits are dropped.
        byte byte1Data = (byte)(secondsDigit & 0xFF);
        byte byte2Data = (byte)((secondsDigit & 0xFF00) >> 8);
        byte byte3Data = (byte)((secondsDigit & 0xFF0000) >> 16);
        byte byte4Data = (byte)((secondsDigit & 0xFF000000) >> 24);

        end_exchange_confirmation[3] = byte1Data;
        end_exchange_confirmation[4] = byte2Data;
        end_exchange_confirmation[5] = byte3Data;
        end_exchange_confirmation[6] = byte4Data;
        // The checksum covers bytes 0–7, including the fixed byte at index 7.
        end_exchange_confirmation[8] = calculateCRC(end_exchange_confirmation, 9);
        sendList.add(0, end_exchange_confirmation);
    }

    public void addBetaModeFrame() {
        long secondsDigit = getSecondsForDevice();

        byte byte1Data = (byte)(secondsDigit & 0xFF);
        byte byte2Data = (byte)((secondsDigit & 0xFF00) >> 8);
        byte byte3Data = (byte)((secondsDigit & 0xFF0000) >> 16);
        byte byte4Data = (byte)((secondsDigit & 0xFF000000) >> 24);

        beta_mode[3] = byte1Data;
        beta_mode[4] = byte2Data;
        beta_mode[5] = byte3Data;
        beta_mode[6] = byte4Data;
        // Same time payload and checksum as the disconnect frame, with 0x03 kept at index 7.
        beta_mode[8] = calculateCRC(beta_mode, 9);
        sendList.add(0, beta_mode);
    }

    public void addGammaModeFrame() {
        long secondsDigit = getSecondsForDevice();

        byte byte1Data = (byte)(secondsDigit & 0xFF);
        byte byte2Data = (byte)((secondsDigit & 0xFF00) >> 8);
        byte byte3Data = (byte)((secondsDigit & 0xFF0000) >> 16);
        byte byte4Data = (byte)((secondsDigit & 0xFF000000) >> 24);

        gamma_mode[3] = byte1Data;
        gamma_mode[4] = byte2Data;
        gamma_mode[5] = byte3Data;
        gamma_mode[6] = byte4Data;
        gamma_mode[8] = calculateCRC(gamma_mode, 9);
        sendList.add(0, gamma_mode);
    }

    /**
     * Builds the reset frame the same way as the disconnect frame, with 0xFF kept at index 7.
     */
    public void addResetMeasuringFrame() {
        long secondsDigit = getSecondsForDevice();

        byte byte1Data = (byte)(secondsDigit & 0xFF);
        byte byte2Data = (byte)((secondsDigit & 0xFF00) >> 8);
        byte byte3Data = (byte)((secondsDigit & 0xFF0000) >> 16);
        byte byte4Data = (byte)((secondsDigit & 0xFF000000) >> 24);

        reset_frame[3] = byte1Data;
        reset_frame[4] = byte2Data;
        reset_frame[5] = byte3Data;
        reset_frame[6] = byte4Data;
        reset_frame[8] = calculateCRC(reset_frame, 9);
        sendList.add(0, reset_frame);
    }
}
