/*
 * Runs the settings screen for the active hospital. It wires toggles and rows for screen lock,
 * marketing push consent, push-key upload, test library sync and data import, and reloads the lock
 * and consent state from storage in every onResume. Two database handles are held: a common one
 * opened at construction, and a per-hospital one opened in onCreate from the common one's active
 * database name, so onCreate must run before any handler touches dbManager. Server calls go
 * through WCFAsyncTask with the ID and PW credentials and land in the inner callback classes,
 * which parse the JSON reply and either write it through dbManager or show dialogs. Data import is
 * a two-step chain: the history callback shows the latest export, and its OK button fires the
 * export request, whose callback decodes the payload and replays its tables in a fixed order. The
 * push-key upload is the one request that uses a raw HttpURLConnection on a background thread,
 * returning to the UI thread to show its result.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.CustomTypefaceSpan;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PermissionRequest;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;

public class SiteMenuSettingsActivity extends Activity {

    /**
     * Base address joined with each SERVICE_NAME path below; every request in this class, both the
     * WCFAsyncTask calls and the push-key PUT, starts from it.
     */
    private static final String Server_URL = "https://ws.medportal.example/gateway/";
    /**
     * ID and PW are passed to each WCFAsyncTask call and are joined as "ID:PW" into the Basic
     * Authorization header of the push-key request.
     */
    private static final String ID = "YOUR_API_USER";
    private static final String PW = "YOUR_API_PASSWORD";

    /**
     * Request codes for startActivityForResult. Only RESULT_UNLOCK_PASSWORD is acted on in
     * onActivityResult; results for RESULT_CERTIFICATION reach only the superclass and the reload
     * in onResume.
     */
    private final int RESULT_UNLOCK_PASSWORD = 1;
    private final int RESULT_CERTIFICATION = 2;

    /**
     * Per-hospital database, opened in onCreate and null before it; every click handler and
     * callback reads and writes through it.
     */
    private DBManager dbManager;

    private TextView m_tvtChangePassword;

    private ToggleButton m_tgSetPassword;
    private ToggleButton m_tgPushMarketingAlarm;
    private TextView m_tvMarketingAlarm;

    /**
     * Shared helper from JobManager.getInstance(), used here to apply fonts to each view tree and
     * to read the device's unique key sent to the server.
     */
    private final JobManager jobManager;
    private ApplicationContextProvider globalApplication;

    /**
     * Created anew on each library-sync click and dismissed through this field by the delayed
     * Handler callback.
     */
    private ProgressDialog m_progressBarSyncData;

    /**
     * Today's date in the format from format_date_year_month_day_test_result_selected;
     * LoadSettingsValue sets it on every resume and the marketing toggle stamps it into its
     * consent caption.
     */
    private String strDateFormatToday;

    /**
     * Common database, opened in the constructor; it supplies the active hospital's database name
     * and app code.
     */
    private final DBCommonManager dbCommonManager;

    /**
     * Service paths appended to Server_URL. Their %s slots are filled by String.format: the
     * hospital number for mappings, the unique key for an export, and the app code followed by the
     * unique key for the export history.
     */
    private final String SERVICE_NAME_LIBRARY_TEST_CATEGORY = "api/test-results/categories";
    private final String SERVICE_NAME_LIBRARY_TEST = "api/test-results";
    private final String SERVICE_NAME_MAPPING_CODE = "api/test-results/hospitals/%s/mappings";
    private final String SERVICE_NAME_GET_EXPORT_DATA = "api/hospitals/data-exports/%s";
    private final String SERVICE_NAME_GET_EXPORT_DATA_HISTORY = "api/hospitals/%s/data-exports/%s";
    private final String SERVICE_NAME_UPDATE_FCM = "api/accounts/push";

    private RelativeLayout m_updatefcmkey;

    /**
     * Runs before onCreate, so it relies on ApplicationContextProvider.getAppContext() already
     * returning a context; the common database name is fixed as HWCommon.db.
     */
    public SiteMenuSettingsActivity() {
        jobManager = JobManager.getInstance();
        dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(),
                "HWCommon.db");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sitemenu_settings);

        // Opened once here, from whichever hospital the common database marks active at this
        // moment; every handler below uses this same handle.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(),
                dbCommonManager.getActiveHospitalDBName());

        // The cast requires the application object to be an ApplicationContextProvider; it is used
        // for the paired resume and pause notifications.
        globalApplication = ((ApplicationContextProvider) getApplication());

        ViewGroup viewGroup = findViewById(R.id.sitemenu_settings);
        // Applies the JobManager font to the settings layout. Each dialog below repeats the call
        // on its own view group, because a dialog is a separate view tree.
        jobManager.SetFont(viewGroup);

        TextView tvPushInfo = findViewById(R.id.tv_settings_push_information);
        // The push information caption has a format slot that is filled with the app name.
        tvPushInfo.setText(String.format(getString(R.string.caption_settings_push_contents), getString(R.string.app_name)));

        Button btnBack = findViewById(R.id.btn_back);
        // The back button and the v_btn_back view both close the screen with the left-slide
        // transition, just as onBackPressed does.
        btnBack.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        View vBackButtonEx = findViewById(R.id.v_btn_back);
        vBackButtonEx.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // PUSH marketing setting
        m_tgPushMarketingAlarm = findViewById(R.id.toggle_push_marketing);
        // The listener reads isChecked after the toggle has already flipped, so checked means
        // consent was just given. Both branches store the flag as the string "true" or "false",
        // store a caption stamped with strDateFormatToday, show it, and subscribe or unsubscribe
        // the Firebase topic made of the app code plus "_AD"; app code 7, for example, gives the
        // topic "7_AD".
        m_tgPushMarketingAlarm.setOnClickListener(v -> {
            if (m_tgPushMarketingAlarm.isChecked()) {
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isCheckedMarketingInfo", "true"));
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("strMarketingInfo",
                        String.format(getString(R.string.caption_marketing_receive_consent_with_date), strDateFormatToday)));
                // Reads back the value just stored, so the label matches what LoadSettingsValue
                // will show on the next resume.
                m_tvMarketingAlarm.setText(dbManager.getSharedPreferenceValue(new SharedPreferenceData("strMarketingInfo", "")));
                FirebaseMessaging.getInstance().subscribeToTopic(dbCommonManager.getActiveHospitalAppCode() + "_AD");
            } else {
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isCheckedMarketingInfo", "false"));
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("strMarketingInfo",
                        String.format(getString(R.string.caption_marketing_receive_refusing_with_date), strDateFormatToday)));
                m_tvMarketingAlarm.setText(dbManager.getSharedPreferenceValue(new SharedPreferenceData("strMarketingInfo", "")));
                FirebaseMessaging.getInstance().unsubscribeFromTopic(dbCommonManager.getActiveHospitalAppCode() + "_AD");
            }

        });

        m_updatefcmkey = findViewById(R.id.layout_item_update_fcm_key);
        // The push-key row has three outcomes. While isMobileCertification reads "true" (also the
        // default when unset), a guide dialog leads to account selection instead of an upload.
        // Otherwise the upload runs only when a unique key exists and Firebase returns a token.
        // With neither condition met, the click does nothing.
        m_updatefcmkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true")).equals("true")) {
                    // 모바일 인증 가이드 다이얼로그
                    final Dialog dialogCertification = new Dialog(SiteMenuSettingsActivity.this);
                    dialogCertification.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogCertification.setContentView(R.layout.dialog_guide_certification_result);
                    // Touches outside the dialog do not close it, so the user must pick one of its
                    // two buttons.
                    dialogCertification.setCanceledOnTouchOutside(false);

                    ViewGroup vgDialog = dialogCertification.findViewById(R.id.dialog_guide_certification_result);
                    jobManager.SetFont(vgDialog);

                    Button btnOk = dialogCertification.findViewById(R.id.btn_ok);
                    btnOk.setOnClickListener(v1 -> {
                        dialogCertification.dismiss();
                        Intent intent = new Intent(SiteMenuSettingsActivity.this, UserAccountSelectionActivity.class);
                        intent.putExtra("isExecuteSplash", false);
                        // The result returns under RESULT_CERTIFICATION, which onActivityResult
                        // leaves to the superclass; onResume then reloads the settings.
                        startActivityForResult(intent, RESULT_CERTIFICATION);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    });

                    Button btnCancel = dialogCertification.findViewById(R.id.btn_cancel);
                    // Cancel only closes the dialog; no upload happens on this click.
                    btnCancel.setOnClickListener(v12 -> dialogCertification.dismiss());

                    dialogCertification.show();
                } else if (!jobManager.GetUniqueKey(dbManager).equals("") && FirebaseInstanceId.getInstance().getToken() != null) {

                    //execute asynchronous task with lambda
                    new Thread(() -> {
                        HttpURLConnection conn = null;
                        try {

                            URL urlConnector = new URL(Server_URL + SERVICE_NAME_UPDATE_FCM);
                            conn = (HttpURLConnection) urlConnector.openConnection();

                            if (conn!=null){
                                // Only a 5000 ms connect timeout is set. The request is a PUT that
                                // sends a JSON body and accepts JSON back.
                                conn.setConnectTimeout(5000);
                                conn.setRequestProperty("Accept","application/json");
                                conn.setRequestProperty("Content-type","application/json");
                                // NO_WRAP keeps the Base64 of "ID:PW" on one line, because a line
                                // break inside a header value would break the request.
                                conn.setRequestProperty("Authorization","Basic "
                                        + Base64.encodeToString(String.format("%s:%s", ID, PW).getBytes("UTF-8"), Base64.NO_WRAP));
                                conn.setUseCaches(false);
                                conn.setDoInput(true);
                                conn.setDoOutput(true);
                                conn.setRequestMethod("PUT");

                                // The body carries uniqueKey and appCode from the local databases
                                // and pushKey as the Firebase token, which is read again here
                                // rather than reusing the value checked before the thread started.
                                JSONObject jsonSendData = new JSONObject();
                                try {
                                    jsonSendData.put("uniqueKey", jobManager.GetUniqueKey(dbManager));
                                    jsonSendData.put("appCode", dbCommonManager.getActiveHospitalAppCode());
                                    jsonSendData.put("pushKey", FirebaseInstanceId.getInstance().getToken());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The writer's try-with-resources closes the body stream, so the
                                // request body is complete before getResponseCode is read.
                                OutputStream outputStream = conn.getOutputStream();
                                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"))) {
                                    writer.write(jsonSendData.toString());
                                    writer.flush();
                                }
                                outputStream.close();

                                // Both 200 OK and 201 Created count as success, and any other code
                                // shows the failure message. An exception anywhere in this thread
                                // is only printed, and no dialog appears.
                                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                                    // Dialogs are posted with runOnUiThread because this code runs
                                    // on the background thread and views may be touched only on
                                    // the UI thread.
                                    runOnUiThread(() -> {
                                        final Dialog dialogUser = new Dialog(SiteMenuSettingsActivity.this);
                                        dialogUser.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialogUser.setContentView(R.layout.dialog_default_msg_ok);
                                        dialogUser.setCanceledOnTouchOutside(false);

                                        ViewGroup vgDialog = dialogUser.findViewById(R.id.dialog_default_msg_ok);
                                        jobManager.SetFont(vgDialog);

                                        TextView tvMsg = dialogUser.findViewById(R.id.tv_guide_msg);
                                        tvMsg.setText(getString(R.string.dialog_settings_user_update_fcmkey_fail));

                                        Button okBtn = dialogUser.findViewById(R.id.btn_ok);
                                        okBtn.setOnClickListener(v1 -> {
                                            dialogUser.dismiss();
                                        });
                                        dialogUser.show();
                                    });
                                } else {
                                    runOnUiThread(() -> {
                                        final Dialog dialogUser = new Dialog(SiteMenuSettingsActivity.this);
                                        dialogUser.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialogUser.setContentView(R.layout.dialog_default_msg_ok);
                                        dialogUser.setCanceledOnTouchOutside(false);

                                        ViewGroup vgDialog = dialogUser.findViewById(R.id.dialog_default_msg_ok);
                                        jobManager.SetFont(vgDialog);

                                        TextView tvMsg = dialogUser.findViewById(R.id.tv_guide_msg);
                                        tvMsg.setText(getString(R.string.dialog_settings_user_update_fcmkey));

                                        Button okBtn = dialogUser.findViewById(R.id.btn_ok);
                                        okBtn.setOnClickListener(v1 -> {
                                            dialogUser.dismiss();
                                        });
                                        dialogUser.show();
                                    });
                                }
                                conn.disconnect();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block disconnects on every path, including after an
                            // exception.
                            if (conn != null) conn.disconnect();
                        }
                    }).start();

                }
            }
        });

        // Assigned after the listeners that use it. This is enough, because those listeners run
        // only on later clicks, after onCreate has finished.
        m_tvMarketingAlarm = findViewById(R.id.tv_setting_marketing_date);

        // 비밀번호 변경
        m_tvtChangePassword = findViewById(R.id.tv_changepassword);
        // Opens InputPasswordActivity with ChangeMode true. LoadSettingsValue makes this label
        // unclickable while UseLock is off.
        m_tvtChangePassword.setOnClickListener(v -> {
            Intent i = new Intent(SiteMenuSettingsActivity.this, InputPasswordActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("ChangeMode", true);
            i.putExtras(b);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // 검사항목 라이브러리 업데이트
        RelativeLayout layoutSyncLibrary = findViewById(R.id.layout_item_sync_library);
        // Shows a spinner, starts the three library requests, and after a fixed 2000 ms dismisses
        // the spinner with a completion toast. The requests' callbacks write to the database on
        // their own schedule, independent of that timer.
        layoutSyncLibrary.setOnClickListener(v -> {

            // 업데이트 메시지 처리
            SpannableString ss = new SpannableString(getString(R.string.dialog_settings_sync_library_during_sync));
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
            // Both spans run from index 0 to the message length, so the whole text takes the
            // bundled font and the gray main text color.
            ss.setSpan(new CustomTypefaceSpan("", font), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SiteMenuSettingsActivity.this, R.color.gray_main_text)), 0, ss.length(), 0);

            m_progressBarSyncData = new ProgressDialog(SiteMenuSettingsActivity.this);
            m_progressBarSyncData.setCanceledOnTouchOutside(false);
            m_progressBarSyncData.setMessage(ss);
            m_progressBarSyncData.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_progressBarSyncData.setProgress(0);
            m_progressBarSyncData.setMax(100);
            m_progressBarSyncData.show();


            // 검사항목 라이브러리 업데이트
            SyncLibrary();

            // 업데이트 성공메시지
            new Handler().postDelayed(() -> {
                // Runs on the main looper 2000 ms after the click, whatever state the three
                // requests are in.
                m_progressBarSyncData.dismiss();
                Toast.makeText(SiteMenuSettingsActivity.this, getString(R.string.toast_settings_sync_library_complete), Toast.LENGTH_SHORT).show();
            }, 2000);
        });

        // 잠금설정
        m_tgSetPassword = findViewById(R.id.toggle_setpassword);
        // Turning the toggle on opens SetPasswordActivity. Turning it off first asks for the
        // current password with ChangeMode false, and UseLock is cleared only if that screen
        // returns RESULT_OK. Either way onResume redraws the toggle from the stored UseLock, so a
        // cancelled screen returns it to its previous position.
        m_tgSetPassword.setOnClickListener(v -> {
            if (m_tgSetPassword.isChecked()) {
                Intent i = new Intent(SiteMenuSettingsActivity.this, SetPasswordActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Intent i = new Intent(SiteMenuSettingsActivity.this, InputPasswordActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ChangeMode", false);
                i.putExtras(b);
                startActivityForResult(i, RESULT_UNLOCK_PASSWORD);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // 백업
        RelativeLayout layoutBackup = findViewById(R.id.layout_item_backup_library);
        // The backup and restore rows both show only the not-ready message in a one-button dialog.
        layoutBackup.setOnClickListener(v -> {
            // 준비중입니다 메시지

            final Dialog dialogNotReady = new Dialog(SiteMenuSettingsActivity.this);
            dialogNotReady.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogNotReady.setContentView(R.layout.dialog_default_msg_ok);
            dialogNotReady.setCanceledOnTouchOutside(false);

            ViewGroup vgDialog = dialogNotReady.findViewById(R.id.dialog_default_msg_ok);
            jobManager.SetFont(vgDialog);

            TextView tvMsg = dialogNotReady.findViewById(R.id.tv_guide_msg);
            tvMsg.setText(getString(R.string.dialog_settings_user_certification_message_service_not_ready));

            Button okBtn = dialogNotReady.findViewById(R.id.btn_ok);
            okBtn.setOnClickListener(v12 -> {
                dialogNotReady.dismiss();
            });
            dialogNotReady.show();

        });

        // 복원
        RelativeLayout layoutRestore = findViewById(R.id.layout_item_restore_library);
        layoutRestore.setOnClickListener(v -> {

            // 준비중입니다 메시지

            final Dialog dialogNotReady = new Dialog(SiteMenuSettingsActivity.this);
            dialogNotReady.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogNotReady.setContentView(R.layout.dialog_default_msg_ok);
            dialogNotReady.setCanceledOnTouchOutside(false);

            ViewGroup vgDialog = dialogNotReady.findViewById(R.id.dialog_default_msg_ok);
            jobManager.SetFont(vgDialog);

            TextView tvMsg = dialogNotReady.findViewById(R.id.tv_guide_msg);
            tvMsg.setText(getString(R.string.dialog_settings_user_certification_message_service_not_ready));

            Button okBtn = dialogNotReady.findViewById(R.id.btn_ok);
            okBtn.setOnClickListener(v1 -> {
                dialogNotReady.dismiss();
            });
            dialogNotReady.show();

        });

        // 데이터 이전
        RelativeLayout layoutDataImport = findViewById(R.id.layout_item_data_import);
        layoutDataImport.setOnClickListener(v -> {

            // Data import goes through the same certification check as the push-key row. Once that
            // check is passed, the export history for this device's unique key and the active app
            // code is requested, and WCFCallback6 takes over.
            if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true")).equals("true")) {
                // 모바일 인증 가이드 다이얼로그
                final Dialog dialogCertification = new Dialog(SiteMenuSettingsActivity.this);
                dialogCertification.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogCertification.setContentView(R.layout.dialog_guide_certification_result);
                dialogCertification.setCanceledOnTouchOutside(false);

                ViewGroup vgDialog = dialogCertification.findViewById(R.id.dialog_guide_certification_result);
                jobManager.SetFont(vgDialog);

                Button btnOk = dialogCertification.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(v1 -> {
                    dialogCertification.dismiss();
                    Intent intent = new Intent(SiteMenuSettingsActivity.this, UserAccountSelectionActivity.class);
                    intent.putExtra("isExecuteSplash", false);
                    startActivityForResult(intent, RESULT_CERTIFICATION);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });

                Button btnCancel = dialogCertification.findViewById(R.id.btn_cancel);
                // Cancel only closes the guide dialog; no import request is sent.
                btnCancel.setOnClickListener(v12 -> dialogCertification.dismiss());

                dialogCertification.show();
            } else {
                // 데이터 이전
                getDataExportHistory(jobManager.GetUniqueKey(dbManager), dbCommonManager.getActiveHospitalAppCode());
            }
        });

    }

    /**
     * Handles four request codes in two stages. Granting an account permission leads to a storage
     * permission request: READ_MEDIA_IMAGES on API 33 and later, the two external storage
     * permissions before that. When PermissionRequest returns 0 the method stops there; any other
     * value opens the backup or restore screen at once. Granting a storage code opens the matching
     * screen, and each denial shows a toast naming the permission of the stage that was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_ACCOUNT_BACKUP) {
            // An empty grantResults array counts as a denial, and only the first entry is checked.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (new PermissionRequest.Builder(SiteMenuSettingsActivity.this)
                            .setTitle(getString(R.string.dialog_permission_title))
                            .setMessage(String.format(getString(R.string.dialog_permission_message),
                                    getString(R.string.permission_message_backup_restore),
                                    getString(R.string.permission_storage_title))).create()
                            .requestPermission(Manifest.permission.READ_MEDIA_IMAGES,
                                    Constants.DIALOG_PERMISSION_REQUEST_STORAGE_BACKUP, activity ->
                                            Toast.makeText(SiteMenuSettingsActivity.this,
                                                            String.format(getString(R.string.toast_permission_message),
                                                                    getString(R.string.permission_storage_title)),
                                                            Toast.LENGTH_SHORT)
                                                    .show()) == 0)
                        return;
                } else {
                    if (new PermissionRequest.Builder(SiteMenuSettingsActivity.this)
                            .setTitle(getString(R.string.dialog_permission_title))
                            .setMessage(String.format(getString(R.string.dialog_permission_message),
                                    getString(R.string.permission_message_backup_restore),
                                    getString(R.string.permission_storage_title))).create()
                            .requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Constants.DIALOG_PERMISSION_REQUEST_STORAGE_BACKUP, activity ->
                                            Toast.makeText(SiteMenuSettingsActivity.this,
                                                            String.format(getString(R.string.toast_permission_message),
                                                                    getString(R.string.permission_storage_title)),
                                                            Toast.LENGTH_SHORT)
                                                    .show()) == 0)
                        return;
                }
                Intent intent = new Intent(SiteMenuSettingsActivity.this, GoogleBackupActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else
                Toast.makeText(SiteMenuSettingsActivity.this,
                                String.format(getString(R.string.toast_permission_message),
                                        getString(R.string.permission_account_title)),
                                Toast.LENGTH_SHORT)
                        .show();
        } else if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_STORAGE_BACKUP) {
            // The backup screen opens here when the storage request's result arrives granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // request permission success
                Intent i = new Intent(SiteMenuSettingsActivity.this, GoogleBackupActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Toast.makeText(SiteMenuSettingsActivity.this,
                                String.format(getString(R.string.toast_permission_message),
                                        getString(R.string.permission_storage_title)),
                                Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_ACCOUNT_RESTORE) {
            // Mirrors the backup branch, using the RESTORE request codes and
            // GoogleRestoreActivity.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (new PermissionRequest.Builder(SiteMenuSettingsActivity.this)
                            .setTitle(getString(R.string.dialog_permission_title))
                            .setMessage(String.format(getString(R.string.dialog_permission_message),
                                    getString(R.string.permission_message_backup_restore),
                                    getString(R.string.permission_storage_title))).create()
                            .requestPermission(Manifest.permission.READ_MEDIA_IMAGES,
                                    Constants.DIALOG_PERMISSION_REQUEST_STORAGE_RESTORE, activity ->
                                            Toast.makeText(SiteMenuSettingsActivity.this,
                                                            String.format(getString(R.string.toast_permission_message),
                                                                    getString(R.string.permission_storage_title)),
                                                            Toast.LENGTH_SHORT)
                                                    .show()) == 0)
                        return;
                } else {
                    if (new PermissionRequest.Builder(SiteMenuSettingsActivity.this)
                            .setTitle(getString(R.string.dialog_permission_title))
                            .setMessage(String.format(getString(R.string.dialog_permission_message),
                                    getString(R.string.permission_message_backup_restore),
                                    getString(R.string.permission_storage_title))).create()
                            .requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Constants.DIALOG_PERMISSION_REQUEST_STORAGE_RESTORE, activity ->
                                            Toast.makeText(SiteMenuSettingsActivity.this,
                                                            String.format(getString(R.string.toast_permission_message),
                                                                    getString(R.string.permission_storage_title)),
                                                            Toast.LENGTH_SHORT)
                                                    .show()) == 0)
                        return;
                }
                Intent intent = new Intent(SiteMenuSettingsActivity.this, GoogleRestoreActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else
                Toast.makeText(SiteMenuSettingsActivity.this,
                                String.format(getString(R.string.toast_permission_message),
                                        getString(R.string.permission_account_title)),
                                Toast.LENGTH_SHORT)
                        .show();
        } else if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_STORAGE_RESTORE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // request permission success
                Intent i = new Intent(SiteMenuSettingsActivity.this, GoogleRestoreActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Toast.makeText(SiteMenuSettingsActivity.this,
                                String.format(getString(R.string.toast_permission_message),
                                        getString(R.string.permission_storage_title)),
                                Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Each return to this screen, including from the password, lock and account-selection screens,
     * refreshes the toggles and labels from storage.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // onActivityResumed and onActivityPaused are called as a pair, from onResume and onPause.
        globalApplication.onActivityResumed();

        LoadSettingsValue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    /**
     * Android delivers this before onResume, so the UseLock change made here is already stored
     * when LoadSettingsValue reads it. Any other request code, or a result other than OK, leaves
     * the lock setting untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_UNLOCK_PASSWORD && resultCode == Activity.RESULT_OK) {
            dbManager.SetSettingsValue("UseLock", false);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Reads the first row of the settings cursor and the stored marketing values into the widgets.
     * Each call also recomputes strDateFormatToday from the current clock, and that value is what
     * the marketing toggle stamps into its caption.
     */
    private void LoadSettingsValue() {

        Cursor cursor = dbManager.GetSettingsValue();

        SimpleDateFormat dateFormat = new SimpleDateFormat(this.getString(R.string.format_date_year_month_day_test_result_selected), Locale.getDefault());
        Date date = new Date();
        strDateFormatToday = dateFormat.format(date);

        cursor.moveToFirst();

        // UseLock is compared as the string "1". Any other value, such as "0", means no lock,
        // which grays out the change-password label and makes it unclickable.
        if (cursor.getString(cursor.getColumnIndex("UseLock")).equals("1")) {
            m_tgSetPassword.setChecked(true);
            m_tvtChangePassword.setTextColor(Color.parseColor("#445860"));
            m_tvtChangePassword.setClickable(true);
        } else {
            m_tgSetPassword.setChecked(false);
            m_tvtChangePassword.setTextColor(Color.parseColor("#ABB9C0"));
            m_tvtChangePassword.setClickable(false);
        }

        // marketing consent, default false
        if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isCheckedMarketingInfo", "false")).equals("true")) {
            m_tgPushMarketingAlarm.setChecked(true);
        } else {
            m_tgPushMarketingAlarm.setChecked(false);
        }

        // Shows the caption stored by the last toggle click, with "" passed as the default.
        m_tvMarketingAlarm.setText(dbManager.getSharedPreferenceValue(new SharedPreferenceData("strMarketingInfo", "")));

        if (!cursor.isClosed())
            cursor.close();
    }

    // 검사항목 라이브러리 업데이트
    private void SyncLibrary() {
        // First Library TestCategory
        WCFAsyncTask wcf2 = new WCFAsyncTask(new WCFCallback2());
        // Starts three independent requests back to back, each with its own callback, and does not
        // wait for any of them. String.format with no arguments leaves these slot-free paths
        // unchanged.
        String serviceName = String.format(SERVICE_NAME_LIBRARY_TEST_CATEGORY);
        wcf2.execute(Server_URL + serviceName, ID, PW);

        // Second Library Test
        WCFAsyncTask wcf3 = new WCFAsyncTask(new WCFCallback3());
        serviceName = String.format(SERVICE_NAME_LIBRARY_TEST);
        wcf3.execute(Server_URL + serviceName, ID, PW);

        // Third Library Test Mapping Code
        String strHospitalNo = dbManager.getHospitalNo();
        WCFAsyncTask wcf5 = new WCFAsyncTask(new WCFCallback5());
        serviceName = String.format(SERVICE_NAME_MAPPING_CODE, strHospitalNo);
        wcf5.execute(Server_URL + serviceName, ID, PW);
    }

    /**
     * First step of data import. With app code 12 and unique key abc, the request goes to
     * Server_URL plus api/hospitals/12/data-exports/abc, and WCFCallback6 handles the reply.
     */
    public void getDataExportHistory(String strUniqueKey, int nAppCode) {
        WCFAsyncTask wcf = new WCFAsyncTask(new WCFCallback6());
        String serviceName = String.format(SERVICE_NAME_GET_EXPORT_DATA_HISTORY, nAppCode, strUniqueKey);
        wcf.execute(Server_URL + serviceName, ID, PW);
    }

    /**
     * Second step of data import, reached from the OK button of the history dialog; WCFCallback7
     * handles the reply.
     */
    public void getDataExportData(String strUniqueKey) {
        WCFAsyncTask wcf = new WCFAsyncTask(new WCFCallback7());
        String serviceName = String.format(SERVICE_NAME_GET_EXPORT_DATA, strUniqueKey);
        wcf.execute(Server_URL + serviceName, ID, PW);
    }

    /**
     * Callbacks 2, 3 and 5 share one shape: unwrap the reply, parse it as a JSON array, and pass
     * it to the matching dbManager insert only when it has at least one element, so an empty array
     * leaves the tables as they are. A reply that fails to parse is printed and ignored.
     */
    protected class WCFCallback2 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String result) {

            try {
                // Drops a quote directly before "[" or "]" and every backslash, turning an escaped
                // array such as [{\"id\":1}] into [{"id":1}].
                result = result.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
                JSONArray jsonArray = new JSONArray(result);

                if (jsonArray.length() > 0)
                    dbManager.insertLibraryTestCategory(jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected class WCFCallback3 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String result) {

            try {
                result = result.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
                JSONArray jsonArray = new JSONArray(result);
                if (jsonArray.length() > 0)
                    dbManager.insertLibraryTest(jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected class WCFCallback5 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String result) {

            try {
                result = result.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
                JSONArray jsonArray = new JSONArray(result);

                if (jsonArray.length() > 0)
                    dbManager.insertLibraryTestMappingCode(jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads exportHistory from the reply object. A missing key throws JSONException, which is
     * printed, and no dialog appears.
     */
    protected class WCFCallback6 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String result) {
            try {
                result = result.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
                JSONObject jsonObjectTemp = new JSONObject(result);
                JSONArray jsonArray = jsonObjectTemp.getJSONArray("exportHistory");

                // Only the first history entry is shown. An empty array takes the else branch,
                // which shows a no-history dialog, and nothing is imported.
                if (jsonArray.length() > 0) {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);

                    String strHospitalName = jsonObject.getString("hospitalName");
                    String strCreationDate = jsonObject.getString("creationDate");
                    String strLimitDate = jsonObject.getString("limitDate");
                    // An isAndroid value of 1 labels the device Android; any other number,
                    // including 0, labels it iOS.
                    int nIsAndroid = jsonObject.getInt("isAndroid");

                    String strMobileOs = "";

                    if (nIsAndroid == 1) strMobileOs = "Android";
                    else strMobileOs = "iOS";

                    // 데이터 이전 내역 다이얼로그
                    final Dialog dialogDataImportHistory = new Dialog(SiteMenuSettingsActivity.this);
                    dialogDataImportHistory.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogDataImportHistory.setContentView(R.layout.dialog_data_import_history);
                    dialogDataImportHistory.setCanceledOnTouchOutside(false);

                    ViewGroup vgDialog = dialogDataImportHistory.findViewById(R.id.dialog_data_import_history);
                    jobManager.SetFont(vgDialog);

                    TextView tvHopitalName = dialogDataImportHistory.findViewById(R.id.tv_data_import_history_hospital);
                    TextView tvCreationDate = dialogDataImportHistory.findViewById(R.id.tv_data_import_history_date);
                    TextView tvLimitDate = dialogDataImportHistory.findViewById(R.id.tv_data_import_history_limit_date);
                    TextView tvMobileOs = dialogDataImportHistory.findViewById(R.id.tv_data_import_history_device);

                    tvHopitalName.setText(strHospitalName);
                    // Both dates go through DataUtil.ConvertFormatHistoryDataDate before display.
                    tvCreationDate.setText(DataUtil.ConvertFormatHistoryDataDate(strCreationDate));
                    tvLimitDate.setText(DataUtil.ConvertFormatHistoryDataDate(strLimitDate));
                    tvMobileOs.setText(strMobileOs);

                    Button btnOk = dialogDataImportHistory.findViewById(R.id.btn_ok);
                    // OK starts the export download for this device's unique key, then closes the
                    // dialog; Cancel ends the import with nothing written.
                    btnOk.setOnClickListener(v1 -> {
                        getDataExportData(jobManager.GetUniqueKey(dbManager));
                        dialogDataImportHistory.dismiss();
                    });

                    Button btnCancel = dialogDataImportHistory.findViewById(R.id.btn_cancel);
                    btnCancel.setOnClickListener(v12 -> dialogDataImportHistory.dismiss());

                    dialogDataImportHistory.show();

                } else {
                    // 데이터 이전 내역 없음 다이얼로그
                    final Dialog dialogDataImportSuccess = new Dialog(SiteMenuSettingsActivity.this);
                    dialogDataImportSuccess.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogDataImportSuccess.setContentView(R.layout.dialog_default_title_msg_ok);
                    dialogDataImportSuccess.setCanceledOnTouchOutside(false);

                    ViewGroup vgDialog = dialogDataImportSuccess.findViewById(R.id.dialog_default_title_msg_ok);
                    jobManager.SetFont(vgDialog);

                    TextView tvTitle = dialogDataImportSuccess.findViewById(R.id.tv_dialog_title);
                    tvTitle.setText(getString(R.string.dialog_data_import_title));
                    TextView tvMsg = dialogDataImportSuccess.findViewById(R.id.tv_dialog_msg);
                    tvMsg.setText(getString(R.string.dialog_data_import_history_empty_content));

                    Button btnOk = dialogDataImportSuccess.findViewById(R.id.btn_ok);
                    btnOk.setOnClickListener(v1 -> dialogDataImportSuccess.dismiss());

                    dialogDataImportSuccess.show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes the export payload, replays it into the hospital database table by table, and then
     * shows a success dialog. Any exception along the way, whether from parsing, a missing field,
     * a short id or a non-numeric flag, jumps to the failure dialog instead.
     */
    protected class WCFCallback7 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String result) {

            try {
                // On top of the unwrapping used by the other callbacks, carriage returns and line
                // feeds, raw or escaped, are stripped from the whole response before parsing. This
                // also covers line breaks inside the Base64 value of exportData.
                result = result.replace("\"[", "[").replace("\"]", "]")
                        .replace("\\r", "").replace("\\n", "")
                        .replace("\\", "").replace("\r", "").replace("\n", "");

                // The escaped sequences are removed before the lone backslashes for a reason: with
                // the order swapped, an escaped line feed in "ab\ncd" would lose only its
                // backslash and leave "abncd".
                JSONObject jsonObjectTemp = new JSONObject(result);
                String strExportData = jsonObjectTemp.getString("exportData");

                // exportData holds Base64 text of a JSON object. It is decoded with Base64.DEFAULT
                // and turned into a string with the platform default charset.
                String strDecodeJsonExportData = new String(Base64.decode(strExportData, Base64.DEFAULT));

                JSONObject jsonObjectExportData = new JSONObject(strDecodeJsonExportData);
                JSONArray jsonArray;

                // The list order is both the replay order and the switch index, from 0 for
                // InfoReceptionM to 7 for InfoCheckUpReport. InfoReceptionH must precede
                // InfoTestResult, and InfoHWMessageFrom must precede InfoHWMessage, because the
                // later tables look up ids that the earlier ones recorded; reordering the list
                // would also send each table to the wrong case.
                List<Object> listTableNames = new ArrayList<>();
                listTableNames.add("InfoReceptionM");
                listTableNames.add("InfoReceptionC");
                listTableNames.add("InfoReceptionH");
                listTableNames.add("InfoTestResult");
                listTableNames.add("InfoDoctor");
                listTableNames.add("InfoHWMessageFrom");
                listTableNames.add("InfoHWMessage");
                listTableNames.add("InfoCheckUpReport");

                // Map exported ids to the ids returned by the local inserts: reception H ids as
                // strings, message sender ids as integers.
                HashMap<String, String> hmReceptionHIds = new HashMap<>();
                HashMap<Integer, Integer> hmMsgFromIds = new HashMap<>();

                for (int i = 0; i < listTableNames.size(); i++) {
                    // A table absent from the payload is skipped; a present table is processed row
                    // by row.
                    if (jsonObjectExportData.has((String) listTableNames.get(i))) {
                        jsonArray = jsonObjectExportData.getJSONArray((String) listTableNames.get(i));

                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(j);

                            switch (i) {
                                // The visit type comes from the character at index 8 of
                                // HWResultId: "_" there marks a checkup, anything else a clinic
                                // visit. An id shorter than nine characters throws, and the import
                                // ends in the failure dialog.
                                case 0:
                                    // InfoReceptionM
                                    dbManager.insertReceptionM(jsonObject.getString("ReceptionMDate"), jsonObject.getString("ReceptionMTime"),
                                            jsonObject.getString("HWResultId"), jsonObject.getString("HospitalName"), jsonObject.getString("DoctorName"),
                                            jsonObject.getString("Memo"), jsonObject.getString("IsFixed"), jsonObject.getString("IsNew"),
                                            jsonObject.getString("HWResultId").subSequence(8, 9).equals("_") ?
                                                    SiteMenuSettingsActivity.this.getString(R.string.caption_checkup)
                                                    : SiteMenuSettingsActivity.this.getString(R.string.caption_clinic),
                                            false, false, dbManager.getUserIdMain());
                                    break;
                                // IsCompleted arrives as a string and goes through
                                // Integer.parseInt; a non-numeric value throws and ends the import
                                // in the failure dialog.
                                case 1:
                                    // InfoReceptionC
                                    dbManager.insertReceptionC(jsonObject.getString("HWCheckUpId"), jsonObject.getString("HospitalNo"),
                                            jsonObject.getString("HospitalName"), jsonObject.getString("HospitalTelNum"),
                                            jsonObject.getString("ReceptionCDate"), jsonObject.getString("ReceptionCTime"),
                                            jsonObject.getString("CheckUpClassName"), Integer.parseInt(jsonObject.getString("IsCompleted")),
                                            jsonObject.getString("Gender"), jsonObject.getString("PatAge"), jsonObject.getString("QType"),
                                            jsonObject.getString("ReceptionStatus"), dbManager.getUserIdMain()
                                    );
                                    break;
                                // Stores the row and maps the exported ReceptionHId to the new
                                // local id, using the same index-8 rule to choose between Checkup
                                // and OutClinic. A repeated exported id overwrites the earlier
                                // mapping.
                                case 2:
                                    // InfoReceptionH
                                    String strReceptionHId = dbManager.insertReceptionH(jsonObject.getString("ReceptionHDate"),
                                            jsonObject.getString("ReceptionHTime"), jsonObject.getString("HWResultId"), jsonObject.getString("HospitalNo"),
                                            jsonObject.getString("HospitalName"), jsonObject.getString("IsFixed"), jsonObject.getString("IsNew"),
                                            dbManager.getUserIdMain(),
                                            jsonObject.getString("HWResultId").subSequence(8, 9).equals("_") ? "Checkup" : "OutClinic");

                                    hmReceptionHIds.put(jsonObject.getString("ReceptionHId"), strReceptionHId);
                                    break;
                                // A result row is written only when its exported ReceptionHId was
                                // mapped by an earlier InfoReceptionH row to a non-empty local id;
                                // all other rows are skipped without notice.
                                case 3:
                                    // InfoTestResult
                                    if (!TextUtils.isEmpty(hmReceptionHIds.get(jsonObject.getString("ReceptionHId")))) {
                                        dbManager.insertTestResult(hmReceptionHIds.get(jsonObject.getString("ReceptionHId")), jsonObject.getString("LibraryCode"),
                                                jsonObject.getString("MappingCode"), jsonObject.getString("EDICode"), jsonObject.getString("TestName"),
                                                jsonObject.getString("ResultData"), jsonObject.getString("Decision"), jsonObject.getString("TestReference"),
                                                jsonObject.getString("Unit"), jsonObject.getString("IsFixed"));
                                    }
                                    break;
                                case 4:
                                    // InfoDoctor
                                    dbManager.insertDoctorInfo(jsonObject.getString("ServerDoctorId"), jsonObject.getString("DoctorName"), jsonObject.getString("AppCode"));
                                    break;
                                // The exported HWMsgFromId is parsed as an int and mapped to the
                                // id returned by insertHWMessageFrom.
                                case 5:
                                    // InfoHWMessageFrom
                                    int nHWMessageFromId = dbManager.insertHWMessageFrom(jsonObject.getString("AppCode"), jsonObject.getString("ServerDoctorId"),
                                            Integer.parseInt(jsonObject.getString("IsPush")));
                                    hmMsgFromIds.put(Integer.parseInt(jsonObject.getString("HWMsgFromId")), nHWMessageFromId);
                                    break;
                                // A message whose HWMsgFromId has no mapping is skipped; a matched
                                // one is stored under the new local sender id and the main user
                                // id.
                                case 6:
                                    // InfoHWMessage

                                    if (hmMsgFromIds.get(Integer.parseInt(jsonObject.getString("HWMsgFromId"))) != null) {
                                        dbManager.insertHWMessage((hmMsgFromIds.get(Integer.parseInt(jsonObject.getString("HWMsgFromId")))), jsonObject.getString("Contents"),
                                                jsonObject.getString("WriteDate"), Integer.parseInt(jsonObject.getString("IsMyMessage")),
                                                jsonObject.getString("CType"), Integer.parseInt(jsonObject.getString("IsNew")), jsonObject.getString("MsgId"),
                                                dbManager.getUserIdMain());
                                    }
                                    break;
                                // Report rows insert nothing; they update the report key and name
                                // of the checkup identified by HWCheckUpId.
                                case 7:
                                    // InfoCheckUpReport
                                    dbManager.updateReportKey(jsonObject.getString("HWCheckUpId"), jsonObject.getString("ReportKey"), jsonObject.getString("ReportName"));
                                    break;
                            }
                        }
                    }
                }

                // 데이터 이전 완료 다이얼로그
                final Dialog dialogDataImportSuccess = new Dialog(SiteMenuSettingsActivity.this);
                // Reached only when every table finished without an exception.
                dialogDataImportSuccess.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogDataImportSuccess.setContentView(R.layout.dialog_default_title_msg_ok);
                dialogDataImportSuccess.setCanceledOnTouchOutside(false);

                ViewGroup vgDialog = dialogDataImportSuccess.findViewById(R.id.dialog_default_title_msg_ok);
                jobManager.SetFont(vgDialog);

                TextView tvTitle = dialogDataImportSuccess.findViewById(R.id.tv_dialog_title);
                tvTitle.setText(getString(R.string.dialog_data_import_title));
                TextView tvMsg = dialogDataImportSuccess.findViewById(R.id.tv_dialog_msg);
                tvMsg.setText(getString(R.string.dialog_data_import_success_content));

                Button btnOk = dialogDataImportSuccess.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(v -> dialogDataImportSuccess.dismiss());

                dialogDataImportSuccess.show();

            } catch (Exception e) {
                e.printStackTrace();

                // 데이터 이전 실패 다이얼로그
                final Dialog dialogDataImportSuccess = new Dialog(SiteMenuSettingsActivity.this);
                // The catch covers every exception type, not just JSONException as in the other
                // callbacks, so a bad number or a short id also lands here.
                dialogDataImportSuccess.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogDataImportSuccess.setContentView(R.layout.dialog_default_title_msg_ok);
                dialogDataImportSuccess.setCanceledOnTouchOutside(false);

                ViewGroup vgDialog = dialogDataImportSuccess.findViewById(R.id.dialog_default_title_msg_ok);
                jobManager.SetFont(vgDialog);

                TextView tvTitle = dialogDataImportSuccess.findViewById(R.id.tv_dialog_title);
                tvTitle.setText(getString(R.string.dialog_data_import_title));
                TextView tvMsg = dialogDataImportSuccess.findViewById(R.id.tv_dialog_msg);
                tvMsg.setText(getString(R.string.dialog_data_import_fail_content));

                Button btnOk = dialogDataImportSuccess.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(v1 -> dialogDataImportSuccess.dismiss());

                dialogDataImportSuccess.show();
            }
        }
    }

}
