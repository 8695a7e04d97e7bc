/*
 * Runs an identity check in a WebView and turns its outcome into a stored local user plus a push
 * registration with the server. onCreate fetches the check page address (handled by WCFCallback02)
 * and loads it. The page's script then calls closeActivityIpin, which keeps the identity fields
 * and opens either a phone-number screen or an under-14 screen for a result. onActivityResult then
 * does one of two things: for a main account it posts a duplicate check that WCFCallback answers,
 * and for a family account it scans the local user table. Every branch that stores a user ends in
 * CheckRegistration, while cancels and failures finish with RESULT_CANCELED.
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

public class IPINCertificationActivity extends Activity {

    /**
     * Shared singleton used here only to apply the app font to the screen layout and to each
     * dialog layout.
     */
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Initialized when the activity object is built, before onCreate, because onCreate needs it to
     * name the active hospital database and the request paths need its app code.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(),"HWCommon.db");

    /**
     * Opened in onCreate against the active hospital database; every duplicate scan reads it, and
     * every insertInfoUser and getUserIdByName call goes through it.
     */
    private DBManager dbManager;
    /**
     * Assigned only in CheckRegistration; the delayed close task checks it for null and for
     * isShowing before dismissing.
     */
    private ProgressDialog mProgressDialog;
    private Handler mHandler;

    private WebView HWWebView;
    /**
     * Appended to the base address to fetch the JSON object whose "url" field is loaded into the
     * WebView.
     */
    private static final String SERVICE_NAME_GET_CERTIFICATION_IPIN = "api/hospitals/url/IP_AND";
    /**
     * Format template: the %s is replaced with the whole JSON parameter text, so the query travels
     * inside the path, e.g. api/accounts/check{"uniqueKey":"…","appCode":…,"pushKey":""}.
     */
    private static final String SERVICE_NAME = "api/accounts/check%s";
    private ApplicationContextProvider globalApplication;
    /**
     * Read once from the starting intent, false when absent; chooses whether the phone-number
     * screen or the under-14 screen follows the web check.
     */
    private Boolean isOver14;
    /**
     * Read once in onCreate, 1 when absent, and passed only to the under-14 screen; the other
     * branches read the "IsMainAccount" extra again from the intent.
     */
    private Integer isMainAccount;

    /**
     * Identity fields set by closeActivityIpin from the page script; they stay null until that
     * call, and onActivityResult reads them after the child screen returns.
     */
    private String m_strName;
    private String m_strBirthDate;
    private String m_strGender;
    private String m_strDI;
    private String m_strCI;

    /**
     * Request codes that onActivityResult uses to tell the phone-number result (1) from the
     * under-14 info result (2).
     */
    private final int RESULT_REGISTER_PHONENUMBER = 1;
    private final int RESULT_INPUT_USER_INFO = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mobile_certification);

        // Depends on dbCommonManager being ready, which the field initializer guarantees, to pick
        // which hospital database holds the users.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(),dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) this.getApplication();

        ViewGroup layout = findViewById(R.id.activity_mobile_certification);
        jobManager.SetFont(layout);

        // Both extras fall back to defaults: not over 14, and main account (1).
        isOver14 = getIntent().getBooleanExtra("isOver14",false);
        isMainAccount = getIntent().getIntExtra("IsMainAccount",1);

        HWWebView = findViewById(R.id.wv_kmc);
        TextView tvMainTitle = findViewById(R.id.tv_main_title);
        tvMainTitle.setText(getString(R.string.menu_title_ipin_certification));

        final Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        final View vBtnBack = findViewById(R.id.v_btn_back);
        vBtnBack.setOnClickListener(v -> finish());

        // Script must be enabled, or the page cannot call the bridge object registered on the next
        // line.
        HWWebView.getSettings().setJavaScriptEnabled(true);
        // The page script reaches closeActivityIpin through this object under the given name.
        HWWebView.addJavascriptInterface(new JavaScriptInterface(this), "Healthwallet");
        HWWebView.setWebChromeClient(new WebChromeClient());
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to a browser, so the back-key handling below can step through the pages.
        HWWebView.setWebViewClient(new WebViewClient());
        // Overview mode together with a wide viewport fits the page to the screen width.
        HWWebView.getSettings().setLoadWithOverviewMode(true);
        HWWebView.getSettings().setUseWideViewPort(true);

        //IPIN 인증 URL 조회
        WCFAsyncTask _wcfTask = new WCFAsyncTask(new WCFCallback02());
        // Asynchronous request for the check page address; WCFCallback02 receives the response
        // text and either loads the URL or cancels.
        _wcfTask.execute("https://ws.hospital-service.example/app/" + SERVICE_NAME_GET_CERTIFICATION_IPIN, "<BASIC_AUTH_USER>", "<BASIC_AUTH_PASSWORD>");
    }

    class JavaScriptInterface {
        final Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void closeActivityIpin(String m_strName, String m_strBirthDate, String m_strGender, String m_strDI, String m_strCI ) {
            IPINCertificationActivity.this.m_strName = m_strName;
            IPINCertificationActivity.this.m_strBirthDate = m_strBirthDate;
            IPINCertificationActivity.this.m_strGender = m_strGender;
            IPINCertificationActivity.this.m_strDI = m_strDI;
            IPINCertificationActivity.this.m_strCI = m_strCI;

            String nullValue = "";

            // An empty name is treated as a failed or abandoned check: the caller gets
            // RESULT_CANCELED and nothing is stored.
            if(m_strName.equals(nullValue)){
                setResult(RESULT_CANCELED);
                finish();
            }else {
                // Over 14 only a phone number is still needed; otherwise the under-14 screen
                // collects the account details, and both continue in onActivityResult.
                if (isOver14) {
                    // 인증 후 사용자 에게 휴대전화 번호 직접 입력받기
                    InputPhoneNumber();
                } else {
                    // 미성년자 가입 유형 선택 후 등록
                    setUserInfo();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    // 웹뷰에 이전 페이지가 있으면 Back Key로 웹뷰 뒤로가기
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history first and closes the activity only when there is
        // no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && HWWebView.canGoBack()) {
            HWWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Response handler for the account check; it holds the details captured when the request was
     * sent, so the same values can be stored once the server answers.
     */
    protected class WCFCallback implements PostWCFAsyncTask.OnWCFTaskCompletedPost {

        final String name;
        final String birthDate;
        final String phoneNumber;
        final String gender;
        final String KMC_CI;
        final String KMC_DI;
        final int isMainAccount;
        /**
         * Empty for the adult path; on the under-14 path it is the hash built in onActivityResult.
         */
        final String legRepUniqueKey;

        WCFCallback(String name, String birthDate, String phoneNumber, String gender,
                    String KMC_CI, String KMC_DI, int isMainAccount, String legRepUniqueKey) {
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
        public void onWCFTaskCompletedPost(String taskResult) {
            String result;

            try{
                // Removes quotes around brackets, all backslashes and line separators before
                // comparing, so a response such as true followed by a line break still equals
                // "true".
                result = taskResult.replace("\"[", "[")
                        .replace("\"]", "]")
                        .replace("\\", "")
                        .replace(Objects.requireNonNull(System.getProperty("line.separator")), "");

                // A response of exactly "true" shows the caution dialog and stores nothing until
                // OK is pressed; any other response stores the user at once and shows the plain
                // certification dialog.
                if (result.equals("true")){

                    final Dialog dialog = new Dialog(IPINCertificationActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_certification_double);

                    final TextView disease_sub_type_list_msg = dialog.findViewById(R.id.tv_dialog_certification_double_caution_content);
                    disease_sub_type_list_msg.setText(Html.fromHtml(getString(R.string.dialog_certification_double_caution_content)));

                    dialog.setCanceledOnTouchOutside(false);

                    ViewGroup layout = dialog.findViewById(R.id.dialog_certification_double);
                    jobManager.SetFont(layout);

                    // Only this OK path of the caution dialog stores the user and goes on to
                    // registration.
                    dialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                        dialog.dismiss();

                        // Hyphens are removed before storing, e.g. "12-34" becomes "1234"; the
                        // flag argument is 1 for a non-empty name and 0 for an empty one.
                        dbManager.insertInfoUser(name, birthDate, phoneNumber.replace("-", ""), gender, KMC_CI, KMC_DI, name.equals("") ? 0 : 1, 1, isMainAccount, legRepUniqueKey);
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));
                        // The id lookup must come after insertInfoUser, because it finds the row
                        // just written by name and main-account flag.
                        CheckRegistration(dbManager.getUserIdByName(name, isMainAccount), legRepUniqueKey);
                    });

                    // Cancel leaves the database untouched and returns RESULT_CANCELED.
                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
                        dialog.dismiss();

                        final Intent new_Intent = new Intent();

                        setResult(RESULT_CANCELED, new_Intent);
                        finish();
                    });

                    dialog.show();

                }else{

                    // Stored before the dialog appears, so the row already exists when OK triggers
                    // the id lookup.
                    dbManager.insertInfoUser(name, birthDate, phoneNumber.replace("-", ""), gender, KMC_CI, KMC_DI, name.equals("") ? 0 : 1, 1, isMainAccount, legRepUniqueKey);
                    dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));

                    final Dialog dialog = new Dialog(IPINCertificationActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_certification);
                    dialog.setCanceledOnTouchOutside(false);

                    ViewGroup layout = dialog.findViewById(R.id.dialog_certification);
                    jobManager.SetFont(layout);

                    dialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                        dialog.dismiss();

                        CheckRegistration(dbManager.getUserIdByName(name, isMainAccount), legRepUniqueKey);
                    });

                    dialog.show();

                }

            }catch (Exception e){
                // Any failure here, including a null response, is only logged; no dialog is shown
                // and the activity stays open.
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 휴대폰 번호 입력 받기
        if(requestCode == RESULT_REGISTER_PHONENUMBER) {
            if (resultCode == Activity.RESULT_OK) {

                Bundle bundle = data.getExtras();

                // 입력받은 전화번호에서 '-' 제거
                String phoneNumber = Objects.requireNonNull(Objects.requireNonNull(bundle).getString("phoneNumber")).replace("-","");

                // 본인가입
                if (getIntent().getIntExtra("IsMainAccount",1) == 1) {
                    JSONObject json_params = new JSONObject();

                    try {

                        //  UniqueKey : Name + Birthdate + PhoneNumber 를 이용한 MD5 unique hash
                        json_params.put("uniqueKey", DataUtil.MD5Hash(m_strName + m_strBirthDate.substring(2, 8) + phoneNumber));
                        json_params.put("appCode", dbCommonManager.getActiveHospitalAppCode());
                        // The push key is sent empty here; the device token is sent later by
                        // CheckRegistration.
                        json_params.put("pushKey", "");

                    } catch (JSONException e) {
                        // A JSON failure is only logged, and the request still goes out with
                        // whatever fields were already put.
                        e.printStackTrace();
                    }

                    //id 중복 체크
                    String uriString = String.format(SERVICE_NAME, json_params.toString());
                    // The adult path passes an empty representative key, and WCFCallback stores
                    // and registers with it.
                    PostWCFAsyncTask _wcfTask = new PostWCFAsyncTask(new WCFCallback(m_strName, m_strBirthDate, phoneNumber, m_strGender, m_strCI, m_strDI, getIntent().getIntExtra("IsMainAccount",1), ""));
                    _wcfTask.execute("https://ws.hospital-service.example/app/" + uriString, "<BASIC_AUTH_USER>", "<BASIC_AUTH_PASSWORD>");

                } else { // 가족계정 여부 확인

                    // Family accounts skip the server check and scan the local user table for the
                    // same name, birth date and phone.
                    Cursor cursor = dbManager.GetUserInformation();

                    boolean isExist = false; // sqlite 중복 데이터 여부 변수

                    // The scan stops at the first row that matches on all three fields; an empty
                    // table leaves isExist false.
                    for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

                        String name = cursor.getString(cursor.getColumnIndex("Name"));
                        String birthDate = cursor.getString(cursor.getColumnIndex("BirthDate"));
                        String phoneNumberDB = cursor.getString(cursor.getColumnIndex("PhoneNumber"));

                        // Sqlite 중복 데이터 존재하는 경우, 중복 가입 얼럿 공지
                        if (name.equals(m_strName) && birthDate.equals(m_strBirthDate) && phoneNumberDB.equals(phoneNumber)) {
                            isExist = true;
                            break;
                        }
                    }

                    // The cursor is closed before any dialog opens, on both the match and no-match
                    // outcomes.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    // Sqlite 내부 중복 데이터 경우 Alert & 이전 화면으로 이동
                    if (isExist) {

                        // A duplicate shows the existing-account message, and OK returns
                        // RESULT_CANCELED without storing anything.
                        final Dialog dialog = new Dialog(IPINCertificationActivity.this);

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_default_msg_ok);
                        dialog.setCanceledOnTouchOutside(false);

                        ViewGroup layout = dialog.findViewById(R.id.dialog_default_msg_ok);
                        jobManager.SetFont(layout);

                        final TextView ok_msg = dialog.findViewById(R.id.tv_guide_msg);
                        ok_msg.setText(getString(R.string.dialog_account_under_14_exist_message));

                        final Button ok_button = dialog.findViewById(R.id.btn_ok);
                        ok_button.setOnClickListener(v -> {
                            dialog.dismiss();

                            Intent new_intent = new Intent();

                            setResult(RESULT_CANCELED, new_intent);
                            finish();
                        });

                        dialog.show();

                    } else {

                        // sqlite 저장
                        dbManager.insertInfoUser(m_strName, m_strBirthDate, phoneNumber, m_strGender, m_strCI, m_strDI, m_strName.equals("") ? 0 : 1, 1, getIntent().getIntExtra("IsMainAccount", 1), "");
                        // The row above is stored under m_strName, the same name the OK handler
                        // below later looks up.
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));

                        final Dialog dialog = new Dialog(IPINCertificationActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_certification);
                        dialog.setCanceledOnTouchOutside(false);

                        ViewGroup layout = dialog.findViewById(R.id.dialog_certification);

                        final TextView certification_complete_msg = dialog.findViewById(R.id.dialog_certification_success_message);
                        // Replaces the layout's default text with the family-account success
                        // message.
                        certification_complete_msg.setText(R.string.dialog_certification_success_message_family);

                        jobManager.SetFont(layout);

                        dialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                            dialog.dismiss();
                            // Registration uses the id of the row just inserted, found by the
                            // certified name and the main-account extra.
                            CheckRegistration(dbManager.getUserIdByName(m_strName, getIntent().getIntExtra("IsMainAccount", 1)), "");
                        });

                        dialog.show();
                    }
                }
            } else {
                // A canceled or failed phone-number screen cancels this activity as well.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }

            // 미성년자 사용자 정보 입력 결과
        } else if (requestCode == RESULT_INPUT_USER_INFO) {
            // Result of the under-14 screen, which returns the account holder's details and a
            // parent phone number.
            if (resultCode == Activity.RESULT_OK) {

                Bundle bundle = data.getExtras();

                // All five values come from the child screen and replace the web-check fields for
                // the account itself, though CI and DI still come from the check.
                String name = Objects.requireNonNull(bundle).getString("userName");
                String birthDate = bundle.getString("userBirthDate");
                String gender = bundle.getString("userGender");
                String phoneNumber = bundle.getString("userPhoneNumber");
                String parentPhoneNumber = bundle.getString("userParentPhoneNumber");

                // Representative key: MD5 of the web-checked name, birth-date characters 2 to 7
                // and the parent phone, e.g. birth date "20100315" contributes "100315".
                String legRepUniqueKey = DataUtil.MD5Hash(m_strName + m_strBirthDate.substring(2, 8) + parentPhoneNumber);

                // 본인가입
                if (getIntent().getIntExtra("IsMainAccount", 1) == 1) {
                    JSONObject json_params = new JSONObject();

                    try {

                        //  UniqueKey : Name + Birthdate + PhoneNumber 를 이용한 MD5 unique hash
                        json_params.put("uniqueKey", DataUtil.MD5Hash(name + Objects.requireNonNull(birthDate).substring(2, 8) + phoneNumber));
                        json_params.put("appCode", dbCommonManager.getActiveHospitalAppCode());
                        json_params.put("pushKey", "");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //id 중복 체크
                    String uriString = String.format(SERVICE_NAME, json_params.toString());
                    // The callback stores the child-screen details with the web-check CI and DI
                    // and the representative key.
                    PostWCFAsyncTask _wcfTask = new PostWCFAsyncTask(new WCFCallback(name, birthDate, phoneNumber, gender, m_strCI, m_strDI, getIntent().getIntExtra("IsMainAccount",1), legRepUniqueKey));
                    _wcfTask.execute("https://ws.hospital-service.example/app/" + uriString, "<BASIC_AUTH_USER>", "<BASIC_AUTH_PASSWORD>");

                } else { // 가족계정 여부 확인

                    // Same local duplicate scan, this time compared against the values from the
                    // child screen.
                    Cursor cursor = dbManager.GetUserInformation();

                    boolean isExist = false; // sqlite 중복 데이터 여부 변수

                    for(cursor.moveToFirst();! cursor.isAfterLast(); cursor.moveToNext()) {

                        String name_db = cursor.getString(cursor.getColumnIndex("Name"));
                        String birthDate_db = cursor.getString(cursor.getColumnIndex("BirthDate"));
                        String phoneNumber_db = cursor.getString(cursor.getColumnIndex("PhoneNumber"));

                        // Sqlite 중복 데이터 존재하는 경우, 중복 가입 얼럿 공지
                        if (name_db.equals(name) && birthDate_db.equals(birthDate) && phoneNumber_db.equals(phoneNumber)) {
                            isExist = true;
                            break;
                        }
                    }

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    // Sqlite 내부 중복 데이터 경우 Alert & 이전 화면으로 이동
                    if (isExist) {
                        final Dialog dialog = new Dialog(IPINCertificationActivity.this);

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_default_msg_ok);
                        dialog.setCanceledOnTouchOutside(false);

                        ViewGroup layout = dialog.findViewById(R.id.dialog_default_msg_ok);
                        jobManager.SetFont(layout);

                        final TextView ok_msg = dialog.findViewById(R.id.tv_guide_msg);
                        ok_msg.setText(getString(R.string.dialog_account_under_14_exist_message));

                        final Button ok_button = dialog.findViewById(R.id.btn_ok);
                        ok_button.setOnClickListener(v -> {
                            dialog.dismiss();

                            final Intent new_intent = new Intent();

                            setResult(RESULT_CANCELED, new_intent);
                            finish();
                        });

                        dialog.show();

                    } else {

                        // sqlite 저장
                        dbManager.insertInfoUser(name, birthDate, phoneNumber, gender, m_strCI, m_strDI, m_strName.equals("") ? 0 : 1, 1, getIntent().getIntExtra("IsMainAccount", 1), legRepUniqueKey);
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));

                        // Success path: the row is already stored, so the dialog's OK only has to
                        // look up the id and register.
                        final Dialog dialog = new Dialog(IPINCertificationActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_certification);
                        dialog.setCanceledOnTouchOutside(false);

                        ViewGroup layout = dialog.findViewById(R.id.dialog_certification);

                        final TextView certification_complete_msg = dialog.findViewById(R.id.dialog_certification_success_message);
                        certification_complete_msg.setText(R.string.dialog_certification_success_message_family);

                        jobManager.SetFont(layout);

                        dialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                            dialog.dismiss();

                            // The lookup uses the child-screen name, matching the name stored just
                            // above.
                            CheckRegistration(dbManager.getUserIdByName(name, getIntent().getIntExtra("IsMainAccount", 1)), legRepUniqueKey);
                        });

                        dialog.show();
                    }
                }
            } else {
                // Cancel here also discards the web-check result.
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        }
    }

    // 사용자에게 전화번호 직접 입력
    private void InputPhoneNumber(){
        // NO_HISTORY keeps the phone screen off the back stack, but its result still returns under
        // request code 1.
        Intent certification = new Intent(IPINCertificationActivity.this, RegisterPhoneNumberActivity.class);
        certification.setFlags(certification.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(certification, RESULT_REGISTER_PHONENUMBER);
    }

    // 미성년자 사용자 정보 입력
    private void setUserInfo() {
        // Passes the main-account flag read in onCreate and an empty parent phone; the result
        // returns under request code 2.
        Intent userInfoSetting = new Intent(IPINCertificationActivity.this, UserAccountRegisterUnder14Activity.class);
        userInfoSetting.putExtra("isMainAccount",isMainAccount);
        userInfoSetting.putExtra("parentPhoneNumber","");
        userInfoSetting.setFlags(userInfoSetting.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(userInfoSetting, RESULT_INPUT_USER_INFO);
    }

    /**
     * Handles the page-address response and loads its "url" field into the WebView.
     */
    protected class WCFCallback02 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String taskResult) {

            // Strips quotes around brackets and backslashes so escaped JSON text can be parsed as
            // an object.
            String result = taskResult.replace("\"[", "[")
                    .replace("\"]", "]")
                    .replace("\\", "");

            try{
                JSONObject jLinksObject = new JSONObject(result);
                String url =  jLinksObject.getString("url");

                HWWebView.loadUrl(url);

            }catch (JSONException e){
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
            }

        }
    }

    /**
     * Final step of every storing branch: it sends the push token for the user id, then closes
     * with RESULT_OK after a one-second progress dialog.
     */
    private void CheckRegistration(Integer userId, String legRepUniqueKey) {

        // Created on the calling thread; every caller is a dialog click listener, so it posts to
        // the main thread.
        mHandler = new Handler();

        // FCM_Token 생성 & WCF Call (FCM_Token, UserID, MainYN, legRepUniqueKey)
        final FCMRegistrationToServer fcmRegistrationToServer = new FCMRegistrationToServer();
        // Arguments go in order: token, user id, main-account flag, representative key; a null
        // user id becomes the text "null".
        fcmRegistrationToServer.execute(FirebaseInstanceId.getInstance().getToken(), String.valueOf(userId),String.valueOf(getIntent().getIntExtra("IsMainAccount", 1)), legRepUniqueKey);

        // Already on the main thread when called from a click listener, so this block runs at
        // once.
        IPINCertificationActivity.this.runOnUiThread(() -> {
            SpannableString span = new SpannableString(getString(R.string.dialog_certification_user_registration_message));

            //커스텀 폰트 합성
            Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
            // Applies the app font across the whole message before the color span is added.
            span.setSpan(new CustomTypefaceSpan("", myFont), 0, span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            //색 변경
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(IPINCertificationActivity.this, R.color.gray_main_text)), 0, span.length(), 0);

            // The four-argument show makes an indeterminate dialog that the user cannot cancel.
            mProgressDialog = ProgressDialog.show(IPINCertificationActivity.this, null, span, true);

            // After 1000 ms the activity closes with RESULT_OK; it does not wait for the
            // registration task to finish.
            mHandler.postDelayed(() -> {

                try{
                    // The activity finishes only if the dialog is still showing, so a dialog
                    // already dismissed elsewhere leaves it open.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();

                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }, 1000);
        });

    }
}
