/*
 * Shows one family member's stored name, birth date, phone number and gender from the active
 * hospital database, and lets the user delete that member. onCreate opens the hospital database
 * named by the common database, reads the member id from the launching intent and wires the views.
 * onResume reloads the member row on every return to the screen. Delete goes through a
 * confirmation dialog. It then sends an asynchronous delete request built from the member's unique
 * key, the app code and the push token, removes the local row, and closes the screen with a
 * reverse slide.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DeleteWCFAsyncTask;
import rensavik.mobile.hospital.library.common.JobManager;

public class UserAccountFamilyDetailActivity extends Activity {

    private ApplicationContextProvider globalApplication;
    private final JobManager                jobManager          = JobManager.getInstance();
    private DBManager                       dbManager           = null;
    /**
     * Opened when the activity is constructed, so it already exists when onCreate asks it for the
     * active hospital database name.
     */
    private final DBCommonManager           dbCommonManager     = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    private ImageView                       ivUserIcon;
    private TextView                        tvName, tvBirthDate, tvPhoneNumber;

    /**
     * Taken from the "userId" intent extra, falling back to 1 when the extra is absent; every read
     * and delete on this screen uses it.
     */
    private Integer                         userId;

    /**
     * The %s receives the JSON text of the delete request, so the whole object is placed in the
     * path right after "api/accounts".
     */
    private final String                    SERVICE_NAME        = "api/accounts%s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_family_detail);

        // Must be opened before onResume runs setUserAccountInfo and before the delete handler can
        // use it.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        globalApplication = (ApplicationContextProvider) getApplication();
        ViewGroup viewGroup = findViewById(R.id.activity_user_account_family_detail);
        jobManager.SetFont(viewGroup);

        userId = getIntent().getIntExtra("userId", 1);

        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();

        // Reloading here rather than in onCreate means the fields are refilled each time the
        // screen comes back to the foreground.
        setUserAccountInfo();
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

    private void backButtonProcess() {
        finish();
        // Called after finish so this screen leaves with the left-to-right slide, the reverse of
        // how it was opened.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initLayout() {
        ivUserIcon          =   findViewById(R.id.iv_family_account_info_image);

        tvName              =   findViewById(R.id.tv_family_account_info_name);
        tvBirthDate         =   findViewById(R.id.tv_family_account_info_birth_date);
        tvPhoneNumber       =   findViewById(R.id.tv_family_account_info_phone_number);
        TextView guide02    =   findViewById(R.id.tv_family_account_detail_guide_02);
        // Html.fromHtml renders any markup in the string resource instead of showing the tags.
        guide02.setText(Html.fromHtml(getString(R.string.caption_user_account_family_guide_02)));

        RelativeLayout btnBack              = findViewById(R.id.layout_btn_back);
        RelativeLayout btnFamilyAccountDelete  = findViewById(R.id.layout_btn_family_account_delete);

        btnBack.setOnClickListener(
                view -> {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                });

        btnFamilyAccountDelete.setOnClickListener(
                view -> {
                    final Dialog dialog = new Dialog(UserAccountFamilyDetailActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
                    dialog.setCanceledOnTouchOutside(false);
                    ViewGroup viewGroup = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
                    jobManager.SetFont(viewGroup);

                    TextView dialogTitle = dialog.findViewById(R.id.tv_dialog_title);
                    dialogTitle.setText(getString(R.string.dialog_family_account_delete_title));

                    TextView dialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
                    // The member name is read back from tvName, which setUserAccountInfo filled;
                    // if no row was found, the layout's own text is used.
                    dialogMsg.setText(String.format(getString(R.string.dialog_family_account_delete_content), tvName.getText().toString()));

                    Button btnOk = dialog.findViewById(R.id.btn_ok);
                    btnOk.setOnClickListener(
                            view1 -> {
                                // The server request is started asynchronously and the local row
                                // is deleted right after, without waiting for the server's answer.
                                deleteUserInformationInServer();

                                // local database delete
                                dbManager.deleteUserById(userId);

                                dialog.dismiss();
                                // Closing through backButtonProcess returns to the previous screen
                                // with the same animation as the back key.
                                backButtonProcess();
                            });
                    Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                    btnCancel.setOnClickListener(
                            view12 -> dialog.dismiss());
                    dialog.show();
                });
    }

    private void setUserAccountInfo() {
        Cursor cursor = dbManager.getUserInformationById(userId);
        // On an empty cursor the count check below is false, so no view changes and the cursor is
        // only closed.
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            String tempName = cursor.getString(cursor.getColumnIndex("Name"));
            tvName.setText(tempName);

            String tempBirthDate = cursor.getString(cursor.getColumnIndex("BirthDate"));
            // BirthDate must hold at least 8 characters laid out as year, month, day: "20120305"
            // gives "2012", 3 and 5 to the format, and Integer.valueOf drops the leading zeros.
            tvBirthDate.setText(String.format(getString(R.string.format_date_string_int), tempBirthDate.substring(0, 4),
                    Integer.valueOf(tempBirthDate.substring(4, 6)), Integer.valueOf(tempBirthDate.substring(6, 8))));

            String tempPhoneNumber = cursor.getString(cursor.getColumnIndex("PhoneNumber"));
            // Splits into the first 3 characters, the middle, and the last 4: "01012345678"
            // becomes "010-1234-5678" and "0101234567" becomes "010-123-4567"; fewer than 7
            // characters throws.
            tvPhoneNumber.setText(String.format("%s-%s-%s", tempPhoneNumber.substring(0, 3), tempPhoneNumber.substring(3, tempPhoneNumber.length() - 4), tempPhoneNumber.substring(tempPhoneNumber.length() - 4)));

            // Only "M" selects the male icon; any other stored value shows the female icon.
            if(cursor.getString(cursor.getColumnIndex("Gender")).equals("M")) {
                ivUserIcon.setBackgroundResource(R.drawable.icon_side_profile_m);
            } else {
                ivUserIcon.setBackgroundResource(R.drawable.icon_side_profile_f);
            }
        }

        if (!cursor.isClosed()) cursor.close();
    }

    private void deleteUserInformationInServer() {
        JSONObject sendObject = new JSONObject();
        try {
            // The key is looked up with dbManager and userId, and this method is called before the
            // handler deletes the local row.
            sendObject.put("uniqueKey", jobManager.getUniqueKeyById(dbManager, userId));
            sendObject.put("appCode", dbCommonManager.getActiveHospitalAppCode());
            sendObject.put("pushKey", FirebaseInstanceId.getInstance().getToken());
            // Sent as the string "0", while the delete target is a family member chosen on this
            // screen.
            sendObject.put("isMainAccount", "0");
        } catch(JSONException e) {
            // A JSON failure is only printed; the request is still sent with whatever keys were
            // set.
            e.printStackTrace();
        }
        String parameter = String.format(SERVICE_NAME, sendObject.toString());
        DeleteWCFAsyncTask deleteWCFAsyncTask = new DeleteWCFAsyncTask(null);
        // The task receives the full request URL followed by two account strings for the service.
        deleteWCFAsyncTask.execute(new String[] {"https://ws.hospital-app.example/service/" + parameter, "YOUR_SERVER_ID", "YOUR_SERVER_PASSWORD"});
    }
}
