/*
 * Connects the app's screens and its local session and dose records to a Bluetooth measuring
 * device served by ReceiverService. One shared instance binds to the service and listens for its
 * broadcasts: ask_connection, connected, disconnected, enable_discoverability and
 * disconnect_notification. It answers each with a dialog, a notification, an update to the
 * indicator fragment or a database write. The state it shares is the static context and activity
 * plus three settings kept through SettingsSupport: the session ID, the allow-disconnect flag and
 * the device serial number. Together they decide whether a connection resumes the stored session
 * or starts a new one, and how a disconnect closes it.
 */
package com.lordalin.apps.gsecotest.receiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.InfoRealTimeFragment;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.DoseDataControl;
import com.lordalin.apps.gsecotest.dbhelper.SessionControl;
import com.lordalin.apps.gsecotest.tracks.TrackManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Only one instance exists per process; clone() is overridden to throw, so the instance cannot be
 * copied.
 */
public class Receiver implements Cloneable {
    public static final String TAG = "Receiver";

    /**
     * Created lazily by whichever getInstance overload runs first.
     */
    private static Receiver receiver;
    /**
     * Set only in onServiceConnected, so it stays null until the bind started by
     * bindReceiverService completes. waitForConnection, stopReceiving and resetMeasuring use it
     * without a null check, so the service must be bound before they are called.
     */
    private ReceiverService receiverService;
    /**
     * Created only in test mode by startReceiving; while it exists, isConnected reports true.
     */
    private TestReceiver testReceiver;
    private ReceivedInfo receivedInfo;
    private TrackManager trackManager;

    /**
     * Static and overwritten on every getInstance(Context, Activity) call, so every method works
     * with the context and activity passed most recently.
     */
    public static Context mContext;
    public static Activity mActivity;

    /**
     * Filled by getSessionID and then copied into settings by startNewSession.
     */
    private int sessionID;
    /**
     * Filled by getDoseID just before recordLastDose inserts a row that uses it.
     */
    private int doseID;

    /**
     * True when Bluetooth was off as startReceiving ran, which lets deviceDisconnected turn it
     * back off afterwards.
     */
    private boolean canDisableBluetooth = false;

    /**
     * When true, startReceiving runs a TestReceiver and reports a connection at once, without
     * waiting for the service.
     */
    private boolean isTest = false;

    /**
     * Sent as EXTRA_DISCOVERABLE_DURATION; for Android, 0 asks for discoverability with no time
     * limit.
     */
    public static final int DISCOVERABLE_DURATION_TIME = 0;
    /**
     * A fixed notify ID, so a new disconnect notification replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_DISCONNECT_ID = 10;

    public static final int REQUEST_ENABLE_RADIATION_BLUETOOTH_DEVICE = 1;
    public static final int REQUEST_ENABLING_BLUETOOTH = 2;
    /**
     * Request code that the activity's onActivityResult receives after the discoverability request
     * made in enableDiscoverable.
     */
    public static final int REQUEST_ENABLING_DISCOVERABILITY = 3;

    private ServiceMessageReceiver messageHandler;

    /**
     * Receives the result of bindService asynchronously on the main thread.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast holds only because the service runs in the same process and returns its
            // LocalBinder.
            ReceiverService.LocalBinder binder = (ReceiverService.LocalBinder) service;
            receiverService = binder.getService();
        }

        // receiverService is left as it is here.
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * The static context and activity are replaced on every call, even when the instance already
     * exists. The constructor passes mContext to ReceivedInfo, so this overload must run before
     * the first instance is created for that context to be set.
     */
    public static synchronized Receiver getInstance(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
        if (receiver == null) {
            receiver = new Receiver();
        }
        return receiver;
    }

    /**
     * Returns or creates the instance without touching mContext or mActivity.
     */
    public static synchronized Receiver getInstance() {
        if (receiver == null) {
            receiver = new Receiver();
        }
        return receiver;
    }

    private Receiver() {
        receivedInfo = ReceivedInfo.getInstance(mContext);
        trackManager = TrackManager.getInstance();
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("I'm a singleton!");
    }

