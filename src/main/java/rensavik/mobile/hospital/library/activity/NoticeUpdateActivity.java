/*
 * Shows the app guide as swipeable pages, one HealthWalletGuideFragment per page, with a tab row
 * acting as the page indicator. The page count and each fragment's arguments depend on the app
 * classification read from the active hospital database. Pressing back stores the isReadGuide
 * preference as "false" and opens MainActivity.
 */
package rensavik.mobile.hospital.library.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;

public class NoticeUpdateActivity extends FragmentActivity {
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_noticeupdate);
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        // The application object is cast so onResume and onPause can forward to its activity
        // hooks.
        globalApplication = (ApplicationContextProvider)getApplication();

        ViewPager _view_pager = findViewById(R.id.view_pager_guide);
        TabLayout _indicatorLayout = findViewById(R.id.layout_tab_guide_indicator);

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        _view_pager.setAdapter(adapter);
        // A limit of 5 is above the largest page count of 4, so every guide page stays created
        // while swiping.
        _view_pager.setOffscreenPageLimit(5);
        // Passing true makes the tab row refresh when the adapter's content changes.
        _indicatorLayout.setupWithViewPager(_view_pager, true);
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
        // super.onBackPressed() already finishes this activity. EndActivity still runs afterwards
        // to save the preference and start MainActivity.
        super.onBackPressed();

        EndActivity();
    }

    public void EndActivity() {
        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isReadGuide", "false"));

        Intent main = new Intent(NoticeUpdateActivity.this, MainActivity.class);
        startActivity(main);
        finish();
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built for each position and receives the page index and the app
            // classification as arguments.
            Fragment fragment = new HealthWalletGuideFragment();
            Bundle args = new Bundle(1);
            args.putInt("guidePosition", position);
            args.putInt("appClassification", Integer.valueOf(dbManager.getAppClassification()));
            fragment.setArguments(args);

            return fragment;
        }

        // 앱 구분에 따라 가이드 페이지 수가 달라짐
        @Override
        public int getCount() {
            // A checkup-only app gets 3 pages and an outpatient-only app gets 2. The total
            // classification and any unrecognised value both get 4.
            if (Integer.valueOf(dbManager.getAppClassification()) == Constants.APPCLASSIFICATION_TOTAL) return 4;
            else if (Integer.valueOf(dbManager.getAppClassification()) == Constants.APPCLASSIFICATION_OUTCLINIC) return 2;
            else if (Integer.valueOf(dbManager.getAppClassification()) == Constants.APPCLASSIFICATION_CHECKUP) return 3;
            else return 4;
        }
    }
}
