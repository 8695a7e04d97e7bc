/*
 * Second step of setting a four-digit lock code: digits typed on a numpad are compared with the
 * code passed in the "FirstPassWord" extra. The entry builds up in m_strPassword from the tags of
 * the tapped keys, and SetPasswordControl redraws the four indicator images after each change.
 * When four digits match, the lock flag and the code are stored through the hospital DBManager
 * before the screen closes; a mismatch shows a dialog that clears the entry.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;

public class ConfirmPasswordActivity extends Activity {

    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;
    /**
     * Starts empty, grows by one key's tag per tap, shrinks by one on backspace, or resets to
     * empty; SetPasswordControl's step-by-step redraw relies on these being the only changes.
     */
    private String m_strPassword = "";
    /**
     * Null when the extra is absent, in which case equals never matches and every four-digit entry
     * is rejected.
     */
    private String m_strFirstPassword;
    private ImageView ivFirstPasswordNumber;
    private ImageView ivSecondPasswordNumber;
    private ImageView ivThirdPasswordNumber;
    private ImageView ivForthPasswordNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmpassword);

        this.dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), this.dbCommonManager.getActiveHospitalDBName());
        this.globalApplication = (ApplicationContextProvider) getApplication();

        ViewGroup mainView = findViewById(R.id.activity_confirm_password);
        jobManager.SetFont(mainView);

        this.ivFirstPasswordNumber = findViewById(R.id.iv_first_password);
        this.ivSecondPasswordNumber = findViewById(R.id.iv_second_password);
        this.ivThirdPasswordNumber = findViewById(R.id.iv_third_password);
        this.ivForthPasswordNumber = findViewById(R.id.iv_fourth_password);

        Bundle extras = getIntent().getExtras();
        // Throws if the activity was started with no extras at all.
        this.m_strFirstPassword = Objects.requireNonNull(extras).getString("FirstPassWord");

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        Button btnBackSpace = findViewById(R.id.btn_backspace);
        btnBackSpace.setOnClickListener(view -> {
            // Backspace on an empty entry does nothing, so the substring below never gets a
            // negative end index.
            if (ConfirmPasswordActivity.this.m_strPassword.length() == 0) {
                return;
            }
            ConfirmPasswordActivity.this.m_strPassword = ConfirmPasswordActivity.this.m_strPassword.substring(0, ConfirmPasswordActivity.this.m_strPassword.length() - 1);
            SetPasswordControl();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.globalApplication.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Each numpad key's tag holds the text it adds, so a key without a tag throws here.
     */
    public void OnClickNumpad(View view) {
        String strNumber = view.getTag().toString();
        this.m_strPassword = this.m_strPassword + strNumber;
        SetPasswordControl();

        // Nothing is compared until exactly four characters are entered; for example, after "123"
        // the method returns with three indicators filled.
        if (this.m_strPassword.length() != 4) {
            return;
        }

        if (this.m_strPassword.equals(this.m_strFirstPassword)) {
            // The flag and the code are written only on a match, so cancelling or mismatching
            // leaves any earlier lock settings untouched.
            this.dbManager.SetSettingsValue("UseLock", true);
            this.dbManager.SetSettingsTextValue("LockPassword", this.m_strPassword);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            final Dialog confirmDialog = new Dialog(ConfirmPasswordActivity.this);
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Touching outside cannot dismiss the dialog, so the entry is cleared through the OK
            // button or the back key.
            confirmDialog.setCanceledOnTouchOutside(false);
            // Clears the entry exactly like the OK button does, so the next attempt starts from
            // zero digits whichever way the dialog closes.
            confirmDialog.setOnCancelListener(dialog -> {
                ConfirmPasswordActivity.this.m_strPassword = "";
                SetPasswordControl();
            });
            confirmDialog.setContentView(R.layout.dialog_different_password_alert);

            ViewGroup mainView = confirmDialog.findViewById(R.id.dialog_different_password_alert);
            this.jobManager.SetFont(mainView);

            Button btnConfirm = confirmDialog.findViewById(R.id.btn_ok);
            btnConfirm.setOnClickListener(view1 -> {
                ConfirmPasswordActivity.this.m_strPassword = "";
                SetPasswordControl();
                confirmDialog.dismiss();
            });

            confirmDialog.show();
        }
    }

    /**
     * Updates only the indicators that can change since the last step instead of redrawing all
     * four. For example, backspacing "12" to "1" hits case 1, which fills the first and empties
     * the second; typing "12" to "123" hits case 3, filling the third and emptying the fourth.
     * Length 0 empties all four, and any other length changes nothing.
     */
    private void SetPasswordControl() {
        switch (this.m_strPassword.length()) {
            case 0: {
                this.ivFirstPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
                this.ivSecondPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
                this.ivThirdPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
                this.ivForthPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
            }
            break;
            case 1: {
                this.ivFirstPasswordNumber.setImageResource(R.drawable.icon_setting_validnum);
                this.ivSecondPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
            }
            break;
            case 2: {
                this.ivSecondPasswordNumber.setImageResource(R.drawable.icon_setting_validnum);
                this.ivThirdPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
            }
            break;
            case 3: {
                this.ivThirdPasswordNumber.setImageResource(R.drawable.icon_setting_validnum);
                this.ivForthPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
            }
            break;
            case 4: {
                this.ivForthPasswordNumber.setImageResource(R.drawable.icon_setting_validnum);
            }
            break;
        }
    }
}