    /**
     * Posts the lost-connection notification, with vibration and a custom sound. Its title is the
     * localized name of the current device type; a type that is not TERRA, STORA or Sapiens keeps
     * the app name. Tapping it reopens the activity through that activity's current intent. When
     * the activity is not active, FLAG_INSISTENT makes the sound repeat until the user handles the
     * notification.
     */
    private void notificateAboutDisconnection(){
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

        int icon = R.drawable.ic_tab_indicator_selected;
        CharSequence tickerText = mContext.getResources().getString(R.string.device_lost_connection);
        long when = System.currentTimeMillis();

        NotificationCompat.Builder b = new NotificationCompat.Builder(mContext);
        b.setSmallIcon(icon)
                .setTicker(tickerText)
                .setWhen(when);
        b.setDefaults(Notification.DEFAULT_VIBRATE);
        // The sound is addressed as an android.resource URI built from the package name and the
        // raw resource ID.
        Uri uri = Uri.parse("android.resource://com.lordalin.apps.gsecotest/" + R.raw.disconnect_signalisation);
        b.setSound(uri);
        CharSequence contentTitle = mContext.getResources().getString(R.string.app_name);

        if (receivedInfo.deviceType.equals("TERRA"))
            contentTitle = mContext.getResources().getString(R.string.device_type_terra);
        else
        if (receivedInfo.deviceType.equals("STORA"))
            contentTitle = mContext.getResources().getString(R.string.device_type_stora);
        else
        if (receivedInfo.deviceType.equals("Sapiens"))
            contentTitle = mContext.getResources().getString(R.string.device_type_sapiens);


        Intent notificationIntent =  mActivity.getIntent();
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
        b.setContentTitle(contentTitle)
                .setContentText(tickerText)
                .setContentIntent(contentIntent);

        @SuppressWarnings("deprecation")
        Notification notification = b.getNotification();

        // mActivity must be a LordalinActivity, or this cast throws.
        if (!((LordalinActivity) mActivity).isActive()) notification.flags |= Notification.FLAG_INSISTENT;

        mNotificationManager.notify(NOTIFICATION_DISCONNECT_ID, notification);
    }

    /**
     * Shows a dialog that cannot be cancelled and passes the user's choice to the service through
     * setIsAcceptConnection. The three known device codes are swapped for their localized names;
     * for example, "TERRA" becomes the terra label, while any other type is shown exactly as
     * received.
     */
    private void askForConnection(String deviceType, String serialNumber) {
        Log.d(TAG, "Ask for connection");

        String text;
        if (deviceType.equals("TERRA"))
            deviceType = mContext.getResources().getString(R.string.device_type_terra);
        else
        if (deviceType.equals("STORA"))
            deviceType = mContext.getResources().getString(R.string.device_type_stora);
        else
        if (deviceType.equals("Sapiens"))
            deviceType = mContext.getResources().getString(R.string.device_type_sapiens);


        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mContext.getResources().getString(R.string.device_request_dialog_title));
        // The two %s slots take the type and the serial number, giving "<type label>: <type>" on
        // the first line and "<number label>: <serial>" on the second.
        text = mContext.getResources().getString(R.string.device_request_dialog_text_type) + ": %s\n" + mContext.getResources().getString(R.string.device_request_dialog_text_number) + ": %s";
        builder.setMessage(String.format(text, deviceType, serialNumber));
        builder.setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        receiverService.setIsAcceptConnection(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        receiverService.setIsAcceptConnection(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * In test mode a running TestReceiver counts as connected. Otherwise the service decides, and
     * an unbound service means false.
     */
    public boolean isConnected() {
        if (isTest && testReceiver != null)
            return true;

        if (receiverService != null)
            return receiverService.isConnected();
        else
            return false;
    }

    /**
     * Test mode does not return early: it still records the Bluetooth state, binds the service and
     * requests discoverability.
     */
    public void startReceiving() {
        if (isTest) {
            testReceiver = new TestReceiver();
            testReceiver.start();
            deviceConnected();
        }

        // Read before enableDiscoverable, because the system discoverability request can switch
        // Bluetooth on and would hide its original state.
        canDisableBluetooth = !isBluetoothEnabled();

        if (receiverService == null)
            bindReceiverService();

        enableDiscoverable();
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; receiverService is set later, in
     * mConnection.
     */
    public void bindReceiverService(){
        Intent intent = new Intent(mContext, ReceiverService.class);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void registerMessageReceiver() {
        // A restarted activity registers before the old one is destroyed: one receiver stays.
        if (messageHandler != null) unregisterMessageReceiver();
        // These action names must match the ones ReceiverService broadcasts and the ones
        // ServiceMessageReceiver compares against.
        messageHandler = new ServiceMessageReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("ask_connection");
        intentFilter.addAction("connected");
        intentFilter.addAction("disconnected");
        intentFilter.addAction("enable_discoverability");
        intentFilter.addAction("disconnect_notification");

        // Not exported, so only the app's own broadcasts reach it (the flag is enforced from API 33).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(messageHandler, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(messageHandler, intentFilter);
    }

    /**
     * Clears the field so that a later registerMessageReceiver does not unregister the same
     * receiver a second time.
     */
    public void unregisterMessageReceiver() {
        mContext.unregisterReceiver(messageHandler);
        messageHandler = null;
    }

    /**
     * Returns false and shows a dialog when the platform has no Bluetooth adapter; its OK button
     * only dismisses it.
     */
    public boolean checkForBluetooth() {
        boolean hasBluetooth = false;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.device_bluetooth);
            builder.setMessage(R.string.device_dont_support_bluetooth);
            builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            hasBluetooth = true;
        }
        return hasBluetooth;
    }

    private void disableBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled())
            mBluetoothAdapter.disable();
    }

