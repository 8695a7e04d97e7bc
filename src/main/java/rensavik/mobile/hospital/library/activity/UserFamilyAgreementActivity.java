/*
 * Consent screen shown before identity verification for a family (non-main) account. The
 * terms-of-service and privacy toggles gate both verification buttons: only when both are checked
 * are the buttons activated and coloured turquoise with white text; otherwise they are white with
 * grey text and their clicks do nothing. Tapping a label beside a toggle flips that toggle as
 * well. A verification is started for a result with IsMainAccount 0 and the "isOver14" value read
 * from the launching intent, and a RESULT_OK from it is passed up to the caller before this screen
 * closes. Touches on the two inner text scroll views stop the outer scroll view from taking over
 * the gesture.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;

public class UserFamilyAgreementActivity extends Activity {

    /**
     * Distinct request codes let onActivityResult tell which verification screen returned.
     */
    private final int RESULT_MOBILE_CERTIFICATION = 1;
    private final int RESULT_IPIN_CERTIFICATION = 2;

    private final JobManager jobManager = JobManager.getInstance();

    /**
     * Set in onCreate before any resume or pause callback can use it.
     */
    private ApplicationContextProvider globalApplication = null;


    /**
     * Read once from the launching intent in onCreate; it is false when the extra is absent. It
     * picks the explanatory texts and is forwarded to the verification screens.
     */
    private Boolean isOver14 = false;

    /**
     * The outer scroll view. The inner scroll views' touch listeners use it to block interception.
     */
    private NestedScrollView m_svContent;

    /**
     * Both toggles must be checked before either verification button is activated.
     */
    private ToggleButton m_btnTOSAgreement;
    private ToggleButton m_btnPrivacyAgreement;
    /**
     * The verification buttons use the activated state, not enabled, as their gate, so they still
     * receive clicks and check isActivated themselves.
     */
    private Button m_btnMobileCertification;
    private Button m_btnIPINCertification;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_family_agreement);

        // GlobalApplication 객체를 얻는다.
        globalApplication = (ApplicationContextProvider) getApplication();

        ViewGroup group = findViewById(R.id.activity_user_family_agreement);
        jobManager.SetFont(group);

        isOver14 = getIntent().getBooleanExtra("isOver14", false);

        TextView tvContent = findViewById(R.id.tv_family_agreement_content);
        TextView tvContent02 = findViewById(R.id.tv_family_agreement_content02);
        TextView tvTOS = findViewById(R.id.tv_family_agreement_tos);
        TextView tvPrivacy = findViewById(R.id.tv_family_agreement_privacy);

        m_btnTOSAgreement = findViewById(R.id.btn_family_agreement_tos);
        m_btnPrivacyAgreement = findViewById(R.id.btn_family_agreement_privacy);
        m_btnIPINCertification = findViewById(R.id.btn_family_agreement_ipin_certification);
        m_btnMobileCertification = findViewById(R.id.btn_family_agreement_mobile_certification);

        m_svContent = findViewById(R.id.sv_family_agreement_content);

        NestedScrollView svTOS = findViewById(R.id.sv_family_agreement_tos);
        NestedScrollView svPrivacy = findViewById(R.id.sv_family_agreement_privacy);

        // Over-14 and under-14 users get different wording. In each case only the first text is
        // parsed as HTML.
        if(isOver14) {
            tvContent.setText(Html.fromHtml(getString(R.string.caption_user_account_family_agreement_content01)));
            tvContent02.setText(getString(R.string.caption_user_account_family_agreement_content02));
        }
        else {
            tvContent.setText(Html.fromHtml(getString(R.string.caption_user_account_family_agreement_content01_under_14)));
            tvContent02.setText(getString(R.string.caption_user_account_family_agreement_content02_under_14));
        }

        // Both verification buttons start inactive, and only the agreement handlers below activate
        // them.
        m_btnIPINCertification.setActivated(false);
        m_btnMobileCertification.setActivated(false);

        // 닫기 버튼
        RelativeLayout layoutButtonClose = findViewById(R.id.layout_btn_back);
        // The close area and the system back key share backButtonProcess, so both leave the same
        // way.
        layoutButtonClose.setOnClickListener(v -> {
            backButtonProcess();
        });

        // 이용약관 동의 체크
        m_btnTOSAgreement.setOnCheckedChangeListener((compoundButton, b) -> {
            // The state is worked out again from both toggles rather than from the changed value
            // b, so it is correct whichever toggle fired. For example, TOS checked with privacy
            // unchecked gives inactive white/grey buttons, and checking privacy then makes both
            // turquoise/white.
            if(m_btnTOSAgreement.isChecked() && m_btnPrivacyAgreement.isChecked()) {
                m_btnIPINCertification.setActivated(true);
                m_btnMobileCertification.setActivated(true);
                m_btnIPINCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.turquoise_main));
                m_btnIPINCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnMobileCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.turquoise_main));
                m_btnMobileCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
            }
            else {
                m_btnIPINCertification.setActivated(false);
                m_btnMobileCertification.setActivated(false);
                m_btnIPINCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnIPINCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.gray_sub_text));
                m_btnMobileCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnMobileCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.gray_sub_text));
            }
        });

        // 개인정보 보호정책 동의 체크
        m_btnPrivacyAgreement.setOnCheckedChangeListener((compoundButton, b) -> {
            // Same rule as the terms toggle: both toggles must be checked to activate the buttons.
            if(m_btnTOSAgreement.isChecked() && m_btnPrivacyAgreement.isChecked()) {
                m_btnIPINCertification.setActivated(true);
                m_btnMobileCertification.setActivated(true);
                m_btnIPINCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.turquoise_main));
                m_btnIPINCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnMobileCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.turquoise_main));
                m_btnMobileCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
            }
            else {
                m_btnIPINCertification.setActivated(false);
                m_btnMobileCertification.setActivated(false);
                m_btnIPINCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnIPINCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.gray_sub_text));
                m_btnMobileCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnMobileCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.gray_sub_text));
            }
        });

        // TOS Agreement 클릭
        tvTOS.setOnClickListener(view -> {
            // Tapping the label flips the toggle. Because setChecked on a changed state fires the
            // toggle's change listener, the button state is already updated before the check below
            // applies the same rule again with the same result.
            if(m_btnTOSAgreement.isChecked()) {
                m_btnTOSAgreement.setChecked(false);
            }
            else {
                m_btnTOSAgreement.setChecked(true);
            }

            if(m_btnTOSAgreement.isChecked() && m_btnPrivacyAgreement.isChecked()) {
                m_btnIPINCertification.setActivated(true);
                m_btnMobileCertification.setActivated(true);
                m_btnIPINCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.turquoise_main));
                m_btnIPINCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnMobileCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.turquoise_main));
                m_btnMobileCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
            }
            else {
                m_btnIPINCertification.setActivated(false);
                m_btnMobileCertification.setActivated(false);
                m_btnIPINCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnIPINCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.gray_sub_text));
                m_btnMobileCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnMobileCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.gray_sub_text));
            }
        });

        // Privacy Agreement 클릭
        tvPrivacy.setOnClickListener(view -> {
            // Same label behaviour as the terms text: flip the privacy toggle, then apply the
            // both-checked rule.
            if(m_btnPrivacyAgreement.isChecked()) {
                m_btnPrivacyAgreement.setChecked(false);
            }
            else {
                m_btnPrivacyAgreement.setChecked(true);
            }

            if(m_btnTOSAgreement.isChecked() && m_btnPrivacyAgreement.isChecked()) {
                m_btnIPINCertification.setActivated(true);
                m_btnMobileCertification.setActivated(true);
                m_btnIPINCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.turquoise_main));
                m_btnIPINCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnMobileCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.turquoise_main));
                m_btnMobileCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
            }
            else {
                m_btnIPINCertification.setActivated(false);
                m_btnMobileCertification.setActivated(false);
                m_btnIPINCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnIPINCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.gray_sub_text));
                m_btnMobileCertification.setBackgroundColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.white));
                m_btnMobileCertification.setTextColor(ContextCompat.getColor(UserFamilyAgreementActivity.this, R.color.gray_sub_text));
            }
        });

        // IPIN 본인인증
        m_btnIPINCertification.setOnClickListener(view -> {
            // If the agreements are not both checked, the click is ignored and no message is
            // shown.
            if(m_btnIPINCertification.isActivated()) {
                if (!SystemUtil.isInternetCheck()) {
                    Toast.makeText(UserFamilyAgreementActivity.this, getString(R.string.toast_internet_cannot_connect), Toast.LENGTH_SHORT).show();
                    return;
                }
                else {
                    Intent intentIpin = new Intent(UserFamilyAgreementActivity.this, IPINCertificationActivity.class);
                    // 0 marks a family account, while the main-account certification screen sends
                    // 1.
                    intentIpin.putExtra("IsMainAccount", 0);
                    intentIpin.putExtra("isOver14", isOver14);
                    startActivityForResult(intentIpin, RESULT_IPIN_CERTIFICATION);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                }
            }
            else {
                // 약관 동의가 필요합니다
                // (메시지 띄우지 않는다)
                return;
            }

        });

        // Mobile 본인인증
        m_btnMobileCertification.setOnClickListener(view -> {
            // Same gate as the i-PIN button: inactive means the click is silently ignored.
            if(m_btnMobileCertification.isActivated()) {
                if (!SystemUtil.isInternetCheck()) {
                    Toast.makeText(UserFamilyAgreementActivity.this, getString(R.string.toast_internet_cannot_connect), Toast.LENGTH_SHORT).show();
                    return;
                }
                else {
                    Intent intentMobile = new Intent(UserFamilyAgreementActivity.this, MobileCertificationActivity.class);
                    // Starts mobile verification for a family account with the over-14 flag from
                    // this screen's intent.
                    intentMobile.putExtra("IsMainAccount", 0);
                    intentMobile.putExtra("isOver14", isOver14);
                    startActivityForResult(intentMobile, RESULT_MOBILE_CERTIFICATION);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                }
            }
            else {
                // 약관 동의가 필요합니다
                // (메시지 띄우지 않는다)
                return;
            }
        });


        // ToS 스크롤 관련 이벤트 처리
        svTOS.setOnTouchListener((view, motionEvent) -> {
            // Disallow the touch request for parent scroll on touch of child view
            m_svContent.requestDisallowInterceptTouchEvent(true);
            return false;
        });

        // Same nested-scroll handling for the privacy text.
        svPrivacy.setOnTouchListener((view, motionEvent) -> {
            // Disallow the touch request for parent scroll on touch of child view
            m_svContent.requestDisallowInterceptTouchEvent(true);
            return false;
        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Paired with onActivityPaused in onPause, so each resume is matched by a pause.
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
        backButtonProcess();
    }

    /**
     * No result is set, so the caller receives Activity.RESULT_CANCELED.
     */
    private void backButtonProcess() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success the screen closes without overriding the transition, so the default animation
        // plays, unlike the back path. Any other result keeps this screen open with the agreements
        // still checked.
        switch (requestCode) {
            case RESULT_MOBILE_CERTIFICATION:
                // mobile 본인인증 성공
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }
                break;
            case RESULT_IPIN_CERTIFICATION:
                // IPIN 본인인증 성공
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }
                break;
        }
    }
}
