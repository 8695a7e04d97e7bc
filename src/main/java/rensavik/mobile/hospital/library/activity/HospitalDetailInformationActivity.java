/*
 * Shows a two-tab hospital information screen in which both pages are
 * HospitalDetailInformationFragment instances, told apart only by their "tabPosition" argument.
 * onCreate opens the active hospital database named by the common database and inflates a
 * FlyOutContainer as the content view. It wires the bottom back and menu buttons and binds a pager
 * with swiping turned off to the tab bar in both directions; an "isSecondTab" extra opens the
 * screen on the second page. Each onResume refreshes the side menu and header through JobManager,
 * and onResume and onPause report to the application object. The back key and the back button
 * share backButtonProcess.
 */
package rensavik.mobile.hospital.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.CustomViewPager;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.control.FlyOutContainer;

public class HospitalDetailInformationActivity extends AppCompatActivity {

    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened at field initialisation with the application context, so it exists before onCreate
     * runs; dbManager depends on it for the name of the hospital database.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;

    private final int TAB_COUNT = 2;

    private CustomViewPager m_viewPagerHospitalInfo;
    private FlyOutContainer root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened in onCreate rather than as a field, because the file name comes from the common
        // database and is read only once this screen is created.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        globalApplication = (ApplicationContextProvider) this.getApplication();

        // Inflated with no parent and cast, so the layout's root element must be a
        // FlyOutContainer; the reference is kept so the menu and close buttons can call
        // ShowSiteMenu on it.
        root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.activity_hospital_detail_information, null);
        setContentView(root);

        ViewGroup hospitalDetailInformationActivityLayout = findViewById(R.id.activity_hospital_detail_information);
        jobManager.SetFont(hospitalDetailInformationActivityLayout);

        TabLayout m_tabLayoutHospitalInfo = findViewById(R.id.layout_tab_hospital_info);
        m_viewPagerHospitalInfo = findViewById(R.id.viewpager_hospital_info);
        // With swiping disabled, the page changes only through a tab selection or setCurrentItem.
        m_viewPagerHospitalInfo.setSwipePagingEnabled(false);

        // 하단 Back 버튼 Click Listener
        RelativeLayout buttonBack = findViewById(R.id.layout_btn_back);
        buttonBack.setOnClickListener(v -> backButtonProcess());

        // 하단 메뉴 버튼 Click Listener
        RelativeLayout buttonMenu = findViewById(R.id.layout_btn_menu);
        buttonMenu.setOnClickListener(v -> root.ShowSiteMenu());

        // TAB_COUNT must equal the length of tabTitles and the number of cases in getItem; a count
        // of 3 would make getPageTitle(2) throw and getItem(2) return null.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), TAB_COUNT);
        m_viewPagerHospitalInfo.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the adapter's page titles, so the font can be
        // applied to the tab bar only after this call.
        m_tabLayoutHospitalInfo.setupWithViewPager(m_viewPagerHospitalInfo);
        jobManager.SetFont(m_tabLayoutHospitalInfo);

        // Intent 값에 따라 두 번째 Tab 선택
        if (getIntent().getBooleanExtra("isSecondTab", false)) {
            // Index 1 is the second page; without the extra, the pager stays on index 0.
            m_viewPagerHospitalInfo.setCurrentItem(1);
        }

        // These two listeners keep the tab bar and the pager in step in both directions, so a
        // programmatic setCurrentItem also moves the tab highlight.
        m_viewPagerHospitalInfo.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabLayoutHospitalInfo));
        m_tabLayoutHospitalInfo.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                m_viewPagerHospitalInfo.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // 진료과 Button Click Listener & 레이아웃 상태 설정
        jobManager.setAppClassificationLayout(HospitalDetailInformationActivity.this, dbManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onActivityPaused in onPause, so the application object sees each resume
        // matched by a pause.
        globalApplication.onActivityResumed();

        // 버전 정보 설정
        jobManager.setSideMenuVersion(HospitalDetailInformationActivity.this);

        // 사용자 정보 설정
        jobManager.setUserInformation(HospitalDetailInformationActivity.this, dbManager);

        // 대표전화번호 Button Click Listener & 레이아웃 상태 설정
        jobManager.setHospitalTelNumber(HospitalDetailInformationActivity.this, dbManager);

        // 상태별 메신저 아이콘 설정
        jobManager.setMessengerIconState(HospitalDetailInformationActivity.this, dbManager);

        // Header 병원/분원 Text 설정
        jobManager.setHospitalBranchName(HospitalDetailInformationActivity.this, dbCommonManager);

        // Side Menu RemoteConfig 값 설정
        jobManager.setSideMenuRemoteConfig(HospitalDetailInformationActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same path as the on-screen back button, including the
        // return to MainActivity when this is the task root.
        backButtonProcess();
    }

    // Back Process 처리 (Task의 Root인 경우 MainActivity로 이동)
    private void backButtonProcess() {
        // When nothing lies beneath this screen in the task, finishing would leave the task empty.
        // Instead MainActivity is started with CLEAR_TOP, and this activity is then finished.
        if (isTaskRoot()) {
            Intent intent = new Intent(HospitalDetailInformationActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
        // Runs on both branches, so the slide-right exit animation plays whether or not
        // MainActivity was started.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Side Menu 우측상단 "Close" Button Click 이벤트
     *
     * @param v Close Button View
     */
    public void selectCloseButton(View v) {
        // Calls the same method the bottom menu button uses.
        root.ShowSiteMenu();
    }

    /**
     * Side Menu 우측하단 "앱 설정" Button Click 이벤트
     *
     * @param v 앱 설정 Button View
     */
    public void selectSettingsButton(View v) {
        Intent settingsIntent = new Intent(HospitalDetailInformationActivity.this, SiteMenuSettingsActivity.class);
        startActivity(settingsIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Side Menu 상단 Button Click 이벤트
     *
     * @param v Button View
     */
    public void selectSideMenuButton(View v) {
        // The tapped view's tag is passed as a string to pick the menu entry, so every side menu
        // button must carry a tag or toString throws.
        jobManager.selectSideMenu(root, v.getTag().toString(), HospitalDetailInformationActivity.this, false, dbManager);
    }

    /***** Inner Class Start *****/
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final int tabCount;
        /**
         * Built when the adapter is constructed; the array order is the page order, so index 0
         * titles the information page and index 1 the notice page.
         */
        private final String[] tabTitles = new String[]{getString(R.string.submenu_title_hospital_info), getString(R.string.menu_customer_title_notice)};

        TabPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Both cases create the same fragment class and differ only in the bundled position;
            // for position 1 the bundle holds tabPosition = 1.
            switch (position) {
                case 0: {
                    HospitalDetailInformationFragment fragment = new HospitalDetailInformationFragment();
                    Bundle bundle = new Bundle(1);
                    bundle.putInt("tabPosition", position);
                    fragment.setArguments(bundle);
                    return fragment;
                }
                case 1: {
                    HospitalDetailInformationFragment fragment = new HospitalDetailInformationFragment();
                    Bundle bundle = new Bundle(1);
                    bundle.putInt("tabPosition", position);
                    fragment.setArguments(bundle);
                    return fragment;
                }
                default:
                    // Not reached while getCount returns 2, because the pager asks only for
                    // positions 0 and 1.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    } /* End Of - TabPagerAdapter Class */
}
