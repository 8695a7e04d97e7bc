/*
 * Lists the S01 Bluetooth device stored in the common database and the devices that can be
 * registered, and lets the user remove the stored one or start a new pairing.
 * getRegisterDeviceState stores whether an S01 entry exists in isRegisteredDevice and shows either
 * the registered list or the empty placeholder. onCreate and onResume both run it and rebuild the
 * registered-list adapter from the database, so coming back from the connection screen shows the
 * new state. Tapping a registerable row opens UserTestResultS01BluetoothConnectionActivity for a
 * result, and asks first when a device is already stored; onActivityResult turns the reply into a
 * toast.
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
import rensavik.mobile.hospital.library.control.BluetoothDeviceS01RegisterAdapter;
import rensavik.mobile.hospital.library.control.BluetoothDeviceS01RegisteredAdapter;

public class UserTestResultS01BluetoothListActivity extends Activity
{
    private final JobManager jobManager;
    private final DBCommonManager dbCommonManager;
    /**
     * Records whether an S01 entry exists in the database. getRegisterDeviceState fills it and a
     * disconnect clears it. It decides whether a tap on the registerable list must be confirmed
     * before it replaces the stored device.
     */
    private boolean isRegisteredDevice;
    /**
     * Request code for the connection screen. onActivityResult acts only on replies that carry
     * this code together with RESULT_OK.
     */
    private final int RESULT_DEVICE_CONNECT = 1;

    private ApplicationContextProvider globalApplication;

    private Activity mS01BluetoothListActivity;

    private BluetoothDeviceS01RegisteredAdapter m_glucoseRegisteredAdapter;

    private ListView m_listViewRegisteredDevice;

    private RelativeLayout m_layoutRegisteredDeviceNone;

    /**
     * Runs before the activity has a context attached, so the database is opened through the
     * application-wide context.
     */
    public UserTestResultS01BluetoothListActivity()
    {
        jobManager = JobManager.getInstance();
        dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
        isRegisteredDevice = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            if (requestCode == RESULT_DEVICE_CONNECT)
            {
                // A value of 0 means data arrived, and 0 is also the fallback when the extra is
                // missing. Any other value shows the connect toast instead.
                int result = data.getIntExtra("resultMessage", 0);
                if (result == 0)
                {
                    Toast.makeText(mS01BluetoothListActivity, getString(R.string.toast_bluetooth_device_data_received), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(mS01BluetoothListActivity, getString(R.string.toast_bluetooth_device_connect), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_test_result_s01_bluetooth_list);

        // Cast to the application class so that onResume and onPause can report this screen's
        // visibility to it.
        globalApplication = (ApplicationContextProvider)getApplication();
        mS01BluetoothListActivity = this;

        ViewGroup mLayoutParent = findViewById(R.id.activity_user_test_result_s01_bluetooth_list);
        jobManager.SetFont(mLayoutParent);

        RelativeLayout btnClose = findViewById(R.id.layout_btn_close);

        m_layoutRegisteredDeviceNone = findViewById(R.id.layout_registered_device_list_none);
        m_listViewRegisteredDevice = findViewById(R.id.listView_bluetooth_registered_device);
        ListView listViewRegisterDevice = findViewById(R.id.listView_bluetooth_register_device);

        // The close button and the back key both go through backButtonProcess, so both leave with
        // the same slide-out animation.
        btnClose.setOnClickListener(v -> backButtonProcess());

        // Sets isRegisteredDevice and the list/placeholder visibility before the adapter is
        // attached.
        getRegisterDeviceState();

        m_glucoseRegisteredAdapter = new BluetoothDeviceS01RegisteredAdapter(mS01BluetoothListActivity, dbCommonManager.getBluetoothDeviceInfo("S01"));
        m_listViewRegisteredDevice.setAdapter(m_glucoseRegisteredAdapter);
        // Any tap on a registered row offers to disconnect. The tapped position is not used, since
        // the adapter is built only from S01 entries.
        m_listViewRegisteredDevice.setOnItemClickListener((parent, view, position, id) ->
        {
            Dialog dialog = new Dialog(mS01BluetoothListActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
            // Only the two buttons close the dialog.
            dialog.setCanceledOnTouchOutside(false);

            ViewGroup mLayoutDialog = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
            jobManager.SetFont(mLayoutDialog);

            TextView tvDialogTitle = dialog.findViewById(R.id.tv_dialog_title);
            tvDialogTitle.setText(getString(R.string.dialog_bluetooth_disconnect_title));

            TextView tvDialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
            tvDialogMsg.setText(getString(R.string.dialog_bluetooth_disconnect_content));

            Button btnDialogOk = dialog.findViewById(R.id.btn_ok);
            btnDialogOk.setOnClickListener(v ->
            {
                dialog.dismiss();

                // Disconnecting clears the flag, deletes the stored S01 rows, turns off the
                // auto-download preference and broadcasts a stop request. setPackage limits that
                // broadcast to receivers inside this app.
                isRegisteredDevice = false;
                dbCommonManager.deleteBluetoothDeviceList("S01");

                SharedPrefUtil.setBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD", false);
                Intent stop_service_intent = new Intent("com.isens.standard.ble.INTENT_STOP_BLE_SERVICE_FOREGROUND");
                stop_service_intent.setPackage(getPackageName());
                sendBroadcast(stop_service_intent);

                // Only visibility changes here. The adapter keeps its old rows until onResume
                // rebuilds it from the database.
                m_layoutRegisteredDeviceNone.setVisibility(View.VISIBLE);
                m_listViewRegisteredDevice.setVisibility(View.GONE);

                Toast.makeText(mS01BluetoothListActivity, getString(R.string.toast_bluetooth_device_disconnect), Toast.LENGTH_SHORT).show();
            });

            Button btnDialogCancel = dialog.findViewById(R.id.btn_cancel);
            btnDialogCancel.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
        });

        // 등록할 수 있는 Gluco장치 표시 목록
        listViewRegisterDevice.setAdapter(new BluetoothDeviceS01RegisterAdapter(mS01BluetoothListActivity));
        // The tapped position is not used, so every row opens the same connection screen.
        listViewRegisterDevice.setOnItemClickListener((parent, view, position, id) ->
        {
            // When a device is already stored, the user must confirm replacing it. OK runs the
            // same teardown as a disconnect, then opens the connection screen.
            if (isRegisteredDevice)
            {
                Dialog dialog = new Dialog(mS01BluetoothListActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup mLayoutDialog = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
                jobManager.SetFont(mLayoutDialog);

                TextView tvDialogTitle = dialog.findViewById(R.id.tv_dialog_title);
                tvDialogTitle.setText(getString(R.string.dialog_bluetooth_reconnect_title));

                TextView tvDialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
                tvDialogMsg.setText(getString(R.string.dialog_bluetooth_reconnect_content));

                Button btnDialogOk = dialog.findViewById(R.id.btn_ok);
                btnDialogOk.setOnClickListener(v ->
                {
                    dialog.dismiss();

                    isRegisteredDevice = false;
                    dbCommonManager.deleteBluetoothDeviceList("S01");

                    SharedPrefUtil.setBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD", false);
                    Intent stop_service_intent = new Intent("com.isens.standard.ble.INTENT_STOP_BLE_SERVICE_FOREGROUND");
                    stop_service_intent.setPackage(getPackageName());
                    sendBroadcast(stop_service_intent);

                    m_layoutRegisteredDeviceNone.setVisibility(View.VISIBLE);
                    m_listViewRegisteredDevice.setVisibility(View.GONE);

                    Intent bluetooth_device_connection_intent = new Intent(mS01BluetoothListActivity, UserTestResultS01BluetoothConnectionActivity.class);
                    // The reply returns to onActivityResult under RESULT_DEVICE_CONNECT.
                    // overridePendingTransition directly after the start call sets the slide
                    // animation for this switch.
                    startActivityForResult(bluetooth_device_connection_intent, RESULT_DEVICE_CONNECT);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });

                Button btnDialogCancel = dialog.findViewById(R.id.btn_cancel);
                btnDialogCancel.setOnClickListener(v -> dialog.dismiss());

                dialog.show();
            }
            else
            {
                // No stored device needs removing, so only auto-download is turned off before
                // pairing starts.
                SharedPrefUtil.setBoolean("com.isens.standard.ble.IS_AUTO_DOWNLOAD", false);

                Intent bluetooth_device_connection_intent = new Intent(mS01BluetoothListActivity, UserTestResultS01BluetoothConnectionActivity.class);
                startActivityForResult(bluetooth_device_connection_intent, RESULT_DEVICE_CONNECT);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        globalApplication.onActivityResumed();

        // Re-reads the database on every resume so that a device paired or removed on the
        // connection screen is shown. On first start this repeats what onCreate just did.
        getRegisterDeviceState();

        m_glucoseRegisteredAdapter = new BluetoothDeviceS01RegisteredAdapter(mS01BluetoothListActivity, dbCommonManager.getBluetoothDeviceInfo("S01"));
        m_listViewRegisteredDevice.setAdapter(m_glucoseRegisteredAdapter);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed()
    {
        backButtonProcess();
    }

    private void backButtonProcess()
    {
        // overridePendingTransition must follow finish directly to replace the default exit
        // animation.
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

    /**
     * Asks the database whether any S01 entry is stored and shows either the registered list or
     * the empty placeholder, never both.
     */
    private void getRegisterDeviceState()
    {
        isRegisteredDevice = dbCommonManager.getBluetoothDeviceList("S01");
        if (isRegisteredDevice)
        {
            m_layoutRegisteredDeviceNone.setVisibility(View.GONE);
            m_listViewRegisteredDevice.setVisibility(View.VISIBLE);
        }
        else
        {
            m_layoutRegisteredDeviceNone.setVisibility(View.VISIBLE);
            m_listViewRegisteredDevice.setVisibility(View.GONE);
        }
    }
}
