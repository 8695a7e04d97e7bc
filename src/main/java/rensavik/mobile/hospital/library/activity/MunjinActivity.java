/*
 * Loads a web questionnaire for one profile in a JavaScript-enabled WebView. onCreate reads that
 * profile's key, name, birth date and phone number from the active hospital database into
 * urlParameter. It then requests a URL template from a web service. WCFCallback fills the
 * template's placeholders from urlParameter and loads the result. The page can close the screen
 * through the Healthwallet bridge, while the close buttons and the back key ask for confirmation
 * first.
 */
package rensavik.mobile.hospital.library.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;

public class MunjinActivity extends AppCompatActivity {

    /**
     * Package-visible so the WCFCallback inner class can load the filled-in address once the
     * service responds.
     */
    WebView m_webView;

    /**
     * Holds the profile values for the template placeholders. It is assigned in onCreate before
     * the service request starts, so the callback can read it when the response arrives.
     */
    private JSONObject urlParameter;
    private String munjinUrl;
    /**
     * Appended to the service base address to form the request that returns the questionnaire URL
     * template.
     */
    String SERVICE_NAME_GET_MUNJIN_URL = "api/hospitals/url/MJ_R";
    // jobmanager
    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_munjin);
        // The per-hospital database file is chosen by the active hospital name stored in the
        // common database.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        ViewGroup viewGroup = findViewById(R.id.activity_munjin);

        jobManager.SetFont(viewGroup);

        // requireNonNull makes a launch without any extras fail here with a NullPointerException.
        // An absent HWCheckupId key gives null, which fails at the requireNonNull in the branch
        // check below.
        String HWCheckupId = Objects.requireNonNull(getIntent().getExtras()).getString("HWCheckupId");
        // Without this extra, the database's main profile is used.
        int selectedUserId = getIntent().getIntExtra("selectedUserId", dbManager.getUserIdMain());

        Button btnClose = findViewById(R.id.btn_close);
        btnClose.setOnClickListener(view -> ConfirmCloseMunjin());

        View vBtnClose = findViewById(R.id.v_btn_close);
        vBtnClose.setOnClickListener(view -> ConfirmCloseMunjin());

        m_webView = findViewById(R.id.wv_munjin);
        WebSettings webSettings = m_webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Exposes closeMunjin() to page scripts under the name Healthwallet, so the page can end
        // this screen itself.
        m_webView.addJavascriptInterface(new JavaScriptInterface(this), "Healthwallet");
        m_webView.setWebChromeClient(new WebChromeClient());
        m_webView.setWebViewClient(new WebViewClient());

        // An empty checkup id takes profile data from the selected user. A non-empty one first
        // finds the owning profile from the checkup id, so selectedUserId is not used on that
        // path.
        if (Objects.requireNonNull(HWCheckupId).equals("")) {
            // 선택된 프로필의 고유 번호를 받아옴
            String uniqueKey = jobManager.getUniqueKeyById(dbManager, selectedUserId);
            // 선택된 프로필의 성명을 받아옴
            String patName = jobManager.getUserNameById(dbManager, selectedUserId);
            // 선택된 프로필의 생년월일을 받아옴
            String birthday = jobManager.getUserBirthDateById(dbManager, selectedUserId);
            // 선택된 프로필의 전화번호 받아옴
            String phoneNumber = jobManager.getUserPhoneNumberById(dbManager, selectedUserId);
            urlParameter = jobManager.GetMunjinServiceURLParameter(HWCheckupId, uniqueKey, patName, dbManager, selectedUserId, birthday, phoneNumber);
        } else {
            // HW 수검 번호를 기반으로 프로필의 고유 번호를 받아옴
            int userId = dbManager.getUserIdFromHWCheckupId(HWCheckupId);
            // 받아온 고유 번호를 기반으로 프로필에서 고유번호를 받아옴
            String uniqueKey = jobManager.getUniqueKeyById(dbManager, userId);
            // 받아온 고유 번호를 기반으로 프로필에서 성명을 받아옴
            String patName = jobManager.getUserNameById(dbManager, userId);
            // 받아온 고유 번호를 기반으로 프로필에서 생년월일을 받아옴
            String birthday = jobManager.getUserBirthDateById(dbManager, userId);
            // 받아온 고유 번호를 기반으로 프로필에서 전화번호 받아옴
            String phoneNumber = jobManager.getUserPhoneNumberById(dbManager, userId);
            urlParameter = jobManager.GetMunjinServiceURLParameter(HWCheckupId, uniqueKey, patName, dbManager, userId, birthday, phoneNumber);
        }
        // Pages are laid out at their viewport width and zoomed out to fit the screen.
        m_webView.getSettings().setLoadWithOverviewMode(true);
        m_webView.getSettings().setUseWideViewPort(true);

        // 서비스에서 문진 URL 템플릿을 받아온 뒤 urlParameter 값으로 채워 로드
        new WCFAsyncTask(new WCFCallback()).execute("https://ws.app-service.example/service/" + SERVICE_NAME_GET_MUNJIN_URL, "YOUR_USERNAME", "YOUR_PASSWORD");
    }

    @Override
    public void onBackPressed() {
        // The back key never leaves directly; it asks for confirmation like both close controls.
        ConfirmCloseMunjin();
    }

    /**
     * Touches outside the dialog are ignored, so it closes only through its buttons. OK ends the
     * screen with a top-slide animation, and Cancel only dismisses the dialog.
     */
    private void ConfirmCloseMunjin() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
        dialog.setCanceledOnTouchOutside(false);

        ViewGroup dialogViewGroup = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
        jobManager.SetFont(dialogViewGroup);

        TextView tvDialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
        String msgConfirmToClose = getString(R.string.dialog_checkup_munjin_confirm_to_close);
        tvDialogMsg.setText(msgConfirmToClose);

        Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view -> {
            finish();
            // overridePendingTransition must follow finish() to replace the exit animation. The
            // dialog is then dismissed so its window goes away with the activity.
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            dialog.dismiss();
        });

        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    class JavaScriptInterface {
        final Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        // 웹 페이지에서 문진 화면을 닫을 때 호출
        @JavascriptInterface
        public void closeMunjin() {
            // Ends the screen without the confirmation dialog or the slide animation used by the
            // close controls.
            finish();
        }
    }

    /**
     * Turns the raw service response into the questionnaire address. On failure it shows a toast
     * and ends the screen instead of loading anything.
     */
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted {

        @Override
        public void onWCFTaskCompleted(String content) {
            // 문자열로 감싸진 배열과 이스케이프 문자를 제거
            content = content.replace("\"[", "[");
            content = content.replace("\"]", "]");
            // Example: {\"url\":\"a?k={uniqueKey}\"} becomes {"url":"a?k={uniqueKey}"}. Every
            // backslash is dropped, not only those before quotes.
            content = content.replace("\\", "");
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(content);
                // Each {name} placeholder is replaced by the same-named key of urlParameter, e.g.
                // a?k={uniqueKey} with uniqueKey 77 becomes a?k=77. Values are inserted as they
                // are, a placeholder absent from the template changes nothing, and a key absent
                // from urlParameter throws JSONException.
                munjinUrl = jsonObject.getString("url").replace("{isAndroid}", urlParameter.getString("isAndroid")).replace("{uniqueKey}", urlParameter.getString("uniqueKey")).replace("{userName}", urlParameter.getString("userName")).replace("{hospitalNo}", urlParameter.getString("hospitalNo")).replace("{qType}", urlParameter.getString("qType")).replace("{gender}", urlParameter.getString("gender")).replace("{patAge}", urlParameter.getString("patAge")).replace("{birthDay}", urlParameter.getString("birthDay")).replace("{phoneNumber}", urlParameter.getString("phoneNumber")).replace("{reserveDate}", urlParameter.getString("reserveDate"));
                m_webView.loadUrl(munjinUrl);

            } catch (JSONException e) {

                // Malformed JSON or a missing key is logged, a message is shown, and the screen closes.
                e.printStackTrace();
                Toast.makeText(MunjinActivity.this, getString(R.string.toast_internet_cannot_connect), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
