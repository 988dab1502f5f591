/*
 * Runs the Bluetooth link to a measuring device as a bound Android service; clients bind through
 * LocalBinder and start listening with waitForConnection. setConnectionManager installs the
 * manager for a live link and cancels the pending listener. deviceConnected takes a partial wake
 * lock and puts the service in the foreground with a notification. deviceDisconnected reverses
 * both and, unless a disconnect was allowed in settings, starts listening again. A broadcast
 * receiver watches link and adapter events and resets the manager when the stored device drops or
 * Bluetooth turns off, and every outcome goes to the rest of the app as a plain broadcast.
 */
package com.lordalin.apps.gsecotest.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;

public class ReceiverService extends Service {
    private static final String TAG = "ReceiverService";

    /**
     * Action strings of the app-level broadcasts this service sends; receivers elsewhere must
     * match these exact values.
     */
    public static final String ASK_FOR_CONNECTION = "ask_connection";
    public static final String ENABLE_DISCOVERABILITY = "enable_discoverability";
    public static final String DEVICE_CONNECTED = "connected";
    public static final String DISCONNECTED_NOTIFICATION = "disconnect_notification";
    public static final String DEVICE_DISCONNECTED = "disconnected";

    /**
     * One id serves both startForeground and the locale refresh, so a refresh replaces the
     * foreground notification instead of adding a second one.
     */
    public static final int NOTIFICATION_DEVICE_CONNECTED_ID = 13;

    /**
     * Shared instance from ReceivedInfo.getInstance; its deviceType picks the notification text
     * and its radiationType picks which mode changeRadiationType switches to.
     */
    public ReceivedInfo receivedInfo;

    /**
     * Null while no link is active; deviceDisconnected clears it, and each command method checks
     * it together with isConnected before calling it.
     */
    public ConnectionManager connectionManager = null;
    private AcceptThread acceptThread = null;
    public boolean isAcceptConnection;

    private final IBinder mBinder = new LocalBinder();

    /**
     * A new lock is created on each deviceConnected call, and only the one referenced here is
     * released in deviceDisconnected.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();

        registerConnectionBroadcast();

        receivedInfo = ReceivedInfo.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the default behaviour; the service is driven through binding, not through start
        // intents.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // With a manager present, disconnecting is marked as allowed before stopReceiving, so if
        // deviceDisconnected runs during teardown it skips DISCONNECTED_NOTIFICATION and does not
        // start a new listener.
        if (connectionManager != null) {
            SettingsSupport.setIsAllowDisconnect(true, this);
        }

        if (isConnected()) {
            stopReceiving();
        }

        // A listener still waiting for the meter must not outlive the service.
        if (acceptThread != null) {
            acceptThread.cancel();
        }

        // The receiver is registered in onCreate and must be removed before the service ends, or
        // the system reports it as leaked.
        unregisterConnectionBroadcast();

        super.onDestroy();
    }

    /**
     * One receiver object is registered under six filters; a single unregisterReceiver call
     * removes all of them. "locale" is an app-defined action that triggers a notification refresh.
     */
    private void registerConnectionBroadcast() {
        IntentFilter connectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectRequestedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter disconnectFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        IntentFilter stateChangedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        registerReceiver(mReceiver, connectFilter);
        registerReceiver(mReceiver, disconnectRequestedFilter);
        registerReceiver(mReceiver, disconnectFilter);
        registerReceiver(mReceiver, stateChangedFilter);
        registerReceiver(mReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        registerReceiver(mReceiver, new IntentFilter("locale"));
    }

    private void unregisterConnectionBroadcast() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // catching it lets onDestroy finish.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {}
    }

    /**
     * Only announces the request as an ASK_FOR_CONNECTION broadcast carrying the device type and
     * serial number; no connection is made here.
     */
    public void askForConnection(String type, String number) {
        Intent intent = new Intent();
        intent.setAction(ASK_FOR_CONNECTION);
        intent.putExtra("deviceType", type);
        intent.putExtra("serialNumber", number);
        sendBroadcast(intent);
    }

    public boolean isConnected() {
        if (connectionManager != null) {
            return connectionManager.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Kept even without a manager and forwarded to the current one when present.
     */
    public void setIsAcceptConnection(boolean isAcceptConnection) {
        this.isAcceptConnection = isAcceptConnection;
        if (connectionManager != null) {
            connectionManager.setIsAcceptConnection(isAcceptConnection);
        }
    }

    /**
     * The listener started here is the one that setConnectionManager and onDestroy cancel.
     */
    public void waitForConnection() {
        acceptThread = new AcceptThread(this);
        acceptThread.start();
    }

    /**
     * Once a link exists the listener is not needed, so it is cancelled and cleared, which also
     * keeps onDestroy from cancelling it again.
     */
    public void setConnectionManager(ConnectionManager realConnectionManager) {
        connectionManager = realConnectionManager;

        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    public void stopReceiving() {
        if (isConnected() && connectionManager != null) {
            connectionManager.disconnect();
            isAcceptConnection = false;
        }
    }

    /**
     * Order is wake lock, foreground notification, then the DEVICE_CONNECTED broadcast, so
     * listeners hear of the link only after the CPU is held awake.
     */
    public void deviceConnected() {
        // keep the CPU running while the device is connected
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running with the screen off, so data keeps arriving.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LordalinWakelock");
        wakeLock.acquire();

        startServiceForeground();

        Intent intent = new Intent();
        intent.setAction(DEVICE_CONNECTED);
        sendBroadcast(intent);
    }

    public void deviceDisconnected() {
        // Clearing the manager first makes isConnected false from here on, so the receiver starts
        // storing device addresses again and commands become no-ops.
        connectionManager = null;

        if (wakeLock != null) {
            // The isHeld check avoids releasing an unheld reference-counted lock, which throws a
            // RuntimeException.
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "wakeLock release");
            } else {
                Log.d(TAG, "wakeLock already released");
            }
        }

        stopServiceForeground();

        // When disconnecting was not allowed, the app is told through DISCONNECTED_NOTIFICATION
        // and reconnection is prepared: below Honeycomb (API 11) by asking for discoverability
        // through a broadcast, otherwise by listening again.
        boolean isAllowDisconnect = SettingsSupport.isAllowDisconnect(this);
        if (!isAllowDisconnect) {
            Intent intent = new Intent();
            intent.setAction(DISCONNECTED_NOTIFICATION);
            sendBroadcast(intent);

            // Android 2.x
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Intent actionIntent = new Intent();
                actionIntent.setAction(ENABLE_DISCOVERABILITY);
                sendBroadcast(actionIntent);
            } else {
                waitForConnection();
            }
        }

        // DEVICE_DISCONNECTED is sent whether or not the disconnect was allowed.
        Intent intent = new Intent();
        intent.setAction(DEVICE_DISCONNECTED);
        sendBroadcast(intent);
    }

