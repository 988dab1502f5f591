/*
 * Runs the receive loop for one connected meter: each incoming frame is decoded into the
 * ReceiverService's receivedInfo, and the mode counter steps through a handshake. Frames starting
 * with 0x55 are told apart by their third byte: 0x00 carries dose rate data, 0x04 dose data and
 * 0x20 device identity. After the user accepts the device, a 200 ms timer writes frames queued in
 * SendData, and at the end of the handshake a 500 ms timer keeps queuing data requests. disconnect
 * queues a disconnect frame and makes read wait for its answer. resetManager stops the timers and
 * closes the socket, which ends run.
 */
package com.lordalin.apps.gsecotest.receiver;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager extends Thread {
    private static final String TAG = "ConnectionManager";
    private final BluetoothSocket mmSocket;
    private final InputStream inStream;
    private final OutputStream outStream;
    private Timer requestDataTimer;
    private Timer sendTimer;
    private SendData sendData;
    /**
     * Handshake step: 0 waits for an identity frame, 1 for the user's answer, and 2 for a second
     * identity frame. At 3 the next frame of any kind queues gamma mode, and at 4 the frame after
     * that starts polling. At 5 there are no further steps.
     */
    private int mode = 0;
    private ReceiverService delegateService;
    /**
     * Set once the user answers askForConnection; read checks it only when a frame arrives in mode
     * 1.
     */
    private boolean isAcceptConnection;
    private int edIterator = 0;
    private static final byte DISCONNECT_ERROR = (byte) 0x81;
    private static final byte DISCONNECT_SUCCESS = (byte) 0x01;

    private boolean isConnected = true;
    /**
     * While true, read looks only for the disconnect answer and decodes nothing else.
     */
    private boolean isDisconnect = false;

    public boolean isConnected() {
        return isConnected;
    }

    public void setIsAcceptConnection(boolean isAcceptConnection) {
        this.isAcceptConnection = isAcceptConnection;
    }

    public ConnectionManager(BluetoothSocket socket, ReceiverService delegateService) {
        this.delegateService = delegateService;
        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {}

        inStream = tmpIn;
        outStream = tmpOut;
        sendData = new SendData();
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    @Override
    public void run() {
        while (isConnected()) {
            read();
        }
    }

    public void read() {
        // A fresh zeroed buffer per call, so bytes the stream leaves unfilled read as zero.
        byte[] buffer = new byte[64];
        if (inStream != null) {
            try {
                inStream.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                // resetManager clears isConnected, which ends the loop in run.
                resetManager();
                return;
            }

            if (isDisconnect) {
                // Answer byte 0x01 resets the manager; 0x81 keeps the link and tells the service
                // to stop receiving.
                if (buffer[0] == (byte)0x55 && buffer[2] == DISCONNECT_SUCCESS) {
                    // Success disconnect
                    isDisconnect = false;
                    resetManager();
                }
                else if (buffer[0] == (byte)0x55 && buffer[2] == DISCONNECT_ERROR) {
                    // Error disconnect
                    delegateService.stopReceiving();
                }
            } else {
                if (buffer[0] == (byte)0x55 && buffer[2] == (byte)0x00) {
                    // Bytes 7-10 and 11-14 hold two floats in the device's format. Byte 15 nonzero
                    // marks beta, and bit 7 of byte 16 set, as in 0x80, marks the reading
                    // unreliable.
                    byte[] byte4 = {buffer[7], buffer[8], buffer[9], buffer[10]};
                    delegateService.receivedInfo.pointValue = DeviceDataParser.getValue(byte4);
                    byte4[0] = buffer[11];
                    byte4[1] = buffer[12];
                    byte4[2] = buffer[13];
                    byte4[3] = buffer[14];
                    delegateService.receivedInfo.statisticalError = DeviceDataParser.getValue(byte4);
                    delegateService.receivedInfo.batteryAccumulator = DeviceDataParser.getBatteryAccumulator(buffer);
                    if (buffer[15] != (byte) 0x00) {
                        delegateService.receivedInfo.radiationType = ReceivedInfo.BETA_TYPE;
                    } else {
                        delegateService.receivedInfo.radiationType = ReceivedInfo.GAMMA_TYPE;
                    }
                    if ((byte)(buffer[16] & 0x80) != (byte)0x80) {
                        delegateService.receivedInfo.reliableInformation = true;
                    } else {
                        delegateService.receivedInfo.reliableInformation = false;
                    }
                } else if (buffer[0] == (byte)0x55 && buffer[2] == (byte)0x04) { // answer for ED request
                    byte[] byte4 = {buffer[7], buffer[8], buffer[9], buffer[10]};
                    // The float in bytes 7-10 is scaled down by 1000, and bytes 11-14 are a BCD
                    // duration returned in seconds.
                    delegateService.receivedInfo.doseValue = DeviceDataParser.getValue(byte4) / 1000.0f;
                    byte4[0] = buffer[11];
                    byte4[1] = buffer[12];
                    byte4[2] = buffer[13];
                    byte4[3] = buffer[14];
                    delegateService.receivedInfo.doseAccumulationTime = DeviceDataParser.getDoseAccumulationTime(byte4);
                }
                if (mode == 0) {
                    if (buffer[0] == (byte) 0x55 && buffer[2] == (byte) 0x20) {
                        String dType = DeviceDataParser.getDeviceType(buffer);
                        String dSerialNumber = DeviceDataParser.getDeviceSerialNumber(buffer);
                        delegateService.askForConnection(dType, dSerialNumber);
                        mode++;
                    }
                } else if (mode == 1) {
                    // The frame after acceptance supplies type and serial whatever its command
                    // byte. The send timer starts only here, so queued frames stay unsent until
                    // acceptance.
                    if (this.isAcceptConnection) {
                        delegateService.receivedInfo.deviceType = DeviceDataParser.getDeviceType(buffer);
                        delegateService.receivedInfo.serialNumber = DeviceDataParser.getDeviceSerialNumber(buffer);
                        // connection accepted, start sending queued frames
                        mode++;
                        sendTimer = new Timer();
                        sendTimer.schedule(new SendDataRequest(), 0, 200);
                    }
                } else if (mode == 2) {
                    if (buffer[0] == (byte) 0x55 && buffer[2] == (byte) 0x20) {
                        sendData.addStartFrame(buffer);
                        // The battery shows full until the next dose rate frame reports its level.
                        delegateService.receivedInfo.batteryAccumulator = 100;
                        delegateService.deviceConnected();
                        mode++;
                    }
                } else if (mode == 3) {
                    activateGammaMode();
                    mode++;
                } else if (mode == 4) {
                    isConnected = true;
                    requestDataTimer = new Timer();
                    requestDataTimer.schedule(new RequestData(), 0, 500);
                    mode++;
                }
            }
        }
    }

    /**
     * Each 500 ms tick queues one request: three dose-rate requests, then one dose request, so
     * dose is asked for every 2 seconds.
     */
    class RequestData extends TimerTask {
        @Override
        public void run() {
            if (edIterator < 3) {
                sendData.addDoseRateFrame();
                edIterator++;
            } else {
                sendData.addEDFrame();
                edIterator = 0;
            }
        }
    }

    class SendDataRequest extends TimerTask {
        @Override
        public void run() {
            if (sendData.hasDataToSend()) {
                write(sendData.getSendFrame());
            }
        }
    }


    /**
     * Write errors are only logged; a dropped link surfaces as a failed read, which resets the
     * manager.
     */
    public void write(byte[] buffer) {
        try {
            outStream.write(buffer);
            outStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "IOException WRITE ERRRRRROOOOORRRR !!!!");
            e.printStackTrace();
        }
    }


    /**
     * deviceDisconnected is reached only when both streams and the socket close without an
     * exception.
     */
    public void resetManager() {
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer = null;
        }
        if (requestDataTimer != null) {
            requestDataTimer.cancel();
            requestDataTimer = null;
        }
        sendData.reset();
        mode = 0;
        edIterator = 0;
        isConnected = false;
        try {
            inStream.close();
            outStream.close();
            mmSocket.close();
            delegateService.deviceDisconnected();
        } catch (IOException e) { }
    }


    /**
     * Bytes are sign-extended before conversion: 0x81 prints as ffffff81, and 0x05 prints as 5.
     */
    public static String byteArrayToString(byte[] buffer) {
        String respdata = "";
        for (int i=0; i<buffer.length; i++) {
            respdata += Integer.toHexString(buffer[i])+" ";
        }
        return respdata;
    }

    public void activateBetaMode() {
        sendData.addBetaModeFrame();
    }

    public void activateGammaMode() {
        sendData.addGammaModeFrame();
    }

    public void deleteED() {
        sendData.addDeleteEDFrame();
    }

    public void resetMeasuring() {
        sendData.addResetMeasuringFrame();
    }

    public void disconnect() {
        // Stopping the poll timer keeps new requests from queuing behind the disconnect frame. The
        // send timer keeps running so that frame still goes out.
        if (requestDataTimer != null) {
            requestDataTimer.cancel();
        }
        isDisconnect = true;
        sendData.addDisconnectFrame();
    }

}
