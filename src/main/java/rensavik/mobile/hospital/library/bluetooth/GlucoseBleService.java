/*
 * Runs a background Android service that finds bonded glucose meters over Bluetooth LE, connects
 * to one at a time and downloads its stored readings into a static sparse array keyed by sequence
 * number. initScan restarts scanning whenever the app's foreground state, the adapter or the
 * auto-download preference changes, and a matching scan result calls connect. From there each GATT
 * callback issues the next step: service discovery, software revision and serial reads, descriptor
 * writes that turn on indications and notifications, a time sync, a record-count request and then
 * a record request. Measurement and context notifications create or update GlucoseRecord entries,
 * and record access responses mark the download finished, broadcast the outcome inside the app's
 * own package and show a notification or the result screen.
 */
package rensavik.mobile.hospital.library.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.UserTestResultS01GlucoseActivity;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;

/**
 * Kept alive as a sticky service; a single GATT handle field holds the active connection, and
 * connect closes the previous handle before opening a new one.
 */
public class GlucoseBleService extends Service {
    /**
     * Opened at construction with the application context, before onCreate runs; used only to save
     * a device's name and address when a connection is made with auto-download off.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    /**
     * Set from outside this class; when true, initScan scans continuously instead of on the
     * 15-second schedule, and showNoti returns without doing anything.
     */
    public static boolean mIsActivityForeground = false; // status of application
    /**
     * Record access control point codes: requests put the op code in byte 0 and the operator in
     * byte 1, and onCharacteristicChanged matches incoming indications against these values.
     */
    private static final int RESPONSE_SUCCESS = 1;
    private static final int NOTIFICATION_ID_DEFAULT = 2;
    private static final int SOFTWARE_REVISION_BASE = 1;
    private static final int SOFTWARE_REVISION_1 = 1;
    /**
     * Equals 0xC0, the first byte of the meter's record access indication that reports all data
     * was sent; the custom time-sync payload also starts with this byte value.
     */
    private static final int COMPLETE_RESULT_FROM_METER = 192;
    private static final int RESPONSE_OP_CODE_NOT_SUPPORTED = 2;
    private static final int RESPONSE_ABORT_UNSUCCESSFUL = 7;
    private static final int RESPONSE_NO_RECORDS_FOUND = 6;
    private static final int RESPONSE_PROCEDURE_NOT_COMPLETED = 8;
    private static final int OPERATOR_ALL_RECORDS = 1;
    private static final int OPERATOR_GREATER_OR_EQUAL_RECORDS = 3;
    private static final int OP_CODE_REPORT_STORED_RECORDS = 1;
    private static final int OP_CODE_REPORT_NUMBER_OF_RECORDS = 4;
    private static final int OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE = 5;
    private static final int OP_CODE_RESPONSE_CODE = 6;
    private static final int FILTER_TYPE_SEQUENCE_NUMBER = 1;
    private static final int NOTIFICATION_ID_DATA = 3;

    /**
     * Static, so getRecords hands the same live map to other classes and it outlives any one
     * service instance. Keys are sequence numbers, and SparseArray keeps keys in ascending order,
     * so valueAt(size - 1) is the highest sequence number. Cleared on each services discovery, on
     * each new record request and in close.
     */
    private static final SparseArray<GlucoseRecord> mRecords = new SparseArray<>();//receive data
    /**
     * Counts custom time-sync payloads built by setCustomTimeSync; reset by timeSync and on each
     * services discovery.
     */
    private int mTimesyncUtcTzCnt; //check send time sync count
    private NotificationManager mNotiManager;
    private Uri alarmSound;
    private NotificationCompat.Builder mNoti;
    private String mSerialNum;
    /**
     * Guards stopScan so it calls into the scanner only after startScan recorded a running scan.
     */
    private boolean mIsScanning = false;
    private Handler mHandler;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    /**
     * Makes the end of a download reported once: set when a disconnect or a no-records response
     * reports completion, cleared on the next services discovery.
     */
    private boolean mIsDownloadFinished = false;
    /**
     * Stops the newer scan callback from opening a second connection while one is pending or open;
     * cleared by startScan and on disconnect.
     */
    private boolean mIsDeviceConnected;
    private ScanCallback mScanCallback;
    /**
     * Exists only while the app is not in the foreground and auto-download is on; runs the
     * periodic short scans.
     */
    private ScheduledExecutorService mPeriodicScanningScheduler;

    //define GATT Client Characteristic
    private BluetoothGattCharacteristic mGlucoseContextCharacteristic;
    /**
     * Each handle is nulled and then filled in onServicesDiscovered, so null means the connected
     * meter lacks that characteristic; the enable and request methods check for null before use.
     */
    private BluetoothGattCharacteristic mGlucoseMeasurementCharacteristic;
    private BluetoothGattCharacteristic mDeviceSerialCharacteristic;
    private BluetoothGattCharacteristic mDeviceSoftwareRevisionCharacteristic;
    /**
     * Written to ask for record counts and records; the meter answers on it with indications.
     */
    private BluetoothGattCharacteristic mRACPCharacteristic;
    /**
     * Comes from either of two custom services; its presence selects the newer time-sync path and
     * the op code chosen in getRecordsGreaterOrEqual.
     */
    private BluetoothGattCharacteristic mCustomTimeCharacteristic;

