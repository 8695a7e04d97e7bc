/*
 * Runs the screen that finds a blood pressure monitor over Bluetooth LE, receives its readings and
 * saves the chosen ones to the local database. The search button opens a device dialog and starts
 * a scan filtered on the blood pressure service UUID. Picking a device broadcasts its address.
 * BloodPressureBleService, which the activity binds at creation, reports progress back through
 * app-local broadcasts that mBleUpdateReceiver handles. When a read completes, the records go to a
 * data dialog whose save action checks for duplicates, writes the checked rows and returns a
 * "resultMessage" extra: 0 after saving, 1 when closed after data arrived.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.bluetooth.BloodPressureBleService;
import rensavik.mobile.hospital.library.bluetooth.BloodPressureRecord;
import rensavik.mobile.hospital.library.bluetooth.GattUUID;
import rensavik.mobile.hospital.library.bluetooth.ScannerServiceParser;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;
import rensavik.mobile.hospital.library.control.BluetoothBloodPressureDataAdapter;
import rensavik.mobile.hospital.library.control.BluetoothBloodPressureDataDialog;
import rensavik.mobile.hospital.library.control.BluetoothDeviceSearchDialog;

public class UserTestResultS02BluetoothConnectionActivity extends Activity {

    /**
     * Shared helper used here only to apply the app font to the root layout and to each alert
     * dialog built in this class.
     */
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened once per activity instance during field initialisation, with the application context
     * and the "HWCommon.db" file; every duplicate check, insert and device-list update below goes
     * through it.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private ApplicationContextProvider globalApplication;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDeviceSearchDialog mBluetoothDeviceDialog;
    private BluetoothBloodPressureDataDialog mBluetoothBloodPressureDataDialog;
    /**
     * mIsBindBloodPressureBleService decides whether teardown unbinds, mIsScanning lets stopScan
     * skip when nothing was started, and mIsDataReceived makes the data dialog appear once and
     * decides whether back returns a result.
     */
    private boolean mIsBindBloodPressureBleService = false, mIsScanning = false, mIsDataReceived = false;


    /**
     * Created lazily by initCallbackLollipop and reused, so stopScan and repeated startScan calls
     * refer to the same callback the scanner registered.
     */
    private ScanCallback mScanCallback;
    /**
     * Request code sent with the system prompt that asks the user to turn Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 2;


    /**
     * Gate combined with the BLE feature check before the adapter is looked up; when it fails,
     * mBluetoothAdapter stays null and startScan does nothing.
     */
    private static boolean runningOnKitkatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_test_result_s02_bluetooth_connection);

        globalApplication = (ApplicationContextProvider) getApplication();

        // Applies the shared font to every view under the root container before listeners are
        // attached.
        ViewGroup mContainer = findViewById(R.id.activity_user_test_result_s02_bluetooth_connection);
        jobManager.SetFont(mContainer);

        RelativeLayout btnClose = findViewById(R.id.layout_btn_back);
        Button btnDeviceSearch = findViewById(R.id.btn_bluetooth_device_search);

        btnClose.setOnClickListener(v -> backButtonProcess());
        // The dialog is created before scanning starts because both scan callbacks add results to
        // mBluetoothDeviceDialog, which must already exist.
        btnDeviceSearch.setOnClickListener(v -> {
            showDeviceListDialog();
            startScan();
        });
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && runningOnKitkatOrHigher()) {
            final BluetoothManager bluetoothManager = (BluetoothManager) Objects.requireNonNull(getSystemService(Context.BLUETOOTH_SERVICE));
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // If Bluetooth is off, or no adapter was returned, the system enable prompt is shown;
            // the activity carries on either way, and startScan later checks the adapter state
            // itself.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        // Stops any started instance of the service before binding, so the copy running during
        // this screen is the bound one.
        stopService(new Intent(this, BloodPressureBleService.class));
        // Bound through the application context, so the unbind calls below must also use the
        // application context; BIND_AUTO_CREATE creates the service if it is not running, and the
        // return value records whether unbinding is needed later.
        mIsBindBloodPressureBleService = getApplicationContext().bindService(new Intent(this, BloodPressureBleService.class), mServiceConnection, BIND_ALLOW_OOM_MANAGEMENT | BIND_AUTO_CREATE);
        // Receiver stays registered for the life of the screen and is removed in finishActivity or
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(mBleUpdateReceiver, makeBleUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mBleUpdateReceiver, makeBleUpdateIntentFilter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();
        // Static flag read by the service to know a screen is in front; onPause clears it.
        BloodPressureBleService.mIsActivityForeground = true;
        // Package-targeted broadcast, so only receivers inside this app get the resume notice;
        // onPause sends the matching pause action.
        final Intent intent = new Intent("com.rensavik.android.standard.ble.INTENT_ACTIVITY_RESUME");
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
        BloodPressureBleService.mIsActivityForeground = false;
        final Intent intent = new Intent("com.rensavik.android.standard.ble.INTENT_ACTIVITY_PAUSE");
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Scanning is stopped first so no scan callback touches the device dialog after
        // destruction.
        stopScan();

        // The catch keeps a failure in any step out of onDestroy; a throw skips the steps after
        // it, including the service restart.
        try {
            unregisterReceiver(mBleUpdateReceiver);
            if (mIsBindBloodPressureBleService)
                getApplicationContext().unbindService(mServiceConnection);
            // When auto-download is enabled the service is started again as a standalone service
            // after unbinding, in foreground mode from API 26 on.
            if (SharedPrefUtil.getBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(new Intent(this, BloodPressureBleService.class));
                else
                    startService(new Intent(this, BloodPressureBleService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        backButtonProcess();
    }

    private void backButtonProcess() {
        // A result intent is set only after a read finished; leaving before that finishes with no
        // result set.
        if (mIsDataReceived) {

            Intent intent = new Intent();
            intent.putExtra("resultMessage", 1);
            setResult(RESULT_OK, intent);
            finishActivity();

        } else {
            finishActivity();
        }
    }

    /**
     * Shared exit path: removes the receiver, unbinds, restarts the service when auto-download is
     * on, then closes with a slide-out animation.
     */
    private void finishActivity() {

        try {
            unregisterReceiver(mBleUpdateReceiver);
            if (mIsBindBloodPressureBleService)
                getApplicationContext().unbindService(mServiceConnection);
            if (SharedPrefUtil.getBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD"))
                startService(new Intent(this, BloodPressureBleService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * Every action the activity listens for; the switch in mBleUpdateReceiver handles only some of
     * them and ignores the others, such as BLE_CONNECTED_DEVICE.
     */
    private static IntentFilter makeBleUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rensavik.android.standard.ble.BLE_EXTRA_DATA");
        intentFilter.addAction("com.rensavik.android.standard.ble.BLE_CONNECTED_DEVICE");
        intentFilter.addAction("com.rensavik.android.standard.ble.BLE_BOND_NONE");
        intentFilter.addAction("com.rensavik.android.standard.ble.BLE_BOND_COMPLETE");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_CONNECTED");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_DISCONNECTED");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_SERVICE_DISCOVERED");
        intentFilter.addAction("com.rensavik.android.standard.ble.BLE_ERROR");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_NOT_SUPPORTED");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_OPERATE_FAILED");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_OPERATE_NOT_SUPPORTED");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_TIMESYNC_RESULT");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_READ_COMPLETED");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_READ_GREATER_OR_EQUAL");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_NAME");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_BLE_SERIAL_NUMBER");
        intentFilter.addAction("com.rensavik.android.standard.ble.INTENT_STOP_SCAN");

        return intentFilter;

    }


    private void initCallbackLollipop() {
        // Returns at once when a callback already exists, so repeated searches reuse the first
        // one.
        if (mScanCallback != null)
            return;
        // Without fine location permission no callback is created, which makes startScan return
        // before scanning.
        if (ContextCompat.checkSelfPermission(UserTestResultS02BluetoothConnectionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (result != null) {
                        try {
                            // Only devices whose advertising bytes decodeDeviceAdvData accepts are
                            // listed; a missing scan record makes requireNonNull throw, and the
                            // empty catch drops that result.
                            if (ScannerServiceParser.decodeDeviceAdvData(Objects.requireNonNull(result.getScanRecord()).getBytes())) {
                                BluetoothDevice device = result.getDevice();
                                mBluetoothDeviceDialog.addDevice(device);
                            }
                        } catch (Exception ignored) {
                        }

                    }
                }
            };
        }
    }

    //<editor-fold desc="Scanning">
    private void startScan() {
        // With no adapter or Bluetooth not on, no scan starts, but mIsScanning is still set below,
        // so stopScan will try to stop one.
        if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                // The legacy API filters on the same blood pressure service UUID that the Lollipop
                // branch puts in its ScanFilter.
                mBluetoothAdapter.startLeScan(new UUID[]{GattUUID.Service.BloodPressureService.getUuid()}, mLeScanCallback);
            } else {
                if (mScanCallback == null)
                    initCallbackLollipop();
                // Still null here means initCallbackLollipop found no location permission;
                // returning now leaves mIsScanning false.
                if (mScanCallback == null)
                    return;
                List<ScanFilter> scanFilters = new ArrayList<>();
                ParcelUuid parcelUuid = new ParcelUuid(GattUUID.Service.BloodPressureService.getUuid());
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(parcelUuid).build());
                // Low-latency mode with a report delay of 0 delivers each advertisement right away
                // instead of batching results.
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();

                // Flushing and stopping the same callback first keeps a second press of the search
                // button from failing, since the scanner refuses to start a callback that is
                // already registered.
                mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallback);
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                mBluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, mScanCallback);
            }
        }
        mIsScanning = true;
    }

    private void stopScan() {
        // Guarded by mIsScanning so the call from onDestroy is harmless when no scan was started.
        if (mIsScanning) {
            try {
                // The exception catch covers a null adapter and scanner calls made while Bluetooth
                // is off; the flag is cleared whether stopping worked or not.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Objects.requireNonNull(mBluetoothAdapter).stopLeScan(mLeScanCallback);
                } else {
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallback);
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                    } else
                        Objects.requireNonNull(mBluetoothAdapter).stopLeScan(mLeScanCallback);
                }
            } catch (Exception ignored) {
            }
            mIsScanning = false;
        }
    }
    //</editor-fold>


    private String getDateForDB(long timeStamp) {
        // Record times are in seconds, so they are multiplied by 1000 before formatting; for
        // example 1,700 becomes 1,700,000 ms. The pattern comes from the format_db_date string
        // resource, and the result is the key used for duplicate checks and inserts.
        SimpleDateFormat sdfDate = new SimpleDateFormat(getString(R.string.format_db_date), Locale.getDefault());
        return sdfDate.format(timeStamp * 1000L);
    }


    private void broadcastUpdate(final String action, final String data) {
        final Intent intent = new Intent(action);
        // An empty string sends the action with no extra; data must not be null, because equals is
        // called on it.
        if (!data.equals(""))
            intent.putExtra("com.rensavik.android.standard.ble.BLE_EXTRA_DATA", data);
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    private void showDeviceListDialog() {
        // A new search dialog is built on every press and replaces the field, so the scan
        // callbacks always add to the dialog currently shown.
        mBluetoothDeviceDialog = new BluetoothDeviceSearchDialog(UserTestResultS02BluetoothConnectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar, closeButtonListener);
        mBluetoothDeviceDialog.setCancelable(true);
        mBluetoothDeviceDialog.setCanceledOnTouchOutside(false);
        mBluetoothDeviceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBluetoothDeviceDialog.setSelectedClickListener(mBluetoothDevice -> {
            mBluetoothDeviceDialog.dismiss();
            // The chosen device's address is sent as the extra of an app-local
            // BLE_CONNECTED_DEVICE broadcast; this activity registers that action but has no case
            // for it.
            broadcastUpdate("com.rensavik.android.standard.ble.BLE_CONNECTED_DEVICE", mBluetoothDevice.getAddress());
        });
        mBluetoothDeviceDialog.show();
    }


    private void showBloodPressureDataDialog(SparseArray<BloodPressureRecord> record) {
        mBluetoothBloodPressureDataDialog = new BluetoothBloodPressureDataDialog(UserTestResultS02BluetoothConnectionActivity.this, android.R.style.Theme_Translucent_NoTitleBar, closeButtonListener02, record);
        mBluetoothBloodPressureDataDialog.setCancelable(true);
        mBluetoothBloodPressureDataDialog.setCanceledOnTouchOutside(false);
        mBluetoothBloodPressureDataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The save action runs in three stages: a check between checked rows, a database check,
        // then a plain insert that runs only when both checks found nothing.
        mBluetoothBloodPressureDataDialog.setSaveClickListener(() -> {

            boolean isDuplicateDataType = false;
            // Compares each checked row i with each later checked row j, so every pair is tested
            // once; the outer loop stops at size minus 1 because the last row has no later
            // partner.
            for (int i = 0; i < record.size() - 1; i++) {
                if (BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getIsChecked(i)) {
                    for (int j = i + 1; j < record.size(); j++) {
                        if (BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getIsChecked(j)) {
                            // Two rows clash when their formatted times match and their data types
                            // match. For example, rows 0 and 2 both checked, same formatted time,
                            // both type 1, show the alert and save nothing.
                            if (getDateForDB(record.valueAt(i).time).equals(getDateForDB(record.valueAt(j).time))
                                    && BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getNumDataType(i) == BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getNumDataType(j)) {
                                isDuplicateDataType = true;
                                final Dialog dialog = new Dialog(UserTestResultS02BluetoothConnectionActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_default_title_msg_ok);
                                dialog.setCanceledOnTouchOutside(false);
                                ViewGroup group = dialog.findViewById(R.id.dialog_default_title_msg_ok);
                                jobManager.SetFont(group);
                                TextView dialog_title = dialog.findViewById(R.id.tv_dialog_title);
                                dialog_title.setText(getString(R.string.dialog_bluetooth_duplicate_data_type_title));
                                TextView dialog_content = dialog.findViewById(R.id.tv_dialog_msg);
                                dialog_content.setText(getString(R.string.dialog_bluetooth_duplicate_data_type_content));
                                Button dialog_btn_ok = dialog.findViewById(R.id.btn_ok);
                                dialog_btn_ok.setOnClickListener(v -> dialog.dismiss());
                                dialog.show();
                                // Leaves the inner loop after the first clash; the check below
                                // leaves the outer one, so only one alert appears.
                                break;
                            }
                        }
                    }
                    if (isDuplicateDataType) {
                        break;
                    }
                }
            }

            boolean isDuplicateDB = false;
            if (!isDuplicateDataType) {
                for (int i = 0; i < record.size(); i++) {
                    if (BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getIsChecked(i)) {

                        // Asks the database whether a row with this time and data type is already
                        // stored; only the first hit opens the confirm dialog, because
                        // isDuplicateDB is then set.
                        if (dbCommonManager.checkS02DataFromDevice(getDateForDB(record.valueAt(i).time),
                                BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getNumDataType(i)) && !isDuplicateDB) {
                            isDuplicateDB = true;
                            final Dialog dialog = new Dialog(UserTestResultS02BluetoothConnectionActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
                            dialog.setCanceledOnTouchOutside(false);
                            ViewGroup group = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
                            jobManager.SetFont(group);
                            TextView dialog_title = dialog.findViewById(R.id.tv_dialog_title);
                            dialog_title.setText(getString(R.string.dialog_bluetooth_duplicate_data_type_title));
                            TextView dialog_content = dialog.findViewById(R.id.tv_dialog_msg);
                            dialog_content.setText(getString(R.string.dialog_bluetooth_duplicate_db_data_content));
                            Button dialog_btn_ok = dialog.findViewById(R.id.btn_ok);
                            // Confirming saves every checked row, including the ones already in
                            // the database, and then returns resultMessage 0.
                            dialog_btn_ok.setOnClickListener(v -> {
                                for (int i1 = 0; i1 < record.size(); i1++) {
                                    if (BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getIsChecked(i1)) {
                                        dbCommonManager.insertS02ValueFromDevice(getDateForDB(record.valueAt(i1).time),
                                                String.valueOf(record.valueAt(i1).systolic),
                                                String.valueOf(record.valueAt(i1).diastolic),
                                                String.valueOf(record.valueAt(i1).pulseRate),
                                                BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getNumDataType(i1));
                                    }
                                }
                                dialog.dismiss();
                                mBluetoothBloodPressureDataDialog.dismiss();

                                Intent intent = new Intent();
                                intent.putExtra("resultMessage", 0);
                                setResult(RESULT_OK, intent);
                                // This exit calls finish directly, so the receiver, binding and
                                // service restart handled in finishActivity are left to onDestroy.
                                UserTestResultS02BluetoothConnectionActivity.this.finish();
                            });
                            Button dialog_btn_cancel = dialog.findViewById(R.id.btn_cancel);
                            dialog_btn_cancel.setOnClickListener(v -> dialog.dismiss());
                            dialog.show();
                        }
                    }
                }
            }
            // Reached with no duplicates of either kind: each checked row is inserted once, with
            // the numeric fields stored as strings.
            if (!isDuplicateDataType && !isDuplicateDB) {
                for (int i = 0; i < record.size(); i++) {
                    if (BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getIsChecked(i)) {
                        dbCommonManager.insertS02ValueFromDevice(getDateForDB(record.valueAt(i).time),
                                String.valueOf(record.valueAt(i).systolic),
                                String.valueOf(record.valueAt(i).diastolic),
                                String.valueOf(record.valueAt(i).pulseRate),
                                BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.getNumDataType(i));
                    }
                }
                mBluetoothBloodPressureDataDialog.dismiss();

                Intent intent = new Intent();
                intent.putExtra("resultMessage", 0);
                setResult(RESULT_OK, intent);
                // Returns resultMessage 0 to the caller, meaning data was saved.
                finishActivity();
            }
        });

        mBluetoothBloodPressureDataDialog.show();
    }

    //<editor-fold desc="ServiceConnection">
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binding is held only to keep the service alive; the service object is fetched
            // but not stored.
            @SuppressWarnings("unused") BloodPressureBleService myBleService = ((BloodPressureBleService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    //</editor-fold>

    //<editor-fold desc="BLE Update">
    private final BroadcastReceiver mBleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String data = intent.getStringExtra("com.rensavik.android.standard.ble.BLE_EXTRA_DATA");

            // requireNonNull throws if a broadcast arrives with no action.
            switch (Objects.requireNonNull(action)) {
                case "com.rensavik.android.standard.ble.BLE_BOND_NONE":
                    Toast.makeText(UserTestResultS02BluetoothConnectionActivity.this, R.string.toast_bluetooth_device_bond_none, Toast.LENGTH_SHORT).show();
                    // A lost bond clears the stored S02 device list and turns auto-download off
                    // before leaving, so teardown does not restart the service.
                    dbCommonManager.deleteBluetoothDeviceList("S02");
                    SharedPrefUtil.setBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD", false);
                    finishActivity();
                    break;
                case "com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_NOT_SUPPORTED":
                    Toast.makeText(UserTestResultS02BluetoothConnectionActivity.this, getString(R.string.caption_bluetooth_error_not_supported), Toast.LENGTH_SHORT).show();
                    break;
                case "com.rensavik.android.standard.ble.INTENT_STOP_SCAN":
                    stopScan();
                    break;
                // Stores the reported name for the S02 device entry, then falls through into the
                // serial-number case.
                case "com.rensavik.android.standard.ble.INTENT_BLE_DEVICE_NAME":
                    dbCommonManager.updateBluetoothDeviceName(data, "S02");
                    //noinspection fallthrough
                case "com.rensavik.android.standard.ble.INTENT_BLE_SERIAL_NUMBER":
                    SharedPrefUtil.getInt(data);
                    break;
                case "com.rensavik.android.standard.ble.INTENT_BLE_READ_COMPLETED":
                    // Records are read from the service's static getter, not from the intent; a
                    // null result ends handling silently.
                    SparseArray<BloodPressureRecord> record = BloodPressureBleService.getRecords();
                    if (record == null)
                        return;
                    // mIsDataReceived ensures a repeated read-complete broadcast opens no second
                    // dialog, and turns auto-download on once data has arrived.
                    if (!mIsDataReceived) {
                        mIsDataReceived = true;
                        SharedPrefUtil.setBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD", true);
                        showBloodPressureDataDialog(record);
                    }
                    break;
                case "com.rensavik.android.standard.ble.INTENT_BLE_TIMESYNC_RESULT":

                    runOnUiThread(() -> {
                        long now = System.currentTimeMillis();
                        Date date = new Date(now); //Date 지정
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); //데이터 패턴 지정
                        String strDate = sdfDate.format(date);
                    });
                    break;
                case "com.rensavik.android.standard.ble.BLE_ERROR":
                    // Shows the error text carried in the extra, as sent by the service.
                    Toast.makeText(UserTestResultS02BluetoothConnectionActivity.this, data, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="LeScanCallback">
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Legacy scan results arrive off the UI thread, so the dialog update is posted with
            // runOnUiThread; no advertising data check is made on this path.
            runOnUiThread(() -> mBluetoothDeviceDialog.addDevice(device));
        }
    };
    //</editor-fold>

    //<editor-fold desc="Listener">
    private final View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing the search dialog also stops the scan, so no further results are added to
            // it.
            stopScan();
            mBluetoothDeviceDialog.dismiss();
        }
    };
    private final View.OnClickListener closeButtonListener02 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing the data dialog without saving still returns resultMessage 1, the same value
            // back gives once data has arrived.
            mBluetoothBloodPressureDataDialog.dismiss();

            Intent intent = new Intent();
            intent.putExtra("resultMessage", 1);
            setResult(RESULT_OK, intent);
            finishActivity();
        }
    };
    //</editor-fold>
}
