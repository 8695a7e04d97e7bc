/*
 * Lets the user find a BLE glucose meter, connect it through GlucoseBleService, download its
 * readings and save the chosen ones to the local database. onCreate asks for Bluetooth to be
 * turned on, stops any started service instance, binds to it and registers mBleUpdateReceiver. The
 * search button opens a device dialog and starts a scan whose callbacks fill that dialog; picking
 * a device broadcasts its address. The receiver then drives the download: glucose context leads to
 * a count request, the count to a request for all records, and read-completed to a data dialog.
 * Saving checks for duplicates, inserts rows and returns "resultMessage" 0, while closing the data
 * dialog returns 1.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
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
import android.os.Handler;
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
import rensavik.mobile.hospital.library.bluetooth.GattUUID;
import rensavik.mobile.hospital.library.bluetooth.GlucoseBleService;
import rensavik.mobile.hospital.library.bluetooth.GlucoseRecord;
import rensavik.mobile.hospital.library.bluetooth.ScannerServiceParser;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;
import rensavik.mobile.hospital.library.control.BluetoothDeviceSearchDialog;
import rensavik.mobile.hospital.library.control.BluetoothGlucoseDataAdapter;
import rensavik.mobile.hospital.library.control.BluetoothGlucoseDataDialog;

public class UserTestResultS01BluetoothConnectionActivity extends Activity {

    /**
     * Shared singleton, used here only to apply fonts to the root layout and to the popup dialogs'
     * layouts.
     */
    private final JobManager jobManager = JobManager.getInstance();

    /**
     * Replaced by a new instance on each press of the search button; both scan callbacks add
     * devices to whichever instance is current.
     */
    private BluetoothDeviceSearchDialog mBluetoothDeviceDialog;
    private BluetoothGlucoseDataDialog mBluetoothGlucoseDataDialog;

    /**
     * Set in onServiceConnected and cleared on disconnect and teardown; requestAllRecords and
     * requestTotalDataCnt call it directly.
     */
    private GlucoseBleService mGlucoseBleService;
    /**
     * Holds what bindService returned, so unbindService is called only when a binding was made.
     */
    private boolean mIsBindGlucoseBleService = false;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Created once and kept, so stopScan and the flush-and-stop before each new scan act on the
     * same callback the scanner was started with.
     */
    private ScanCallback mScanCallback;

    /**
     * Gate for stopScan, which returns at once while this is false.
     */
    private boolean mIsScanning = false;
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Set the first time a non-empty read completes; it stops later read-completed broadcasts from
     * opening a second data dialog and makes a back press report "resultMessage" 1.
     */
    private boolean mIsDataReceived = false;

    /**
     * Opened when the activity is constructed, on the "HWCommon.db" database; it holds the saved
     * S01 device list and the S01 readings.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    private ApplicationContextProvider globalApplication;

    /**
     * Combined with the BLE feature check in onCreate, so the adapter is only looked up on KitKat
     * or later.
     */
    private static boolean runningOnKitkatOrHigher() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_test_result_s01_bluetooth_connection);

        globalApplication = (ApplicationContextProvider) getApplication();

        final ViewGroup topLayout = findViewById(R.id.activity_user_test_result_s01_bluetooth_connection);
        jobManager.SetFont(topLayout);

        // 백버튼 클릭
        RelativeLayout backButton = findViewById(R.id.layout_btn_back);
        backButton.setOnClickListener(v -> backButtonProcess());

        // 장치검색버튼 클릭
        Button deviceSearchButton = findViewById(R.id.btn_bluetooth_device_search);
        // The dialog is created before the scan starts, so scan results always find a dialog to
        // add devices to.
        deviceSearchButton.setOnClickListener(v -> {
            showDeviceListDialog();
            startScan();
        });

        // BLE 지원 기기
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && runningOnKitkatOrHigher()) {
            // requireNonNull throws at once if the system returns no Bluetooth service, instead of
            // failing later on a null manager.
            mBluetoothManager = (BluetoothManager) Objects.requireNonNull(getSystemService(Context.BLUETOOTH_SERVICE));
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            // BT 가 없거나 꺼져 있으면 활성화 요청
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                // Also taken when the adapter is null; in that case mBluetoothAdapter stays null
                // and startScan never scans.
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BT);
            }
        }

        // Stops any started instance, such as the one started on teardown when auto-download is
        // on, so while this screen is shown the service runs through the binding below.
        stopService(new Intent(this, GlucoseBleService.class));

        // Bound on the application context, so unbindService must also use the application
        // context, as both teardown paths do.
        mIsBindGlucoseBleService = getApplicationContext().bindService(new Intent(this, GlucoseBleService.class), mServiceConnection, 513);

        // From Android O, registration passes RECEIVER_NOT_EXPORTED, so only broadcasts sent from
        // within the app reach the receiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            registerReceiver(mBleUpdateReceiver, makeBleUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(mBleUpdateReceiver, makeBleUpdateIntentFilter());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the screen as in front in both the application and the static service flag, then
        // announces it to the service by a broadcast limited to this package.
        globalApplication.onActivityResumed();

        GlucoseBleService.mIsActivityForeground = true;
        Intent intent = new Intent("com.isens.standard.ble.INTENT_ACTIVITY_RESUME");
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirror of onResume: clears the foreground flag and sends the pause broadcast, also
        // limited to this package.
        globalApplication.onActivityPaused();

        GlucoseBleService.mIsActivityForeground = false;
        Intent intent = new Intent("com.isens.standard.ble.INTENT_ACTIVITY_PAUSE");
        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any scan still running, for example one the device dialog never stopped.
        stopScan();
        // The catch covers a receiver that finishActivity has already unregistered, since
        // unregistering it a second time throws.
        try {
            unregisterReceiver(mBleUpdateReceiver);

            if (mIsBindGlucoseBleService) {
                getApplicationContext().unbindService(mServiceConnection);
            }
            mGlucoseBleService = null;

            // 자동연결
            if (SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD")) {
                // With auto-download on, the service is started again so it keeps running after
                // this screen is gone; from Android O a background start must use
                // startForegroundService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, GlucoseBleService.class));
                }
                else {
                    startService(new Intent(this, GlucoseBleService.class));
                }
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
        // A result is set only after data has arrived; otherwise the caller gets the default
        // canceled result with no extra.
        if (mIsDataReceived) { // 데이터를 받은후 finish() 할 때
            Intent resultIntent = new Intent();
            resultIntent.putExtra("resultMessage", 1);
            setResult(RESULT_OK, resultIntent);

            finishActivity();
        }
        else {
            finishActivity();
        }
    }

    /**
     * Shared exit path: releases the receiver and the binding, restarts the service when
     * auto-download is on, then finishes with a slide-out animation.
     */
    private void finishActivity() {
        try {
            unregisterReceiver(mBleUpdateReceiver);

            if (mIsBindGlucoseBleService) {
                getApplicationContext().unbindService(mServiceConnection);
            }
            mGlucoseBleService = null;
            // 자동연결
            if (SharedPrefUtil.getBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD")) {
                startService(new Intent(this, GlucoseBleService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
        // Applied right after finish so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Lists every action the receiver subscribes to. Actions with no case in the receiver's
     * switch, such as the connect and disconnect notices or this activity's own
     * BLE_CONNECTED_DEVICE broadcast, arrive but change nothing.
     */
    private static IntentFilter makeBleUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.isens.standard.ble.BLE_EXTRA_DATA");
        intentFilter.addAction("com.isens.standard.ble.BLE_CONNECTED_DEVICE");

        intentFilter.addAction("air.SmartLog.android.ble.BLE_BOND_NONE");

        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_DEVICE_CONNECTED");
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_DEVICE_DISCONNECTED");
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_SERVICE_DISCOVERED");

        intentFilter.addAction("air.SmartLog.android.ble.BLE_ERROR");
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_DEVICE_NOT_SUPPORTED");

        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_OPERATE_FAILED");
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_OPERATE_NOT_SUPPORTED");

        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_TIMESYNC_RESULT");

        intentFilter.addAction("air.SmartLog.android.ble.BLE_READ_MANUFACTURER");
        intentFilter.addAction("air.SmartLog.android.ble.BLE_READ_SOFTWARE_REVISION");
        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED");

        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_READ_GREATER_OR_EQUAL");

        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_SOFTWARE_VERSION");

        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_CHAR_GLUCOSE_CONTEXT");

        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_TOTAL_DOWNLOAD_COUNT");

        intentFilter.addAction("air.SmartLog.android.ble.INTENT_BLE_SERIAL_NUMBER");

        intentFilter.addAction("com.isens.standard.ble.INTENT_STOP_SCAN");

        return intentFilter;
    }

    private final BroadcastReceiver mBleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every action is read with the same extra key; the value is null when a sender added
            // none.
            String extra = intent.getStringExtra("com.isens.standard.ble.BLE_EXTRA_DATA");

            // Throws if an intent arrives with no action; the filter above only admits intents
            // that carry one of its actions.
            switch (Objects.requireNonNull(action)) {
                case "air.SmartLog.android.ble.INTENT_BLE_SERIAL_NUMBER":
                    SharedPrefUtil.getInt(extra);  // 시리얼 넘버 정보를 shared preference에서 가져옵니다.

                    break;
                case "air.SmartLog.android.ble.BLE_ERROR":
                    // The sender's extra text is shown to the user as is.
                    Toast.makeText(UserTestResultS01BluetoothConnectionActivity.this, extra, Toast.LENGTH_SHORT).show();
                    break;
                case "air.SmartLog.android.ble.INTENT_BLE_DEVICE_NOT_SUPPORTED":
                    Toast.makeText(UserTestResultS01BluetoothConnectionActivity.this, getString(R.string.caption_bluetooth_error_not_supported), Toast.LENGTH_SHORT).show();
                    break;
                case "air.SmartLog.android.ble.BLE_BOND_NONE":
                    // The pairing is gone: the saved S01 device entries are deleted and
                    // auto-download is turned off, so the teardown in onDestroy does not restart
                    // the service, and the screen closes.
                    Toast.makeText(UserTestResultS01BluetoothConnectionActivity.this, R.string.toast_bluetooth_device_bond_none, Toast.LENGTH_SHORT).show();
                    dbCommonManager.deleteBluetoothDeviceList("S01");
                    SharedPrefUtil.setBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD", false);
                    finish();
                    break;
                case "air.SmartLog.android.ble.INTENT_BLE_TIMESYNC_RESULT":
                    // 시간 동기화 결과
                    runOnUiThread(() -> {
                        Date currentTime = new Date(System.currentTimeMillis());
                        SimpleDateFormat dateFormatForDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String currentDate = dateFormatForDB.format(currentTime);
                    });
                    break;
                case "air.SmartLog.android.ble.INTENT_BLE_CHAR_GLUCOSE_CONTEXT":
                    // First step of the download chain: once the glucose context arrives, ask the
                    // meter for its total record count.
                    requestTotalDataCnt();
                    break;
                case "air.SmartLog.android.ble.INTENT_BLE_TOTAL_DOWNLOAD_COUNT":
                    // Download Event 처리
                    requestAllRecords();
                    break;
                case "air.SmartLog.android.ble.INTENT_BLE_READ_COMPLETED":
                    // 데이터가 더 이상 없을 때의 브로드캐스트
                    SparseArray<GlucoseRecord> records = GlucoseBleService.getRecords();

                    // An empty download opens no dialog and leaves mIsDataReceived false, so a
                    // later non-empty read can still open one.
                    if (records.size() == 0) {
                        return;
                    }

                    if (!mIsDataReceived) {
                        mIsDataReceived = true;
                        // 데이터 받았으면 자동연결 true 로 설정합니다.
                        SharedPrefUtil.setBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD", true);

                        showGlucoseDataDialog(records);
                    }
                    break;
                case "com.isens.standard.ble.INTENT_STOP_SCAN":
                    // Lets the service end the scan, for example once a device is found.
                    stopScan();
                    break;
            }
        }
    };

    /**
     * Keeps mGlucoseBleService in step with the binding; the LocalBinder cast only succeeds for
     * the in-process service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mGlucoseBleService = ((GlucoseBleService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            mGlucoseBleService = null;
        }
    };

    /**
     * Does nothing if a callback already exists. Without fine location permission no callback is
     * made, so startScan returns before setting mIsScanning.
     */
    private void initCallbackLollipop() {
        if (mScanCallback != null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // A result passes only if ScannerServiceParser accepts its advertising bytes.
                    // A missing scan record makes requireNonNull throw; the catch drops that
                    // result, and the dialog is not touched.
                    if (result != null) {
                        try {
                            if (ScannerServiceParser.decodeDeviceAdvData(Objects.requireNonNull(result.getScanRecord()).getBytes())) {
                                BluetoothDevice device = result.getDevice();
                                mBluetoothDeviceDialog.addDevice(device);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
            };
        }
    }

    private void startScan() {
        // Scanning starts only when the adapter exists and is fully on. The scanning flag is still
        // set below when the adapter is not on, so stopScan will then still attempt a stop.
        if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            // 롤리팝 이후부터 BluetoothLeScanner 사용
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (mScanCallback == null) {
                    initCallbackLollipop();
                }
                // Still null means permission is missing; returning here leaves mIsScanning false,
                // so stopScan will not try to stop a scan that never began.
                if (mScanCallback == null) {
                    return;
                }

                // Only advertisers of the Glucose service UUID are reported; low-latency mode with
                // report delay 0 delivers each result as soon as it is seen instead of in batches.
                List<ScanFilter> filter = new ArrayList<>();
                ScanFilter mScanFilter;
                ParcelUuid uuid = new ParcelUuid(GattUUID.Service.GlucoseService.getUuid());
                mScanFilter = new ScanFilter.Builder().setServiceUuid(uuid).build();
                filter.add(mScanFilter);

                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();

                // Flushing and stopping with the same callback first lets a repeated press restart
                // the scan, since starting a callback that is already scanning fails with
                // SCAN_FAILED_ALREADY_STARTED.
                mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallback);
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                mBluetoothAdapter.getBluetoothLeScanner().startScan(filter, settings, mScanCallback);
            }
            else
                mBluetoothAdapter.startLeScan(new UUID[]{GattUUID.Service.GlucoseService.getUuid()}, mLeScanCallback);
        }
        mIsScanning = true;
    }

    private void stopScan() {
        // 스캔 중이 아닐 경우 그대로 반환
        if (mIsScanning == false) {
            return;
        }
        // Stop failures are swallowed, and the flag below is cleared in every case, so the next
        // startScan begins from a clean state.
        try {
            // 롤리팝 이후부터 사용 가능
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(mScanCallback);
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                }
                else
                    Objects.requireNonNull(mBluetoothAdapter).stopLeScan(mLeScanCallback);
            }
            else
                Objects.requireNonNull(mBluetoothAdapter).stopLeScan(mLeScanCallback);
        } catch (Exception ignore) {
        }

        mIsScanning = false;
    }

    /**
     * Used only before Lollipop, where startLeScan already limits results to the Glucose service
     * UUID. Unlike the newer callback there is no advertising check, and the add is posted to the
     * UI thread because the dialog's views must be changed there.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(() -> mBluetoothDeviceDialog.addDevice(device));
        }
    };

    /**
     * Treats times as seconds and multiplies by 1000 to get milliseconds, so times = 60 formats as
     * one minute after the epoch in the default time zone; the pattern comes from the
     * format_db_date string.
     */
    private String getDateForDB(long times) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_db_date), Locale.getDefault());
        return dateFormat.format(times * 1000);
    }

    /**
     * The Handler uses the calling thread's looper, which is the main thread when called from the
     * receiver. If the first request returns false, the posted task sleeps 300 ms on that thread
     * and tries once more, ignoring the second result.
     */
    private void requestAllRecords() {

        Handler readRecordsHandler = new Handler();
        readRecordsHandler.post(() -> {
            if (!mGlucoseBleService.getAllRecords()) {
                try {
                    Thread.sleep(300);
                    mGlucoseBleService.getAllRecords();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same post, sleep and single-retry pattern as requestAllRecords, applied to the total-count
     * request.
     */
    private void requestTotalDataCnt() {
        Handler readRecordsHandler = new Handler();
        readRecordsHandler.post(() -> {
            if (!mGlucoseBleService.getTotalDataCnt()) {
                try {
                    Thread.sleep(300);
                    mGlucoseBleService.getTotalDataCnt();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * extra must be non-null because equals is called on it; an empty string sends the intent with
     * no extra. The broadcast is limited to this package, matching the not-exported receiver.
     */
    private void broadcastUpdate(final String action, String extra) {
        final Intent intent = new Intent(action);
        if (!extra.equals("") ){
            intent.putExtra("com.isens.standard.ble.BLE_EXTRA_DATA", extra);
        }

        intent.setPackage(this.getPackageName());
        sendBroadcast(intent);
    }

    // 장치검색 다이얼로그
    private void showDeviceListDialog() {
        // closeButtonListener stops the scan and dismisses the dialog; back cancels it, but a
        // touch outside does not.
        mBluetoothDeviceDialog = new BluetoothDeviceSearchDialog(this, android.R.style.Theme_Translucent_NoTitleBar, closeButtonListener);
        mBluetoothDeviceDialog.setCancelable(true);
        mBluetoothDeviceDialog.setCanceledOnTouchOutside(false);
        mBluetoothDeviceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Choosing a device closes the list and broadcasts its address for connecting; the scan
        // keeps running until a STOP_SCAN broadcast, the close button or teardown ends it.
        mBluetoothDeviceDialog.setSelectedClickListener(device -> {
            mBluetoothDeviceDialog.dismiss();
            // 블루투스 연결
            broadcastUpdate("com.isens.standard.ble.BLE_CONNECTED_DEVICE", device.getAddress());
        });
        mBluetoothDeviceDialog.show();
    }

    // 혈당 데이터 다이얼로그
    private void showGlucoseDataDialog(SparseArray<GlucoseRecord> array) {
        // closeButtonListener02 closes this dialog, reports "resultMessage" 1 and finishes without
        // saving.
        mBluetoothGlucoseDataDialog = new BluetoothGlucoseDataDialog(this, android.R.style.Theme_Translucent_NoTitleBar, closeButtonListener02, array);
        mBluetoothGlucoseDataDialog.setCancelable(true);
        mBluetoothGlucoseDataDialog.setCanceledOnTouchOutside(false);
        mBluetoothGlucoseDataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Saving runs three phases in order: duplicates among the checked rows, conflicts with
        // rows already stored, then the insert. A hit in either check shows a popup and skips the
        // direct insert at the end.
        mBluetoothGlucoseDataDialog.setSaveClickListener(() -> {
            // 동일 Tag 체크
            boolean isDuplicated = false;
            // Checks each pair i < j, which is why i stops at size - 2. For example, if rows 0 and
            // 2 are both checked, format to the same time string and share a data type, the pair
            // is flagged at i = 0, j = 2. Times are compared as formatted strings, so any two
            // times that format alike count as equal.
            for (int i = 0; i < array.size() - 1; i++) {
                if (BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getIsChecked(i)) {
                    for (int j = i + 1; j < array.size(); j++) {
                        boolean isCurrentItemChecked = BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getIsChecked(j);
                        // time 과 tag 를 체크
                        boolean isCurrentPositionTimeEqual = getDateForDB(array.valueAt(i).time).equals(getDateForDB(array.valueAt(j).time));
                        boolean isTypeEqual = BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getNumDataType(i) == BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getNumDataType(j);
                        // The first duplicate found shows an OK popup and stops both loops;
                        // nothing is saved and the data dialog stays open so the user can change
                        // the selection.
                        if (isCurrentItemChecked && isCurrentPositionTimeEqual && isTypeEqual) {
                            Dialog titleMsgOkDialog = new Dialog(this);
                            titleMsgOkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            titleMsgOkDialog.setContentView(R.layout.dialog_default_title_msg_ok);
                            titleMsgOkDialog.setCanceledOnTouchOutside(false);

                            final ViewGroup topLayout = titleMsgOkDialog.findViewById(R.id.dialog_default_title_msg_ok);
                            jobManager.SetFont(topLayout);

                            // 다이얼로그 타이틀 세팅
                            TextView title = titleMsgOkDialog.findViewById(R.id.tv_dialog_title);
                            title.setText(getString(R.string.dialog_bluetooth_duplicate_data_type_title));
                            // 다이얼로그 메시지 세팅
                            TextView message = titleMsgOkDialog.findViewById(R.id.tv_dialog_msg);
                            message.setText(getString(R.string.dialog_bluetooth_duplicate_data_type_content));

                            // 확인 버튼
                            Button ok_button = titleMsgOkDialog.findViewById(R.id.btn_ok);
                            ok_button.setOnClickListener(v -> titleMsgOkDialog.dismiss());

                            titleMsgOkDialog.show();

                            isDuplicated = true;
                            break;
                        }
                    }
                    if (isDuplicated) {
                        break;
                    }
                }
            }

            // 기존 저장된 값과의 중복 체크
            boolean isS01DataEquals = false;
            if (!isDuplicated) {
                for (int i = 0; i < array.size(); i++) {
                    if (BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getIsChecked(i)) {
                        // Asks the database whether a reading with this formatted time and data
                        // type already exists.
                        boolean needToOverwriteData = dbCommonManager.checkS01DataFromDevice(getDateForDB(array.valueAt(i).time), BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getNumDataType(i));
                        // The flag lets only the first conflict open a confirm popup, although the
                        // loop still checks the remaining rows.
                        if (needToOverwriteData && !isS01DataEquals) {
                            Dialog titleMsgOkCancelDialog = new Dialog(this);
                            titleMsgOkCancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            titleMsgOkCancelDialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
                            titleMsgOkCancelDialog.setCanceledOnTouchOutside(false);

                            final ViewGroup topLayout = titleMsgOkCancelDialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
                            jobManager.SetFont(topLayout);

                            // 다이얼로그 타이틀 세팅
                            TextView title = titleMsgOkCancelDialog.findViewById(R.id.tv_dialog_title);
                            title.setText(getString(R.string.dialog_bluetooth_duplicate_data_type_title));
                            // 다이얼로그 메시지 세팅
                            TextView message = titleMsgOkCancelDialog.findViewById(R.id.tv_dialog_msg);
                            message.setText(getString(R.string.dialog_bluetooth_duplicate_db_data_content));

                            // 확인 버튼
                            Button ok_button = titleMsgOkCancelDialog.findViewById(R.id.btn_ok);
                            ok_button.setOnClickListener(v -> {
                                // Confirming saves every checked row, not just the conflicting
                                // one, then returns "resultMessage" 0 and finishes directly,
                                // leaving release of the service and receiver to onDestroy.
                                for (int j = 0; j < array.size(); j++) {
                                    if (BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getIsChecked(j)) {
                                        // DB 입력
                                        String dateForDB = getDateForDB(array.valueAt(j).time);
                                        String value = String.valueOf(array.valueAt(j).glucoseData);
                                        // Keeps the text before the first '.', so a value printed
                                        // as 123.0 is stored as "123" and 98.6 as "98", cut off
                                        // rather than rounded.
                                        String dataForDB = value.substring(0, value.indexOf('.'));
                                        dbCommonManager.insertS01ValueFromDevice(dateForDB, dataForDB, BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getNumDataType(j));
                                    }
                                }
                                titleMsgOkCancelDialog.dismiss();
                                mBluetoothGlucoseDataDialog.dismiss();

                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("resultMessage", 0);
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            });

                            // 취소 버튼
                            Button cancel_button = titleMsgOkCancelDialog.findViewById(R.id.btn_cancel);
                            // Cancel closes only the popup; the data dialog stays open, so the
                            // user can change the selection and save again.
                            cancel_button.setOnClickListener(v -> titleMsgOkCancelDialog.dismiss());

                            titleMsgOkCancelDialog.show();

                            isS01DataEquals = true;
                        }
                    }
                }
            }

            // Reached only when neither check found anything: every checked row is inserted,
            // "resultMessage" 0 is set and the shared exit path closes the screen.
            if (!isDuplicated && !isS01DataEquals) {
                for (int i = 0; i < array.size(); i++) {
                    if (BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getIsChecked(i)) {
                        // DB 입력
                        String dateForDB = getDateForDB(array.valueAt(i).time);
                        String value = String.valueOf(array.valueAt(i).glucoseData);
                        String dataForDB = value.substring(0, value.indexOf('.'));
                        dbCommonManager.insertS01ValueFromDevice(dateForDB, dataForDB, BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.getNumDataType(i));
                    }
                }
                mBluetoothGlucoseDataDialog.dismiss();

                Intent resultIntent = new Intent();
                resultIntent.putExtra("resultMessage", 0);
                setResult(RESULT_OK, resultIntent);
                finishActivity();
            }
        });
        mBluetoothGlucoseDataDialog.show();
    }

    /**
     * Close button of the device dialog: the scan is stopped before the dialog goes away, so no
     * more results are added to it.
     */
    private final View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopScan();
            mBluetoothDeviceDialog.dismiss();
        }
    };

    /**
     * Close button of the data dialog: nothing is saved, yet "resultMessage" 1 is still returned
     * before the shared exit path closes the screen.
     */
    private final View.OnClickListener closeButtonListener02 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mBluetoothGlucoseDataDialog.dismiss();

            Intent resultIntent = new Intent();
            resultIntent.putExtra("resultMessage", 1);
            setResult(RESULT_OK, resultIntent);
            finishActivity();
        }
    };
}
