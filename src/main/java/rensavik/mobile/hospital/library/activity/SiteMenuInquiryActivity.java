/*
 * Customer inquiry form that emails the user's message with device and app details appended.
 * onCreate prefills the email from the device account and the phone number from the first
 * user-information row of the active hospital database. Complete first checks connectivity and
 * then runs SendEmail. SendEmail validates in a fixed order (email blank, email format, phone
 * blank, content blank) and stops at the first failure with a dialog. A successful send shows a
 * confirmation whose OK closes the screen. A send exception is only logged and leaves the form
 * open. The back controls hide the keyboard before finishing.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.googleservice.GMailSender;

public class SiteMenuInquiryActivity extends Activity {
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * The common database is opened at construction only to look up the name of the active
     * hospital database, which onCreate then opens.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(),
            "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;
    private EditText m_edEmail;
    private EditText m_edContent;
    private EditText m_edPhoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sitemenu_inquiry);
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(),
                dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) getApplication();
        ViewGroup viewGroup = findViewById(R.id.sitemenu_inquiry);
        jobManager.SetFont(viewGroup);
        m_edEmail = findViewById(R.id.ed_email);
        m_edContent = findViewById(R.id.ed_content);
        m_edPhoneNumber = findViewById(R.id.ed_phonenumber);
        // Inserts separators while the user types; SendEmail strips the dashes again before
        // building the subject.
        m_edPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        String userEmail = SystemUtil.GetAccount();
        m_edEmail.setText(userEmail);
        Cursor curUserInfo = dbManager.getUserInformationMain();
        String strPhoneNumber;
        // The phone number is prefilled only when a user row exists. Otherwise the field stays
        // empty and must be typed in before the phone check in SendEmail passes.
        if (curUserInfo.getCount() > 0) {
            curUserInfo.moveToFirst();
            strPhoneNumber = curUserInfo.getString(curUserInfo.getColumnIndex("PhoneNumber"));
            m_edPhoneNumber.setText(strPhoneNumber);
        }
        // The cursor is closed whether or not a row was read.
        curUserInfo.close();
        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> {
            HideKeyboard(v);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        // A second tappable view that behaves exactly like the back button.
        View vBtnBack = findViewById(R.id.v_btn_back);
        vBtnBack.setOnClickListener(v -> {
            HideKeyboard(v);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        Button btnComplete = findViewById(R.id.btn_complete);
        btnComplete.setOnClickListener(v -> {
            // Connectivity is checked before any field validation, so an offline user gets the
            // toast even when the fields are invalid.
            if (SystemUtil.isInternetCheck())
                SendEmail();
            else
                Toast.makeText(SiteMenuInquiryActivity.this, getString(R.string.toast_internet_cannot_connect),
                        Toast.LENGTH_SHORT).show();
        });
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

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void SendEmail() {
        String customerEmail = m_edEmail.getText().toString();
        // The blank test trims the text, but the format test below matches the untrimmed text. An
        // address with surrounding spaces therefore passes this check and then fails the format
        // check.
        if (customerEmail.trim().equals("")) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_no_emailaddress_alert);
            dialog.setCanceledOnTouchOutside(false);
            ViewGroup viewGroup = dialog.findViewById(R.id.dialog_no_emailaddress_alert);
            jobManager.SetFont(viewGroup);
            Button btnOk = dialog.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(m_edEmail.getText().toString()).matches()) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_msg_ok);
            dialog.setCanceledOnTouchOutside(false);
            ViewGroup viewGroup = dialog.findViewById(R.id.dialog_default_msg_ok);
            jobManager.SetFont(viewGroup);
            TextView tvGuideMsg = dialog.findViewById(R.id.tv_guide_msg);
            tvGuideMsg.setText(getString(R.string.dialog_settings_inquiry_customer_email_invalidation));
            Button btnOk = dialog.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
            return;
        }
        String customerPhoneNumber;
        // Unlike the email and content checks, this one is not trimmed, so a phone field holding
        // only spaces passes.
        if (m_edPhoneNumber.getText().toString().equals("")) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_msg_ok);
            dialog.setCanceledOnTouchOutside(false);
            ViewGroup viewGroup = dialog.findViewById(R.id.dialog_default_msg_ok);
            jobManager.SetFont(viewGroup);
            TextView tvGuideMsg = dialog.findViewById(R.id.tv_guide_msg);
            tvGuideMsg.setText(getString(R.string.dialog_settings_inquiry_phone_number_none));
            Button btnOk = dialog.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
            return;
        }
        String inquiryContent = m_edContent.getText().toString();
        // Content is rejected when it is empty after trimming.
        if (inquiryContent.trim().equals("")) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_no_contents_alert);
            dialog.setCanceledOnTouchOutside(false);
            ViewGroup viewGroup = dialog.findViewById(R.id.dialog_no_contents_alert);
            jobManager.SetFont(viewGroup);
            Button btnOk = dialog.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
            return;
        }
        // Appends a footer below the user's text: a separator, the email caption with the address,
        // the SDK level with the release name, this app's version name and code, and the unique
        // key that JobManager derives from the hospital database.
        inquiryContent += "\n\n\n\n----------------------------------------------------";
        inquiryContent += getString(R.string.caption_settings_inquiry_customer_email) + customerEmail;
        inquiryContent += "\n\nAndroid SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        inquiryContent += "\nApplication Version = " + Objects.requireNonNull(pInfo).versionName;
        inquiryContent += "\nApplication Version Code = " + pInfo.versionCode;
        inquiryContent += "\nKey : " + jobManager.GetUniqueKey(dbManager);
        customerPhoneNumber = m_edPhoneNumber.getText().toString();
        // Removes the dashes the formatter inserted, so "010-1234-5678" becomes "01012345678"
        // before it is formatted into the subject caption.
        customerPhoneNumber = customerPhoneNumber.replace("-", "");
        try {
            GMailSender sender = new GMailSender("inquiry-sender@mailhost.example", "YOUR_MAIL_PASSWORD");
            // The subject is the inquiry caption with the phone number filled in, the body is the
            // assembled content, and the mail goes to two fixed recipients.
            sender.sendMail(String.format(getString(R.string.caption_settings_inquiry_receive), customerPhoneNumber)
                    , inquiryContent, "recipient-one@mailhost.example", "support@mailhost.example");
        } catch (Exception e) {
            // On failure the form stays open and no dialog or toast tells the user.
            Log.e("SendMail", e.getMessage(), e);
            return;
        }
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_inquiry_confirm);
        ViewGroup viewGroup = dialog.findViewById(R.id.dialog_inquiry_confirm);
        jobManager.SetFont(viewGroup);
        Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        dialog.show();
    }

    /**
     * Hides the soft keyboard only when an EditText holds focus. It uses the content field's
     * window token, which belongs to the same window. Focus then moves to the tapped view so no
     * text field keeps it, and the window is told to keep the keyboard hidden while the screen
     * closes.
     */
    private void HideKeyboard(View v) {
        if (this.getWindow().getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            Objects.requireNonNull(imm).hideSoftInputFromWindow(m_edContent.getWindowToken(), 0);
        }
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
