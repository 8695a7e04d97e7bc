/*
 * Shows a six-page swipeable checkup step guide inside a side-menu container, with a tab strip
 * tied to the pager. onCreate opens the common database first, because the active hospital
 * database name it supplies decides which DBManager the side-menu calls use. Each page is a
 * CheckupStepGuideFragment that the inner adapter builds with its position as an argument.
 * onResume reruns the side-menu JobManager calls each time the screen comes back, and every back
 * path ends in one finish-and-animate routine.
 */
package rensavik.mobile.hospital.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.control.FlyOutContainer;

public class CheckupStepGuideActivity extends FragmentActivity {

    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened when the activity object is constructed, before onCreate, so the application context
     * must already be available at that point.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;
    private FlyOutContainer root;
    private CheckupStepGuideActivity mCheckupStepGuideActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mCheckupStepGuideActivity = this;
        this.dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), this.dbCommonManager.getActiveHospitalDBName());
        this.globalApplication = (ApplicationContextProvider) getApplication();

        // The root is kept as a FlyOutContainer because the menu handlers below call ShowSiteMenu
        // on it; inflating with a null parent means no parent layout params are applied to it.
        this.root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.activity_checkup_step_guide, null);
        setContentView(this.root);

        ViewGroup mainView = findViewById(R.id.activity_checkup_step_guide);
        // SetFont is run on the whole inflated tree, which findViewById can only reach after
        // setContentView.
        jobManager.SetFont(mainView);

        ViewPager viewPager = findViewById(R.id.view_pager_checkup_step);
        TabLayout tabLayout = findViewById(R.id.layout_tab_indicator);

        findViewById(R.id.btn_back).setOnClickListener(view -> backButtonProcess());
        findViewById(R.id.v_btn_back).setOnClickListener(view -> backButtonProcess());

        PagerAdapter pagerAdapter = new PagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With a limit of 6 and only 6 pages, every page stays alive once it has been created, so
        // swiping back never rebuilds a guide page.
        viewPager.setOffscreenPageLimit(6);
        // Passing true makes the tabs refresh if the adapter's data changes, keeping one tab per
        // page.
        tabLayout.setupWithViewPager(viewPager, true);

        jobManager.setAppClassificationLayout(this.mCheckupStepGuideActivity, this.dbManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.globalApplication.onActivityResumed();
        jobManager.setSideMenuVersion(this.mCheckupStepGuideActivity);
        jobManager.setUserInformation(this.mCheckupStepGuideActivity, this.dbManager);
        jobManager.setHospitalTelNumber(this.mCheckupStepGuideActivity, this.dbManager);
        jobManager.setMessengerIconState(this.mCheckupStepGuideActivity, this.dbManager);
        jobManager.setHospitalBranchName(this.mCheckupStepGuideActivity, this.dbCommonManager);
        jobManager.setSideMenuRemoteConfig(this.mCheckupStepGuideActivity);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    /**
     * Both back buttons and the system back key end here; the transition override comes after
     * finish so it replaces the default exit animation.
     */
    private void backButtonProcess() {
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

    /**
     * Public with a single View parameter, the signature that layout onClick attributes need; it
     * opens the side menu on the root container.
     */
    public void selectCloseButton(View view) {
        this.root.ShowSiteMenu();
    }

    public void selectSettingsButton(View view) {
        startActivity(new Intent(this.mCheckupStepGuideActivity, SiteMenuSettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The clicked view's tag names the menu entry, so a view without a tag throws here.
     */
    public void selectSideMenuButton(View view) {
        jobManager.selectSideMenu(this.root, view.getTag().toString(), this.mCheckupStepGuideActivity, false, this.dbManager);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, so each
     * page's fragment is built once and then reused.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new CheckupStepGuideFragment();
            // The position travels as an argument rather than a constructor value so it survives
            // the framework recreating the fragment.
            Bundle bundle = new Bundle(1);
            bundle.putInt("guidePosition", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay in step with the six positions CheckupStepGuideFragment handles; a larger
            // count would produce pages whose fragment returns no view.
            return 6;
        }

    }
}
