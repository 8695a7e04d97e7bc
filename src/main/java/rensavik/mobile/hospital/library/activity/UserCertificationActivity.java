/*
 * Identity-verification choice screen for the main account: the user picks mobile phone or i-PIN
 * verification, or skips with "do it next". The boolean "isOver14" extra, which is false when
 * absent, chooses the guide text and is passed on to whichever verification screen is started.
 * Each verification runs for a result under its own request code, and a RESULT_OK from it is
 * passed up to this screen's caller before it closes. Skipping returns
 * Constants.RESULT_CODE_DO_IT_NEXT, while back navigation closes with no result set.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;

public class UserCertificationActivity extends Activity {

    /**
     * Distinct request codes let onActivityResult tell which verification screen returned.
     */
    private final int RESULT_MOBILE_CERTIFICATION = 1;
    private final int RESULT_IPIN_CERTIFICATION = 2;

    private final JobManager jobManager = JobManager.getInstance();

    /**
     * Set in onCreate, which runs before onResume and onPause, so those callbacks can call it
     * without a null check.
     */
    private ApplicationContextProvider globalApplication = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_certification);

        // GlobalApplication 객체를 얻는다.
        globalApplication = (ApplicationContextProvider) getApplication();

        ViewGroup group = findViewById(R.id.activity_user_certification);

        jobManager.SetFont(group);

        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        View vBackButton = findViewById(R.id.v_btn_back);
        vBackButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        TextView tvBody = findViewById(R.id.tv_user_account_certification_guide_title);
        // The guide title shows only when the user is not over 14, including when the extra is
        // missing.
        if(getIntent().getBooleanExtra("isOver14", false)) {
            tvBody.setVisibility(View.GONE);
        }
        else {
            tvBody.setVisibility(View.VISIBLE);
        }

        // The same variable is reused for the body text. Only the under-14 text is parsed as HTML;
        // the over-14 caption is set as plain text.
        tvBody = findViewById(R.id.tv_user_account_certification_guide_body);
        if(getIntent().getBooleanExtra("isOver14", false)) {
            tvBody.setText(getString(R.string.caption_user_certification));
        }
        else {
            tvBody.setText(Html.fromHtml(getString(R.string.caption_user_account_main_selection_14_unser_body)));
        }

        final Button btnMobileCertification = findViewById(R.id.btn_mobile_certification);
        btnMobileCertification.setOnClickListener(v -> {
            // Connectivity is checked before anything is launched; with no connection a toast is
            // shown and the user stays on this screen.
            if(!SystemUtil.isInternetCheck()) {
                Toast.makeText(UserCertificationActivity.this, getString(R.string.toast_internet_cannot_connect), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intentMobile = new Intent(UserCertificationActivity.this, MobileCertificationActivity.class);
            // 1 marks the main account; the family agreement screen sends 0 to the same
            // verification screens.
            intentMobile.putExtra("IsMainAccount", 1);
            intentMobile.putExtra("isOver14", getIntent().getBooleanExtra("isOver14", false));
            startActivityForResult(intentMobile, RESULT_MOBILE_CERTIFICATION);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        final Button btnIpinCertification = findViewById(R.id.btn_ipin_certification);
        btnIpinCertification.setOnClickListener(v -> {
            if(!SystemUtil.isInternetCheck()) {
                Toast.makeText(UserCertificationActivity.this, getString(R.string.toast_internet_cannot_connect), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intentIpin = new Intent(UserCertificationActivity.this, IPINCertificationActivity.class);
            intentIpin.putExtra("IsMainAccount", 1);
            intentIpin.putExtra("isOver14", getIntent().getBooleanExtra("isOver14", false));
            startActivityForResult(intentIpin, RESULT_IPIN_CERTIFICATION);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // 다음에 하기
        final Button btnDoItNext = findViewById(R.id.btn_do_it_next);
        btnDoItNext.setOnClickListener(v -> {
            // A dedicated result code with an empty intent lets the caller tell a deliberate skip
            // from a verified result or a cancel.
            setResult(Constants.RESULT_CODE_DO_IT_NEXT, new Intent());
            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Paired with onActivityPaused in onPause, so each resume of this screen is matched by a
        // pause.
        globalApplication.onActivityResumed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        // No setResult is called here, so the caller gets Activity.RESULT_CANCELED by default.
        finish();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, for example the user backing out of verification,
        // leaves this screen open so another method can be tried.
        switch (requestCode) {
            case RESULT_MOBILE_CERTIFICATION:
                // mobile 본인인증 성공
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();

                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                break;
            case RESULT_IPIN_CERTIFICATION:
                // IPIN 본인인증 성공
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();

                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                break;
        }
    }
}
