/*
 * Runs the reservation screen, whose two tabs are both HospitalReserveFragment pages told apart by
 * a "tabPosition" argument. It publishes itself in a static field so that other code can reach its
 * pager and RefreshAll. When the app classification equals the out-clinic constant, it opens on
 * the second tab and gives the first tab a click handler that shows a notice dialog and returns
 * the pager to the second page. Each onResume refreshes the side menu and header, rebuilds both
 * pages, and, if the stored "isMobileCertification" value reads "true", shows a guide dialog that
 * either opens account selection for a result or leaves the screen.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.CustomViewPager;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.control.FlyOutContainer;

public class HospitalReserveActivity extends AppCompatActivity {

    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;

    /**
     * Set in onCreate and onResume to the instance in front, and cleared when that instance is
     * destroyed. It is used as the Context for dialogs and for JobManager calls.
     */
    public static HospitalReserveActivity mHospitalReserveActivity;

    private final int TAB_COUNT = 2;
    /**
     * Request code passed to startActivityForResult when the guide dialog's OK button opens
     * account selection.
     */
    private final int RESULT_USER_CERTIFICATION = 1;
    public final int RESULT_RESERVE_APPLY = 2;

    private TabLayout m_tabLayoutHospitalReserve;
    private CustomViewPager m_viewPagerHospitalReserve;
    private FlyOutContainer root;

    private TabPagerAdapter m_tabPagerAdapter;

    /**
     * The last guide dialog created; onResume checks it so a second dialog is not stacked over one
     * that is still showing.
     */
    private Dialog certificationDialog;

    // ViewPager 반환
    public CustomViewPager getViewPagerHospitalReserve() { return m_viewPagerHospitalReserve; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here because the hospital database name is read from the common database opened
        // at field initialisation.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        globalApplication = (ApplicationContextProvider) this.getApplication();

        // 현재 Activity를 전역변수로 선언
        mHospitalReserveActivity = HospitalReserveActivity.this;

        root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.activity_hospital_reserve, null);
        setContentView(root);

        final ViewGroup hospitalReserveActivityLayout = findViewById(R.id.activity_hospital_reserve);
        jobManager.SetFont(hospitalReserveActivityLayout);

        m_tabLayoutHospitalReserve = findViewById(R.id.layout_tab_hospital_reserve);
        m_viewPagerHospitalReserve = findViewById(R.id.viewpager_hospital_reserve);
        // Swiping is disabled, so pages change only through tab selection or setCurrentItem, which
        // the out-clinic handling below relies on.
        m_viewPagerHospitalReserve.setSwipePagingEnabled(false);

        // 하단 Back 버튼 Click Listener
        RelativeLayout buttonBack = findViewById(R.id.layout_btn_back);
        buttonBack.setOnClickListener(v -> backButtonProcess());

        // 하단 메뉴 버튼 Click Listener
        RelativeLayout buttonMenu = findViewById(R.id.layout_btn_menu);
        buttonMenu.setOnClickListener(v -> root.ShowSiteMenu());

        // Kept in a field because onResume and RefreshAll call notifyDataSetChanged on it.
        m_tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), TAB_COUNT);
        m_viewPagerHospitalReserve.setAdapter(m_tabPagerAdapter);

        // Creates the tab views from the adapter titles; the out-clinic code below reaches the
        // first tab view, so it must come after this call.
        m_tabLayoutHospitalReserve.setupWithViewPager(m_viewPagerHospitalReserve);
        jobManager.SetFont(m_tabLayoutHospitalReserve);

        // Intent 값에 따라 두 번째 Tab 선택
        if (getIntent().getBooleanExtra("isSecondTab", false)) {
            // Selects the second page when the caller asks for it; the out-clinic branch below may
            // select it as well.
            m_viewPagerHospitalReserve.setCurrentItem(1);
        }

        // 앱 분류가 1인 경우 두 번째 Tab으로 이동하고 첫 번째 Tab 클릭 시 안내 Dialog 표시
        if (Integer.valueOf(dbManager.getAppClassification()) == Constants.APPCLASSIFICATION_OUTCLINIC) {
            // OUT 진료과 예약 ClickListener 추가
            m_viewPagerHospitalReserve.setCurrentItem(1);
            // The TabLayout's first child is its tab strip, a LinearLayout whose child 0 is the
            // first tab's view, so this listener is attached to the first tab itself.
            LinearLayout tabStrip = ((LinearLayout)m_tabLayoutHospitalReserve.getChildAt(0));
            tabStrip.getChildAt(0).setOnClickListener(v -> {
                // Built on the static reference, which onCreate has just set to this instance.
                final Dialog dialog = new Dialog(mHospitalReserveActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok);
                // A touch outside doesn't close the dialog; the back key does what its button does.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(d -> m_viewPagerHospitalReserve.setCurrentItem(1));

                // 폰트 처리
                final ViewGroup dialogLayout = dialog.findViewById(R.id.dialog_default_msg_ok);
                jobManager.SetFont(dialogLayout);

                final TextView txtGuideMsg = dialog.findViewById(R.id.tv_guide_msg);
                txtGuideMsg.setText(getString(R.string.dialog_reservation_current_not_use_out_clinic));

                final Button btnOk = dialog.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(v13 -> {
                    dialog.dismiss();
                    // Returns the pager to index 1 after the notice is dismissed, so the second
                    // page is the one left showing.
                    m_viewPagerHospitalReserve.setCurrentItem(1);
                });

                dialog.show();
            });
        }

        // These two listeners keep the tab bar and the pager in step in both directions.
        m_viewPagerHospitalReserve.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabLayoutHospitalReserve));
        m_tabLayoutHospitalReserve.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                m_viewPagerHospitalReserve.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // 진료과 Button Click Listener & 레이아웃 상태 설정
        jobManager.setAppClassificationLayout(mHospitalReserveActivity, dbManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on each resume because a later instance's onCreate may have replaced the field
        // while this one was behind it.
        mHospitalReserveActivity = this;
        globalApplication.onActivityResumed();

        // 버전 정보 설정
        jobManager.setSideMenuVersion(mHospitalReserveActivity);

        // 사용자 정보 설정
        jobManager.setUserInformation(mHospitalReserveActivity, dbManager);

        // 대표전화번호 Button Click Listener & 레이아웃 상태 설정
        jobManager.setHospitalTelNumber(mHospitalReserveActivity, dbManager);

        // 상태별 메신저 아이콘 설정
        jobManager.setMessengerIconState(mHospitalReserveActivity, dbManager);

        // Header 병원/분원 Text 설정
        jobManager.setHospitalBranchName(mHospitalReserveActivity, dbCommonManager);

        // Side Menu RemoteConfig 값 설정
        jobManager.setSideMenuRemoteConfig(mHospitalReserveActivity);

        // With getItemPosition returning POSITION_NONE, this drops and recreates both fragments,
        // so each resume gets fresh pages; the tab views are rebuilt from the titles, so the font
        // is applied again.
        m_tabPagerAdapter.notifyDataSetChanged();
        jobManager.SetFont(m_tabLayoutHospitalReserve);

        // The stored value is compared as a string, so only exactly "true" shows the guide; any
        // other value skips it.
        final String isMobileCertification = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true"));
        // Guide Dialog Show
        if (isMobileCertification.equals("true") && (certificationDialog == null || !certificationDialog.isShowing())) {
            // A new dialog is built only when none exists or the previous one is no longer
            // showing; after returning from account selection the old dialog was already
            // dismissed, so it is shown again if the value still reads "true".
            final Dialog dialog = new Dialog(mHospitalReserveActivity);
            certificationDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_guide_certification_reserve);
            // A touch outside doesn't close the dialog; the back key does what Cancel does.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(d -> backButtonProcess());

            // 폰트 처리
            final ViewGroup certificationReserveLayout = dialog.findViewById(R.id.dialog_guide_certification_reserve);
            jobManager.SetFont(certificationReserveLayout);

            final Button btnOk = dialog.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v -> {
                // Dismissed before account selection starts, so isShowing is false when onResume
                // runs again on return.
                dialog.dismiss();
                Intent accountIntent = new Intent(mHospitalReserveActivity, UserAccountSelectionActivity.class);
                // Tells the account selection screen not to run its splash step when it is opened
                // from here.
                accountIntent.putExtra("isExecuteSplash", false);
                startActivityForResult(accountIntent, RESULT_USER_CERTIFICATION);
                overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
            });

            final Button btnCancel = dialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
                // Cancel leaves the reservation screen by the same path as the back key.
                backButtonProcess();
            });

            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if the field still points to this instance, so destroying an older instance
        // leaves a newer one's reference in place.
        if (mHospitalReserveActivity == this) {
            mHospitalReserveActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    // Back Process 처리 (Task의 Root인 경우 MainActivity로 이동)
    private void backButtonProcess() {
        if (isTaskRoot()) {
            Intent intent = new Intent(HospitalReserveActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
        // The exit animation plays on both branches of the check above.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Refresh All
     */
    public void RefreshAll() {
        // The new thread only posts work to the UI thread, so the adapter refresh and the font
        // pass still run on the main thread; this lets the method be called from any thread.
        Thread thread = new Thread(() -> HospitalReserveActivity.this.runOnUiThread(() -> {
            m_tabPagerAdapter.notifyDataSetChanged();
            jobManager.SetFont(m_tabLayoutHospitalReserve);
        }));
        thread.start();
    }

    /**
     * Side Menu 우측상단 "Close" Button Click 이벤트
     *
     * @param v Close Button View
     */
    public void selectCloseButton(View v) {
        root.ShowSiteMenu();
    }

    /**
     * Side Menu 우측하단 "앱 설정" Button Click 이벤트
     *
     * @param v 앱 설정 Button View
     */
    public void selectSettingsButton(View v) {
        Intent settingsIntent = new Intent(mHospitalReserveActivity, SiteMenuSettingsActivity.class);
        startActivity(settingsIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Side Menu 상단 Button Click 이벤트
     *
     * @param v Button View
     */
    public void selectSideMenuButton(View v) {
        // The tapped view's tag selects the menu entry, so each side menu button must carry a tag
        // or toString throws.
        jobManager.selectSideMenu(root, v.getTag().toString(), mHospitalReserveActivity, false, dbManager);
    }

    /***** Inner Class Start *****/
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final int tabCount;
        /**
         * The array order is the page order: index 0 titles the reservation information page and
         * index 1 the simple reservation page.
         */
        private final String[] tabTitles = new String[]{getString(R.string.submenu_title_hospital_reserve_info), getString(R.string.submenu_title_hospital_simple_reserve)};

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
            // Both cases build the same fragment class; only the bundled position differs, for
            // example tabPosition = 0 for the first page.
            switch (position) {
                case 0: {
                    HospitalReserveFragment fragment = new HospitalReserveFragment();
                    Bundle bundle = new Bundle(1);
                    bundle.putInt("tabPosition", position);
                    fragment.setArguments(bundle);
                    return fragment;
                }
                case 1: {
                    HospitalReserveFragment fragment = new HospitalReserveFragment();
                    Bundle bundle = new Bundle(1);
                    bundle.putInt("tabPosition", position);
                    fragment.setArguments(bundle);
                    return fragment;
                }
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reporting every fragment as gone makes notifyDataSetChanged rebuild both pages
            // instead of keeping the existing ones.
            return POSITION_NONE;
        }
    } /* End Of - TabPagerAdapter Class */
}
