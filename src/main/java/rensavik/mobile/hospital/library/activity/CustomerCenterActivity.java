/*
 * Customer center screen inside a side-menu container, whose rows open the SiteMenuInquiry,
 * SiteMenuTOS, SiteMenuPPS and SiteMenuFamilyTOS screens. It opens the common database at
 * construction and, in onCreate, picks the hospital DBManager from that database's active name. A
 * static reference to the current instance is the context for intents and JobManager calls; it is
 * set in onCreate and onResume and cleared in onDestroy only while it still points at the instance
 * being destroyed. onResume reruns the side-menu JobManager calls on every return.
 */
package rensavik.mobile.hospital.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.control.FlyOutContainer;

public class CustomerCenterActivity extends FragmentActivity {

    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Created during construction, before onCreate, so the application context must already exist
     * at that point.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;
    private FlyOutContainer root;
    /**
     * This field is static, so it refers to whichever instance last ran onCreate or onResume. It is the
     * context used for every intent and JobManager call here.
     */
    private static CustomerCenterActivity mCustomerCenterActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), this.dbCommonManager.getActiveHospitalDBName());
        this.globalApplication = (ApplicationContextProvider) getApplication();
        // Assigned before any listener or JobManager call below reads the static field.
        CustomerCenterActivity.mCustomerCenterActivity = this;

        this.root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.activity_customer_center, null);
        setContentView(this.root);

        ViewGroup mainView = findViewById(R.id.activity_customer_center);
        this.jobManager.SetFont(mainView);

        Button btnMenu = findViewById(R.id.btn_menu);
        // Both this button and the v_btn_menu view open the side menu on the root container.
        btnMenu.setOnClickListener(view -> CustomerCenterActivity.this.root.ShowSiteMenu());

        findViewById(R.id.v_btn_menu).setOnClickListener(view -> CustomerCenterActivity.this.root.ShowSiteMenu());

        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> backButtonProcess());

        findViewById(R.id.v_btn_back).setOnClickListener(view -> backButtonProcess());

        RelativeLayout layoutQNA = findViewById(R.id.layout_customer_center_service_qna);
        layoutQNA.setOnClickListener(view -> {
            // Each row starts its screen and then overrides the transition so the new screen
            // slides in from the right.
            startActivity(new Intent(mCustomerCenterActivity, SiteMenuInquiryActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        RelativeLayout layoutServiceAgreement = findViewById(R.id.layout_customer_center_service_agreement);
        layoutServiceAgreement.setOnClickListener(view -> {
            startActivity(new Intent(mCustomerCenterActivity, SiteMenuTOSActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        RelativeLayout layoutPersonalAgreement = findViewById(R.id.layout_customer_center_personal_agreement);
        layoutPersonalAgreement.setOnClickListener(view -> {
            startActivity(new Intent(mCustomerCenterActivity, SiteMenuPPSActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        RelativeLayout layoutFamilyServiceAgreement = findViewById(R.id.layout_customer_center_family_service_agreement);
        layoutFamilyServiceAgreement.setOnClickListener(view -> {
            startActivity(new Intent(mCustomerCenterActivity, SiteMenuFamilyTOSActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        jobManager.setAppClassificationLayout(mCustomerCenterActivity, this.dbManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.globalApplication.onActivityResumed();
        // Re-pointing the static field here means that if another instance was created and then
        // destroyed meanwhile, this one becomes the context again as soon as it resumes.
        CustomerCenterActivity.mCustomerCenterActivity = this;
        jobManager.setSideMenuVersion(mCustomerCenterActivity);
        jobManager.setUserInformation(mCustomerCenterActivity, this.dbManager);
        jobManager.setHospitalTelNumber(mCustomerCenterActivity, this.dbManager);
        jobManager.setMessengerIconState(mCustomerCenterActivity, this.dbManager);
        jobManager.setHospitalBranchName(mCustomerCenterActivity, this.dbCommonManager);
        jobManager.setSideMenuRemoteConfig(mCustomerCenterActivity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.globalApplication.onActivityPaused();
    }

    @Override
    protected void onDestroy() {
        // The identity check stops a finishing older instance from clearing a reference a newer
        // instance now holds; clearing also drops the static reference to a destroyed activity.
        if (CustomerCenterActivity.mCustomerCenterActivity == this) {
            CustomerCenterActivity.mCustomerCenterActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    /**
     * Uses the reverse of the slide used when opening screens from here, with the override after
     * finish so it replaces the default exit animation.
     */
    private void backButtonProcess() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void selectCloseButton(View view) {
        this.root.ShowSiteMenu();
    }

    public void selectSettingsButton(View view) {
        startActivity(new Intent(mCustomerCenterActivity, SiteMenuSettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The tapped view's tag names the menu entry, so a view without a tag throws; false and the
     * hospital DBManager are passed to JobManager unchanged.
     */
    public void selectSideMenuButton(View view) {
        jobManager.selectSideMenu(this.root, view.getTag().toString(), mCustomerCenterActivity, false, this.dbManager);
    }
}
