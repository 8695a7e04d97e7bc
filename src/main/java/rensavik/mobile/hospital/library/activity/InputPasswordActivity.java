/*
 * Shows a four-digit lock screen that checks keyed digits against the LockPassword value read from
 * the active hospital database's settings. onCreate loads the stored value once and wires cancel
 * and backspace, and OnClickNumpad appends the tapped view's tag and redraws four indicator images
 * through SetPasswordControl. On the fourth digit a match either opens SetPasswordActivity when
 * the launching intent set ChangeMode, or returns RESULT_OK to the caller. A mismatch shows an
 * alert whose OK or cancel clears the entry. m_strPassword is the state all these handlers share.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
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

public class InputPasswordActivity extends Activity {
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened at field initialisation on the common database, which tells onCreate which hospital
     * database dbManager must open.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;
    private ImageView ivFirstPasswordNumber, ivSecondPasswordNumber, ivThirdPasswordNumber, ivForthPasswordNumber;
    /**
     * m_strPassword holds the digits keyed so far and starts empty; m_setPassword holds the stored
     * value it is compared with once it reaches four characters.
     */
    private String m_strPassword = "", m_setPassword;
    /**
     * Chosen from the launching intent: true sends a correct entry on to SetPasswordActivity
     * instead of returning a result.
     */
    private boolean m_bChangeMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputpassword);

        //DB Open
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        // The application object must be an ApplicationContextProvider, otherwise this cast throws
        // ClassCastException.
        globalApplication = ((ApplicationContextProvider) getApplication());
        ViewGroup mainLayout = findViewById(R.id.activity_inputpassword);
        jobManager.SetFont(mainLayout);

        // requireNonNull throws NullPointerException if the activity was started with no extras at
        // all; extras without the ChangeMode key give false.
        m_bChangeMode = Objects.requireNonNull(getIntent().getExtras()).getBoolean("ChangeMode");
        ivFirstPasswordNumber = findViewById(R.id.iv_first_password);
        ivSecondPasswordNumber = findViewById(R.id.iv_second_password);
        ivThirdPasswordNumber = findViewById(R.id.iv_third_password);
        ivForthPasswordNumber = findViewById(R.id.iv_fourth_password);
        //For checking input password
        Cursor sqlData = dbManager.GetSettingsValue();
        sqlData.moveToFirst();
        // Only the first settings row is read, and its LockPassword column becomes the value every
        // four-digit entry is checked against.
        m_setPassword = sqlData.getString(sqlData.getColumnIndex("LockPassword"));
        if (!sqlData.isClosed())
            sqlData.close();

        Button btnCancel = findViewById(R.id.btn_cancel);
        // Cancel finishes without calling setResult, so a caller waiting for a result receives
        // RESULT_CANCELED.
        btnCancel.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        Button btnBackspace = findViewById(R.id.btn_backspace);
        btnBackspace.setOnClickListener(view -> {
            // Backspace on an empty entry does nothing; otherwise it drops the last digit, so
            // "123" becomes "12" and the indicators redraw for two digits.
            if (m_strPassword.length() == 0) {
            } else {
                m_strPassword = m_strPassword.substring(0, m_strPassword.length() - 1);
                SetPasswordControl();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are both reported to the application object so it can follow which
        // screen is in front.
        globalApplication.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        // Back behaves the same as the cancel button, closing with the same slide animation and no
        // result.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void OnClickNumpad(View view) {
        // The tapped view's tag text is appended as it stands, so each numpad button's tag carries
        // its digit.
        String num = view.getTag().toString();

        m_strPassword += num;
        SetPasswordControl();
        // The entry is checked only when its length is exactly four; shorter entries just update
        // the indicators.
        if (m_strPassword.length() == 4) {
            if (m_strPassword.equals(m_setPassword)) {
                // In change mode this screen finishes after starting SetPasswordActivity, so back
                // from there does not return to the lock screen.
                if (m_bChangeMode) {
                    Intent intent = new Intent(InputPasswordActivity.this, SetPasswordActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    setResult(RESULT_OK, new Intent());
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            } else {
                //If wrong password is keyed
                Dialog PasswordDlg = new Dialog(InputPasswordActivity.this);
                // requestWindowFeature has to come before setContentView, which Android requires
                // for window features.
                PasswordDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Touches outside the dialog don't close it; OK and the back key both clear the
                // entry.
                PasswordDlg.setCanceledOnTouchOutside(false);
                PasswordDlg.setOnCancelListener(dialog -> {
                    m_strPassword = "";
                    SetPasswordControl();
                });
                PasswordDlg.setContentView(R.layout.dialog_not_accurate_password_alert);

                ViewGroup dialogMainLayout = PasswordDlg.findViewById(R.id.dialog_not_accurate_password_alert);
                jobManager.SetFont(dialogMainLayout);

                Button btnOK = PasswordDlg.findViewById(R.id.btn_ok);
                // The wrong entry stays in m_strPassword, with all four indicators filled, until
                // the dialog is closed by OK or by the back key.
                btnOK.setOnClickListener(view1 -> {
                    m_strPassword = "";
                    SetPasswordControl();
                    PasswordDlg.dismiss();
                });
                PasswordDlg.show();
            }
        }
    }

    /**
     * Only the indicators next to the current length change: length n marks image n filled and
     * image n+1 empty, which covers both typing up to n and backspacing down from n+1. For
     * example, going from 3 back to 2 empties the third image. Length 0 resets all four images,
     * and lengths above four match no case.
     */
    private void SetPasswordControl() {
        switch (m_strPassword.length()) {
            case 0:
                ivFirstPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
                ivSecondPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
                ivThirdPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
                ivForthPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
                break;
            case 1:
                ivFirstPasswordNumber.setImageResource(R.drawable.icon_setting_validnum);
                ivSecondPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
                break;
            case 2:
                ivSecondPasswordNumber.setImageResource(R.drawable.icon_setting_validnum);
                ivThirdPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
                break;
            case 3:
                ivThirdPasswordNumber.setImageResource(R.drawable.icon_setting_validnum);
                ivForthPasswordNumber.setImageResource(R.drawable.icon_setting_unvalidnum);
                break;
            case 4:
                ivForthPasswordNumber.setImageResource(R.drawable.icon_setting_validnum);
                break;
        }
    }
}
