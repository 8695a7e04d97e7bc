/*
 * Runs a background Android service that scans for bonded blood pressure monitors over Bluetooth
 * LE, connects to one and collects its stored measurements. initScan drives all scanning and
 * reacts to the auto-download preference, the adapter state and activity resume and pause
 * broadcasts. It scans without pause while an activity is in front and in short periodic windows
 * otherwise. A bonded scan hit leads to connect, and the GATT callback then discovers services and
 * walks a strict chain of reads and descriptor writes that ends with blood pressure indications
 * enabled. Each indication is parsed into the static record array, which activities read through
 * getRecords, and is shown either by starting or refreshing the result activity or by a data
 * notification.
 */
package rensavik.mobile.hospital.library.bluetooth;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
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
import android.content.ComponentName;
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
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.UserTestResultS02BloodPressureActivity;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BloodPressureBleService extends Service
{
    /**
     * Written from outside this class. initScan and showNotification read it to choose continuous
     * or periodic scanning, and in-app display or a notification. Being static, it holds for every
     * instance of the service.
     */
    public static boolean mIsActivityForeground = false;

    // 디바이스 이름, 디바이스 번호
    private final static String INTENT_BLE_DEVICE_NAME = "com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_NAME";
    private final static String INTENT_BLE_SERIAL_NUMBER = "com.rensavik.android.standard.ble.INTENT_BLE_SERIAL_NUMBER";

    /**
     * Connection actions sent to the app's UI: the connected action carries the device name and
     * the disconnected action carries no payload.
     */
    private final static String INTENT_BLE_DEVICE_CONNECTED = "com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_CONNECTED";
    private final static String INTENT_BLE_DEVICE_DISCONNECTED = "com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_DISCONNECTED";

    /**
     * READ_COMPLETED is sent with no payload when a download ends. ACTIVITY_RESUME and
     * ACTIVITY_PAUSE are received and both rerun initScan. STOP_SCAN is sent after a connection
     * while auto-download is off.
     */
    private final static String INTENT_BLE_READ_COMPLETED = "com.rensavik.android.standard.ble.INTENT_BLE_READ_COMPLETED";
    private final static String INTENT_ACTIVITY_RESUME = "com.rensavik.android.standard.ble.INTENT_ACTIVITY_RESUME";
    private final static String INTENT_ACTIVITY_PAUSE = "com.rensavik.android.standard.ble.INTENT_ACTIVITY_PAUSE";
    private final static String INTENT_STOP_SCAN = "com.rensavik.android.standard.ble.INTENT_STOP_SCAN";

    /**
     * Received actions that move the service into or out of the foreground and then rerun
     * initScan.
     */
    private final static String INTENT_START_BLE_SERVICE_FOREGROUND = "com.rensavik.android.standard.ble.INTENT_START_BLE_SERVICE_FOREGROUND";
    private final static String INTENT_STOP_BLE_SERVICE_FOREGROUND = "com.rensavik.android.standard.ble.INTENT_STOP_BLE_SERVICE_FOREGROUND";

    /**
     * Extra key under which broadcastUpdate stores a string payload and mBleServiceReceiver reads
     * one, such as the device address sent with BLE_CONNECTED_DEVICE.
     */
    private final static String BLE_EXTRA_DATA = "com.rensavik.android.standard.ble.BLE_EXTRA_DATA";

    /**
     * Received action whose payload is an address passed straight to connect.
     */
    private final static String BLE_CONNECTED_DEVICE = "com.rensavik.android.standard.ble.BLE_CONNECTED_DEVICE";

    /**
     * Sent with a readable error message followed by the GATT status in parentheses. BLE_BOND_NONE
     * is sent with no payload when the connected device loses its bond.
     */
    private final static String BLE_ERROR = "com.rensavik.android.standard.ble.BLE_ERROR";
    private final static String BLE_BOND_NONE = "com.rensavik.android.standard.ble.BLE_BOND_NONE";

    /**
     * Measurements keyed by sequence number. The array is static so activities can read it through
     * getRecords without binding. close and each successful service discovery clear it, so it
     * holds only the records of the current session.
     */
    private static final SparseArray<BloodPressureRecord> mRecords = new SparseArray<BloodPressureRecord>();
    /**
     * Opened in the constructor and used to store a newly connected device while auto-download is
     * off.
     */
    private final DBCommonManager dbCommonManager;

    /**
     * Separate IDs keep the status notification and the data notification from replacing each
     * other.
     */
    private static final int NOTIFICATION_ID_DEFAULT = 2;
    private static final int NOTIFICATION_ID_DATA = 4;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Status notification builder made in onCreate. initScan and the start-foreground action reuse
     * it for startForeground.
     */
    private NotificationCompat.Builder mNotification;
    private NotificationManager mNotificationManager;
    private Uri alarmSound;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * True only while a scan started by startScan is running; stopScan does nothing while it is
     * false.
     */
    private boolean mIsScanning = false;
    /**
     * Cleared by startScan and by a disconnection. The 5.0+ scan callback sets it from connect's
     * result and skips further hits while it is true.
     */
    private boolean mIsDeviceConnected;

    /**
     * Built lazily by initCallbackLollipop and kept for the life of the service, since flushing
     * and stopping a scan need the same callback instance that started it.
     */
    private ScanCallback mScanCallback;
    /**
     * Created in onCreate on the main thread. It runs the delayed stopScan that closes each
     * background scan window, and initScan clears it so a pending stop from an older schedule
     * cannot end a new scan.
     */
    private Handler mHandler;

    /**
     * Address of the last device connect opened a GATT client for; a later connect to the same
     * address reuses mBluetoothGatt.
     */
    private String mBluetoothDeviceAddress;

    /**
     * Looked up again by onServicesDiscovered. Each one stays null when the device lacks that
     * service or characteristic, and the setup chain stops at the first missing one it needs.
     */
    private BluetoothGattCharacteristic mDeviceNameCharacteristic, mDeviceBatteryCharacteristic, mDeviceSerialCharacteristic, mBloodPressureMeasureCharacteristic, mCurrentTimeCharacteristic;

    /**
     * Runs the background scan windows. Each initScan and onDestroy shut it down and drop it.
     */
    private ScheduledExecutorService mPeriodicScanningScheduler;
    /**
     * Next sequence number given to a parsed record; reset to zero at each service discovery.
     */
    private int mRecordsNumber = 0;

    public BloodPressureBleService()
    {
        // The database is opened through the application-wide context because a Service's own
        // context is not attached until after its constructor returns.
        dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    }

    /**
     * Lists the actions mBleServiceReceiver handles. It is registered once in onCreate and
     * unregistered in onDestroy.
     */
    private static IntentFilter makeBleServiceIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLE_CONNECTED_DEVICE);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(INTENT_START_BLE_SERVICE_FOREGROUND);
        intentFilter.addAction(INTENT_STOP_BLE_SERVICE_FOREGROUND);
        intentFilter.addAction(INTENT_ACTIVITY_RESUME);
        intentFilter.addAction(INTENT_ACTIVITY_PAUSE);
        return intentFilter;
    }

    /**
     * Returns the live shared array, so callers see later additions and clears.
     */
    public static SparseArray<BloodPressureRecord> getRecords()
    {
        return mRecords;
    }

    /**
     * Hands bound clients a LocalBinder whose getService returns this instance; this works only
     * for clients in the same process.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases resources in order: the scan first, then the GATT client and records, then the
        // receivers and the scheduler. The outer catch keeps any failure from escaping onDestroy.
        try
        {
            stopScan();
            close();

            // The bonding receiver is registered only inside connect, so it may not be registered
            // yet. unregisterReceiver then throws IllegalArgumentException, which is ignored here
            // so the remaining teardown still runs.
            try
            {
                unregisterReceiver(mBondingBroadcastReceiver);
            }
            catch (IllegalArgumentException ignored)
            {
            }
            unregisterReceiver(mBleServiceReceiver);

            if (mPeriodicScanningScheduler != null)
            {
                mPeriodicScanningScheduler.shutdownNow();
                mPeriodicScanningScheduler = null;
            }
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Made on the main thread that runs onCreate, so a stopScan posted from the scheduler
        // thread runs on the main thread.
        mHandler = new Handler();
        // Register the BroadcastReceiver
        if (Build.VERSION.SDK_INT >= 26)
        {
            // Registered for the whole life of the service, before any scan can start.
            registerReceiver(mBleServiceReceiver, makeBleServiceIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mBleServiceReceiver, makeBleServiceIntentFilter());
        }

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android 8.0 and later the channel "Notification" must exist before either builder
        // that names it can post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("Notification", "NotificationName", importance);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Low-priority status notification, posted at once under NOTIFICATION_ID_DEFAULT and
        // reused for startForeground.
        mNotification = new NotificationCompat.Builder(getApplicationContext(), "Notification")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_bluetooth_s02_start_service))
                .setPriority(NotificationCompat.PRIORITY_MIN);

        PendingIntent intent;
        // Android 12 and later require an explicit mutability flag on a PendingIntent, hence
        // FLAG_IMMUTABLE there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        mNotification.setContentIntent(intent);
        mNotificationManager.notify(NOTIFICATION_ID_DEFAULT, mNotification.build());

        // Use this check to determine whether BLE is supported on the devices.  If BLE is not
        // supported, then functions related to Bluetooth will no-op.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            mBluetoothManager = (BluetoothManager) Objects.requireNonNull(getSystemService(BLUETOOTH_SERVICE));
            // With a null adapter only a toast is shown. Later initScan calls from the receiver
            // start nothing, because initScan also checks for a null adapter.
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.caption_bluetooth_error_not_supported), Toast.LENGTH_SHORT).show();
            }
            else
            {
                initScan();
            }
        }
        else
        {
            // Reached when the BLE feature is absent or the version is older than KitKat;
            // mBluetoothAdapter stays null.
            Toast.makeText(getApplicationContext(), getString(R.string.caption_bluetooth_error_ble_mode_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets scanning to match the current state. It runs on creation, when the adapter turns on, on
     * the foreground start and stop actions, on activity resume and pause, and after every
     * disconnection. It first stops any scan, sets foreground mode from the auto-download
     * preference, shuts the old scheduler and drops pending handler callbacks, so repeated calls
     * never stack scan schedules. It then scans only when the adapter is on, at least one device
     * is bonded and auto-download is on.
     */
    private void initScan()
    {
        stopScan();
        if (SharedPrefUtil.getBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD"))
        {
            // With auto-download on, the service runs in the foreground behind the status
            // notification. With it off, the service leaves the foreground and cancels all its
            // notifications, including any data notification.
            startForeground(NOTIFICATION_ID_DEFAULT, mNotification.build());
        }
        else
        {
            stopForeground(true);
            mNotificationManager.cancelAll();
        }

        if (mPeriodicScanningScheduler != null)
        {
            mPeriodicScanningScheduler.shutdownNow();
            mPeriodicScanningScheduler = null;
        }

        // Removes a pending stopScan left by the previous background schedule.
        mHandler.removeCallbacksAndMessages(null);

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getBondedDevices().size() > 0 && SharedPrefUtil.getBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD"))
        {
            // Reads the static flag, so a caller must update mIsActivityForeground before sending
            // the resume or pause broadcast to get the right scan mode.
            if (mIsActivityForeground)
            {
                startScan();
            }
            else
            {
                // Scan for 2.5 seconds every 15 seconds while in the background
                mPeriodicScanningScheduler = Executors.newSingleThreadScheduledExecutor();
                // The first window opens 15 seconds after scheduling and then every 15 seconds.
                // Each window starts on the scheduler thread and is closed 2.5 seconds later on
                // the main thread. Exceptions are printed and not rethrown, because an exception
                // escaping the task would cancel every later run of scheduleAtFixedRate.
                mPeriodicScanningScheduler.scheduleAtFixedRate(() ->
                {
                    try
                    {
                        startScan();
                        mHandler.postDelayed(this::stopScan, 2500L);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }, 15L, 15L, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Clears mIsDeviceConnected so the first bonded hit of this scan may connect. On 5.0 and later
     * it filters on the blood pressure service UUID in low-latency mode with immediate reports;
     * older versions pass the same UUID to startLeScan. Any exception sets mIsScanning to false.
     */
    private void startScan()
    {
        mIsDeviceConnected = false;

        try
        {
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    if (mScanCallback == null)
                    {
                        initCallbackLollipop();
                    }

                    List<ScanFilter> filters = new ArrayList<>();
                    ParcelUuid uuid = new ParcelUuid(GattUUID.Service.BloodPressureService.getUuid());
                    filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());

                    ScanSettings scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .setReportDelay(0)
                            .build();

                    // Without fine location permission no scan starts and mIsScanning keeps its
                    // earlier value.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        // Flushing and stopping with the same callback first means the start never
                        // finds this callback already registered, which the scanner would refuse
                        // as a scan already started.
                        mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallback);
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                        mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, mScanCallback);
                        mIsScanning = true;
                    }
                }
                else
                {
                    mIsScanning = mBluetoothAdapter.startLeScan(new UUID[]{ GattUUID.Service.BloodPressureService.getUuid() }, mLEScanCallback);
                }
            }
        }
        catch (Exception ex)
        {
            mIsScanning = false;
            ex.getMessage();
        }
    }

    /**
     * Acts only when mIsScanning is set, so the repeated calls from initScan and the connection
     * callback are harmless. If stopping throws, the exception is printed and mIsScanning stays
     * true.
     */
    private void stopScan()
    {
        try
        {
            if (mIsScanning)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallback);
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                }
                else
                {
                    mBluetoothAdapter.stopLeScan(mLEScanCallback);
                }

                mIsScanning = false;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the scan callback once. If fine location is not granted, mScanCallback stays null
     * and startScan calls this again on its next run.
     */
    private void initCallbackLollipop()
    {
        if (mScanCallback != null)
        {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mScanCallback = new ScanCallback()
            {
                @Override
                public void onScanResult(int callbackType
                        , ScanResult result)
                {
                    super.onScanResult(callbackType, result);

                    if (result != null)
                    {
                        try
                        {
                            // decodeDeviceAdvData decides from the raw advertising bytes whether
                            // the device qualifies. A missing scan record throws
                            // NullPointerException, which the empty catch drops.
                            if (ScannerServiceParser.decodeDeviceAdvData(Objects.requireNonNull(result.getScanRecord()).getBytes()))
                            {
                                // Only a bonded device is connected. The flag is set before
                                // connect and then replaced by connect's result, so a false return
                                // lets a later hit try again.
                                if (!mIsDeviceConnected && result.getDevice().getBondState() == BluetoothDevice.BOND_BONDED)
                                {
                                    mIsDeviceConnected = true;
                                    mIsDeviceConnected = connect(result.getDevice().getAddress());
                                }
                            }

                        }
                        catch (Exception ex)
                        {

                        }
                    }
                }
            };
        }
    }

    /**
     * Scan callback for versions before 5.0. It does not check mIsDeviceConnected, so connect's
     * own checks handle repeated hits.
     */
    private final BluetoothAdapter.LeScanCallback mLEScanCallback = (device, rssi, scanRecord) ->
    {
        try
        {
            if (device != null && ScannerServiceParser.decodeDeviceAdvData(scanRecord) && device.getBondState() == BluetoothDevice.BOND_BONDED)
            {
                connect(device.getAddress());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    };

    /**
     * Returns true when a connection attempt was started or resumed, not when the link is up; the
     * GATT callback reports the real state later. It returns false for a null adapter or address,
     * a device it cannot get, or a device already connected over GATT.
     */
    private boolean connect(String address)
    {
        if (mBluetoothAdapter == null || address == null)
        {
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null)
        {
            return false;
        }

        if (mBluetoothManager != null && mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
        {
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null)
        {
            // For the same address with an existing client, mBluetoothGatt.connect resumes that
            // client and its result is returned.
            return mBluetoothGatt.connect();
        }

        // Bond changes are watched so that completing a pairing triggers service discovery on the
        // new client.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        if (Build.VERSION.SDK_INT >= 26)
        {
            registerReceiver(mBondingBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mBondingBroadcastReceiver, filter);
        }

        // The previous client is closed before it is replaced, so only one client stays open.
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
        }
        // With autoConnect true, the stack waits and connects when the device becomes reachable
        // instead of failing after a short timeout.
        mBluetoothGatt = device.connectGatt(getApplicationContext(), true, mGattCallback);
        refreshDeviceCache(mBluetoothGatt);
        // Stored after connectGatt, so a later connect to this address reuses the new client.
        mBluetoothDeviceAddress = address;
        return true;
    }

    // Clears the GATT cache through the hidden BluetoothGatt.refresh() method
    private void refreshDeviceCache(BluetoothGatt gatt)
    {
        try
        {
            BluetoothGatt localBluetoothGatt = gatt;
            // Looked up by reflection because refresh is not public API. If it is missing or
            // fails, the exception is printed and the connection attempt continues unchanged.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            boolean bool = (Boolean) localMethod.invoke(localBluetoothGatt);
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread for 200 ms, then on 5.0 and later asks the client to disconnect.
     * The client stays open until close releases it. Only the GATT callback calls this, while
     * auto-download is off.
     */
    private void disconnect()
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                Thread.sleep(200);
                mBluetoothGatt.disconnect();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the GATT client and clears the shared records; onDestroy calls it.
     */
    private void close()
    {
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
        }

        mRecords.clear();
    }

    /**
     * Last step of the setup chain. The descriptor write's callback in onDescriptorWrite then
     * reads the measurement characteristic. With no characteristic it returns without writing, and
     * the chain ends.
     */
    private void enableBloodPressureMeasureIndication(BluetoothGatt gatt)
    {
        if (mBloodPressureMeasureCharacteristic == null)
        {
            return;
        }

        gatt.setCharacteristicNotification(mBloodPressureMeasureCharacteristic, true);
        BluetoothGattDescriptor bluetoothGattDescriptor = mBloodPressureMeasureCharacteristic.getDescriptor(GattUUID.Descriptor.ClientCharacteristicConfigurationDescriptor.getUuid());

        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        gatt.writeDescriptor(bluetoothGattDescriptor);
    }

    /**
     * Same pattern with notifications for the current time characteristic; the callback of this
     * write enables blood pressure indications.
     */
    private void enableCurrentTimeNotification(BluetoothGatt gatt)
    {
        if (mCurrentTimeCharacteristic == null)
        {
            return;
        }

        gatt.setCharacteristicNotification(mCurrentTimeCharacteristic, true);
        BluetoothGattDescriptor bluetoothGattDescriptor = mCurrentTimeCharacteristic.getDescriptor(GattUUID.Descriptor.ClientCharacteristicConfigurationDescriptor.getUuid());

        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(bluetoothGattDescriptor);
    }

    /**
     * First write of the setup chain, started after the serial number read; the callback of this
     * write enables current time notifications.
     */
    private void enableBatteryNotification(BluetoothGatt gatt)
    {
        if (mDeviceBatteryCharacteristic == null)
        {
            return;
        }

        gatt.setCharacteristicNotification(mDeviceBatteryCharacteristic, true);
        BluetoothGattDescriptor bluetoothGattDescriptor = mDeviceBatteryCharacteristic.getDescriptor(GattUUID.Descriptor.ClientCharacteristicConfigurationDescriptor.getUuid());

        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(bluetoothGattDescriptor);
    }

    /**
     * Sets only the characteristic's local value. The caller must write it to the device
     * afterwards, as onCharacteristicChanged does. The parameter hides the field of the same name.
     */
    private void setCurrentTimeSync(BluetoothGattCharacteristic mCurrentTimeCharacteristic)
    {
        if (mCurrentTimeCharacteristic == null)
        {
            return;
        }
        mCurrentTimeCharacteristic.setValue(setCurrentTimeData());
    }

    /**
     * Builds the 10-byte value of the Bluetooth Current Time characteristic from the phone clock:
     * year in two little-endian bytes, then month 1-12, day, hour, minute, second, day of week,
     * fractions of a second and the adjust reason.
     */
    private byte[] setCurrentTimeData()
    {
        int YEAR, MONTH, DATE, HOUR, MINUTE, SECOND, MILLISEC, DAY;
        int index = 0;
        byte[] CWT = new byte[10];

        Calendar aCal = Calendar.getInstance();

        YEAR = aCal.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added to get 1-12.
        MONTH = aCal.get(Calendar.MONTH) + 1;
        DATE = aCal.get(Calendar.DATE);
        HOUR = aCal.get(Calendar.HOUR_OF_DAY);
        MINUTE = aCal.get(Calendar.MINUTE);
        SECOND = aCal.get(Calendar.SECOND);
        // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7. Monday (2) gives (2+5)%7+1 =
        // 1, and Sunday (1) gives (1+5)%7+1 = 7.
        DAY = (((aCal.get(Calendar.DAY_OF_WEEK)) + 5) % 7) + 1;
        MILLISEC = aCal.get(Calendar.MILLISECOND);

        // Low byte of the year first; the byte cast keeps only the low 8 bits.
        CWT[index++] = (byte) (YEAR);
        CWT[index++] = (byte) (YEAR >> 8 & (0xff));
        CWT[index++] = (byte) (MONTH);
        CWT[index++] = (byte) (DATE);
        CWT[index++] = (byte) (HOUR);
        CWT[index++] = (byte) (MINUTE);
        CWT[index++] = (byte) (SECOND);
        CWT[index++] = (byte) (DAY);
        // Scales milliseconds to 1/256-second units: 500 ms gives 500*256/1000 = 128, and 999 ms
        // gives 255, so the result always fits in a byte.
        CWT[index++] = (byte) (MILLISEC * 256 / 1000);

        /* Adjust Reason
         * Bitmap of the reasons for which the current time has been updated.
         * Bit 0 (LSB): Manual time update
         * Bit 1: External reference time update
         * Bit 2: Change of time zone
         * Bit 3: Change of DST (daylight saving time)
         * Bits 4-7: Reserved for future use.
         */
        CWT[index++] = (byte) (1);

        return CWT;
    }

    /**
     * A null or empty value sends the broadcast without the extra data.
     * setPackage limits delivery to this app.
     */
    private void broadcastUpdate(String BLE_EVENT, String value)
    {
        Intent intent = new Intent(BLE_EVENT);

        if (value != null && !value.equals(""))
        {
            intent.putExtra(BLE_EXTRA_DATA, value);
        }
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    /**
     * These callbacks arrive on a Bluetooth binder thread, while scanning and the receivers run on
     * the main thread. Both sides use this service's fields without locking.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // A state change with status 133 or 129 is ignored entirely. Nothing is broadcast,
            // scanning does not restart, and the status-19 check below does not match.
            if (status == 133 || status == 129)
            {
            }
            else if (newState == BluetoothGatt.STATE_CONNECTED)
            {
                String broadcastString = INTENT_BLE_DEVICE_CONNECTED;
                String deviceName = gatt.getDevice().getName();
                String deviceAddress = gatt.getDevice().getAddress();
                // Scanning stops as soon as any device connects.
                stopScan();

                // With auto-download off, the connection is handled as a pairing. The device is
                // saved to the device list table, and the UI receives the device name and a
                // stop-scan request.
                if (!SharedPrefUtil.getBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD"))
                {
                    dbCommonManager.insertBluetoothDeviceList(deviceName, deviceAddress, getString(R.string.caption_bluetooth_blood_pressure_device_manufacture), "S02");
                    broadcastUpdate(broadcastString, deviceName);
                    broadcastUpdate(INTENT_STOP_SCAN, "");
                }

                // Stored so the bonding receiver and onCharacteristicChanged use this client.
                // Service discovery then starts the setup chain.
                mBluetoothGatt = gatt;
                gatt.discoverServices();
            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                // Lets the next scan connect again. initScan then restarts scanning for the
                // current mode.
                mIsDeviceConnected = false;
                if (!SharedPrefUtil.getBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD"))
                {
                    disconnect();
                    String broadcastString = INTENT_BLE_DEVICE_DISCONNECTED;
                    broadcastUpdate(broadcastString, "");
                }
                initScan();
            }

            // 19: connection terminated by the peer device
            if(status == 19) {
                // A link ended by the peer counts as a finished download: the UI is told, and
                // showNotification presents the newest stored record.
                broadcastUpdate(INTENT_BLE_READ_COMPLETED, "");
                showNotification();
            }
        }

        // Cleared before each discovery so that no characteristic from an earlier session
        // survives.
        private void initCharacteristics()
        {
            mDeviceBatteryCharacteristic = null;
            mDeviceNameCharacteristic = null;
            mDeviceSerialCharacteristic = null;
            mBloodPressureMeasureCharacteristic = null;
            mCurrentTimeCharacteristic = null;
        }

        // Starts a new session by dropping earlier records and restarting sequence numbers at
        // zero.
        void initVariables()
        {
            mRecords.clear();
            mRecordsNumber = 0;
        }

        // Picks the characteristics from the four known services, then starts the setup chain.
        // Android GATT allows one outstanding operation per client, so each step starts from the
        // callback of the previous one: model number read, serial number read, battery
        // notification, current time notification, blood pressure indication, then a read of the
        // measurement characteristic. Without a model number characteristic none of the chain
        // starts.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                initCharacteristics();
                initVariables();

                for (BluetoothGattService gattService : gatt.getServices())
                {
                    if (GattUUID.Service.BloodPressureService.getUuid().equals(gattService.getUuid()))
                    {
                        mBloodPressureMeasureCharacteristic = gattService.getCharacteristic(GattUUID.Characteristic.BloodPressureMeasurementCharacteristic.getUuid());
                    }
                    else if (GattUUID.Service.DeviceInformationService.getUuid().equals(gattService.getUuid()))
                    {
                        mDeviceNameCharacteristic = gattService.getCharacteristic(GattUUID.Characteristic.ModelNumberStringCharacteristic.getUuid());
                        mDeviceSerialCharacteristic = gattService.getCharacteristic(GattUUID.Characteristic.SerialNumberStringCharacteristic.getUuid());
                    }
                    else if (GattUUID.Service.CurrentTimeService.getUuid().equals(gattService.getUuid()))
                    {
                        mCurrentTimeCharacteristic = gattService.getCharacteristic(GattUUID.Characteristic.CurrentTimeCharacteristic.getUuid());

                    }
                    else if (GattUUID.Service.BatteryService.getUuid().equals(gattService.getUuid()))
                    {
                        mDeviceBatteryCharacteristic = gattService.getCharacteristic(GattUUID.Characteristic.BatteryLevelCharacteristic.getUuid());
                    }
                }

                if (mDeviceNameCharacteristic != null)
                {
                    gatt.readCharacteristic(mDeviceNameCharacteristic);
                }
            }
            else
            {
                // A discovery failure is reported as BLE_ERROR and the connection is left as it
                // is.
                broadcastUpdate(BLE_ERROR, getResources().getString(R.string.caption_bluetooth_error_discovery_service) + " (" + status + ")");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // A failed read is dropped without a message, which also ends the setup chain.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (GattUUID.Characteristic.ModelNumberStringCharacteristic.getUuid().equals(characteristic.getUuid()))
                {
                    // Read as a string from offset 0 and sent as the device name, then the serial
                    // number read is started.
                    String deviceName = characteristic.getStringValue(0);
                    broadcastUpdate(INTENT_BLE_DEVICE_NAME, deviceName);

                    if (mDeviceSerialCharacteristic != null)
                    {
                        gatt.readCharacteristic(mDeviceSerialCharacteristic);
                    }
                }
                else if (GattUUID.Characteristic.SerialNumberStringCharacteristic.getUuid().equals(characteristic.getUuid()))
                {
                    String serialNumber = characteristic.getStringValue(0);
                    broadcastUpdate(INTENT_BLE_SERIAL_NUMBER, serialNumber);

                    // Without a battery characteristic the chain stops here, and blood pressure
                    // indications are never enabled.
                    if (mDeviceBatteryCharacteristic != null)
                    {
                        enableBatteryNotification(gatt);
                    }
                }
                else if (GattUUID.Characteristic.CurrentTimeCharacteristic.getUuid().equals(characteristic.getUuid()))
                {
                    Log.i("onCharacteristicRead", "CurrentTimeCharacteristic");
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // The characteristic that owns the written descriptor identifies which step just
            // finished, and so which step runs next.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (GattUUID.Characteristic.BatteryLevelCharacteristic.getUuid().equals(descriptor.getCharacteristic().getUuid()))
                {
                    enableCurrentTimeNotification(gatt);
                }
                else if (GattUUID.Characteristic.CurrentTimeCharacteristic.getUuid().equals(descriptor.getCharacteristic().getUuid()))
                {
                    enableBloodPressureMeasureIndication(gatt);
                }
                else if (GattUUID.Characteristic.BloodPressureMeasurementCharacteristic.getUuid().equals(descriptor.getCharacteristic().getUuid()))
                {
                    // Final step. The read result matches no branch in onCharacteristicRead;
                    // measurements arrive through onCharacteristicChanged.
                    gatt.readCharacteristic(mBloodPressureMeasureCharacteristic);
                }
            }
            else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
            {
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE)
                {
                    broadcastUpdate("com.rensavik.android.standard.ble.BLE_ERROR", getString(R.string.caption_bluetooth_error_auth_error_while_bonded) + " (" + status + ")");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            UUID uuid = characteristic.getUuid();

            if (GattUUID.Characteristic.CurrentTimeCharacteristic.getUuid().equals(uuid))
            {
                // When the device sends its current time, the phone clock is written back and the
                // download is reported as complete.
                setCurrentTimeSync(mCurrentTimeCharacteristic);
                mBluetoothGatt.writeCharacteristic(mCurrentTimeCharacteristic);
                broadcastUpdate(INTENT_BLE_READ_COMPLETED, "");
            }
            else if (GattUUID.Characteristic.BloodPressureMeasurementCharacteristic.getUuid().equals(uuid))
            {
                // The link stays up until the monitor has sent every stored measurement and ends it
                // itself (status 19 in onConnectionStateChange).
                setBloodPressureRecords(characteristic.getValue());
                // Runs for every parsed record on 5.0 and later, so each new measurement refreshes
                // the in-app view or replaces the data notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    showNotification();
            }
        }

    };

    private final BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only events for the device of the current GATT client count. A completed bond
            // restarts service discovery and with it the setup chain, a lost bond is broadcast,
            // and other states are only logged.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            Log.i("mBondingReceiver", "bondState : " + bondState);

            if (device == null || mBluetoothGatt == null)
            {
                return;
            }

            if (!device.getAddress().equals(mBluetoothGatt.getDevice().getAddress()))
            {
                return;
            }

            if (bondState == BluetoothDevice.BOND_BONDED)
            {
                mBluetoothGatt.discoverServices();
            }
            else if (bondState == BluetoothDevice.BOND_NONE)
            {
                broadcastUpdate(BLE_BOND_NONE, "");
            }
        }
    };

    private final BroadcastReceiver mBleServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // An intent with no action makes requireNonNull throw.
            final String action = intent.getAction();
            String value = intent.getStringExtra(BLE_EXTRA_DATA);

            switch (Objects.requireNonNull(action))
            {
                case BLE_CONNECTED_DEVICE:
                {
                    if (value != null && value.length() > 0)
                    {
                        // Connects to an address chosen elsewhere, such as a device list screen;
                        // the result is not used.
                        connect(value);
                    }
                }
                break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    // Only the adapter turning on triggers a rescan; other state changes are
                    // ignored.
                    if (state == BluetoothAdapter.STATE_ON)
                    {
                        initScan();
                    }
                }
                break;
                case INTENT_START_BLE_SERVICE_FOREGROUND:
                {
                    // Enters the foreground, then initScan decides again from the auto-download
                    // preference and may leave foreground mode at once.
                    startForeground(1, mNotification.build());
                    initScan();
                }
                break;
                case INTENT_STOP_BLE_SERVICE_FOREGROUND:
                {
                    // Leaves the foreground and removes the notifications; initScan may enter the
                    // foreground again when auto-download is on.
                    stopForeground(true);
                    mNotificationManager.cancelAll();
                    initScan();
                }
                break;
                case INTENT_ACTIVITY_RESUME:
                {
                    // Both activity lifecycle actions rerun initScan so the scan mode follows
                    // mIsActivityForeground.
                    initScan();
                }
                break;
                case INTENT_ACTIVITY_PAUSE:
                {
                    initScan();
                }
                break;
            }
        }
    };

    // 알림창에 메세지 날리기
    private void showNotification()
    {
        // Does nothing while an activity has marked itself foreground. If the app process is in
        // the foreground, the newest record goes straight to the result activity: that activity is
        // refreshed in place when it is on top and its static instance exists, and started with
        // the record as extras otherwise. In the background a notification with sound and
        // vibration shows the values and briefly wakes the screen.
        Intent intent;
        if (!mIsActivityForeground)
        {
            if (isRunningInForeground())
            {
                BloodPressureRecord record = null;
                intent = new Intent(this, UserTestResultS02BloodPressureActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (getRecords().size() > 0)
                {
                    // SparseArray keeps keys in ascending order, so the last index holds the
                    // highest sequence number, which is the newest record.
                    record = getRecords().valueAt(getRecords().size() - 1);
                    intent.putExtra("isS02DataReceived", true);
                    intent.putExtra("S02Record", record);
                }

                if (GetActiveActivityName().equals("rensavik.mobile.hospital.library.activity.UserTestResultS02BloodPressureActivity")
                        && UserTestResultS02BloodPressureActivity.mS02BloodPressureActivity != null)
                {
                    SparseArray<BloodPressureRecord> sparseArray = new SparseArray<>();
                    // The activity receives a one-entry array keyed by the record's sequence
                    // number.
                    sparseArray.put(Objects.requireNonNull(record).sequenceNumber, record);
                    UserTestResultS02BloodPressureActivity.mS02BloodPressureActivity.RefreshReceivedData(sparseArray);
                }
                else
                {
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // Service context.
                    startActivity(intent);
                }
            }
            else
            {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Notification")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setSound(alarmSound)
                        .setContentTitle(getString(R.string.app_name))
                        .setAutoCancel(true)
                        .setVibrate(new long[]{0, 500});

                intent = new Intent(this, UserTestResultS02BloodPressureActivity.class);

                // With no records, no data notification is posted.
                if (getRecords().size() > 0)
                {
                    BloodPressureRecord record = getRecords().valueAt(getRecords().size() - 1);
                    intent.putExtra("isS02DataReceived", true);
                    intent.putExtra("S02Record", record);

                    NotificationCompat.Builder mBuilder = builder
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(getString(R.string.notification_bluetooth_s02_data_received) + String.format(getString(R.string.notification_bluetooth_s02_data_format), record.systolic, record.diastolic, record.pulseRate))
                            )
                            .setContentText(getString(R.string.notification_bluetooth_s02_data_received) +
                                    String.format(getString(R.string.notification_bluetooth_s02_data_format), record.systolic, record.diastolic, record.pulseRate))
                            .setTicker(getString(R.string.notification_bluetooth_s02_data_received) +
                                    String.format(getString(R.string.notification_bluetooth_s02_data_format), record.systolic, record.diastolic, record.pulseRate)
                            );

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    {
                        // The current time as request code gives each notification's PendingIntent
                        // its own request code, so the record extras stay with that notification.
                        mBuilder.setContentIntent(PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    }
                    else
                    {
                        mBuilder.setContentIntent(PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                    // The same ID each time, so a new record replaces the previous data
                    // notification.
                    mNotificationManager.notify(NOTIFICATION_ID_DATA, mBuilder.build());

                    PowerManager pm = (PowerManager) Objects.requireNonNull(getSystemService(Context.POWER_SERVICE));
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on, and the 3-second timeout releases
                    // the lock without an explicit release.
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "TAG");

                    wakeLock.acquire(3000);
                }

            }
        }
    }

    // false : is background mode
    private boolean isRunningInForeground()
    {
        // On 5.0 and later it returns true when any process of foreground importance lists this
        // package. Older versions compare the package of the most recent task's top activity.
        ActivityManager activityManager = (ActivityManager) ApplicationContextProvider.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            List<ActivityManager.RunningAppProcessInfo> processInfos = Objects.requireNonNull(activityManager).getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos)
            {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    for (String activeProcess : processInfo.pkgList)
                    {
                        if (activeProcess.equalsIgnoreCase(ApplicationContextProvider.getAppContext().getPackageName()))
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        else
        {
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = Objects.requireNonNull(activityManager).getRunningTasks(Integer.MAX_VALUE);
            ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
            return componentInfo.getPackageName().equalsIgnoreCase(ApplicationContextProvider.getAppContext().getPackageName());
        }
    }

    private String GetActiveActivityName()
    {
        // Returns the class name of the top activity of the first app task. It returns an empty
        // string when the activity service is missing, a list is empty or any call throws.
        // showNotification compares the result with the result activity's full class name.
        String activityName = "";

        try
        {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

            if (am != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    List<ActivityManager.AppTask> taskInfo = am.getAppTasks();

                    if (taskInfo != null)
                    {
                        activityName = taskInfo.get(0).getTaskInfo().topActivity.getClassName();
                    }
                }
                else
                {
                    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

                    if (taskInfo != null)
                    {
                        activityName = taskInfo.get(0).topActivity.getClassName();
                    }
                }
            }
        }
        catch (Exception ex)
        {

        }

        return activityName;
    }

    /**
     * Parses one Blood Pressure Measurement value. Index 1 skips the flags byte. Systolic is at
     * offsets 1-2 and diastolic at 3-4; offsets 5-6 are skipped, the year is at 7-8, month to
     * second at 9-13, and the pulse rate at 14-15. The offsets are fixed, so the layout must
     * always include the timestamp.
     */
    private void setBloodPressureRecords(byte[] value)
    {
        byte[] temp = new byte[2];
        int index = 1;

        BloodPressureRecord record = new BloodPressureRecord();
        record.sequenceNumber = mRecordsNumber++;

        System.arraycopy(value, index, temp, 0, 2);
        index += 2;

        ByteBuffer bb = ByteBuffer.wrap(temp);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // Stores the raw little-endian 16-bit value: bytes 0x78 0x00 give 120.
        record.systolic = bb.getShort();

        System.arraycopy(value, index, temp, 0, 2);
        index += 2;

        bb = ByteBuffer.wrap(temp);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        record.diastolic = bb.getShort();

        // Skip the mean arterial pressure field
        index += 2;

        // Year as a little-endian 16-bit value at offsets 7-8.
        System.arraycopy(value, index, temp, 0, 2);
        index += 2;

        bb = ByteBuffer.wrap(temp);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        short year = bb.getShort();

        byte month = value[index++];
        byte day = value[index++];
        byte hour = value[index++];
        byte min = value[index++];
        // index ends on the second's offset, which is why one more byte is skipped before the
        // pulse rate.
        byte sec = value[index];

        Calendar timeStamp = Calendar.getInstance();

        // A zero month and zero day mean the record has no usable timestamp, so the phone's
        // current time is used.
        if (month == 0 && day == 0)
        {
            long currentTime = timeStamp.getTimeInMillis() / 1000;
            record.time = currentTime;
        }
        else
        {
            // month - 1 converts to Calendar's zero-based month.
            timeStamp.set(year, month - 1, day, hour, min, sec);

            // The time is stored in whole seconds since the epoch.
            long currentTime = timeStamp.getTimeInMillis() / 1000;
            record.time = currentTime;
        }

        index += 1;

        // Pulse rate from offsets 14-15.
        System.arraycopy(value, index, temp, 0, 2);
        index += 2;

        bb = ByteBuffer.wrap(temp);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        record.pulseRate = bb.getShort();

        // Each record gets a new sequence number, so records never overwrite each other within a
        // session.
        mRecords.put(record.sequenceNumber, record);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // itself is ignored, since control arrives through broadcasts and binding.
        return Service.START_STICKY;
    }

    /**
     * Lets clients in the same process call this service's public methods directly after binding.
     */
    public class LocalBinder extends Binder
    {
        public BloodPressureBleService getService()
        {
            return BloodPressureBleService.this;
        }
    }
}
