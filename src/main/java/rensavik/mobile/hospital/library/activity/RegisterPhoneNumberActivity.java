/*
 * Collects a phone number through an on-screen numpad and returns it to the calling activity.
 * Digits build up in m_strPhoneNumber, which is copied into an edit text whose formatting watcher
 * can add separators. The OK button checks the displayed text and asks for confirmation before
 * returning it as the phoneNumber extra with RESULT_OK. Every other way out goes through a cancel
 * dialog, and finishing from that dialog sets no result.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Pattern;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.JobManager;

public class RegisterPhoneNumberActivity extends Activity {

    private ApplicationContextProvider globalApplication;
    private EditText m_edPhoneNumber;
    // job manager
    private final JobManager jobManager = JobManager.getInstance();
    // phone number
    private String m_strPhoneNumber = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity
        setContentView(R.layout.activity_register_phonenumber);
        globalApplication = (ApplicationContextProvider)getApplication();

        ViewGroup viewGroup = findViewById(R.id.activity_register_phonenumber);
        jobManager.SetFont(viewGroup);

        // phone number
        m_edPhoneNumber = findViewById(R.id.ed_phonenumber);
        // Reformats the field as its text changes, so the field can show separators that the
        // buffer does not hold.
        m_edPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // back button
        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> ConfirmToCancelCertification());

        View vBtnBack = findViewById(R.id.v_btn_back);
        vBtnBack.setOnClickListener(view -> ConfirmToCancelCertification());

        // ok button
        Button btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view -> {
            String REGEX_INPUT_PHONE_NUMBER = "(\\d{3})-(\\d{4})-(\\d{4})";
            // The 3-4-4 dash pattern, e.g. 012-3456-7890 passes and 0123456 fails, is enforced
            // only when the device country is KR. Elsewhere any text, even empty, goes straight to
            // the confirm dialog.
            if (!Pattern.matches(REGEX_INPUT_PHONE_NUMBER, m_edPhoneNumber.getText().toString()) && Locale.getDefault().getCountry().equals("KR")) {
                final Dialog dialogInvalidNumber = new Dialog(RegisterPhoneNumberActivity.this);
                dialogInvalidNumber.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogInvalidNumber.setContentView(R.layout.dialog_default_msg_ok);
                dialogInvalidNumber.setCanceledOnTouchOutside(false);

                ViewGroup dialogViewGroup = dialogInvalidNumber.findViewById(R.id.dialog_default_msg_ok);
                jobManager.SetFont(dialogViewGroup);

                TextView tvGuideMsg = dialogInvalidNumber.findViewById(R.id.tv_guide_msg);
                String invalidPhoneNumberMsg = getString(R.string.dialog_register_user_phone_number_invalidation);
                tvGuideMsg.setText(invalidPhoneNumberMsg);

                Button dialogBtnOk = dialogInvalidNumber.findViewById(R.id.btn_ok);
                dialogBtnOk.setOnClickListener(view1 -> dialogInvalidNumber.dismiss());

                dialogInvalidNumber.show();
            } else {
                final Dialog dialogConfrim = new Dialog(RegisterPhoneNumberActivity.this);
                dialogConfrim.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogConfrim.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialogConfrim.setCanceledOnTouchOutside(false);

                ViewGroup dialogViewGroup = dialogConfrim.findViewById(R.id.dialog_default_msg_ok_cancel);
                jobManager.SetFont(dialogViewGroup);

                TextView tvDialogMsg = dialogConfrim.findViewById(R.id.tv_dialog_msg);
                String confirmMsg = String.format(getString(R.string.caption_register_user_confirm_to_register_phone_number), m_edPhoneNumber.getText().toString());
                tvDialogMsg.setText(confirmMsg);

                Button dialogBtnOk = dialogConfrim.findViewById(R.id.btn_ok);
                dialogBtnOk.setOnClickListener(view1 -> {
                    Bundle bundle = new Bundle();
                    // The returned value is the field text as displayed, with any separators the
                    // watcher added, not the raw digit buffer.
                    bundle.putString("phoneNumber", m_edPhoneNumber.getText().toString());
                    Intent i = new Intent();
                    i.putExtras(bundle);
                    // setResult must come before finish() for the caller to receive it.
                    setResult(Activity.RESULT_OK, i);
                    finish();
                });

                Button dialogBtnCancel = dialogConfrim.findViewById(R.id.btn_cancel);
                dialogBtnCancel.setOnClickListener(view1 -> dialogConfrim.dismiss());

                dialogConfrim.show();
            }
        });

        // cancel button
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(view -> ConfirmToCancelCertification());

        // backspace button
        Button btnBackspace = findViewById(R.id.btn_backspace);
        btnBackspace.setOnClickListener(view -> {
            // Backspace on an empty buffer does nothing. Otherwise one character is removed, e.g.
            // 0101 becomes 010.
            if (m_strPhoneNumber.length() == 0) return;
            m_strPhoneNumber = m_strPhoneNumber.substring(0,m_strPhoneNumber.length()-1);
            SetPhoneNumberControl();
        });
    }

    /**
     * Shared by the back button, its surrounding view, the cancel button and the back key. OK
     * finishes without setResult, so the caller receives the default canceled result.
     */
    private void ConfirmToCancelCertification() {
        final Dialog dialog = new Dialog(RegisterPhoneNumberActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
        dialog.setCanceledOnTouchOutside(false);

        ViewGroup dialogViewGroup = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
        jobManager.SetFont(dialogViewGroup);

        TextView tvDialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
        String confirmMsg = getString(R.string.dialog_register_user_confirm_to_cancel);
        tvDialogMsg.setText(confirmMsg);

        Button dialogBtnOk = dialog.findViewById(R.id.btn_ok);
        dialogBtnOk.setOnClickListener(view1 -> finish());

        Button dialogBtnCancel = dialog.findViewById(R.id.btn_cancel);
        dialogBtnCancel.setOnClickListener(view12 -> dialog.dismiss());

        dialog.show();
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
        ConfirmToCancelCertification();
    }

    /**
     * Each numpad key carries its digit as the view tag, e.g. a key tagged 7 turns buffer 01 into
     * 017.
     */
    public void OnClickNumpad(View view) {
        String tag = view.getTag().toString();
        m_strPhoneNumber = m_strPhoneNumber + tag;
        SetPhoneNumberControl();
    }

    private void SetPhoneNumberControl() {
        // The field is cleared and then filled with the whole buffer, so its content mirrors
        // m_strPhoneNumber instead of being edited in place.
        m_edPhoneNumber.setText("");
        m_edPhoneNumber.setText(m_strPhoneNumber);
    }
}
