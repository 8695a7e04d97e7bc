/*
 * Asks for the four-digit lock password before the caller may continue, comparing keyed digits
 * with LockPassword from the active hospital database's settings row. onCreate loads the stored
 * value and wires cancel and backspace. OnClickNumpad appends each tapped view's tag and redraws
 * four indicators through SetPasswordControl. A match returns RESULT_OK and finishes, while a
 * mismatch clears the entry at once and shows an alert. Cancel and back never finish this screen:
 * they share a two-press rule counted in backButtonCount, so a correct password is the only path
 * that closes it.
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
import android.widget.Toast;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;

public class MainInputPasswordActivity extends Activity {
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened at field initialisation on the common database, which tells onCreate which hospital
     * database dbManager must open.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;
    private ImageView ivFirstPasswordNumber, ivSecondPasswordNumber, ivThirdPasswordNumber, ivForthPasswordNumber;
    private String m_strPassword = "", m_setPassword;
    /**
     * Counts back presses since onCreate, the only place it is set back to zero.
     */
    private int backButtonCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maininputpassword);

        //DB Open
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        // The application object must be an ApplicationContextProvider, otherwise this cast throws
        // ClassCastException.
        globalApplication = ((ApplicationContextProvider) getApplication());

        ViewGroup mainLayout = findViewById(R.id.activity_maininputpassword);
        jobManager.SetFont(mainLayout);

        ivFirstPasswordNumber = findViewById(R.id.iv_first_password);
        ivSecondPasswordNumber = findViewById(R.id.iv_second_password);
        ivThirdPasswordNumber = findViewById(R.id.iv_third_password);
        ivForthPasswordNumber = findViewById(R.id.iv_fourth_password);

        //For checking input password
        Cursor sqlData = dbManager.GetSettingsValue();
        sqlData.moveToFirst();
        // Only the first settings row is read, and its LockPassword column becomes the value each
        // four-digit entry is compared with.
        m_setPassword = sqlData.getString(sqlData.getColumnIndex("LockPassword"));
        if (!sqlData.isClosed())
            sqlData.close();

        //Count the Back Button pressed
        backButtonCount = 0;

        Button btnCancel = findViewById(R.id.btn_cancel);
        // Cancel goes through onBackPressed, so it shows the toast or opens the home screen rather
        // than closing the lock.
        btnCancel.setOnClickListener(view -> onBackPressed());

        Button btnBackspace = findViewById(R.id.btn_backspace);
        btnBackspace.setOnClickListener(view -> {
            // Backspace on an empty entry does nothing; otherwise it drops the last digit, so "12"
            // becomes "1" and the indicators redraw for one digit.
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

    //Second back press goes to the home screen
    @Override
    public void onBackPressed() {
        // After the first counted press, every later press opens the home screen while this
        // activity stays unfinished in its task.
        if (backButtonCount >= 1) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.toast_finish_program_one_more_time), Toast.LENGTH_SHORT).show();
            backButtonCount++;
        }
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
                // RESULT_OK with an empty intent is the only result this screen ever sets.
                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                //When wrong password is keyed
                m_strPassword = "";
                // The entry is cleared before the alert appears, so the indicators already show
                // empty and OK only has to dismiss the dialog.
                SetPasswordControl();
                Dialog PasswordDlg = new Dialog(MainInputPasswordActivity.this);
                PasswordDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                PasswordDlg.setContentView(R.layout.dialog_not_accurate_password_alert);
                // Touches outside do not close the alert, but the back key still cancels it, since
                // dialogs are cancelable by default.
                PasswordDlg.setCanceledOnTouchOutside(false);

                ViewGroup dialogMainLayout = PasswordDlg.findViewById(R.id.dialog_not_accurate_password_alert);
                jobManager.SetFont(dialogMainLayout);

                Button btnOK = PasswordDlg.findViewById(R.id.btn_ok);
                btnOK.setOnClickListener(view1 -> PasswordDlg.dismiss());
                PasswordDlg.show();
            }
        }
    }

    /**
     * Only the indicators next to the current length change: length n marks image n filled and
     * image n+1 empty, which covers both typing up to n and backspacing down from n+1. Length 0
     * resets all four images after a wrong entry, and lengths above four match no case.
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
