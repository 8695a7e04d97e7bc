/*
 * Screen that manages the registered S02 Bluetooth device and lists the devices that can be
 * registered. On create and on every resume it asks the common database whether an S02 device
 * exists, shows either the registered list or the "none" layout, and rebuilds the registered
 * adapter. Tapping the registered device offers to disconnect it. Confirming deletes the S02 rows,
 * clears the blood pressure auto-download flag and broadcasts a stop request to the app's own BLE
 * foreground service. Tapping a registerable device opens the connection screen for a result,
 * first asking to replace any existing registration; the result is reported with a toast.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;
import rensavik.mobile.hospital.library.control.BluetoothDeviceS02RegisterAdapter;
import rensavik.mobile.hospital.library.control.BluetoothDeviceS02RegisteredAdapter;

public class UserTestResultS02BluetoothListActivity extends Activity {
    private ApplicationContextProvider globalApplication;

    private Activity mS02BluetoothListActivity;

    private BluetoothDeviceS02RegisteredAdapter m_bloodPressureRegisteredAdapter;
    private ListView m_listViewRegisteredDevice;
    private RelativeLayout m_layoutRegisteredDeviceNone;

    /**
     * Request code for the connection screen; onActivityResult only reacts to results that carry
     * this code.
     */
    private final int RESULT_DEVICE_CONNECT = 1;

    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Evaluated when the activity instance is constructed, before onCreate runs, and shared by the
     * registered adapter and both tap handlers.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    /**
     * Cached copy of whether the database holds an S02 device. getRegisterDeviceState sets it, and
     * both confirm buttons clear it. The registerable-list handler reads it to decide whether to
     * ask before replacing.
     */
    private boolean isRegisteredDevice = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled, so backing out of the connection screen shows no toast.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_DEVICE_CONNECT:
                    int ResultMessage = data.getIntExtra("resultMessage", 0);
                    // A missing extra reads as 0 and selects the "data received" toast; any
                    // non-zero value selects the "connected" toast.
                    if(ResultMessage == 0) {
                        Toast.makeText(mS02BluetoothListActivity, getString(R.string.toast_bluetooth_device_data_received), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(mS02BluetoothListActivity, getString(R.string.toast_bluetooth_device_connect), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_test_result_s02_bluetooth_list);

        globalApplication = (ApplicationContextProvider)getApplication();

        // Kept as the Context for the dialogs, adapters and toasts created inside the lambdas
        // below.
        mS02BluetoothListActivity = UserTestResultS02BluetoothListActivity.this;

        ViewGroup view = findViewById(R.id.activity_user_test_result_s02_bluetooth_list);
        jobManager.SetFont(view);

        RelativeLayout btnClose = findViewById(R.id.layout_btn_close);
        m_layoutRegisteredDeviceNone = findViewById(R.id.layout_registered_device_list_none);
        m_listViewRegisteredDevice = findViewById(R.id.listView_bluetooth_registered_device);
        ListView m_listViewRegisterDevice = findViewById(R.id.listView_bluetooth_register_device);

        btnClose.setOnClickListener(v -> backButtonProcess());

        // Must follow the findViewById calls above, because it sets the visibility of those views.
        getRegisterDeviceState();

        m_bloodPressureRegisteredAdapter = new BluetoothDeviceS02RegisteredAdapter(mS02BluetoothListActivity, dbCommonManager.getBluetoothDeviceInfo("S02"));

        m_listViewRegisteredDevice.setAdapter(m_bloodPressureRegisteredAdapter);
        m_listViewRegisteredDevice.setOnItemClickListener((parent, v, position, id) -> {
            Dialog dlg = new Dialog(mS02BluetoothListActivity);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
            dlg.setCanceledOnTouchOutside(false);

            ViewGroup dlgView = dlg.findViewById(R.id.dialog_default_title_msg_ok_cancel);
            jobManager.SetFont(dlgView);

            TextView title = dlg.findViewById(R.id.tv_dialog_title);
            TextView content = dlg.findViewById(R.id.tv_dialog_msg);

            title.setText(getString(R.string.dialog_bluetooth_disconnect_title));
            content.setText(getString(R.string.dialog_bluetooth_disconnect_content));

            Button btn_ok = dlg.findViewById(R.id.btn_ok);
            // The steps run in this order. The database rows go first. Clearing the auto-download
            // flag stops the boot receiver from starting the blood pressure service at the next
            // boot, and the broadcast stops a service that is already running.
            btn_ok.setOnClickListener(view1 -> {
                dlg.dismiss();
                isRegisteredDevice = false;
                dbCommonManager.deleteBluetoothDeviceList("S02");
                SharedPrefUtil.setBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD", false);
                Intent intent = new Intent("com.rensavik.android.standard.ble.INTENT_STOP_BLE_SERVICE_FOREGROUND");
                // Setting the package limits delivery of the broadcast to receivers in this app.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                // The views are switched here rather than by calling getRegisterDeviceState again.
                // The adapter keeps its old data until the next onResume rebuilds it.
                m_layoutRegisteredDeviceNone.setVisibility(View.VISIBLE);
                m_listViewRegisteredDevice.setVisibility(View.GONE);

                Toast.makeText(mS02BluetoothListActivity, getString(R.string.toast_bluetooth_device_disconnect), Toast.LENGTH_SHORT).show();
            });

            Button btn_cancel = dlg.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(view12 -> dlg.dismiss());

            dlg.show();
        });

        m_listViewRegisterDevice.setAdapter(new BluetoothDeviceS02RegisterAdapter(mS02BluetoothListActivity));
        m_listViewRegisterDevice.setOnItemClickListener((parent, v, position, id) -> {
            // With a device already registered, connecting a new one replaces it. Confirming wipes
            // the old registration exactly as a disconnect does, then opens the connection screen.
            if(isRegisteredDevice) {
                Dialog dlg = new Dialog(mS02BluetoothListActivity);
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
                dlg.setCanceledOnTouchOutside(false);

                ViewGroup dlgView = dlg.findViewById(R.id.dialog_default_title_msg_ok_cancel);
                jobManager.SetFont(dlgView);

                TextView title = dlg.findViewById(R.id.tv_dialog_title);
                TextView content = dlg.findViewById(R.id.tv_dialog_msg);

                title.setText(getString(R.string.dialog_bluetooth_reconnect_title));
                content.setText(getString(R.string.dialog_bluetooth_reconnect_content));

                Button btn_ok = dlg.findViewById(R.id.btn_ok);
                btn_ok.setOnClickListener(view1 -> {
                    dlg.dismiss();
                    isRegisteredDevice = false;
                    dbCommonManager.deleteBluetoothDeviceList("S02");
                    SharedPrefUtil.setBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD", false);
                    Intent intent = new Intent("com.rensavik.android.standard.ble.INTENT_STOP_BLE_SERVICE_FOREGROUND");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    m_layoutRegisteredDeviceNone.setVisibility(View.VISIBLE);
                    m_listViewRegisteredDevice.setVisibility(View.GONE);
                    Intent intent1 = new Intent(mS02BluetoothListActivity, UserTestResultS02BluetoothConnectionActivity.class);
                    startActivityForResult(intent1, RESULT_DEVICE_CONNECT);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });

                Button btn_cancel = dlg.findViewById(R.id.btn_cancel);
                btn_cancel.setOnClickListener(view12 -> dlg.dismiss());

                dlg.show();
            }
            else {
                // With no registration there is nothing to delete. Auto-download is still switched
                // off before the connection screen opens.
                SharedPrefUtil.setBoolean("com.omron.standard.ble.IS_AUTO_DOWNLOAD", false);
                Intent intent = new Intent(mS02BluetoothListActivity, UserTestResultS02BluetoothConnectionActivity.class);
                startActivityForResult(intent, RESULT_DEVICE_CONNECT);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();

        // onResume runs after onCreate and again on return from the connection screen. A device
        // registered there therefore shows up without restarting this screen.
        getRegisterDeviceState();

        m_bloodPressureRegisteredAdapter = new BluetoothDeviceS02RegisteredAdapter(mS02BluetoothListActivity, dbCommonManager.getBluetoothDeviceInfo("S02"));
        m_listViewRegisteredDevice.setAdapter(m_bloodPressureRegisteredAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    /**
     * Shared by the close button and the back key so both leave with the same slide-out animation.
     */
    private void backButtonProcess() {
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

    /**
     * getBluetoothDeviceList returns whether an S02 device is stored; the result drives both the
     * flag and which of the two views is visible.
     */
    private void getRegisterDeviceState() {
        isRegisteredDevice = dbCommonManager.getBluetoothDeviceList("S02");

        if(isRegisteredDevice) {
            m_layoutRegisteredDeviceNone.setVisibility(View.GONE);
            m_listViewRegisteredDevice.setVisibility(View.VISIBLE);
        }
        else {
            m_layoutRegisteredDeviceNone.setVisibility(View.VISIBLE);
            m_listViewRegisteredDevice.setVisibility(View.GONE);
        }
    }
}
