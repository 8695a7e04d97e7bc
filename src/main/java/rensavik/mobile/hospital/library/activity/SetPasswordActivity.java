/*
 * Collects a four-digit code from numpad buttons and hands it to ConfirmPasswordActivity once the
 * fourth digit arrives. m_strPassword is the only state. OnClickNumpad appends the clicked
 * button's tag to it, the backspace button trims its last character, and both then call
 * SetPasswordControl to repaint the four indicator images. Cancel and the back key close the
 * screen with a slide-right animation and pass nothing on.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.JobManager;

public class SetPasswordActivity extends Activity {
    private final JobManager jobManager = JobManager.getInstance();
    private ImageView ivFirstPasswordNumber;
    private ImageView ivSecondPasswordNumber;
    private ImageView ivThirdPasswordNumber;
    private ImageView ivForthPasswordNumber;
    private ApplicationContextProvider globalApplication;
    /**
     * Digits entered so far. Its length stays within 0..4, because reaching four hands the code
     * off and finishes the screen.
     */
    private String m_strPassword = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpassword);
        globalApplication = (ApplicationContextProvider) getApplication();
        ViewGroup viewGroup = findViewById(R.id.activity_setpassword);
        // Applies the shared font to every view under the layout root before the individual views
        // are looked up.
        jobManager.SetFont(viewGroup);
        ivFirstPasswordNumber = findViewById(R.id.iv_first_password);
        ivSecondPasswordNumber = findViewById(R.id.iv_second_password);
        ivThirdPasswordNumber = findViewById(R.id.iv_third_password);
        ivForthPasswordNumber = findViewById(R.id.iv_fourth_password);
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        Button btnBackspace = findViewById(R.id.btn_backspace);
        btnBackspace.setOnClickListener(v -> {
            // Backspace on an empty code does nothing, which keeps substring(0, -1) from throwing.
            if (m_strPassword.length() == 0) {
                return;
            }
            // For example, "123" becomes "12". SetPasswordControl then takes case 2, which clears
            // the third indicator again.
            m_strPassword = m_strPassword.substring(0, m_strPassword.length() - 1);
            SetPasswordControl();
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

    /**
     * The digit comes from the clicked view's tag, so every numpad button must carry one; a view
     * with no tag throws on toString.
     */
    public void OnClickNumpad(View v) {
        String btnTag = v.getTag().toString();
        m_strPassword += btnTag;
        SetPasswordControl();
        // At exactly four digits the code goes to the confirm screen under the extra key
        // "FirstPassWord". This screen finishes, so backing out of the confirm screen does not
        // return here.
        if (m_strPassword.length() == 4) {
            Intent intent = new Intent(this, ConfirmPasswordActivity.class);
            Bundle extras = new Bundle();
            extras.putString("FirstPassWord", m_strPassword);
            intent.putExtras(extras);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Repaints only the indicators next to the current length and relies on the length changing by
     * one per click. Case n fills indicator n and clears indicator n+1, which covers both typing
     * the nth digit and deleting back to n. Indicators below n keep their filled image from
     * earlier. Case 0 resets all four.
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
