/*
 * Runs identity certification for a new account in a WebView and then stores the certified user
 * locally and registers them with the server. onCreate asks the server for the certification page
 * address, and WCFCallback02 loads it. The page calls back through JavaScriptInterface with the
 * person's details or an error. For a main account aged 14 or over, WCFCallback checks the server
 * for an existing record before the local insert. For other main accounts and sub accounts under
 * 14, a child form runs first and onActivityResult finishes the job. Every success path ends in
 * CheckRegistration, which returns RESULT_OK after one second.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.CustomTypefaceSpan;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PostWCFAsyncTask;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;
import rensavik.mobile.hospital.library.googleservice.FCMRegistrationToServer;

@SuppressWarnings("unused")
public class MobileCertificationActivity extends Activity {

    /* For API */
    private static final String HEALTHWALLET_URL = "https://ws.service.example/api-root/";
    private static final String HEALTHWALLET_ID = "YOUR_API_USER";
    private static final String HEALTHWALLET_PW = "YOUR_API_PASSWORD";
    /**
     * The %s is filled with a JSON request body, giving a path such as api/accounts/check followed
     * directly by the JSON text.
     */
    private static final String SERVICE_NAME = "api/accounts/check%s";
    /**
     * Endpoint whose JSON reply carries the "url" field of the certification page loaded in the
     * WebView.
     */
    private static final String SERVICE_NAME_GET_CERTIFICATION_MOBILE = "api/hospitals/url/" + "CP_AND";
    /**
     * Request code used by setUserInfo when starting the child form and matched in
     * onActivityResult; any other request code is ignored there.
     */
    private final int RESULT_INPUT_USER_INFO = 2;
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened when the instance is created, before onCreate; it supplies the active hospital's
     * database name and app code.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private ApplicationContextProvider globalApplication;
    /**
     * Per-hospital database opened in onCreate; it holds user rows and shared preference values.
     */
    private DBManager dbManager;

    /**
     * Taken from the "isOver14" extra, false when absent; it chooses between direct registration
     * and the child form.
     */
    private Boolean isOver14;
    /**
     * Taken from the "IsMainAccount" extra, defaulting to 1. Other methods re-read the same extra
     * rather than this field.
     */
    private Integer isMainAccount;

    /* For Handler */
    private Handler mHandler;
    private ProgressDialog mProgressDialog;
    /**
     * Set in closeActivity's under-14 branches from the certified adult and read later in
     * onActivityResult, so they must be set before the child form returns.
     */
    private String parentUserName, parentUserCI, parentUserDI, legRepUniqueKey;

    private WebView HWWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the WebView bridge, then requests the page address; the WebView stays empty until
        // WCFCallback02 receives the reply.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mobile_certification);

        // Database Open
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        /* UI */
        globalApplication = (ApplicationContextProvider) this.getApplication();
        ViewGroup rootView = findViewById(R.id.activity_mobile_certification);
        jobManager.SetFont(rootView);

        isOver14 = this.getIntent().getBooleanExtra("isOver14", false);
        isMainAccount = this.getIntent().getIntExtra("IsMainAccount", 1);

        HWWebView = findViewById(R.id.wv_kmc);
        Button button_back = findViewById(R.id.btn_back);
        // Both the button and its surrounding view close the screen without setting a result.
        button_back.setOnClickListener(v -> finish());

        View view_back = findViewById(R.id.v_btn_back);
        view_back.setOnClickListener(v -> finish());

        // JavaScript must be on for the page to call the object that is exposed to it as
        // window.Healthwallet.
        HWWebView.getSettings().setJavaScriptEnabled(true);
        HWWebView.addJavascriptInterface(new JavaScriptInterface(this), "Healthwallet");

        HWWebView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        HWWebView.setWebViewClient(new WebViewClient());

        // Lays the page out at its own viewport width and zooms out so the whole width fits on
        // screen.
        HWWebView.getSettings().setLoadWithOverviewMode(true);
        HWWebView.getSettings().setUseWideViewPort(true);

        WCFAsyncTask AT = new WCFAsyncTask(new WCFCallback02());
        AT.execute(HEALTHWALLET_URL + SERVICE_NAME_GET_CERTIFICATION_MOBILE, HEALTHWALLET_ID, HEALTHWALLET_PW);
    }

    @Override
    protected void onResume() {
        // Forwards the lifecycle change to the application object.
        super.onResume();
        globalApplication.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and only leaves the activity when there is no page
        // to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && HWWebView.canGoBack()) {
            HWWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receives the child's details from the under-14 form and registers the child with the
        // parent's certification data.
        super.onActivityResult(requestCode, resultCode, data);
        String userName, userBirthDate, userGender, userPhoneNumber;
        String string;
        switch (requestCode) {
            case RESULT_INPUT_USER_INFO:
                if (resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    userName = Objects.requireNonNull(b).getString("userName");
                    userBirthDate = b.getString("userBirthDate");
                    userGender = b.getString("userGender");
                    userPhoneNumber = b.getString("userPhoneNumber");
                    string = b.getString("userParentPhoneNumber");

                    // For a sub account, the child is checked only against local rows; the server
                    // check below is skipped.
                    if (this.getIntent().getIntExtra("IsMainAccount", 1) != 1) {
                        boolean isUserExist = false;
                        Cursor mCursor = dbManager.GetUserInformation();
                        // On an empty cursor moveToFirst leaves it after the last row, so the loop
                        // does not run and no duplicate is found.
                        mCursor.moveToFirst();
                        while (!mCursor.isAfterLast()) {
                            String savedName = mCursor.getString(mCursor.getColumnIndex("Name"));
                            String savedBirthDate = mCursor.getString(mCursor.getColumnIndex("BirthDate"));
                            String savedPhoneNumber = mCursor.getString(mCursor.getColumnIndex("PhoneNumber"));
                            // A duplicate needs exact, case-sensitive matches on all three of
                            // name, birth date and phone number.
                            if (savedName.equals(userName) && savedBirthDate.equals(userBirthDate) && savedPhoneNumber.equals(userPhoneNumber)) {
                                isUserExist = true;
                                break;
                            }
                            mCursor.moveToNext();
                        }
                        if (!mCursor.isClosed())
                            mCursor.close();

                        if (isUserExist) {
                            Dialog dialog = new Dialog(this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_default_msg_ok);
                            dialog.setCanceledOnTouchOutside(false);
                            ViewGroup rootView = dialog.findViewById(R.id.dialog_default_msg_ok);
                            jobManager.SetFont(rootView);
                            TextView tv_msg = dialog.findViewById(R.id.tv_guide_msg);
                            tv_msg.setText(getString(R.string.dialog_account_under_14_exist_message));
                            Button btn_ok = dialog.findViewById(R.id.btn_ok);
                            btn_ok.setOnClickListener(view -> {
                                dialog.dismiss();
                                Intent returnIntent = new Intent();
                                setResult(RESULT_CANCELED, returnIntent);
                                finish();
                            });
                            dialog.show();
                            return;
                        }

                        // Stores the child with the parent's CI/DI and the parent's hashed key;
                        // the flag argument is 0 only when the name is empty.
                        dbManager.insertInfoUser(userName, userBirthDate, userPhoneNumber, userGender, parentUserCI, parentUserDI, userName.equals("") ? 0 : 1, 1, this.getIntent().getIntExtra("IsMainAccount", 1), legRepUniqueKey);
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));
                        Dialog dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_certification);
                        dialog.setCanceledOnTouchOutside(false);
                        ViewGroup rootView = dialog.findViewById(R.id.dialog_certification);
                        TextView tv = dialog.findViewById(R.id.dialog_certification_success_message);
                        tv.setText(R.string.dialog_certification_success_message_family);
                        jobManager.SetFont(rootView);
                        Button btn_ok = dialog.findViewById(R.id.btn_ok);
                        btn_ok.setOnClickListener(view -> {
                            dialog.dismiss();
                            // The new row's id is looked up by name after the insert, so the
                            // insert must come first.
                            CheckRegistration(dbManager.getUserIdByName(userName, this.getIntent().getIntExtra("IsMainAccount", 1)), legRepUniqueKey);
                        });
                        dialog.show();
                        return;
                    }

                    // Main-account child: builds the lookup body from a hash of name, birth date
                    // digits 3–8 and phone. With name N, birth date 19900102 and phone
                    // 01012345678, the input is N90010201012345678. Birth dates shorter than 8
                    // characters throw.
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("uniqueKey", DataUtil.MD5Hash(userName + Objects.requireNonNull(userBirthDate).substring(2, 8) + userPhoneNumber));
                        jobj.put("appCode", dbCommonManager.getActiveHospitalAppCode());
                        jobj.put("pushKey", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    string = String.format(SERVICE_NAME, jobj.toString());

                    WCFCallback task = new WCFCallback(userName, userBirthDate, userPhoneNumber, userGender, parentUserCI, parentUserDI, this.getIntent().getIntExtra("IsMainAccount", 1), legRepUniqueKey);
                    // Posts the duplicate check; WCFCallback receives the reply and does the
                    // insert itself.
                    new PostWCFAsyncTask(task).execute(HEALTHWALLET_URL + string, HEALTHWALLET_ID, HEALTHWALLET_PW);
                } else {
                    // When the child form is cancelled, this screen also finishes as cancelled.
                    Intent returnIntent = new Intent();
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
        }
    }

    /* Parent user information */
    private void setUserInfo(String parentPhoneNumber) {
        // Starts the under-14 form, passing the unstripped parent phone number. The extra key here
        // is spelled "isMainAccount", unlike the incoming "IsMainAccount".
        Intent subRegisterActivity = new Intent(this, UserAccountRegisterUnder14Activity.class);
        subRegisterActivity.putExtra("isMainAccount", isMainAccount);
        subRegisterActivity.putExtra("parentPhoneNumber", parentPhoneNumber);
        // NO_HISTORY drops the child form from the back stack as soon as the user leaves it.
        subRegisterActivity.setFlags(subRegisterActivity.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(subRegisterActivity, RESULT_INPUT_USER_INFO);
    }

    /* Server에 등록요청 */
    private void CheckRegistration(Integer userId, String uniqueKey) {
        // The Handler is bound to the calling thread's looper; the callers are dialog click
        // listeners on the main thread.
        mHandler = new Handler();
        FCMRegistrationToServer task = new FCMRegistrationToServer();
        // Sends the messaging token, user id, main-account flag and key as strings; this does not
        // wait for the task to finish.
        task.execute(FirebaseInstanceId.getInstance().getToken(), String.valueOf(userId), String.valueOf(this.getIntent().getIntExtra("IsMainAccount", 1)), uniqueKey);
        runOnUiThread(() -> {
            final SpannableString spString = new SpannableString(getString(R.string.dialog_certification_user_registration_message));
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
            // Both spans cover the whole message, from 0 to its length, so font and colour apply
            // to all of it.
            spString.setSpan(new CustomTypefaceSpan("", font), 0, spString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_main_text)), 0, spString.length(), 0);
            mProgressDialog = ProgressDialog.show(this, null, spString, true);
            // After 1000 ms the screen finishes with RESULT_OK, but only if the progress dialog is
            // still showing; if it was already dismissed, no result is set here.
            mHandler.postDelayed(() -> {
                try {
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 1000);
        });
    }

    class JavaScriptInterface {

        /**
         * Stored but not read; the methods use the enclosing activity instead.
         */
        final Context mContext;

        JavaScriptInterface(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void closeActivity(String name, String birthDate, String gender, String kmc_di, String kmc_ci, String phoneNumber) {
            String userName = name;
            String userBirthDate = birthDate;
            String userGender = gender;
            // Dashes are removed for matching and hashing, so 010-1234-5678 becomes 01012345678.
            String userPhoneNumber = phoneNumber.replace("-", "");
            String string;
            if (MobileCertificationActivity.this.getIntent().getIntExtra("IsMainAccount", 1) == 1) {
                if (isOver14) {
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("uniqueKey", DataUtil.MD5Hash(userName + userBirthDate.substring(2, 8) + userPhoneNumber));
                        jobj.put("appCode", dbCommonManager.getActiveHospitalAppCode());
                        jobj.put("pushKey", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Same body as the child path in onActivityResult, but the hash is built from
                    // the certified adult's own data.
                    string = String.format(SERVICE_NAME, jobj.toString());

                    // Adults carry an empty representative key, and their own CI/DI are stored on
                    // their row.
                    WCFCallback task = new WCFCallback(userName, userBirthDate, userPhoneNumber.replace("-", ""), userGender, kmc_ci, kmc_di, MobileCertificationActivity.this.getIntent().getIntExtra("IsMainAccount", 1), "");
                    new PostWCFAsyncTask(task).execute(HEALTHWALLET_URL + string, HEALTHWALLET_ID, HEALTHWALLET_PW);
                } else {
                    // 만 14세 미만 회원가입 화면 호출
                    parentUserName = name;
                    parentUserCI = kmc_ci;
                    parentUserDI = kmc_di;
                    // The hash of the certified adult becomes the representative key that
                    // onActivityResult attaches to the child's row.
                    legRepUniqueKey = DataUtil.MD5Hash(userName + userBirthDate.substring(2, 8) + userPhoneNumber);
                    setUserInfo(phoneNumber);
                }
            } else {
                if (isOver14) {
                    boolean isUserExist = false;
                    Cursor mCursor = dbManager.GetUserInformation();
                    mCursor.moveToFirst();
                    while (!mCursor.isAfterLast()) {
                        String savedName = mCursor.getString(mCursor.getColumnIndex("Name"));
                        String savedBirthDate = mCursor.getString(mCursor.getColumnIndex("BirthDate"));
                        String savedPhoneNumber = mCursor.getString(mCursor.getColumnIndex("PhoneNumber"));
                        // Same exact three-field match as in onActivityResult; a hit blocks the
                        // insert and cancels the screen.
                        if (savedName.equals(userName) && savedBirthDate.equals(userBirthDate) && savedPhoneNumber.equals(userPhoneNumber)) {
                            isUserExist = true;
                            break;
                        }
                        mCursor.moveToNext();
                    }
                    if (!mCursor.isClosed())
                        mCursor.close();

                    if (isUserExist) {
                        Dialog dialog = new Dialog(MobileCertificationActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_default_msg_ok);
                        dialog.setCanceledOnTouchOutside(false);
                        ViewGroup rootView = dialog.findViewById(R.id.dialog_default_msg_ok);
                        jobManager.SetFont(rootView);
                        TextView tv_msg = dialog.findViewById(R.id.tv_guide_msg);
                        tv_msg.setText(getString(R.string.dialog_account_under_14_exist_message));
                        Button btn_ok = dialog.findViewById(R.id.btn_ok);
                        btn_ok.setOnClickListener(view -> {
                            dialog.dismiss();
                            Intent returnIntent = new Intent();
                            setResult(RESULT_CANCELED, returnIntent);
                            finish();
                        });
                        dialog.show();
                        return;
                    }

                    // The local insert happens before the dialog is posted, so the row exists even
                    // if the success dialog is never confirmed.
                    dbManager.insertInfoUser(userName, userBirthDate, userPhoneNumber.replace("-", ""), userGender, kmc_ci, kmc_di, userName.equals("") ? 0 : 1, 1, MobileCertificationActivity.this.getIntent().getIntExtra("IsMainAccount", 1), "");
                    dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));
                    // Bridge methods run off the main thread, so the dialog is posted to the UI
                    // thread.
                    runOnUiThread(() -> {
                        Dialog dialog = new Dialog(MobileCertificationActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_certification);
                        dialog.setCanceledOnTouchOutside(false);
                        ViewGroup rootView = dialog.findViewById(R.id.dialog_certification);
                        TextView tv = dialog.findViewById(R.id.dialog_certification_success_message);
                        tv.setText(R.string.dialog_certification_success_message_family);
                        jobManager.SetFont(rootView);
                        Button btn_ok = dialog.findViewById(R.id.btn_ok);
                        btn_ok.setOnClickListener(view -> {
                            dialog.dismiss();
                            // Passes an empty key to the server registration because an adult has
                            // no representative.
                            CheckRegistration(dbManager.getUserIdByName(userName, MobileCertificationActivity.this.getIntent().getIntExtra("IsMainAccount", 1)), "");
                        });
                        dialog.show();
                    });
                } else {
                    // 만 14세 미만 회원가입 화면 호출
                    parentUserName = name;
                    parentUserCI = kmc_ci;
                    parentUserDI = kmc_di;
                    legRepUniqueKey = DataUtil.MD5Hash(userName + userBirthDate.substring(2, 8) + userPhoneNumber);
                    setUserInfo(phoneNumber);
                }
            }
        }

        @JavascriptInterface
        public void CertificationError(String information) {
            // Posted to the UI thread because this runs on the WebView's bridge thread.
            runOnUiThread(() -> {
                Dialog dialog = new Dialog(MobileCertificationActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok);
                dialog.setCanceledOnTouchOutside(false);
                ViewGroup rootView = dialog.findViewById(R.id.dialog_default_msg_ok);
                jobManager.SetFont(rootView);
                TextView tv_msg = dialog.findViewById(R.id.tv_guide_msg);
                tv_msg.setText(String.format(getString(R.string.dialog_register_user_invalid_information), information));
                Button btn_ok = dialog.findViewById(R.id.btn_ok);
                btn_ok.setOnClickListener(view -> {
                    dialog.dismiss();
                    Intent returnIntent = new Intent();
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                });
                dialog.show();
            });
        }
    }

    /* WebView API */
    protected class WCFCallback02 implements WCFAsyncTask.OnWCFTaskCompleted {

        @Override
        public void onWCFTaskCompleted(String result) {
            result = result.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
            try {
                JSONObject jobj = new JSONObject(result);
                String url = jobj.getString("url");

                HWWebView.loadUrl(url);
            } catch (JSONException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /* Async post 호출 Task */
    protected class WCFCallback implements PostWCFAsyncTask.OnWCFTaskCompletedPost {
        final String name;
        final String birthDate;
        final String phoneNumber;
        final String gender;
        final String KMC_CI;
        final String KMC_DI;
        final int isMainAccount;
        final String legRepUniqueKey;

        WCFCallback(String name, String birthDate, String phoneNumber, String gender, String KMC_CI, String KMC_DI, int isMainAccount, String legRepUniqueKey) {
            this.name = name;
            this.birthDate = birthDate;
            this.phoneNumber = phoneNumber;
            this.gender = gender;
            this.KMC_CI = KMC_CI;
            this.KMC_DI = KMC_DI;
            this.isMainAccount = isMainAccount;
            this.legRepUniqueKey = legRepUniqueKey;
        }

        @Override
        public void onWCFTaskCompletedPost(String result) {
            try {
                boolean isExist;
                result = result.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
                // Line separators are removed so that a reply such as "true" followed by a newline
                // still compares equal below.
                result = result.replace(Objects.requireNonNull(System.getProperty("line.separator")), "");
                // Only the exact text "true" counts; "True", "1" or an empty reply all take the
                // insert-at-once path.
                isExist = result.equals("true");

                if (isExist) {
                    Dialog dialog = new Dialog(MobileCertificationActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_certification_double);
                    TextView textView = dialog.findViewById(R.id.tv_dialog_certification_double_caution_content);
                    textView.setText(Html.fromHtml(getString(R.string.dialog_certification_double_caution_content)));
                    dialog.setCanceledOnTouchOutside(false);
                    ViewGroup rootView = dialog.findViewById(R.id.dialog_certification_double);
                    jobManager.SetFont(rootView);
                    Button btn_ok = dialog.findViewById(R.id.btn_ok);
                    btn_ok.setOnClickListener(v -> {
                        dialog.dismiss();
                        // After confirmation the row is inserted and the certification flag is
                        // cleared; then the account is registered on the server, as in the path
                        // without a duplicate.
                        dbManager.insertInfoUser(name, birthDate, phoneNumber.replace("-", ""), gender, KMC_CI, KMC_DI, name.equals("") ? 0 : 1, 1, isMainAccount, legRepUniqueKey);
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));
                        CheckRegistration(dbManager.getUserIdByName(name, isMainAccount), legRepUniqueKey);
                    });
                    Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
                    // Declining leaves the local database untouched and ends the screen as
                    // cancelled.
                    btn_cancel.setOnClickListener(v -> {
                        dialog.dismiss();
                        Intent returnIntent = new Intent();
                        setResult(RESULT_CANCELED, returnIntent);
                        finish();
                    });
                    dialog.show();
                } else {
                    // Insert, flag reset and id lookup happen in this order, so that
                    // CheckRegistration can find the new row by name.
                    dbManager.insertInfoUser(name, birthDate, phoneNumber.replace("-", ""), gender, KMC_CI, KMC_DI, name.equals("") ? 0 : 1, 1, isMainAccount, legRepUniqueKey);
                    dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));
                    Dialog dialog = new Dialog(MobileCertificationActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_certification);
                    dialog.setCanceledOnTouchOutside(false);
                    ViewGroup rootView = dialog.findViewById(R.id.dialog_certification);
                    jobManager.SetFont(rootView);
                    Button btn_ok = dialog.findViewById(R.id.btn_ok);
                    btn_ok.setOnClickListener(v -> {
                        dialog.dismiss();
                        CheckRegistration(dbManager.getUserIdByName(name, isMainAccount), legRepUniqueKey);
                    });
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        }
    }
}
