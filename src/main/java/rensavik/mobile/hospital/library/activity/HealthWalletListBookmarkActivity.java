/*
 * Lets the user choose at most one health wallet as the bookmarked menu and saves the choice as a
 * number in the active hospital's database. onCreate opens that database, and setControlEvents
 * loads the stored "numBookmarkMenu" value into bookmarkPosition. setDefaultCondition then marks
 * the matching icon. Each tap on a row goes to selectBookMark, which toggles that row and resets
 * the other icons. The complete button writes bookmarkPosition back before finishing. Back
 * finishes without writing it, so any toggles made on the screen are dropped.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;

public class HealthWalletListBookmarkActivity extends Activity {

    private final JobManager jobManager = JobManager.getInstance();
    /**
     * The common database is used here only to look up the file name of the active hospital's
     * database.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager
            .open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;

    // 건강지갑 즐겨찾기
    private ImageView m_ivLiver;
    private ImageView m_ivKidney;
    private ImageView m_ivMyWallet;
    private ImageView m_ivBloodPressure;
    private ImageView m_ivGlucose;

    /**
     * Holds one flag per bookmark number 1 to 6, at index number minus 1, so number 3 is index 2.
     * Index 5 can be set by setDefaultCondition, but this screen has no icon for it.
     */
    private final Boolean[] bookmarkState = new Boolean[6];
    /**
     * Holds the chosen bookmark number. 0 means none, 1 is liver, 2 kidney, 3 my wallet, 4 blood
     * pressure and 5 glucose, matching the switch in setDefaultCondition and the assignments in
     * selectBookMark.
     */
    private int bookmarkPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_wallet_list_bookmark);

        // The bookmark preference lives in the per-hospital database, so it must be open before
        // setControlEvents reads the preference.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) getApplication();

        ViewGroup mainLayout = findViewById(R.id.activity_health_wallet_list_bookmark);
        jobManager.SetFont(mainLayout);

        // The order matters: the views must be bound before setDefaultCondition changes their
        // backgrounds, and setControlEvents must load bookmarkPosition before setDefaultCondition
        // reads it.
        setControlViews();
        setControlEvents();
        setDefaultCondition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    /**
     * Returns RESULT_OK but never writes bookmarkPosition, so the stored preference keeps its
     * value from when the screen opened.
     */
    private void backButtonProcess() {
        Intent backIntent = new Intent();
        setResult(Activity.RESULT_OK, backIntent);
        finish();
        // Called after finish so the closing screen slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    private void setControlViews() {
        m_ivLiver = findViewById(R.id.iv_bookmark_liver_wallet);
        m_ivKidney = findViewById(R.id.iv_bookmark_kidney_wallet);
        m_ivMyWallet = findViewById(R.id.iv_bookmark_my_wallet);
        m_ivBloodPressure = findViewById(R.id.iv_bookmark_blood_pressure_wallet);
        m_ivGlucose = findViewById(R.id.iv_bookmark_glucose_wallet);
    }

    private void setControlEvents() {

        RelativeLayout btnBack = findViewById(R.id.layout_btn_back);
        btnBack.setOnClickListener(v -> backButtonProcess());

        RelativeLayout btnComplete = findViewById(R.id.layout_btn_complete);
        btnComplete.setOnClickListener(v -> {
            // Saves the number as text. For example, after the kidney row is selected "2" is
            // stored, and after the bookmark is cleared "0" is stored.
            dbManager.setSharedPreferenceValue(new SharedPreferenceData("numBookmarkMenu", String.valueOf(bookmarkPosition)));

            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // Clears all flags so that only the stored choice is true once setDefaultCondition runs.
        for (int i = 0; i < bookmarkState.length; ++i) bookmarkState[i] = false;

        // Integer.parseInt throws NumberFormatException if the stored text is not a decimal
        // integer, and that would end onCreate.
        bookmarkPosition = Integer.parseInt(dbManager.getSharedPreferenceValue(new SharedPreferenceData ("numBookmarkMenu", String.valueOf(0))));
    }

    private void setDefaultCondition() {

        // Any value outside 1 to 6, including 0, leaves every flag false and every icon as laid
        // out. Case 6 sets only the flag.
        switch (bookmarkPosition) {
            case 1:
                m_ivLiver.setBackgroundResource(R.drawable.icon_favorite_selected);
                bookmarkState[0] = true;
                break;
            case 2:
                m_ivKidney.setBackgroundResource(R.drawable.icon_favorite_selected);
                bookmarkState[1] = true;
                break;
            case 3:
                m_ivMyWallet.setBackgroundResource(R.drawable.icon_favorite_selected);
                bookmarkState[2] = true;
                break;
            case 4:
                m_ivBloodPressure.setBackgroundResource(R.drawable.icon_favorite_selected);
                bookmarkState[3] = true;
                break;
            case 5:
                m_ivGlucose.setBackgroundResource(R.drawable.icon_favorite_selected);
                bookmarkState[4] = true;
                break;
            case 6:
                bookmarkState[5] = true;
                break;
            default:
                break;
        }
    }

    // 즐겨찾기 선택하기 (선택, 해제)
    public void selectBookMark(View view) {
        // Rebuilds the flags from bookmarkPosition before toggling, so only the current bookmark
        // is true. With bookmarkPosition 2, only index 1 is true. With 0, no index matches and all
        // flags are false.
        for (int i = 0; i < bookmarkState.length; ++i) bookmarkState[i] = (i == bookmarkPosition - 1);

        // Tracing the liver row: if bookmarkPosition is 1, index 0 is true, so the icon is cleared
        // and the position becomes 0. A second tap finds the flag false and sets the position back
        // to 1.
        if (view.getId() == R.id.layout_liver_wallet) {
            if (bookmarkState[0]) {
                bookmarkState[0] = false;
                m_ivLiver.setBackgroundResource(R.drawable.icon_favorite_unselected);
                bookmarkPosition = 0;
            } else {
                bookmarkState[0] = true;
                m_ivLiver.setBackgroundResource(R.drawable.icon_favorite_selected);
                bookmarkPosition = 1;
            }

            // The other four icons are reset whichever way the toggle went, so at most one
            // selected icon is shown.
            m_ivKidney.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivGlucose.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivBloodPressure.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivMyWallet.setBackgroundResource(R.drawable.icon_favorite_unselected);

        } else if (view.getId() == R.id.layout_kidney_wallet) {
            if (bookmarkState[1]) {
                bookmarkState[1] = false;
                m_ivKidney.setBackgroundResource(R.drawable.icon_favorite_unselected);
                bookmarkPosition = 0;
            } else {
                bookmarkState[1] = true;
                m_ivKidney.setBackgroundResource(R.drawable.icon_favorite_selected);
                bookmarkPosition = 2;
            }

            m_ivLiver.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivGlucose.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivBloodPressure.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivMyWallet.setBackgroundResource(R.drawable.icon_favorite_unselected);

        } else if (view.getId() == R.id.layout_my_wallet) {
            if (bookmarkState[2]) {
                bookmarkState[2] = false;
                m_ivMyWallet.setBackgroundResource(R.drawable.icon_favorite_unselected);
                bookmarkPosition = 0;
            } else {
                bookmarkState[2] = true;
                m_ivMyWallet.setBackgroundResource(R.drawable.icon_favorite_selected);
                bookmarkPosition = 3;
            }

            m_ivLiver.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivKidney.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivGlucose.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivBloodPressure.setBackgroundResource(R.drawable.icon_favorite_unselected);

        } else if (view.getId() == R.id.layout_blood_pressure_wallet) {
            if (bookmarkState[3]) {
                bookmarkState[3] = false;
                m_ivBloodPressure.setBackgroundResource(R.drawable.icon_favorite_unselected);
                bookmarkPosition = 0;
            } else {
                bookmarkState[3] = true;
                m_ivBloodPressure.setBackgroundResource(R.drawable.icon_favorite_selected);
                bookmarkPosition = 4;
            }

            m_ivLiver.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivKidney.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivGlucose.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivMyWallet.setBackgroundResource(R.drawable.icon_favorite_unselected);

        } else if (view.getId() == R.id.layout_glucose_wallet) {
            if (bookmarkState[4]) {
                bookmarkState[4] = false;
                m_ivGlucose.setBackgroundResource(R.drawable.icon_favorite_unselected);
                bookmarkPosition = 0;
            } else {
                bookmarkState[4] = true;
                m_ivGlucose.setBackgroundResource(R.drawable.icon_favorite_selected);
                bookmarkPosition = 5;
            }

            // A view whose id matches none of the five row layouts reaches no branch, so the icons
            // and bookmarkPosition stay unchanged.
            m_ivLiver.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivKidney.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivBloodPressure.setBackgroundResource(R.drawable.icon_favorite_unselected);
            m_ivMyWallet.setBackgroundResource(R.drawable.icon_favorite_unselected);
        }
    }
}
