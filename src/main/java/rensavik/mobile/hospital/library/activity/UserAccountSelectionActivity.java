/*
 * Lets the user choose under-14 or over-14 certification and opens UserCertificationActivity with
 * an "isOver14" flag. When the launching intent carries "isExecuteSplash" true, the on-screen back
 * button is hidden. The hardware back key then needs two presses: the first shows a toast, and the
 * second finishes with RESULT_CODE_DO_IT_NEXT. A RESULT_OK or RESULT_CODE_DO_IT_NEXT reply from
 * certification is passed to this screen's caller and the screen closes.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.JobManager;

public class UserAccountSelectionActivity extends Activity {

    private ApplicationContextProvider  globalApplication;
    private final JobManager            jobManager              = JobManager.getInstance();

    private final int                   RESULT_CERTIFICATION    = 1;
    /**
     * Counts back presses in splash mode; nothing resets it after the first increment, so once it
     * reaches 1 every later press leaves.
     */
    private int                         backButtonCount         = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_selection);

        globalApplication   = (ApplicationContextProvider) getApplication();
        ViewGroup viewGroup = findViewById(R.id.activity_user_account_selection);
        jobManager.SetFont(viewGroup);

        // Cleared on each creation, so a recreated screen starts again at the toast.
        backButtonCount = 0;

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
        if(getIntent().getBooleanExtra("isExecuteSplash", false)) {
            // First press: the count is 0, so the toast shows and the count becomes 1; second
            // press: the count is 1, so the screen finishes with RESULT_CODE_DO_IT_NEXT.
            if(backButtonCount >= 1) {
                setResult(Constants.RESULT_CODE_DO_IT_NEXT, new Intent());
                finish();

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                Toast.makeText(this, getString(R.string.toast_certification_no_it_next), Toast.LENGTH_LONG).show();

                backButtonCount++;
            }
        } else {
            // Outside splash mode no result is set, so the caller gets the default
            // RESULT_CANCELED.
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    private void initLayout() {
        RelativeLayout btnBack                  =   findViewById(R.id.layout_btn_back);
        RelativeLayout btnUserAccountUnder14    =   findViewById(R.id.layout_btn_selection_14_under);
        RelativeLayout btnUserAccountOver14     =   findViewById(R.id.layout_btn_selection_14_over);

        btnBack.setOnClickListener(
                view -> backButtonProcess());

        if(getIntent().getBooleanExtra("isExecuteSplash", false)) {
            // Hidden in splash mode so that leaving goes only through the hardware back key and
            // its two-press rule.
            btnBack.setVisibility(View.GONE);
        }

        btnUserAccountUnder14.setOnClickListener(
                view -> {
                    Intent intent = new Intent(UserAccountSelectionActivity.this, UserCertificationActivity.class);
                    intent.putExtra("isOver14", false);
                    startActivityForResult(intent, RESULT_CERTIFICATION);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });
        btnUserAccountOver14.setOnClickListener(
                view -> {
                    Intent intent = new Intent(UserAccountSelectionActivity.this, UserCertificationActivity.class);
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
                // A successful certification is passed up with an empty intent, so the caller only
                // sees the code.
                if(resultCode == RESULT_OK)  {
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else if(resultCode == Constants.RESULT_CODE_DO_IT_NEXT) {
                    setResult(Constants.RESULT_CODE_DO_IT_NEXT, new Intent());
                    finish();
                }
                break;
        }
    }
}