    /**
     * A device without an adapter counts as disabled.
     */
    private boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter() == null ? false : BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Opens the system prompt; its result comes back to the activity under
     * REQUEST_ENABLING_DISCOVERABILITY.
     */
    public void enableDiscoverable() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_DURATION_TIME);
        mActivity.startActivityForResult(discoverableIntent, REQUEST_ENABLING_DISCOVERABILITY);
    }

    public void waitForConnection() {
        receiverService.waitForConnection();
    }

    /**
     * Marks the disconnect as allowed before telling the service to stop. The deviceDisconnected
     * that follows then clears the session ID in endCurrentSession and may turn Bluetooth off. An
     * unplanned drop skips this step and keeps the session open so it can resume.
     */
    public void stopReceiving() {
        if (isTest){
            if (testReceiver != null) {
                testReceiver.stop();
                testReceiver = null;
                deviceDisconnected();
            }
        }
        SettingsSupport.setIsAllowDisconnect(true, mContext);
        receiverService.stopReceiving();
    }

    /**
     * Tells the indicator fragment, found by the tag FragmentPagerAdapter gives pages
     * ("android:switcher:<pager id>:<index>"), and then picks the session. The stored session
     * resumes only after an unplanned drop by the same device. For example, if session 4711 was
     * cut off with serial "A1", reconnecting "A1" updates 4711, while connecting "B2" starts a new
     * session.
     */
    public void deviceConnected() {
        LordalinActivity lordalin = (LordalinActivity) mActivity;
        FragmentManager fm = lordalin.getSupportFragmentManager();
        InfoRealTimeFragment indicator = (InfoRealTimeFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + LordalinActivity.INDICATOR_TAB_INDEX);
        if (indicator != null)
            indicator.deviceConnected();

        boolean isAllowDisconnect = SettingsSupport.isAllowDisconnect(mContext);
        String deviceSerialNumber = SettingsSupport.getDeviceSerialNumber(mContext);

        if (!isAllowDisconnect && deviceSerialNumber.equals(receivedInfo.serialNumber))
            updateCurrentSession();
        else
            startNewSession();
    }

    /**
     * Closes the session with a final dose record, resets the received values, ends any track
     * being recorded and updates the indicator fragment.
     */
    public void deviceDisconnected() {
        endCurrentSession(null, null);
        receivedInfo.resetToDefault();

        if (SettingsSupport.getTrackID(mContext) != 0) {
            trackManager.endRecordTrack();
        }

        LordalinActivity lordalin = (LordalinActivity) mActivity;
        FragmentManager fm = lordalin.getSupportFragmentManager();
        InfoRealTimeFragment indicator = (InfoRealTimeFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":" + LordalinActivity.INDICATOR_TAB_INDEX);
        if (indicator != null)
        indicator.deviceDisconnected();

        // Gives a 120000 ms (two-minute) grace period. If no connection has returned by then, the
        // session ID, the allow-disconnect flag and the serial are reset, so the next connection
        // starts a new session rather than resuming.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!isConnected()) {
                    SettingsSupport.setSessionID(0, mContext);
                    SettingsSupport.setIsAllowDisconnect(true, mContext);
                    SettingsSupport.setDeviceSerialNumber("", mContext);
                }
            }
        }, 120000);

        // Bluetooth is switched off only when it was off before receiving started and the
        // disconnect was allowed.
        if (canDisableBluetooth) {
            if (SettingsSupport.isAllowDisconnect(mContext)) {
                disableBluetooth();
            }
        }
    }

    public void changeRadiationType() {
        if (receiverService != null)
            receiverService.changeRadiationType();
    }

    public void resetMeasuring() {
        receiverService.resetMeasuring();
    }

    public void deleteED() {
        if(receiverService != null)
            receiverService.deleteED();
    }

    // picks a random dose id that is not yet stored
    private void getDoseID() {
        Random random = new Random();
        int number = random.nextInt(1000000);

        DoseDataControl controller = new DoseDataControl(mContext);
        Cursor cursor;

        controller.open();
        cursor = controller.fetchItems(number);
        cursor.moveToFirst();
        // An empty result means no stored dose uses this number yet.
        if (cursor.getCount() == 0) {
            doseID = number;
            cursor.close();
            controller.close();
        } else {
            cursor.close();
            controller.close();
            getDoseID();
        }
    }

    // picks a random non-zero session id that is not yet stored
    private void getSessionID() {
        Random random = new Random();
        int number = random.nextInt(1000000);

        // Zero is rejected because a session ID of 0 in settings means no session is active.
        if (number == 0) {
            getSessionID();
            return;
        }

        SessionControl controller = new SessionControl(mContext);
        Cursor cursor;

        controller.open();
        cursor = controller.fetchItems(number);
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            sessionID = number;
            cursor.close();
            controller.close();
        } else {
            cursor.close();
            controller.close();
            getSessionID();
        }
    }

    /**
     * Stores a snapshot of the current ReceivedInfo as a dose row linked to the session ID held in
     * settings. The row is stamped with the current time in "yyyy/MM/dd HH:mm:ss" format and a
     * fresh dose ID.
     */
    public void recordLastDose() {
        getDoseID();
        int currentSessionID = SettingsSupport.getSessionID(mContext);
        // The user name stored with each dose is always empty.
        String userName = "";


        final DoseDataControl dosedataController = new DoseDataControl(mContext);
        dosedataController.open();
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String nowDT = timeFormat.format(new Date());
        dosedataController.addItem(receivedInfo.coordsLatitude, receivedInfo.coordsLongitude, receivedInfo.deviceType, receivedInfo.doseAccumulationTime, nowDT, doseID, receivedInfo.doseValue, receivedInfo.serialNumber, currentSessionID, userName, receivedInfo.thresholdValue);
        dosedataController.close();
    }

    /**
     * The ID is read before recordLastDose, and the final dose is written under it before the
     * session row receives its end time, name and comment. The session ID is cleared only when the
     * disconnect was allowed, so after an unplanned drop deviceConnected can still resume the
     * session.
     */
    public void endCurrentSession(String name, String comment) {
        int id = SettingsSupport.getSessionID(mContext);
        recordLastDose();

        SessionControl controller = new SessionControl(mContext);
        controller.open();
        Date session_end_date = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String end_DT = timeFormat.format(session_end_date);

        // A null or empty name becomes "Session " followed by the end date in yyyy/MM/dd format; a
        // null comment becomes "".
        if (name == null || name.length() == 0) {
            SimpleDateFormat nameFormat = new SimpleDateFormat("yyyy/MM/dd");
            String sessionName;
            sessionName = "Session " + nameFormat.format(session_end_date);
            name = sessionName;
        }
        if (comment == null)
            comment = "";

        controller.updateItem(id, end_DT, name, comment);

        controller.close();
        if (SettingsSupport.isAllowDisconnect(mContext))
            SettingsSupport.setSessionID(0, mContext);

    }

    /**
     * Picks a new ID and stores it in settings, then inserts the session row with its start time.
     * deleteED runs only if the previous session ended with an allowed disconnect. Afterwards the
     * flag is set to false and the serial is stored, so a later unplanned drop by this device can
     * resume the session.
     */
    public void startNewSession() {
        getSessionID();
        Date session_start_date = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String start_DT = timeFormat.format(session_start_date);
        SettingsSupport.setSessionID(sessionID, mContext);

        SessionControl controller = new SessionControl(mContext);
        controller.open();
        controller.addItem(null, sessionID, null, start_DT, null);
        controller.close();
        if (SettingsSupport.isAllowDisconnect(mContext))
            deleteED();

        SettingsSupport.setIsAllowDisconnect(false, mContext);
        SettingsSupport.setDeviceSerialNumber(receivedInfo.serialNumber, mContext);
    }

    /**
     * Passes the stored session ID to updateItem with null end time, name and comment.
     */
    private void updateCurrentSession() {
        SessionControl controller = new SessionControl(mContext);
        controller.open();
        controller.updateItem(SettingsSupport.getSessionID(mContext), null, null, null);
        controller.close();
    }

    /**
     * When no device is connected, an allowed disconnect simply clears the session ID. Otherwise
     * the user is asked whether to wait for a reconnect, and any track being recorded is ended.
     */
    public void checkForReconnect(final Activity context) {
        if (!isConnected()) {
            if (SettingsSupport.isAllowDisconnect(mContext)) {
                SettingsSupport.setSessionID(0, mContext);
            } else {
                askForReconnect(context);
                if (SettingsSupport.getTrackID(mContext) != 0) {
                    trackManager.endRecordTrack();
                }
            }

        }
    }

    /**
     * Yes shows a toast and waits two minutes, closing the session only if no connection has
     * returned by then. No closes the session at once.
     */
    public void askForReconnect(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.reconnect_dialog_title);
        builder.setMessage(R.string.reconnect_dialog_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Toast.makeText(context, R.string.reconnect_accept_toast, Toast.LENGTH_LONG).show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!isConnected())
                            closeUnfinishedSession();
                    }
                }, 120000);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                closeUnfinishedSession();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * If the session has dose rows, the doseDateTime of the cursor's first row becomes both the
     * end time and the session name. A session with no doses is deleted instead. In both cases the
     * three settings are reset, so the next connection starts a new session.
     */
    private void closeUnfinishedSession() {
        int sessionID = SettingsSupport.getSessionID(mContext);
        String date;
        DoseDataControl doseDataControl = new DoseDataControl(mContext);
        doseDataControl.open();

        String[] params = {Integer.toString(sessionID)};
        Cursor cursor = doseDataControl.fetchItems(1, params);
        cursor.moveToFirst();
        doseDataControl.close();

        SessionControl sessionControl = new SessionControl(mContext);
        sessionControl.open();

        if (cursor.getCount() > 0) {
            date = cursor.getString(cursor.getColumnIndex("doseDateTime"));

            // Cutting the last 9 characters turns "yyyy/MM/dd HH:mm:ss" (19 characters) into the
            // 10-character date "yyyy/MM/dd".
            String subDate = date.substring(0, date.length() - 9);
            String sessionName = "Session " + subDate;

            sessionControl.updateItem(sessionID, date, sessionName, "");
        } else {
            sessionControl.deleteItem(sessionID);
        }

        sessionControl.close();
        SettingsSupport.setSessionID(0, mContext);
        SettingsSupport.setIsAllowDisconnect(true, mContext);
        SettingsSupport.setDeviceSerialNumber("", mContext);
    }


    /**
     * Sends each service broadcast to the matching handler; unknown actions are ignored. Because
     * it is registered without a Handler, onReceive runs on the main thread, so it can show
     * dialogs directly.
     */
    private class ServiceMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getAction();
            if (message.equals("ask_connection")) {
                // The ask_connection broadcast must carry deviceType and serialNumber extras,
                // which appear in the dialog.
                String deviceType = intent.getExtras().getString("deviceType");
                String serialNumber = intent.getExtras().getString("serialNumber");
                askForConnection(deviceType, serialNumber);
            }
            else if (message.equals("connected")) {
                deviceConnected();
            }
            else if (message.equals("disconnected")){
                deviceDisconnected();
            }
            else if (message.equals("enable_discoverability")) {
                enableDiscoverable();
            }
            else if (message.equals("disconnect_notification")) {
                notificateAboutDisconnection();
            }
        }
    }


}
