/*
 * Gates entry on two toggles, one for the terms of service and one for privacy. Tapping either
 * label flips its toggle, and Next returns RESULT_OK and finishes only when both are checked,
 * otherwise showing an alert. onResume unchecks both toggles each time the screen returns to the
 * front, so agreement must be given again after leaving. Cancel and the back key share
 * onBackPressed, which shows a toast on the first press and opens the home screen on later
 * presses, counted in backButtonCount.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.JobManager;

// function：Agreement List - TOS, Privacy
public class MainAgreementActivity extends Activity {
    private final JobManager jobManager = JobManager.getInstance();
    private ApplicationContextProvider globalApplication;
    private ToggleButton m_btnTOSAgreement, m_btnPrivacyAgreement;
    /**
     * Counts back presses since onCreate, the only place it is set back to zero.
     */
    private int backButtonCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintos);

        globalApplication = ((ApplicationContextProvider) getApplication());
        ViewGroup mainLayout = findViewById(R.id.activity_maintos);
        jobManager.SetFont(mainLayout);
        m_btnTOSAgreement = findViewById(R.id.btn_agreement_tos);
        m_btnPrivacyAgreement = findViewById(R.id.btn_agreement_privacy);

        TextView m_tvTOSAgreement = findViewById(R.id.tv_agreement_tos);
        // Tapping the label text flips the toggle beside it, so the text works as a second tap
        // target for the same choice.
        m_tvTOSAgreement.setOnClickListener(view -> {
            if (m_btnTOSAgreement.isChecked()) {
                m_btnTOSAgreement.setChecked(false);
            } else {
                m_btnTOSAgreement.setChecked(true);
            }
        });

        TextView m_tvPrivacyAgreement = findViewById(R.id.tv_agreement_privacy);
        m_tvPrivacyAgreement.setOnClickListener(view -> {
            if (m_btnPrivacyAgreement.isChecked()) {
                m_btnPrivacyAgreement.setChecked(false);
            } else {
                m_btnPrivacyAgreement.setChecked(true);
            }
        });
        //Count the Back Button pressed
        backButtonCount = 0;

        Button btnCancel = findViewById(R.id.btn_cancel);
        // Cancel goes through onBackPressed, so it follows the same toast-first, home-second rule
        // as the back key.
        btnCancel.setOnClickListener(view -> onBackPressed());

        Button btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(view -> {
            // Both toggles must be checked; with only one checked the alert is shown and the
            // screen stays open.
            if (m_btnTOSAgreement.isChecked() && m_btnPrivacyAgreement.isChecked()) {
                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                Dialog agreementDlg = new Dialog(MainAgreementActivity.this);
                agreementDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                agreementDlg.setContentView(R.layout.dialog_not_all_agreement_alert);
                // Touches outside do not close the alert; OK dismisses it and leaves both toggles
                // as they were.
                agreementDlg.setCanceledOnTouchOutside(false);

                ViewGroup dialogMainLayout = agreementDlg.findViewById(R.id.dialog_not_all_agreement_alert);
                jobManager.SetFont(dialogMainLayout);

                Button btnOK = agreementDlg.findViewById(R.id.btn_ok);
                btnOK.setOnClickListener(view1 -> agreementDlg.dismiss());
                agreementDlg.show();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();
        // Runs on every resume, including the first one after onCreate, so returning to this
        // screen always starts with both agreements unchecked.
        if (m_btnTOSAgreement.isChecked())
            m_btnTOSAgreement.setChecked(false);
        if (m_btnPrivacyAgreement.isChecked())
            m_btnPrivacyAgreement.setChecked(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        // Once one press has been counted, every later press opens the home screen; this activity
        // is not finished and stays in its task.
        if (backButtonCount >= 1) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // FLAG_ACTIVITY_NEW_TASK is set on the home intent so it opens the launcher in the
            // launcher's own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.toast_finish_program_one_more_time), Toast.LENGTH_SHORT).show();
            backButtonCount++;
        }
    }
}
