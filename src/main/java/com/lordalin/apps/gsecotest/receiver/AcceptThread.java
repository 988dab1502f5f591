/*
 * Waits on a background thread for a single incoming Bluetooth RFCOMM connection and passes the
 * accepted socket to a new ConnectionManager, which is started and registered with the
 * ReceiverService. The constructor opens the listening socket. run blocks in accept until a socket
 * arrives, then closes the listener, so each thread takes one client only. cancel closes the
 * listener from another thread, which makes a blocked accept throw so run returns without a
 * connection.
 */
package com.lordalin.apps.gsecotest.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

public class AcceptThread extends Thread {
    public static final String TAG = "AcceptThread";
    private final BluetoothServerSocket mmServerSocket;
    private static final UUID RADIATION_BLUETOOTH_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String NAME = "ReceiverService";
    private ReceiverService delegateService;

    public AcceptThread(ReceiverService delegateService) {
        this.delegateService = delegateService;
        BluetoothServerSocket tmp = null;

        try {
            // Insecure listening exists from API level 10 on, and earlier platforms use the
            // authenticated variant. If listening fails, mmServerSocket stays null and run returns
            // at once through the caught NullPointerException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                tmp = BluetoothAdapter.getDefaultAdapter()
                        .listenUsingInsecureRfcommWithServiceRecord(NAME, RADIATION_BLUETOOTH_UUID);
            } else {
                tmp = BluetoothAdapter.getDefaultAdapter()
                        .listenUsingRfcommWithServiceRecord(NAME, RADIATION_BLUETOOTH_UUID);
            }
        } catch (IOException e) { }
        mmServerSocket = tmp;
    }

    public void run() {
        BluetoothSocket socket = null;
        try {
            do {
                socket = mmServerSocket.accept();
            } while (socket == null);
        } catch (IOException | NullPointerException e) {
            return;
        }
        manageConnectedSocket(socket);
        try {
            mmServerSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void manageConnectedSocket(BluetoothSocket socket) {
        ConnectionManager connectionManager = new ConnectionManager(socket, delegateService);
        connectionManager.start();
        delegateService.setConnectionManager(connectionManager);
    }

    public void cancel() {
        try {
            if (mmServerSocket != null) mmServerSocket.close();
        } catch (IOException e) { }
    }

}