    /**
     * Every binding client receives this same instance; see LocalBinder.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Actions handled by mBleServiceReceiver: app-defined commands from the UI plus the system
     * adapter state change.
     */
    private static IntentFilter makeBleServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.isens.standard.ble.BLE_CONNECTED_DEVICE");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.isens.standard.ble.INTENT_START_BLE_SERVICE_FOREGROUND");
        intentFilter.addAction("com.isens.standard.ble.INTENT_STOP_BLE_SERVICE_FOREGROUND");
        intentFilter.addAction("com.isens.standard.ble.INTENT_ACTIVITY_RESUME");
        intentFilter.addAction("com.isens.standard.ble.INTENT_ACTIVITY_PAUSE");
        return intentFilter;
    }

    /**
     * Returns the live shared map, not a copy, so callers see later inserts and clears.
     */
    public static SparseArray<GlucoseRecord> getRecords() {
        return mRecords;
    }

    /**
     * The same binder is returned for every intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All teardown runs inside one catch-all, so an exception in an earlier step skips the
        // steps after it.
        try {
            // Scanning stops first so no scan result can start a connection while the GATT client
            // and records are released by close.
            stopScan();
            close();
            // connect registers the bonding receiver only when it opens a new GATT client, so it
            // may never have been registered; the IllegalArgumentException thrown for an
            // unregistered receiver is swallowed.
            try {
                unregisterReceiver(mBondingBroadcastReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            unregisterReceiver(mBleServiceReceiver);
            // shutdownNow interrupts a running periodic scan task and drops any queued runs.
            if (mPeriodicScanningScheduler != null) {
                mPeriodicScanningScheduler.shutdownNow();
                mPeriodicScanningScheduler = null;
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate() {
        super.onCreate();
        /*
         * 1-1. init state values, Handler
         */
        mHandler = new Handler();

        //1-3. ble server receiver and notification manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registered here and unregistered in onDestroy; the form of registerReceiver that
            // takes flags exists from Android 8.0, so older versions use the two-argument call.
            registerReceiver(mBleServiceReceiver, makeBleServiceIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBleServiceReceiver, makeBleServiceIntentFilter());
        }

        //init
        mNotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Default notification sound, used later by showNoti for the reading notification.
        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String NOTIFICATION_CHANNEL_ID = "Notification";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channels are required from Android 8.0; the service notification and the reading
            // notifications both use this channel id.
            NotificationChannel noti = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NotificationName", NotificationManager.IMPORTANCE_HIGH);
            mNotiManager.createNotificationChannel(noti);
        }
        // Persistent service notification; priority -2 is the minimum priority, which applies on
        // versions without channels.
        mNoti = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_bluetooth_s01_start_service))
                .setPriority(-2);

        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        mNoti.setContentIntent(pendingIntent);
        // Posted under NOTIFICATION_ID_DEFAULT, the same id initScan passes to startForeground, so
        // going foreground replaces this notification rather than adding a second one.
        mNotiManager.notify(NOTIFICATION_ID_DEFAULT, mNoti.build());

        /*
         * 1-4. configure bluetooth
         */
        // use this checking bluetooth feature
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Initialization.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // requireNonNull throws if the system gives no BluetoothManager, which ends onCreate
            // before any scanning setup.
            mBluetoothAdapter = Objects.requireNonNull(mBluetoothManager).getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.caption_bluetooth_error_not_supported), Toast.LENGTH_SHORT).show();
            } else {
                // Scanning is set up only when an adapter exists; without one the service keeps
                // running with no Bluetooth work.
                initScan();
            }

        } else {
            // Reached when the device lacks the Bluetooth LE feature; no scanning is ever started
            // in this instance.
            Toast.makeText(getApplicationContext(), getString(R.string.caption_bluetooth_error_ble_mode_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets scanning to match the current preference and foreground state. The running scan, the
     * schedule and pending handler posts are all cancelled first, so repeated calls never leave
     * two schedules running.
     */
    private void initScan() {
        stopScan();

        // With auto-download on the service runs in the foreground with its notification; with it
        // off, the foreground state is dropped and every notification this app posted through the
        // manager is cancelled.
        if (SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD")) {
            startForeground(NOTIFICATION_ID_DEFAULT, mNoti.build());
        } else {
            stopForeground(true);
            mNotiManager.cancelAll();
        }

        if (mPeriodicScanningScheduler != null) {
            mPeriodicScanningScheduler.shutdownNow();
            mPeriodicScanningScheduler = null;
        }

        // Drops any delayed stopScan posted by the periodic task, which would otherwise stop a
        // scan started after this call.
        mHandler.removeCallbacksAndMessages(null);

        // Scanning needs an enabled adapter, at least one bonded device and auto-download on;
        // otherwise everything stays stopped.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getBondedDevices().size() > 0 && SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD")) {
            if (mIsActivityForeground) {
                // Foreground: one continuous scan, left running until a connection or the next
                // initScan stops it.
                startScan();
            } else {
                // Background: every 15 seconds, the first after 15 seconds, scan for 2.5 seconds.
                // The stop is posted to mHandler, which was created on the main thread in
                // onCreate, so stopScan runs there rather than on the executor thread.
                mPeriodicScanningScheduler = Executors.newSingleThreadScheduledExecutor();
                mPeriodicScanningScheduler.scheduleAtFixedRate(() -> {
                    try {
                        startScan();
                        mHandler.postDelayed(this::stopScan, 2500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 15, 15, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Starts a low-latency scan filtered to the glucose service UUID, only when the adapter is on.
     * It first clears mIsDeviceConnected so the next matching result may connect.
     */
    private void startScan() {
        mIsDeviceConnected = false;

        try {
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The callback is built once and reused, since stopScan and the restart below
                    // must pass the same object the scan was started with.
                    if (mScanCallback == null) {
                        initCallbackLollipop();
                    }
                    List<ScanFilter> filters = new ArrayList<>();
                    ScanFilter filter = null;
                    ParcelUuid uidService = new ParcelUuid(GattUUID.Service.GlucoseService.getUuid());
                    filter = new ScanFilter.Builder().setServiceUuid(uidService).build();
                    filters.add(filter);
                    ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
                    // Without fine location permission the scan is skipped and mIsScanning is left
                    // unchanged.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Stopping with the same callback first ends a scan already running with
                        // it, so the start that follows replaces it instead of failing as a
                        // duplicate.
                        mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallback);
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                        mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, mScanCallback);
                        mIsScanning = true;
                    }
                } else {
                    // Before Android 5.0 the legacy API filters by the same service UUID and
                    // returns whether the scan started.
                    mIsScanning = mBluetoothAdapter.startLeScan(new UUID[]{GattUUID.Service.GlucoseService.getUuid()}, mLEScanCallback);
                }
            }
        } catch (Exception e) {
            // Any failure leaves the scan marked as not running, so stopScan will not try to stop
            // it.
            mIsScanning = false;
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless startScan recorded a running scan; on the newer API, pending batched
     * results are flushed to the callback before the stop.
     */
    private void stopScan() {
        try {
            if (mIsScanning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallback);
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                } else {
                    mBluetoothAdapter.stopLeScan(mLEScanCallback);
                }
                mIsScanning = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds mScanCallback once; if fine location is not granted it stays null, and startScan then
     * skips scanning at its own permission check.
     */
    private void initCallbackLollipop() {
        if (mScanCallback != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // A result connects only when its advertising data passes
                    // ScannerServiceParser.decodeDeviceAdvData, no connection is pending and the
                    // device is already bonded; unbonded devices are not connected from here.
                    if (result != null) {
                        try {
                            if (ScannerServiceParser.decodeDeviceAdvData(Objects.requireNonNull(result.getScanRecord()).getBytes())) {
                                if (!mIsDeviceConnected) {
                                    if (result.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                                        // Set true before connect is called so results handled
                                        // meanwhile do not start a second attempt; then replaced
                                        // by connect's answer, so a refused connect lets later
                                        // results try again.
                                        mIsDeviceConnected = true;
                                        mIsDeviceConnected = connect(result.getDevice().getAddress());
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            };
        }

    }

    /**
     * Returns true when a connection attempt was started or resumed; false when there is no
     * adapter or address, no device, or the device is already connected over GATT.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    private boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // skip devices that are already connected over GATT
        if (mBluetoothManager != null && mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            return false;
        }

        // Same address with a kept handle: reconnects through that handle instead of opening a new
        // client.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }

        // Bond changes are watched so a bond that completes after the link is up still triggers
        // service discovery.
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mBondingBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBondingBroadcastReceiver, intentFilter);
        }

        // The previous handle is closed before it is replaced so its client registration is
        // released.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }

        // autoConnect true lets the system connect whenever the device becomes reachable instead
        // of one direct attempt that can time out.
        mBluetoothGatt = device.connectGatt(getApplicationContext(), true, mGattCallback);
        // Clears the stack's cached service table for this device so the coming discovery reads
        // the meter's current services.
        refreshDeviceCache(mBluetoothGatt);
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Receives bond state changes for the device behind mBluetoothGatt; registered by connect.
     */
    private final BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            if (device != null && mBluetoothGatt != null) {
                // Events for any other device are ignored.
                if (!device.getAddress().equals(mBluetoothGatt.getDevice().getAddress()))
                    return;

                // Determine the type of pairing and take requested action
                if (state == BluetoothDevice.BOND_BONDED) {
                    // Bonding finished: discovery continues the setup chain in
                    // onServicesDiscovered.
                    mBluetoothGatt.discoverServices();
                } else if (state == BluetoothDevice.BOND_NONE) {
                    // Inform user to remove bonding to try again.
                    broadcastUpdate("air.SmartLog.android.ble.BLE_BOND_NONE", "");
                }
            }
        }
    };


    /**
     * Calls the hidden refresh method by reflection; any exception, including a missing method, is
     * caught and printed.
     */
    private void refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // hidden API, invoked by reflection
            Method refresh = gatt.getClass().getMethod("refresh");
            refresh.invoke(gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread for 200 ms before acting; on Android 5.0 and later it requests a
     * GATT disconnect, whose result arrives in onConnectionStateChange.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    private void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Thread.sleep(200);
                mBluetoothGatt.disconnect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Thread.sleep(200);
                mBluetoothGatt.writeCharacteristic(mRACPCharacteristic);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onDestroy; besides releasing the GATT client it empties the static record map
     * that other classes may be holding through getRecords.
     */
    private void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        if (mRecords != null) {
            mRecords.clear();
        }
    }

    /**
     * Enables local delivery, then writes the client configuration descriptor on the meter; the
     * write completes in onDescriptorWrite, which enables the context characteristic next.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    private void enableGlucoseMeasurementNotification(BluetoothGatt gatt) {
        if (mGlucoseMeasurementCharacteristic == null) {
            return;
        }
        gatt.setCharacteristicNotification(mGlucoseMeasurementCharacteristic, true);
        BluetoothGattDescriptor descriptor = mGlucoseMeasurementCharacteristic
                .getDescriptor(GattUUID.Descriptor.ClientCharacteristicConfigurationDescriptor.getUuid());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Second descriptor write in the chain; its completion leads to the time-sync setup or the UI
     * broadcast in onDescriptorWrite.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    private void enableGlucoseContextNotification(BluetoothGatt gatt) {
        if (mGlucoseContextCharacteristic == null) {
            return;
        }
        gatt.setCharacteristicNotification(mGlucoseContextCharacteristic, true);
        BluetoothGattDescriptor descriptor = mGlucoseContextCharacteristic
                .getDescriptor(GattUUID.Descriptor.ClientCharacteristicConfigurationDescriptor.getUuid());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * First descriptor write in the chain, started once the serial number has been read. It asks
     * for indications, which the meter sends with acknowledgement, unlike the notifications used
     * for the other characteristics.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    private void enableRecordAccessControlPointIndication(BluetoothGatt gatt) {
        if (mRACPCharacteristic == null) {
            return;
        }
        gatt.setCharacteristicNotification(mRACPCharacteristic, true);
        BluetoothGattDescriptor descriptor = mRACPCharacteristic.getDescriptor(GattUUID.Descriptor.ClientCharacteristicConfigurationDescriptor.getUuid());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Last, optional descriptor write; its completion in onDescriptorWrite sends the custom time
     * sync when auto-download is on.
     */
    @SuppressLint("MissingPermission")
    private void enableTimeSyncNotification(BluetoothGatt gatt) {
        if (mCustomTimeCharacteristic == null) {
            return;
        }
        gatt.setCharacteristicNotification(mCustomTimeCharacteristic, true);
        BluetoothGattDescriptor descriptor = mCustomTimeCharacteristic.getDescriptor(GattUUID.Descriptor.ClientCharacteristicConfigurationDescriptor.getUuid());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Time sync for meters without the custom time characteristic: the payload goes through the
     * record access control point. Broadcasts an error and returns false when either handle is
     * missing.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private boolean requestTimeSyncForOldMeter() {
        if (mBluetoothGatt == null || mRACPCharacteristic == null) {
            broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR",  getString(R.string.caption_bluetooth_error_connection_state_change) + "null");
            return false;
        }
        setTimeSyncForOldMeter(mRACPCharacteristic);
        return mBluetoothGatt.writeCharacteristic(mRACPCharacteristic);
    }

    /**
     * Builds an 11-byte payload from the device clock: fixed header bytes 0x04, 0x01, 0x01, 0x00,
     * then year low byte, year high byte, month, day, hour, minute and second. Calendar months are
     * zero-based, so MONTH 0 is sent as 1.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    private void setTimeSyncForOldMeter(BluetoothGattCharacteristic characteristic) {

        byte byteSyncMeter = (byte) 0x04;
        byte byteSyncDevice = (byte) 0x01;
        byte byteUtcTz = (byte) 0x01;
        byte byteRsv = (byte) 0x00;
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        // The year is split little-endian: the low 8 bits first, then the bits shifted right by 8.
        byte year_LSB = (byte) (gregorianCalendar.get(Calendar.YEAR) & 0xff);
        byte year_MSB = (byte) ((gregorianCalendar.get(Calendar.YEAR) >> 8) & 0xff);
        byte month = (byte) ((gregorianCalendar.get(Calendar.MONTH) + 1) & 0xff);
        byte day = (byte) (gregorianCalendar.get(Calendar.DAY_OF_MONTH));
        byte hour = (byte) (gregorianCalendar.get(Calendar.HOUR_OF_DAY) & 0xff);
        byte min = (byte) (gregorianCalendar.get(Calendar.MINUTE) & 0xff);
        byte sec = (byte) (gregorianCalendar.get(Calendar.SECOND) & 0xff);

        byte[] sync = new byte[11];
        sync[0] = byteSyncMeter;
        sync[1] = byteSyncDevice;
        sync[2] = byteUtcTz; // UTC

        sync[3] = byteRsv; // rsv
        sync[4] = year_LSB;
        sync[5] = year_MSB;
        sync[6] = month;
        sync[7] = day;

        sync[8] = hour;
        sync[9] = min;
        sync[10] = sec;

        characteristic.setValue(new byte[sync.length]);
        for (int i = 0; i < sync.length; i++)
            characteristic.setValue(sync);
    }

    /**
     * Newer-meter time sync: writes the current local time to the custom time characteristic. The
     * meter's later notification with op code 5 on that characteristic leads to the record count
     * request.
     */
    @SuppressLint("MissingPermission")
    private boolean requestCustomTimeSync() {
        if (mBluetoothGatt == null || mCustomTimeCharacteristic == null) {
            broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getResources().getString(R.string.caption_bluetooth_error_connection_state_change) + "null");
            return false;
        }
        setCustomTimeSync(mCustomTimeCharacteristic, new GregorianCalendar());
        return mBluetoothGatt.writeCharacteristic(mCustomTimeCharacteristic);
    }

    /**
     * Uses the same 11-byte date layout as the old-meter payload, but with header bytes 0xC0,
     * 0x03, 0x01, 0x00; each call increments mTimesyncUtcTzCnt.
     */
    private void setCustomTimeSync(BluetoothGattCharacteristic characteristic, Calendar calendar) {
        if (characteristic == null) {
            return;
        }
        mTimesyncUtcTzCnt += 1;
        byte opCode = (byte) (0xC0);
        byte timeZone = (byte) 0x03;
        byte syncInfo = (byte) 0x01;
        byte rsv = 0x00;
        byte year_LSB = (byte) (calendar.get(Calendar.YEAR) & 0xff);
        byte year_MSB = (byte) ((calendar.get(Calendar.YEAR) >> 8) & 0xff);
        byte month = (byte) ((calendar.get(Calendar.MONTH) + 1) & 0xff);
        byte date = (byte) (calendar.get(Calendar.DATE) & 0xff);
        byte hour = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xff);
        byte min = (byte) (calendar.get(Calendar.MINUTE) & 0xff);
        byte sec = (byte) (calendar.get(Calendar.SECOND) & 0xff);

        byte[] sendByte = new byte[11];
        sendByte[0] = opCode;
        sendByte[1] = timeZone;
        sendByte[2] = syncInfo;

        sendByte[3] = rsv;
        sendByte[4] = year_LSB;
        sendByte[5] = year_MSB;
        sendByte[6] = month;
        sendByte[7] = date;

        sendByte[8] = hour;
        sendByte[9] = min;
        sendByte[10] = sec;

        characteristic.setValue(new byte[sendByte.length]);
        for (int i = 0; i < sendByte.length; i++)
            characteristic.setValue(sendByte);
    }


    /**
     * Asks the meter how many records it holds: two bytes, op code 4 and operator 1 (all records),
     * with no filter. The answer arrives as op code 5 in onCharacteristicChanged.
     */
    @SuppressLint("MissingPermission")
    public boolean getTotalDataCnt() {
        if (mBluetoothGatt == null || mRACPCharacteristic == null) {
            broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getResources().getString(R.string.caption_bluetooth_error_connection_state_change)  +"null");
            return false;
        }
        setOpCode(mRACPCharacteristic, OP_CODE_REPORT_NUMBER_OF_RECORDS, OPERATOR_ALL_RECORDS);
        return mBluetoothGatt.writeCharacteristic(mRACPCharacteristic);
    }

    /**
     * Clears the shared map, then writes op code 1 with operator 1, so the meter sends every
     * stored record as measurement and context notifications.
     */
    @SuppressLint("MissingPermission")
    public boolean getAllRecords() {
        if (mBluetoothGatt == null || mRACPCharacteristic == null) {
            broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getResources().getString(R.string.caption_bluetooth_error_connection_state_change)  +"null");
            return false;
        }
        mRecords.clear();
        setOpCode(mRACPCharacteristic, OP_CODE_REPORT_STORED_RECORDS, OPERATOR_ALL_RECORDS);
        return mBluetoothGatt.writeCharacteristic(mRACPCharacteristic);
    }

    /**
     * Clears the map and requests records whose sequence number is at least seqNo, filtered by
     * sequence number. The op code depends on the custom time characteristic: with it, op code 1
     * (report records); without it, op code 4 (report count).
     */
    @SuppressLint("MissingPermission")
    private boolean getRecordsGreaterOrEqual(int seqNo) {
        if (mBluetoothGatt == null || mRACPCharacteristic == null) {
            broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getResources().getString(R.string.caption_bluetooth_error_connection_state_change)  +"null");
            return false;
        }
        mRecords.clear();

        if (mCustomTimeCharacteristic == null) {
            setOpCode(mRACPCharacteristic, OP_CODE_REPORT_NUMBER_OF_RECORDS, OPERATOR_GREATER_OR_EQUAL_RECORDS, seqNo);
        } else {
            setOpCode(mRACPCharacteristic, OP_CODE_REPORT_STORED_RECORDS, OPERATOR_GREATER_OR_EQUAL_RECORDS, seqNo);
        }

        return mBluetoothGatt.writeCharacteristic(mRACPCharacteristic);
    }

    /**
     * Lays out a record access request: op code, operator and, when parameters are given, the
     * filter type byte followed by each parameter as a little-endian 16-bit value. For seqNo 42
     * with op code 1 and operator 3, paramLength is 1 + 2 * 1 = 3, the array is 2 + 3 = 5 bytes
     * long and holds 1, 3, 1, 42, 0.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private void setOpCode(final BluetoothGattCharacteristic characteristic, int requestedOpCode, int operator, Integer... params) {
        if (characteristic == null) return;
        byte opCode = (byte) requestedOpCode;
        byte operatorType = (byte) operator;
        byte paramLength = (byte) (((params.length > 0) ? 1 : 0) + (2 * params.length));
        byte filterType = (byte) FILTER_TYPE_SEQUENCE_NUMBER;
        characteristic.setValue(new byte[2 + paramLength]);
        int offset = 0;
        characteristic.setValue(opCode, BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
        characteristic.setValue(operatorType, BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
        if (params.length > 0) {

            characteristic.setValue(filterType, BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
            for (final int seqNumber : params) {
                // Each uint16 fills two bytes, so the offset moves by one inside the call and once
                // more after it.
                characteristic.setValue(seqNumber, BluetoothGattCharacteristic.FORMAT_UINT16, offset++);
                offset++;
            }
        }
    }


    /**
     * Scan callback for the legacy API used before Android 5.0: it connects bonded devices whose
     * advertising data passes decodeDeviceAdvData, without consulting mIsDeviceConnected, so
     * connect's own checks decide.
     */
    private final BluetoothAdapter.LeScanCallback mLEScanCallback = (device, rssi, scanRecord) -> {
        try {
            if (device != null) {

                if (ScannerServiceParser.decodeDeviceAdvData(scanRecord)) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

                        connect(device.getAddress());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    };

    /**
     * Drives setup one step at a time; Android's GATT client handles one read or write at a time,
     * so each request is issued from the callback of the one before it.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @RequiresPermission(value = "android.permission.BLUETOOTH_CONNECT")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // ignore GATT error (133) and internal error (129)
            int state = newState;
            // Statuses 133 and 129 are dropped before any state handling, so such an event leaves
            // flags, scanning and the handle as they were.
            if (status == 133 || status == 129) {
                return;
            }

            if (state == BluetoothProfile.STATE_CONNECTED) {
                String deviceName = gatt.getDevice().getName();
                String deviceAddr = gatt.getDevice().getAddress();
                // Scanning stops as soon as the link is up.
                stopScan();

                // save bluetooth device list
                if (SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD") == false) {
                    // Manual pairing mode: with auto-download off the device is saved to the
                    // database, and the UI is told it connected and that scanning should stop.
                    dbCommonManager.insertBluetoothDeviceList(deviceName, deviceAddr, getString(R.string.caption_bluetooth_glucose_device_manufacture), "S01");
                    broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_DEVICE_CONNECTED", deviceName);
                    broadcastUpdate("com.isens.standard.ble.INTENT_STOP_SCAN", "");
                }
                // Stores the callback's handle so later reads and writes go to the connected
                // client.
                mBluetoothGatt = gatt;
                gatt.discoverServices();

            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                mIsDeviceConnected = false;
                // A disconnect before completion was reported still ends the download: one
                // read-completed broadcast and, from Android 5.0, showNoti, guarded by
                // mIsDownloadFinished.
                if (mIsDownloadFinished == false) {
                    broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED", "");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        showNoti();
                    }
                    mIsDownloadFinished = true;
                }
                // Only with auto-download off is the link dropped explicitly and the UI told; in
                // both modes initScan then re-arms scanning.
                if (SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD") != true) {
                    disconnect();
                    broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_DEVICE_DISCONNECTED", "");
                }
                // re-initialize connection
                initScan();
            }
        }

        // Initializes variables to parse received GATT data
        private void initCharacteristics() {
            // Nulls every handle so values from an earlier meter cannot carry over into this
            // discovery.
            mGlucoseMeasurementCharacteristic = null;
            mGlucoseContextCharacteristic = null;
            mRACPCharacteristic = null;
            mDeviceSerialCharacteristic = null;
            mDeviceSoftwareRevisionCharacteristic = null;
            mCustomTimeCharacteristic = null;
        }

        // Resets per-session download state: the shared records, the time-sync counter and the
        // completion flag.
        void initVariables() {
            mRecords.clear();
            mTimesyncUtcTzCnt = 0;
            mIsDownloadFinished = false;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Handles are reset before the services are walked, so a characteristic this meter
                // lacks stays null.
                initCharacteristics();
                initVariables();
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    if (GattUUID.Service.GlucoseService.getUuid().equals(service.getUuid())) {
                        mGlucoseMeasurementCharacteristic = service.getCharacteristic(GattUUID.Characteristic.GlucoseMeasurementCharacteristic.getUuid());
                        mGlucoseContextCharacteristic = service.getCharacteristic(GattUUID.Characteristic.GlucoseMeasurementContextCharacteristic.getUuid());
                        mRACPCharacteristic = service.getCharacteristic(GattUUID.Characteristic.RecordAccessControlPointCharacteristic.getUuid());
                    } else if (GattUUID.Service.DeviceInformationService.getUuid().equals(service.getUuid())) {
                        mDeviceSerialCharacteristic = service.getCharacteristic(GattUUID.Characteristic.SerialNumberStringCharacteristic.getUuid());
                        mDeviceSoftwareRevisionCharacteristic = service.getCharacteristic(GattUUID.Characteristic.SoftwareRevisionStringCharacteristic.getUuid());
                    } else if (GattUUID.Service.GlucoseCustomService.getUuid().equals(service.getUuid())) {
                        // Either custom service supplies the time characteristic; local delivery
                        // is enabled here, while its descriptor write comes later in the chain.
                        mCustomTimeCharacteristic = service.getCharacteristic(GattUUID.Characteristic.GlucoseCustomTimeCharacteristic.getUuid());
                        if (mCustomTimeCharacteristic != null) {
                            gatt.setCharacteristicNotification(mCustomTimeCharacteristic, true);
                        }
                    } else if (GattUUID.Service.GlucoseCustomServiceNew.getUuid().equals(service.getUuid())) {
                        mCustomTimeCharacteristic = service.getCharacteristic(GattUUID.Characteristic.GlucoseCustomTimeNewCharacteristic.getUuid());
                        if (mCustomTimeCharacteristic != null) {
                            gatt.setCharacteristicNotification(mCustomTimeCharacteristic, true);
                        }
                    }
                }

                // The measurement and record access characteristics are required; without either,
                // the UI is told the device is unsupported and the chain stops.
                if (mGlucoseMeasurementCharacteristic == null ||
                        mRACPCharacteristic == null) {

                    broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_DEVICE_NOT_SUPPORTED", "");
                } else {
                    // Otherwise the chain continues with the software revision read; a meter
                    // without that characteristic goes no further.
                    if (mDeviceSoftwareRevisionCharacteristic != null) {
                        readDeviceSoftwareRevision(gatt);
                    }
                }
            } else {
                // Discovery failed; the broadcast text carries the numeric status.
                broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getResources().getString(R.string.caption_bluetooth_error_discovery_service) + " (" + status + ")");

            }
        }

        // The value comes back in onCharacteristicRead.
        @SuppressLint("MissingPermission")
        private void readDeviceSoftwareRevision(@NonNull BluetoothGatt gatt) {
            gatt.readCharacteristic(mDeviceSoftwareRevisionCharacteristic);
        }

        @SuppressLint("MissingPermission")
        private void readDeviceSerial(@NonNull BluetoothGatt gatt) {
            gatt.readCharacteristic(mDeviceSerialCharacteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (GattUUID.Characteristic.SoftwareRevisionStringCharacteristic.getUuid().equals(characteristic.getUuid())) {
                    // Only the part before the first dot is compared: "1.05" gives 1.
                    String strRev = characteristic.getStringValue(0).split("\\.")[0];

                    int intRev = Integer.parseInt(strRev);
                    broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_SOFTWARE_VERSION", characteristic.getStringValue(0));

                    // Revisions above SOFTWARE_REVISION_BASE are reported with a separate
                    // broadcast and the link is dropped without downloading.
                    if (intRev > SOFTWARE_REVISION_BASE) {
                        broadcastUpdate("air.SmartLog.android.ble.BLE_READ_SOFTWARE_REVISION", characteristic.getStringValue(0));
                        gatt.disconnect();
                        return;
                    }
                    // Revision 1 needs the custom time characteristic, so a revision-1 meter
                    // without it is disconnected. Revision 0 passes both checks.
                    if (intRev == SOFTWARE_REVISION_1 && mCustomTimeCharacteristic == null) {
                        gatt.disconnect();
                        return;
                    }
                    // The next step is the serial number, whose read then enables record access
                    // indications.
                    if (mDeviceSerialCharacteristic != null) {
                        readDeviceSerial(gatt);
                    }
                } else if (GattUUID.Characteristic.SerialNumberStringCharacteristic.getUuid().equals(characteristic.getUuid())) {
                    // Besides the broadcast, the serial number is the SharedPrefUtil key under
                    // which the last downloaded sequence number is saved.
                    mSerialNum = characteristic.getStringValue(0);
                    broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_SERIAL_NUMBER", mSerialNum);
                    enableRecordAccessControlPointIndication(gatt);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Measurement descriptor done, so the context descriptor is written next.
                if (GattUUID.Characteristic.GlucoseMeasurementCharacteristic.getUuid().equals(descriptor.getCharacteristic().getUuid())) {
                    enableGlucoseContextNotification(gatt);
                }
                // Context descriptor done: time-sync notification setup comes next when the custom
                // characteristic exists.
                if (GattUUID.Characteristic.GlucoseMeasurementContextCharacteristic.getUuid().equals(descriptor.getCharacteristic().getUuid())) {
                    if (mCustomTimeCharacteristic != null) {
                        enableTimeSyncNotification(gatt);
                    }
                    // With auto-download off the chain stops here and the UI is told the meter is
                    // ready; a time-sync descriptor write started just above can still complete.
                    if (SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD") != true) {
                        broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_CHAR_GLUCOSE_CONTEXT", "");
                        return;
                    }

                    // Meters without the custom characteristic get the old-style sync through the
                    // record access control point right away.
                    if (mCustomTimeCharacteristic == null) {
                        requestTimeSyncForOldMeter();
                    }
                }
                // Record access indications are on, so measurement notifications come next, giving
                // the order record access, measurement, context, then custom time.
                if (GattUUID.Characteristic.RecordAccessControlPointCharacteristic.getUuid().equals(descriptor.getCharacteristic().getUuid())) {
                    enableGlucoseMeasurementNotification(gatt);

                }

                // With auto-download on, writing the current time is the next step; the meter
                // answers with a notification on this characteristic.
                if (GattUUID.Characteristic.GlucoseCustomTimeCharacteristic.getUuid().equals(descriptor.getCharacteristic().getUuid()) ||
                        GattUUID.Characteristic.GlucoseCustomTimeNewCharacteristic.getUuid().equals(descriptor.getCharacteristic().getUuid())) {
                    if (!SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD")) {
                        return;
                    } else {
                        requestCustomTimeSync();
                    }
                }

            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // Authentication failures are reported only while the device is bonding or bonded.
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                    broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getString(R.string.caption_bluetooth_error_auth_error_while_bonded)  + " (" + status + ")");
                }
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID characteristicUuid = characteristic.getUuid();
            if (GattUUID.Characteristic.GlucoseCustomTimeCharacteristic.getUuid().equals(characteristicUuid) ||
                    GattUUID.Characteristic.GlucoseCustomTimeNewCharacteristic.getUuid().equals(characteristicUuid)) {

                int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                // Op code 5 on the custom time characteristic follows a time sync and starts the
                // record count request.
                if (opCode == 5) {
                    getTotalDataCnt();
                }

            } else if (GattUUID.Characteristic.GlucoseMeasurementCharacteristic.getUuid().equals(characteristicUuid)) {
                boolean isTimeOffsetPresent = false;
                boolean isTypeAndLocationPresent = false;
                boolean isSensorStatusPresent = false;
                // mDataOffset starts at -1 and each read adds 1, so positions are one past it.
                // Layout: flags at byte 0, sequence number at bytes 1-2, year at 3-4, then month,
                // day, hour, minute and second at bytes 5 to 9.
                int mDataOffset = -1;
                int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, mDataOffset + 1);
                // Flag bits: 0x01 time offset, 0x02 concentration with type and sample location,
                // 0x08 sensor status, 0x10 context follows.
                isTimeOffsetPresent = (flags & 0x01) > 0;
                isTypeAndLocationPresent = (flags & 0x02) > 0;
                isSensorStatusPresent = (flags & 0x08) > 0;
                boolean contextIsPresent = (flags & 0x10) > 0;
                int sequenceNo = (int) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, (mDataOffset + 2));

                boolean isContain = true;
                // An entry already created by a context notification for this sequence number is
                // updated in place; otherwise a new record is made.
                GlucoseRecord record = mRecords.get(sequenceNo);
                if (record == null) {
                    record = new GlucoseRecord();
                    isContain = false;
                }
                record.sequenceNumber = sequenceNo;
                // Reset here and set to 1 below only when the flags say no context follows.
                record.flag_context = 0;

                int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, (mDataOffset + 3) + 1);
                int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (mDataOffset + 5) + 1);
                int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (mDataOffset + 6) + 1);
                int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (mDataOffset + 7) + 1);
                int min = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (mDataOffset + 8) + 1);
                int sec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (mDataOffset + 9) + 1);

                //common timestamp
                Calendar calendar = Calendar.getInstance();
                // Calendar months are zero-based, hence month - 1; the instance keeps its current
                // milliseconds, and dividing by 1000 gives seconds since the epoch.
                calendar.set(year, month - 1, day, hour, min, sec);
                record.time = calendar.getTimeInMillis() / 1000;

                // After the base time mDataOffset is 9, so the next field starts at byte 10.
                mDataOffset = mDataOffset + 10;

                if (isTimeOffsetPresent) {
                    record.timeoffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, mDataOffset + 1);

                    // The signed offset is in minutes: an offset of -30 moves the time back by
                    // 1800 seconds.
                    record.time += record.timeoffset * 60;
                    mDataOffset = mDataOffset + 2;
                }
                // With a time offset present the concentration is in bytes 12 and 13 and the type
                // byte is 14; without it, bytes 10, 11 and 12.
                if (isTypeAndLocationPresent) {

					/*
						Glucose Concentration 은 SFLOAT
					 */
                    final byte[] data = characteristic.getValue();
                    // bytesToFloat keeps only the 12-bit mantissa: bytes 0x78 and 0xB0 give 120 +
                    // 0 = 120.
                    record.glucoseData = (int) bytesToFloat(data[(mDataOffset + 1)], data[(mDataOffset + 2)]);
                    int type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (mDataOffset + 2) + 1);
                    // The type is the upper four bits of the byte: 0xA1 gives 10, which sets
                    // flag_cs to 1.
                    type = (type & 0xf0) >> 4;
                    record.flag_cs = type == 10 ? 1 : 0;
                    mDataOffset = mDataOffset + 3;
                }

                if (isSensorStatusPresent) {
                    // Status is read right after the type byte; only the exact values 0x0040 and
                    // 0x0020 set flag_hilow, to -1 and 1.
                    int sensorStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, (mDataOffset + 1));
                    if (sensorStatus == 0x0040) {  // RESULT IS LOWER THAN SENSOR'S DYNAMIC RANGE
                        record.flag_hilow = -1;
                    }
                    if (sensorStatus == 0x0020) {  // RESULT IS HIGHER THAN SENSOR'S DYNAMIC RANGE
                        record.flag_hilow = 1;
                    }
                }

                if (!contextIsPresent) {
                    record.flag_context = 1;
                }

                // result data
                if (!isContain) {
                    // New records are stored and their sequence number saved under the serial
                    // number key, so the next auto-download asks only for later records; updated
                    // records are already in the map.
                    try {
                        mRecords.put(record.sequenceNumber, record);
                        SharedPrefUtil.setInt(mSerialNum, record.sequenceNumber);
                    } catch (Exception e) {

                    }
                }
            } else if (GattUUID.Characteristic.GlucoseMeasurementContextCharacteristic.getUuid().equals(characteristicUuid)) {
                boolean isCarnbohydratePresent = false;
                boolean isMealPresent = false;
                // Context layout: flags at byte 0, sequence number at 1-2, then an optional
                // extended flags byte, an optional 3-byte carbohydrate field (ID and value), then
                // the meal byte. With neither optional field the meal is byte 3; with only the
                // carbohydrate field, byte 6.
                int mDataOffset = -1;
                int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (mDataOffset + 1));
                isCarnbohydratePresent = (flags & 0x01) > 0 ? true : false;
                isMealPresent = (flags & 0x02) > 0 ? true : false;
                boolean isExtendedFlagsPresent = (flags & 0x80) > 0;

                int sequenceNo = (int) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, (mDataOffset + 2));
                mDataOffset = mDataOffset + 3;
                if (isExtendedFlagsPresent) {
                    mDataOffset += 1;
                }
                if (isCarnbohydratePresent) {
                    // carbohydrate ID and value
                    mDataOffset += 3;
                }
                int type = -1;
                if (isMealPresent) {
                    type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (mDataOffset + 1));
                }

                boolean isContain = true;
                GlucoseRecord record = mRecords.get(sequenceNo);

                if (record == null) {
                    record = new GlucoseRecord();
                    isContain = false;
                }

                // Nothing is changed or stored unless a meal field is present.
                if (record != null && isMealPresent) {
                    record.sequenceNumber = sequenceNo;
                    record.flag_context = 1;
                    // Meal values: 1 before meal, 2 after meal, 3 fasting, 6 sets flag_ketone, 0
                    // sets flag_nomark only when flag_cs is 0; others leave the record as is.
                    switch (type) {
                        case 0:
                            if (record.flag_cs == 0) {
                                record.flag_nomark = 1;//No Mark
                            }
                            break;
                        case 1: // BEFORE_MEAL
                            record.flag_meal = -1;
                            break;
                        case 2:
                            record.flag_meal = 1;
                            break; // AFTER_MEAL
                        case 3:
                            record.flag_fasting = 1;
                            break; // FASTING
                        case 6:
                            record.flag_ketone = 1;
                            break;
                        default:
                            break;
                    }

                    if (!isContain) {
                        try {
                            mRecords.put(record.sequenceNumber, record);
                        } catch (Exception e) {

                        }
                    }
                }
            } else if (GattUUID.Characteristic.RecordAccessControlPointCharacteristic.getUuid().equals(characteristicUuid)) {
                // Byte 0 of the indication is the response op code.
                int requestedOpCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                // 0xC0 with response 1 in byte 1 means the meter finished sending.
                if (requestedOpCode == COMPLETE_RESULT_FROM_METER) {
                    int responseCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);

                    // meter finished sending its data
                    if (responseCode == RESPONSE_SUCCESS) {
                        broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED", "");

                        showNoti();

                        if (!SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD")) {
                            return;
                        }

                        // With auto-download on, the received value is written back to the meter
                        // unchanged.
                        mBluetoothGatt.writeCharacteristic(characteristic);

                    }
                } else if (requestedOpCode == OP_CODE_NUMBER_OF_STORED_RECORDS_RESPONSE) {  // response with the number of stored records
                    if (mBluetoothGatt == null || mRACPCharacteristic == null) {
                        broadcastUpdate("air.SmartLog.android.ble.BLE_ERROR", getResources().getString(R.string.caption_bluetooth_error_connection_state_change));
                        return;
                    }
                    // Byte 1 is the operator, so the count is the 16-bit value at bytes 2-3; the
                    // variable named opcode holds that count.
                    int opcode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
                    broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_TOTAL_DOWNLOAD_COUNT", String.valueOf(opcode));

                    if (!SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD")) {
                        return;
                    }

                    if (mSerialNum == null) {
                        return;
                    }
                    // Last saved sequence number for this meter: 0 or less downloads everything,
                    // while 41 asks for 42 onward.
                    int lastSequence = SharedPrefUtil.getInt(mSerialNum);
                    if (lastSequence <= 0) {
                        getAllRecords();
                    } else {
                        getRecordsGreaterOrEqual(lastSequence + 1);
                    }

                } else if (requestedOpCode == OP_CODE_RESPONSE_CODE) { // response code for a record request
                    // Response layout: op code 6, operator, the request op code, then the response
                    // code at byte 3.
                    int responseCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);

                    if (responseCode == RESPONSE_OP_CODE_NOT_SUPPORTED) {
                        broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_OPERATE_NOT_SUPPORTED", "");
                    } else if (responseCode == RESPONSE_NO_RECORDS_FOUND) {
                        // Completion is reported once per session, guarded by mIsDownloadFinished.
                        if (mIsDownloadFinished) return;

                        broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED", "");

                        showNoti();

                        mIsDownloadFinished = true;

                        if (!SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD")) {
                            return;
                        }

                        // The resulting disconnect callback re-arms scanning through initScan.
                        disconnect();
                    }
                }
            }
        }
    };

    /**
     * Handles UI commands and adapter changes; each branch ends in initScan or connect, which
     * reread the current state.
     */
    private final BroadcastReceiver mBleServiceReceiver = new BroadcastReceiver() {

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // For BLE_CONNECTED_DEVICE this extra holds the device address.
            final String extra = intent.getStringExtra("com.isens.standard.ble.BLE_EXTRA_DATA");
            switch (Objects.requireNonNull(action)) {
                case "com.isens.standard.ble.INTENT_START_BLE_SERVICE_FOREGROUND": //start service
                    // Goes foreground with id 1; initScan then applies the auto-download
                    // preference and may call startForeground or stopForeground again.
                    startForeground(1, mNoti.build());
                    initScan();
                    break;

                // Pause and resume both rerun initScan, which reads mIsActivityForeground to
                // choose continuous or periodic scanning.
                case "com.isens.standard.ble.INTENT_ACTIVITY_PAUSE": //start scan
                    initScan();
                    break;

                case "com.isens.standard.ble.INTENT_STOP_BLE_SERVICE_FOREGROUND": // stop service
                    stopForeground(true);
                    mNotiManager.cancelAll();
                    initScan();
                    break;

                case "com.isens.standard.ble.INTENT_ACTIVITY_RESUME": //Check Auto download
                    initScan();
                    break;

                // An empty or missing address is ignored; otherwise connect applies its own
                // checks.
                case "com.isens.standard.ble.BLE_CONNECTED_DEVICE":
                    if (extra != null && extra.length() > 0) {
                        connect(extra);
                    }
                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int adapterStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Only the adapter turning on restarts scanning; other adapter states change
                    // nothing here.
                    if (adapterStatus == BluetoothAdapter.STATE_ON) {
                        initScan();
                    }
                    break;

            }

        }
    };

    /**
     * Sends an in-app broadcast: setPackage limits delivery to this app's receivers, and the extra
     * is attached only for a non-null, non-empty string.
     */
    private void broadcastUpdate(final String action, final String extra) {
        final Intent intent = new Intent(action);
        if (extra != null && !extra.equals("")) {
            intent.putExtra("com.isens.standard.ble.BLE_EXTRA_DATA", extra);
        }
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Reads the byte as unsigned: -1 becomes 255.
     */
    private int unsignedByteToInt(byte b) {
        return b & 0xff;
    }

    /**
     * Joins the first byte with the low four bits of the second into a 12-bit value from 0 to
     * 4095; the upper four bits of the second byte are not used.
     */
    private float bytesToFloat(byte b0, byte b1) {
        return (float) unsignedByteToInt(b0) + ((unsignedByteToInt(b1) & 0x0F) << 8);
    }

    /**
     * Presents a finished download. Nothing happens while mIsActivityForeground is set; if the app
     * process is in the foreground, the result screen is refreshed or opened, otherwise a
     * high-priority notification is posted, and only when at least one record exists.
     */
    @SuppressLint("MissingPermission")
    private void showNoti() {
        if (mIsActivityForeground) {
            return;
        }
        if (isRunningInForeground()) { // if foreground -> go to active view of Activity
            Intent resultActivityIntent = new Intent(this, UserTestResultS01GlucoseActivity.class);
            resultActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GlucoseRecord realTimeRecord = null;

            if (mRecords != null && mRecords.size() > 0) {
                // Keys are in ascending order, so the last value is the reading with the highest
                // sequence number.
                realTimeRecord = mRecords.valueAt(mRecords.size() - 1);
                resultActivityIntent.putExtra("isS01DataReceived", true);
                resultActivityIntent.putExtra("S01Record", realTimeRecord);
            }

            String genericName = "rensavik.mobile.hospital.library.activity.UserTestResultS01GlucoseActivity";
            // GetActiveActivityName returns "" when it cannot tell, so this takes the
            // startActivity branch. The in-place refresh is made only when a record arrived.
            if (GetActiveActivityName().equals(genericName)
                    && UserTestResultS01GlucoseActivity.mS01GlucoseActivity != null) {
                if (realTimeRecord != null) {
                    // The open screen receives a one-entry array holding just that reading.
                    SparseArray<GlucoseRecord> recordList = new SparseArray<GlucoseRecord>();
                    recordList.put(Objects.requireNonNull(realTimeRecord).sequenceNumber, realTimeRecord);
                    UserTestResultS01GlucoseActivity.mS01GlucoseActivity.RefreshReceivedData(recordList);
                }
            } else {
                // A service has no activity task of its own, hence FLAG_ACTIVITY_NEW_TASK on this
                // intent.
                startActivity(resultActivityIntent);
            }
        } else { // if not foreground -> notification (push message)
            NotificationCompat.Builder notificationForegroundBuilder = new NotificationCompat.Builder(getApplicationContext(), "Notification")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setSound(alarmSound)
                    .setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0, 500});

            GlucoseRecord realTimeRecord;
            // if receive S01 Data -> go to result view
            Intent resultActivityIntent = new Intent(this, UserTestResultS01GlucoseActivity.class);
            if (mRecords != null && mRecords.size() > 0) {
                realTimeRecord = mRecords.valueAt(mRecords.size() - 1);
                resultActivityIntent.putExtra("isS01DataReceived", true);
                resultActivityIntent.putExtra("S01Record", realTimeRecord);
                notificationForegroundBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notification_bluetooth_s01_data_received) +
                                String.valueOf(((int) realTimeRecord.glucoseData)) + "mg/dL"))
                        .setContentText(getString(R.string.notification_bluetooth_s01_data_received) +
                                String.valueOf(((int) realTimeRecord.glucoseData)) + "mg/dL")
                        .setTicker(getString(R.string.notification_bluetooth_s01_data_received) +
                                String.valueOf(((int) realTimeRecord.glucoseData)) + "mg/dL");

                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The request code comes from the current time, so an earlier reading's
                    // PendingIntent is not matched and overwritten by this one.
                    pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), resultActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                notificationForegroundBuilder.setContentIntent(pendingIntent);
                // Posted under NOTIFICATION_ID_DATA, so a newer reading replaces the previous
                // reading notification.
                mNotiManager.notify(NOTIFICATION_ID_DATA, notificationForegroundBuilder.build());

                // wakeLock
                PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
                // Turns the screen on for 3 seconds; the timed acquire releases the lock by
                // itself.
                PowerManager.WakeLock wl = Objects.requireNonNull(pm).newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
                wl.acquire(3000);
            }
        }
    }

    /**
     * Manual time sync: picks the custom or old-meter path by whether the custom characteristic
     * was found, and sends the result broadcast only when the write was started.
     */
    public boolean timeSync() {
        mTimesyncUtcTzCnt = 0;
        boolean retVal = false;

        if (mCustomTimeCharacteristic != null) {
            retVal = requestCustomTimeSync();
        } else {
            retVal = requestTimeSyncForOldMeter();
        }

        if (retVal) {
            broadcastUpdate("air.SmartLog.android.ble.INTENT_BLE_TIMESYNC_RESULT", "");
        }
        return retVal;
    }


    /**
     * True when a foreground-importance process lists this package; before Android 5.0 the top
     * task's package is compared instead.
     */
    private boolean isRunningInForeground() {
        ActivityManager manager = (ActivityManager) ApplicationContextProvider.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            for (ActivityManager.RunningAppProcessInfo processInfo : Objects.requireNonNull(manager).getRunningAppProcesses()) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equalsIgnoreCase(ApplicationContextProvider.getAppContext().getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } else {
            return Objects.requireNonNull(Objects.requireNonNull(manager).getRunningTasks(Integer.MAX_VALUE).get(0)).topActivity.getPackageName().equalsIgnoreCase(ApplicationContextProvider.getAppContext().getPackageName());
        }
        return false;
    }

    /**
     * Class name of the top activity in this app's first task from Android 6.0, or of the top
     * running task before that; any exception falls back to the empty default.
     */
    private String GetActiveActivityName() {
        String activityName = "";
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return activityName;
            }
            List<ActivityManager.RunningTaskInfo> taskInfos;

            if (Build.VERSION.SDK_INT >= 23) {
                List<ActivityManager.AppTask> appTaskList = am.getAppTasks();
                return appTaskList.get(0).getTaskInfo().topActivity.getClassName();
            } else {
                taskInfos = am.getRunningTasks(1);
                return Objects.requireNonNull(taskInfos).get(0).topActivity.getClassName();
            }
        } catch (Exception ignored) {
        }
        return activityName;
    }

    /**
     * The system recreates the service after killing it; start intents carry nothing this service
     * reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Lets in-process clients get this service instance and call its public methods, such as
     * getAllRecords and timeSync, directly.
     */
    public class LocalBinder extends Binder {
        public GlucoseBleService getService() {
            return GlucoseBleService.this;
        }
    }
}