    /**
     * Toggles the mode: radiationType "gamma" sends activateBetaMode, "beta" sends
     * activateGammaMode, and any other value sends nothing.
     */
    public void changeRadiationType() {
        if (isConnected() && connectionManager != null) {
            if (receivedInfo.radiationType.equals("gamma")) {
                connectionManager.activateBetaMode();
            } else if (receivedInfo.radiationType.equals("beta")) {
                connectionManager.activateGammaMode();
            }
        }
    }

    public void resetMeasuring() {
        if (isConnected() && connectionManager != null) {
            connectionManager.resetMeasuring();
        }
    }

    public void deleteED() {
        if (isConnected() && connectionManager != null) {
            connectionManager.deleteED();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String address;
            // The address is empty when the intent carries no device, as with adapter state or
            // location broadcasts.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                address = device.getAddress();
            } else {
                address = "";
            }

            Log.d(TAG, address);
            // While not connected, the address of every device broadcast is stored. The disconnect
            // check below therefore compares against the device seen last before the connection.
            if (!isConnected() && device != null) {
                SettingsSupport.setDeviceAddress(address, ReceiverService.this);
            }

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d("ConnectionBroadcastReceiver", "Device found");
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.d("ConnectionBroadcastReceiver", "Device is now connected");
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d("ConnectionBroadcastReceiver", "Done searching");
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Log.d("ConnectionBroadcastReceiver", "Device is about to disconnect");
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("ConnectionBroadcastReceiver", "Device has disconnected");

                // Only the drop of the stored device resets the manager; disconnects of other
                // devices are logged and ignored.
                if (connectionManager != null) {
                    Log.d("ConnectionBroadcastReceiver", "Send 'resetManager'.");

                    if (address.equals(SettingsSupport.getDeviceAddress(ReceiverService.this))) {
                        connectionManager.resetManager();
                    }
                }
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only STATE_TURNING_OFF acts, resetting the manager while the adapter is still
                // going down.
                int tag = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                Log.d(TAG, "Bluetooth state is changed to " + tag);
                if (tag == BluetoothAdapter.STATE_TURNING_OFF) {
                    if (isConnected() && connectionManager != null) {
                        connectionManager.resetManager();
                    }
                }
            }
            else if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                // Forwards location-provider changes to the app under its own "gps_changed"
                // action.
                Intent tmpIntent = new Intent();
                tmpIntent.setAction("gps_changed");
                getApplicationContext().sendBroadcast(tmpIntent);
            }

            // A separate check outside the else-if chain; a "locale" broadcast rebuilds the
            // notification so its strings are read again from resources.
            if ("locale".equals(action)) {
                updateDeviceConnectedNotification();
            }
        }
    };

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        ReceiverService getService() {
            return ReceiverService.this;
        }
    }

    private Notification createDeviceConnectedNotification() {
        // The ticker falls back to app_name for unknown device types; for example "STORA" selects
        // device_type_stora. The same text also becomes the content text below.
        String tickerText = getResources().getString(R.string.app_name);
        if (receivedInfo.deviceType.equals("TERRA")) {
            tickerText = getResources().getString(R.string.device_type_terra);
        } else if (receivedInfo.deviceType.equals("STORA")) {
            tickerText = getResources().getString(R.string.device_type_stora);
        } else if (receivedInfo.deviceType.equals("Sapiens")) {
            tickerText = getResources().getString(R.string.device_type_sapiens);
        }

        CharSequence contentTitle = getResources().getString(R.string.device_is_connected);
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Notification notification;

        builder.setSmallIcon(icon);
        builder.setTicker(tickerText);
        builder.setWhen(when);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);

        Intent notificationIntent = new Intent(this, LordalinActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this request code, so each
        // rebuilt notification carries a fresh one; the MAIN/LAUNCHER intent opens
        // LordalinActivity the way the launcher would.
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentTitle(contentTitle);
        builder.setContentText(tickerText);
        builder.setContentIntent(contentIntent);

        // getNotification is the older builder call that produces the finished Notification.
        notification = builder.getNotification();

        return notification;
    }

    private void updateDeviceConnectedNotification() {
        // Posts only while connected, so a locale change after a disconnect does not bring back a
        // stale notification.
        if (isConnected()) {
            Notification notification = createDeviceConnectedNotification();
            final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_DEVICE_CONNECTED_ID, notification);
        }
    }

    private void startServiceForeground() {
        Notification notification = createDeviceConnectedNotification();
        startForeground(NOTIFICATION_DEVICE_CONNECTED_ID, notification);
    }

    private void stopServiceForeground() {
        // Passing true also removes the connected notification.
        stopForeground(true);
    }
}
