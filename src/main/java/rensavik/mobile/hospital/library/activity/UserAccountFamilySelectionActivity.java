/*
 * Asks whether the family member being added is under or over 14, then opens the family agreement
 * screen with that choice. Both buttons start UserFamilyAgreementActivity with an "isOver14"
 * boolean and the same request code. A RESULT_OK reply is passed on to this screen's own caller
 * with an empty intent and the screen closes. Any other reply leaves the user here to choose
 * again.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.JobManager;

public class UserAccountFamilySelectionActivity extends Activity {

    private ApplicationContextProvider  globalApplication;
    private final JobManager            jobManager              = JobManager.getInstance();

    /**
     * Request code for both launches, matched again in onActivityResult.
     */
    private final int                   RESULT_CERTIFICATION    = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_family_selection);

        globalApplication   = (ApplicationContextProvider) getApplication();
        ViewGroup viewGroup = findViewById(R.id.activity_user_account_family_selection);
        jobManager.SetFont(viewGroup);

        initLayout();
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
        backButtonProcess();
    }

    private void backButtonProcess() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initLayout() {
        RelativeLayout btnBack                  =   findViewById(R.id.layout_btn_back);
        RelativeLayout btnUserAccountUnder14    =   findViewById(R.id.layout_btn_family_selection_14_under);
        RelativeLayout btnUserAccountOver14     =   findViewById(R.id.layout_btn_family_selection_14_over);

        btnBack.setOnClickListener(
                view -> backButtonProcess());

        btnUserAccountUnder14.setOnClickListener(
                view -> {
                    Intent intent = new Intent(UserAccountFamilySelectionActivity.this, UserFamilyAgreementActivity.class);
                    // false marks the under-14 path; the over-14 button sends true to the same
                    // screen.
                    intent.putExtra("isOver14", false);
                    startActivityForResult(intent, RESULT_CERTIFICATION);
                    // Placed after startActivityForResult so the new screen slides in from the
                    // right.
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });
        btnUserAccountOver14.setOnClickListener(
                view -> {
                    Intent intent = new Intent(UserAccountFamilySelectionActivity.this, UserFamilyAgreementActivity.class);
                    intent.putExtra("isOver14", true);
                    startActivityForResult(intent, RESULT_CERTIFICATION);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case RESULT_CERTIFICATION:
                // A canceled or other result falls through, keeping this screen open.
                if(resultCode == RESULT_OK) {
                    // A fresh empty intent is returned, so any data from the agreement screen is
                    // not passed upward.
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                break;
        }
    }
}
