/*
 * Lets the user leave the health wallet: the screen offers back and inquiry buttons and a drop-out
 * button that opens a confirmation dialog. Confirming walks every hospital branch listed in the
 * common database. For each branch with a main user id it sends a delete request, wipes that
 * branch's local main-user data, records marketing refusal in its preferences and unsubscribes
 * from its advertising topic. A completion dialog then returns RESULT_OK to the caller and closes
 * the screen, while resume and pause are reported to the application object.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DeleteWCFAsyncTask;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;

public class DropOutOfHealthWalletActivity extends Activity {
    private final  JobManager jobManager = JobManager.getInstance();
    /**
     * Opened at construction from the application context, so it exists before onCreate; it
     * supplies both the active hospital's database name and the branch list.
     */
    private final  DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(),"HWCommon.db");
    private DBManager dbManager;
    /**
     * Format template where the JSON text is appended straight after "accounts", so a payload
     * {"a":"1"} yields api/accounts{"a":"1"}.
     */
    private final String SERVICE_NAME = "api/accounts%s" ;
    private ApplicationContextProvider globalApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropoutofhealthwallet);

        // Starts on the active hospital's database; DeleteUserInformationInServer later reassigns
        // this field once per branch, leaving it on the last branch iterated.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) this.getApplication();
        final ViewGroup layout = findViewById(R.id.activity_dropoutofhealthwallet);
        jobManager.SetFont(layout);
        Button btnBack = findViewById(R.id.btn_back);
        // Both the back button and the wider v_btn_back view close the screen with the same
        // reverse slide used by onBackPressed.
        btnBack.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        final View btnBackRelativeMain = findViewById(R.id.v_btn_back);
        btnBackRelativeMain.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        Button btnInquiry = findViewById(R.id.btn_inquiry);
        btnInquiry.setOnClickListener(view -> {
            final Intent intent = new Intent(DropOutOfHealthWalletActivity.this, SiteMenuInquiryActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        Button btnDropout = findViewById(R.id.btn_dropout);
        btnDropout.setOnClickListener(view -> {
            final Dialog dialog = new Dialog(DropOutOfHealthWalletActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirm_dropout);
            // Outside touches are ignored; together with the key listener below, only OK or Cancel
            // can close this dialog.
            dialog.setCanceledOnTouchOutside(false);
            ViewGroup dialogLayout = dialog.findViewById(R.id.dialog_confirm_dropout);
            jobManager.SetFont(dialogLayout);
            Button btnOk = dialog.findViewById(R.id.btn_ok);
            // Deletion runs before the completion dialog appears, but the server requests are
            // asynchronous, so the completion message does not wait for any reply.
            btnOk.setOnClickListener(btnOkView -> {
                DeleteUserInformationInServer();
                dialog.dismiss();
                ShowCompleteMsg();
            });
            Button btnCancel = dialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(btnCancelView -> dialog.dismiss());
            // Swallow the back key so the dialog can only be closed with its buttons
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
            dialog.show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onActivityPaused so the application object sees every resume and pause of
        // this screen.
        globalApplication.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // Removes the main account on the server and locally for every hospital branch that has one
    private void DeleteUserInformationInServer(){
        Cursor iteratorCursor = dbCommonManager.getHospitalBranchList();
        JSONObject json = null;
        while (iteratorCursor.moveToNext())
        {
            dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), iteratorCursor.getString(iteratorCursor.getColumnIndex("DBName")));
            // A main user id of 0 marks a branch without an account; such a branch is skipped
            // entirely, with no request, no local change and no unsubscribe.
            if(dbManager.getUserIdMain() != 0) {
                json = new JSONObject();
                try {
                    json.put("uniqueKey", jobManager.GetUniqueKey(dbManager));
                    // AppCode is concatenated onto an empty string, so a null column value would
                    // be sent as the text "null".
                    json.put("appCode", "" + iteratorCursor.getString(iteratorCursor.getColumnIndex("AppCode")));
                    json.put("pushKey", FirebaseInstanceId.getInstance().getToken());
                    // The flag is sent as the string "1", not as a number.
                    json.put("isMainAccount", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String param = String.format(this.SERVICE_NAME, json.toString());
                // The task is started and never awaited; the local wipe below proceeds regardless
                // of what the server answers.
                DeleteWCFAsyncTask asynctask = new DeleteWCFAsyncTask(null);
                asynctask.execute(new String[]{"https://ws.service.example/wallet/" + param, "YOUR_USERNAME", "YOUR_PASSWORD"});
                // Today's date, formatted with the pattern from resources, is inserted into the
                // refusal caption stored below.
                final String strDate = new SimpleDateFormat(getString(R.string.format_date_year_month_day_test_result_selected), Locale.getDefault()).format(new Date());
                dbManager.deleteUserMainData();
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true"));
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isCheckedMarketingInfo", "false"));
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("strMarketingInfo", String.format(getString(R.string.caption_marketing_receive_refusing_with_date), strDate)));
                // The topic name is the branch AppCode plus "_AD", so AppCode H01 unsubscribes
                // from H01_AD.
                FirebaseMessaging.getInstance().unsubscribeFromTopic(iteratorCursor.getString(iteratorCursor.getColumnIndex("AppCode")) + "_AD");
            }
        }
        // The cursor is closed once, after the loop has read all branches forward.
        if (!iteratorCursor.isClosed()) {
            iteratorCursor.close();
        }

    }

    private void ShowCompleteMsg(){
        final Dialog dialog = new Dialog(DropOutOfHealthWalletActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_complete_dropout);
        dialog.setCanceledOnTouchOutside(false);
        final ViewGroup dialogLayout = dialog.findViewById(R.id.dialog_complete_dropout);
        jobManager.SetFont(dialogLayout);
        final Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view -> {
            dialog.dismiss();
            Intent intent = new Intent();
            // RESULT_OK tells the caller that drop-out finished; the intent carries no extras.
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        dialog.show();
    }
}
