/*
 * Health wallet menu screen inside a fly-out side menu container. On create it opens the active
 * hospital database, resets the stored bookmark choice to "0" and applies the classification
 * layout. Each resume refreshes the side menu details and shows at most one bookmark icon, chosen
 * by the stored numBookmarkMenu value. Wallet taps either start a shared notepad screen with a
 * test category id and title, or start a dedicated result screen.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.control.FlyOutContainer;

public class HealthWalletListActivity extends Activity {
    private ApplicationContextProvider globalApplication;
    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;

    /**
     * Request code that onActivityResult checks before it re-applies the bookmark icons.
     */
    private final int BOOKMARK_ACTIVITY = 1;

    private FlyOutContainer root;
    private ImageView m_ivLiver;
    private ImageView m_ivKidney;
    private ImageView m_ivMyWallet;
    private ImageView m_ivGlucose;
    private ImageView m_ivBloodPressure;
    private TextView m_tvBookmarkComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalApplication = (ApplicationContextProvider) getApplication();

        // Uses the hospital database name stored in the common database, which the field
        // initializer has already opened.
        this.dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        // The layout root must be a FlyOutContainer, because the menu buttons call ShowSiteMenu on
        // it.
        root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.activity_health_wallet_list, null);
        setContentView(root);

        ViewGroup rootLayout = findViewById(R.id.layout_health_wallet_list);
        jobManager.SetFont(rootLayout);

        m_ivLiver = findViewById(R.id.iv_bookmark_liver_wallet);
        m_ivKidney = findViewById(R.id.iv_bookmark_kidney_wallet);
        m_ivMyWallet = findViewById(R.id.iv_bookmark_my_wallet);
        m_ivGlucose = findViewById(R.id.iv_bookmark_glucose_wallet);
        m_ivBloodPressure = findViewById(R.id.iv_bookmark_blood_pressure_wallet);
        m_tvBookmarkComment = findViewById(R.id.tv_health_wallet_bookmark_comment);


        findViewById(R.id.layout_btn_back).setOnClickListener(v -> backButtonProcess());

        findViewById(R.id.layout_btn_menu).setOnClickListener(v -> root.ShowSiteMenu());

        // The bookmark preference is reset before the classification layout is applied. The first
        // onResume then reads "0", unless something writes a new value in between.
        setAppClassification();
        jobManager.setAppClassificationLayout(this, dbManager);
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    private void backButtonProcess() {
        finish();
        // The slide directions are the reverse of the forward transitions that
        // selectHealthWalletMenu uses.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();

        // The side menu data is reloaded on every resume, so changes made on other screens appear
        // when the user comes back.
        jobManager.setSideMenuVersion(this);
        jobManager.setUserInformation(this, dbManager);

        jobManager.setHospitalTelNumber(this, dbManager); // 병원 대표전화번호 표시
        jobManager.setMessengerIconState(this, dbManager);
        jobManager.setHospitalBranchName(this, dbCommonManager);
        jobManager.setSideMenuRemoteConfig(this);

        setBookmarkMenu(); // 북마크 메뉴 표시
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // A bookmark result other than RESULT_OK leaves the icons unchanged.
            case BOOKMARK_ACTIVITY: // 북마크 설정이 변경된 경우
                if (resultCode == Activity.RESULT_OK) {
                    setBookmarkMenu(); // 북마크 메뉴 새로 설정
                }
                break;
        }
    }

    private void setAppClassification() {
        // This runs on every onCreate, so the stored choice from earlier sessions is replaced with
        // "0", which hides all bookmark icons.
        dbManager.setSharedPreferenceValue(new SharedPreferenceData("numBookmarkMenu", "0"));
        m_tvBookmarkComment.setVisibility(View.GONE); // 설명글 사라지게 설정
    }

    public void selectCloseButton(View v) {
        // Calls the same method as the menu button, so the close button also goes through
        // ShowSiteMenu.
        root.ShowSiteMenu();
    }

    public void selectSettingsButton(View view) {
        startActivity(new Intent(this, SiteMenuSettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void selectSideMenuButton(View view) { // 사이드 메뉴 선택
        // The view's tag names the chosen menu item; a view with no tag makes getTag().toString()
        // throw NullPointerException.
        jobManager.selectSideMenu(root, view.getTag().toString(), this, false, dbManager);
    }

    private void setBookmarkMenu() { // 북마크 메뉴를 화면에 설정
        // The stored value selects one icon to show; for example, "3" shows only the my-wallet
        // icon. A number outside 0 to 5 leaves the icons as they are, and a value that is not a
        // number makes parseInt throw NumberFormatException.
        switch (Integer.parseInt(dbManager.getSharedPreferenceValue(new SharedPreferenceData("numBookmarkMenu", "0")))) {
            case 1:
                m_ivLiver.setVisibility(View.VISIBLE);
                m_ivKidney.setVisibility(View.GONE);
                m_ivMyWallet.setVisibility(View.GONE);
                m_ivBloodPressure.setVisibility(View.GONE);
                m_ivGlucose.setVisibility(View.GONE);
                break;
            case 2:
                m_ivLiver.setVisibility(View.GONE);
                m_ivKidney.setVisibility(View.VISIBLE);
                m_ivMyWallet.setVisibility(View.GONE);
                m_ivBloodPressure.setVisibility(View.GONE);
                m_ivGlucose.setVisibility(View.GONE);
                break;
            case 3:
                m_ivLiver.setVisibility(View.GONE);
                m_ivKidney.setVisibility(View.GONE);
                m_ivMyWallet.setVisibility(View.VISIBLE);
                m_ivBloodPressure.setVisibility(View.GONE);
                m_ivGlucose.setVisibility(View.GONE);
                break;
            case 4:
                m_ivLiver.setVisibility(View.GONE);
                m_ivKidney.setVisibility(View.GONE);
                m_ivMyWallet.setVisibility(View.GONE);
                m_ivBloodPressure.setVisibility(View.VISIBLE);
                m_ivGlucose.setVisibility(View.GONE);
                break;
            case 5:
                m_ivLiver.setVisibility(View.GONE);
                m_ivKidney.setVisibility(View.GONE);
                m_ivMyWallet.setVisibility(View.GONE);
                m_ivBloodPressure.setVisibility(View.GONE);
                m_ivGlucose.setVisibility(View.VISIBLE);
                break;
            case 0:
                m_ivLiver.setVisibility(View.GONE);
                m_ivKidney.setVisibility(View.GONE);
                m_ivMyWallet.setVisibility(View.GONE);
                m_ivBloodPressure.setVisibility(View.GONE);
                m_ivGlucose.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Liver, kidney and custom all open the same notepad screen. Each sets its category id ("1",
     * "2" or "999") on jobManager and passes the same id with a title in the extras. Glucose,
     * blood pressure and telomere start their own screens, and any other view id does nothing.
     */
    public void selectHealthWalletMenu(View view) {
        int viewId = view.getId();
        if (viewId == R.id.layout_liver_wallet) {
            jobManager.SetCurrentTestCategory("1");
            Intent intentLiver = new Intent(this, Menu02HealthRecordsNotepadActivity.class);

            Bundle bundleLiver = new Bundle();
            bundleLiver.putString("TestCategoryId", "1");
            bundleLiver.putString("NotepadTitle", ApplicationContextProvider.getAppContext().getString(R.string.menu_title_health_records_liver));
            intentLiver.putExtras(bundleLiver);

            startActivity(intentLiver);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (viewId == R.id.layout_kidney_wallet) {
            jobManager.SetCurrentTestCategory("2");
            Intent intentKidney = new Intent(this, Menu02HealthRecordsNotepadActivity.class);

            Bundle bundleKidney = new Bundle();
            bundleKidney.putString("TestCategoryId", "2");
            bundleKidney.putString("NotepadTitle", ApplicationContextProvider.getAppContext().getString(R.string.menu_title_health_records_kidney));
            intentKidney.putExtras(bundleKidney);

            startActivity(intentKidney);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (viewId == R.id.layout_glucose_wallet) {
            startActivity(new Intent(this, UserTestResultS01GlucoseActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (viewId == R.id.layout_blood_pressure_wallet) {
            startActivity(new Intent(this, UserTestResultS02BloodPressureActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (viewId == R.id.layout_my_wallet) {
            jobManager.SetCurrentTestCategory("999");
            Intent intentMyWallet = new Intent(this, Menu02HealthRecordsNotepadActivity.class);

            Bundle bundleMyWallet = new Bundle();
            bundleMyWallet.putString("TestCategoryId", "999");
            bundleMyWallet.putString("NotepadTitle", ApplicationContextProvider.getAppContext().getString(R.string.menu_title_health_records_custom));
            intentMyWallet.putExtras(bundleMyWallet);

            startActivity(intentMyWallet);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (viewId == R.id.layout_telomere_result) {
            startActivity(new Intent(this, Menu02HealthRecordsTelomereActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
}
