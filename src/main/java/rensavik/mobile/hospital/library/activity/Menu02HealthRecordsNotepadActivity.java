/*
 * Shows the health record notes of one test category for one selected user. The category id, title
 * and optional user id come from the launching intent, and the user defaults to the main account
 * in the hospital database. selectHealthRecordNoteLayout counts the records and picks which of
 * three layouts is visible. SetAll rebuilds the table for mSelectedUserId; it runs when the detail
 * pane closes, after an account switch, from RefreshAll, and with a delay from onResume.
 * setTestDetailResultLayout splits the screen and fills a two-tab pager of fragments.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.CustomTableLayout;
import rensavik.mobile.hospital.library.common.CustomViewPager;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.control.AccountSelectData;
import rensavik.mobile.hospital.library.control.AccountSelectDialog;
import rensavik.mobile.hospital.library.control.FlyOutContainer;

/**
 * @description : 건강기록 - 외부 액티비티
 */

public class Menu02HealthRecordsNotepadActivity extends AppCompatActivity {
    /**
     * Holds the most recent instance, set in onCreate and onResume and cleared in onDestroy. It is used as the Context for dialogs and
     * intents, and as the argument to JobManager calls. A newer instance of this screen replaces
     * it.
     */
    public static Menu02HealthRecordsNotepadActivity mHealthRecordsNotepadActivity;

    /**
     * Inflated flyout container used as the whole content view; its ShowSiteMenu opens the side
     * menu, and it is handed to jobManager when a side menu item is chosen.
     */
    private FlyOutContainer root;
    /**
     * Opened in onCreate against the database name that dbCommonManager reports as active, so it
     * is usable only from onCreate onward.
     */
    private DBManager dbManager;

    private final JobManager jobManager = JobManager.getInstance ();
    /**
     * Opened during field initialization with the application context rather than the activity,
     * and queried in onCreate for the active hospital database name.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open (ApplicationContextProvider.getAppContext (), "HWCommon.db");
    private ApplicationContextProvider globalApplication;

    /**
     * Compared with "999" in several places: only that value shows the edit button, hides both
     * account switches and also checks the "999" library test count.
     */
    private String m_strTestCategoryId = "";
    /**
     * The user whose records are listed; starts from the intent extra or the main user, and is
     * replaced by an account selection or by RefreshAll.
     */
    private Integer mSelectedUserId;

    private LinearLayout m_layoutHealthRecordNote;
    private RelativeLayout m_layoutHealthRecordNoteNone;
    private RelativeLayout m_layoutHealthRecordMyNoteNone;
    private CustomTableLayout m_tableLayout;
    private ProgressBar m_pbProgress;

    private LinearLayout m_layoutTestDetailResult;
    private CustomViewPager m_viewPagerTestDetailResult;
    private TabLayout m_tabLayoutTestDetailResult;

    private RelativeLayout m_layoutMainAccount;
    private RelativeLayout m_layoutSubAccount;
    private TextView m_tvMainAccount;
    private TextView m_tvSubAccount;

    /**
     * Request codes passed to startActivityForResult: 2 for the item edit screen, 3 for the
     * account selection screen opened from the certification prompt.
     */
    private final int TEST_CATEGORY_ITEM_EDIT = 2;
    private final int RESULT_USER_CERTIFICATION = 3;

    private AccountSelectDialog mAccountSelectDialog;

    /**
     * Reassigned each time onResume builds the guide dialog, so it always refers to the toggle of
     * the latest such dialog.
     */
    private ToggleButton m_btnNoRepeat;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        dbManager = DBManager.open (ApplicationContextProvider.getAppContext (), dbCommonManager.getActiveHospitalDBName());

        globalApplication = (ApplicationContextProvider) getApplication();
        // Set before any listener or jobManager call uses it as the Context.
        mHealthRecordsNotepadActivity = this;

        root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.menu02_healthrecords_notepad, null);
        this.setContentView(root);

        m_strTestCategoryId = getIntent().getStringExtra("TestCategoryId");

        // The default argument is evaluated eagerly, so getUserIdMain is queried even when
        // selectedUserId is present in the intent.
        mSelectedUserId = getIntent().getIntExtra("selectedUserId", dbManager.getUserIdMain());

        // 폰트 설정
        ViewGroup viewGroup = findViewById(R.id.menu02_healthrecords_notepad);
        jobManager.SetFont (viewGroup);

        m_layoutHealthRecordNote = findViewById(R.id.layout_health_record_note);
        m_layoutHealthRecordNoteNone = findViewById(R.id.layout_health_record_note_none);
        m_layoutHealthRecordMyNoteNone = findViewById(R.id.layout_health_record_my_note_none);

        m_layoutTestDetailResult = findViewById(R.id.layout_test_detail_result);
        LinearLayout m_btnCloseTestDetailResult = findViewById(R.id.layout_btn_close_test_detail_result);
        m_btnCloseTestDetailResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the detail pane gives the note layout weight 100 again, undoing the 50
                // set in setTestDetailResultLayout, and then reloads the table through SetAll.
                m_layoutTestDetailResult.setVisibility(View.GONE);

                // Height 0 with a weight lets the parent size this child by weight rather than by
                // its own measured height.
                LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        0,100);
                m_layoutHealthRecordNote.setLayoutParams(params);

                m_layoutTestDetailResult.requestLayout();
                m_layoutHealthRecordNote.requestLayout();

                SetAll();
            }
        });

        Button btnHealthRecordMyNoteListAdd = findViewById(R.id.btn_health_record_my_list_add);

        m_tableLayout = findViewById (R.id.fillable_area1);

        m_pbProgress = findViewById (R.id.progressBar_loading);
        // Stays visible until the UI block in SetAll hides it.
        m_pbProgress.setVisibility (View.VISIBLE);

        m_tabLayoutTestDetailResult = findViewById (R.id.layout_tab_test_detail_result);
        m_viewPagerTestDetailResult = findViewById (R.id.viewpager_test_detail_result);
        // With swiping off, pages change only through the tab listener added in
        // setTestDetailResultLayout.
        m_viewPagerTestDetailResult.setSwipePagingEnabled (false);

        m_layoutMainAccount = findViewById(R.id.layout_account_main);
        m_layoutSubAccount = findViewById(R.id.layout_account_sub);
        m_tvMainAccount = findViewById(R.id.tv_account_main);
        m_tvSubAccount = findViewById(R.id.tv_account_sub);
        FloatingActionButton accountMainButton = findViewById(R.id.fab_account_main);
        FloatingActionButton accountSubButton = findViewById(R.id.fab_account_sub);

        TextView txtTitle = findViewById(R.id.tv_main_title);
        // getExtras() returns null for an intent without extras, so the caller must pass
        // NotepadTitle in extras.
        txtTitle.setText (getIntent().getExtras().getString("NotepadTitle"));

        Button btnEdit = findViewById(R.id.btn_edit);
        if (!m_strTestCategoryId.equals("999"))
            btnEdit.setVisibility(View.GONE);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A return value of 0 means no records exist for this category and user, so a
                // message dialog is shown instead of opening the editor.
                if (selectHealthRecordNoteLayout() == 0){
                    final Dialog dialogMsgOK = new Dialog (mHealthRecordsNotepadActivity);
                    dialogMsgOK.requestWindowFeature (Window.FEATURE_NO_TITLE);
                    dialogMsgOK.setContentView (R.layout.dialog_default_msg_ok);
                    dialogMsgOK.setCanceledOnTouchOutside (false);
                    final ViewGroup viewGroup = dialogMsgOK.findViewById (R.id.dialog_default_msg_ok);
                    jobManager.SetFont (viewGroup);

                    TextView txtGuideMsg = dialogMsgOK.findViewById (R.id.tv_guide_msg);
                    txtGuideMsg.setText (getString(R.string.dialog_test_result_my_note_record_none));

                    Button btnOK = dialogMsgOK.findViewById (R.id.btn_ok);
                    btnOK.setOnClickListener (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogMsgOK.dismiss ();
                        }
                    });
                    dialogMsgOK.show ();
                }else{
                    Intent intent = new Intent(mHealthRecordsNotepadActivity, TestCategoryItemEditActivity.class);

                    Bundle extras = new Bundle();
                    extras.putString("TestCategoryId", m_strTestCategoryId);
                    intent.putExtras(extras);

                    // The result comes back under request code 2.
                    startActivityForResult(intent, TEST_CATEGORY_ITEM_EDIT);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                }
            }
        });

        Button btnMenu = findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                root.ShowSiteMenu();
            }
        });

        View vwBtnMenu = findViewById(R.id.v_btn_menu);
        vwBtnMenu.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                root.ShowSiteMenu();
            }
        });

        Button btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backButtonProcess ();
            }
        });

        View vwBtnBack = findViewById(R.id.v_btn_back);
        vwBtnBack.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backButtonProcess();
            }
        });

        btnHealthRecordMyNoteListAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editor only when the layout code is 2 or 3, that is, when at least one
                // record exists for the category and user.
                if (selectHealthRecordNoteLayout() != 0){
                    Intent intent = new Intent(mHealthRecordsNotepadActivity, TestCategoryItemEditActivity.class);

                    Bundle extras = new Bundle();
                    extras.putString("TestCategoryId", m_strTestCategoryId);
                    intent.putExtras(extras);

                    startActivityForResult(intent, TEST_CATEGORY_ITEM_EDIT);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                }
            }
        });

        accountMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountSelectDialog();
            }
        });

        accountSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountSelectDialog();
            }
        });

        jobManager.setAppClassificationLayout (mHealthRecordsNotepadActivity, dbManager);

        // Fills the main account name or hides both account switches, depending on how many users
        // exist.
        setUserInfo();
    }

    /**
     * Opens the detail pane for one test and halves the note layout's weight to 50, so the two
     * share the space. Each call builds a new two-page adapter carrying the category, test name,
     * codes and user, so the fragments are recreated with the new test. The close button on the
     * pane restores the full weight.
     */
    public void setTestDetailResultLayout(String strTestName, String strStandardCode, String strEDICode, Integer userId){
        m_layoutTestDetailResult.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0,50);
        m_layoutHealthRecordNote.setLayoutParams(params);

        m_layoutTestDetailResult.requestLayout();
        m_layoutHealthRecordNote.requestLayout();

        // A tab count of 2 must not exceed the length of tabTitles, because getPageTitle indexes
        // that array by position.
        TabPagerAdapter adapterViewPager = new TabPagerAdapter(getSupportFragmentManager(), 2, m_strTestCategoryId, strTestName, strStandardCode, strEDICode, userId);
        m_viewPagerTestDetailResult.setAdapter (adapterViewPager);
        // setupWithViewPager creates the tabs from the adapter's page titles, so the fonts are
        // applied after it, once the tab views exist.
        m_tabLayoutTestDetailResult.setupWithViewPager (m_viewPagerTestDetailResult);
        jobManager.SetFont (m_tabLayoutTestDetailResult);

        m_viewPagerTestDetailResult.addOnPageChangeListener( new TabLayout.TabLayoutOnPageChangeListener(m_tabLayoutTestDetailResult));

        m_tabLayoutTestDetailResult.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The only way pages change here, since swipe paging is disabled in onCreate.
                m_viewPagerTestDetailResult.setCurrentItem (tab.getPosition ());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * An inner non-static class so the tabTitles initializer can call the activity's getString
     * when the adapter is constructed.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final int tabCount;

        private final String testCategory;
        private final String testName;
        private final String standardCode;
        private final String EDICode;
        private final Integer userId;

        /**
         * Position 0 is the graph tab and position 1 the information tab.
         */
        private final String[] tabTitles = {getString(R.string.caption_notepad_tab_graph),
                getString(R.string.caption_notepad_tab_information)};

        TabPagerAdapter(FragmentManager fm, int tabCount, String testCategory, String testName, String standardCode, String EDICode, Integer userId) {
            super(fm);
            this.tabCount = tabCount;

            this.testCategory = testCategory;
            this.testName = testName;
            this.standardCode = standardCode;
            this.EDICode = EDICode;
            this.userId = userId;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Both positions build the same fragment class; the tabPosition argument is what tells
            // it which content to show. Any other position returns null.
            switch(position) {
                case 0:
                case 1:
                    Menu02HealthRecordsNotepadFragment menu02HealthRecordsNotepadFragment = new Menu02HealthRecordsNotepadFragment();

                    Bundle args = new Bundle(5);
                    args.putInt("tabPosition", position);
                    args.putString("testCategory", this.testCategory);
                    args.putString("testName", this.testName);
                    args.putString("standardCode", this.standardCode);
                    args.putString("EDICode", this.EDICode);
                    // userId is unboxed here, so the adapter must not be given a null user id.
                    args.putInt("selectedUserId", this.userId);
                    menu02HealthRecordsNotepadFragment.setArguments(args);

                    return menu02HealthRecordsNotepadFragment;
                default: return null;
            }
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    /**
     * When this screen is the root of its task, finishing alone would leave no screen behind it,
     * so MainActivity is started with NEW_TASK and CLEAR_TOP first. In both branches the slide-out
     * transition is applied after finish.
     */
    private void backButtonProcess(){
        if (isTaskRoot()){
            Intent intent = new Intent (this, MainActivity.class);
            intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity (intent);
            finish ();
        }else {
            finish ();
        }

        overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Reapplies fonts, resets the title from the intent, then reinitializes the table for
     * mSelectedUserId, updates the layouts and hides the progress bar. Every caller in this class
     * runs on the UI thread, so runOnUiThread executes the block at once rather than queueing it.
     * requireNonNull throws if the intent carries no extras.
     */
    private void SetAll() {
        // 폰트 설정
        ViewGroup viewGroup = findViewById(R.id.menu02_healthrecords_notepad);
        jobManager.SetFont (viewGroup);

        TextView txtTitle = findViewById(R.id.tv_main_title);
        txtTitle.setText (Objects.requireNonNull (getIntent ()
                .getExtras ()).getString ("NotepadTitle"));

        m_tableLayout.setVisibility (View.VISIBLE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_tableLayout.SetInitMode (false, mSelectedUserId);
                m_tableLayout.invalidate();

                selectHealthRecordNoteLayout();
                m_pbProgress.setVisibility (View.GONE);
            }
        });
    }


    /**
     * Kept so that a later onResume dismisses the previous certification dialog before showing a
     * new one, instead of stacking them.
     */
    private Dialog certificationDialog;

    @Override
    public void onResume(){
        super.onResume();
        mHealthRecordsNotepadActivity = this;
        // Paired with onActivityPaused in onPause.
        globalApplication.onActivityResumed();

        jobManager.setSideMenuVersion (mHealthRecordsNotepadActivity);
        jobManager.setUserInformation(mHealthRecordsNotepadActivity, dbManager);
        jobManager.setHospitalTelNumber(mHealthRecordsNotepadActivity, dbManager);
        jobManager.setMessengerIconState(mHealthRecordsNotepadActivity, dbManager);
        jobManager.setHospitalBranchName(mHealthRecordsNotepadActivity, dbCommonManager);
        jobManager.setSideMenuRemoteConfig(mHealthRecordsNotepadActivity);

        dbManager.UpdateReceptionHIsNew("", "0");

        // The certification prompt and the graph guide are exclusive branches, so at most one of
        // them is shown per resume, and the certification prompt takes priority.
        if (dbManager.getSharedPreferenceValue (new SharedPreferenceData("isMobileCertification", "true")).equals("true")){
            if (certificationDialog != null) certificationDialog.dismiss();
            final Dialog dialogGuideCertification = new Dialog(mHealthRecordsNotepadActivity);
            certificationDialog = dialogGuideCertification;
            dialogGuideCertification.requestWindowFeature (Window.FEATURE_NO_TITLE);
            dialogGuideCertification.setContentView (R.layout.dialog_guide_certification);
            dialogGuideCertification.setCanceledOnTouchOutside (false);
            // Outside touches are disabled, so this catches cancels such as the back key and
            // leaves the screen, matching the Cancel button. dismiss() in the OK handler does not
            // trigger it.
            dialogGuideCertification.setOnCancelListener (d -> backButtonProcess());
            final ViewGroup viewGroupCertification = dialogGuideCertification.findViewById (R.id.dialog_guide_certification);
            jobManager.SetFont (viewGroupCertification);

            Button btnOKCertification = dialogGuideCertification.findViewById (R.id.btn_ok);
            btnOKCertification.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogGuideCertification.dismiss();

                    Intent intent = new Intent(mHealthRecordsNotepadActivity, UserAccountSelectionActivity.class);
                    intent.putExtra("isExecuteSplash", false);
                    // The result comes back under request code 3.
                    startActivityForResult(intent, RESULT_USER_CERTIFICATION);
                    overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            Button btnCancelCertification = dialogGuideCertification.findViewById (R.id.btn_cancel);
            btnCancelCertification.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogGuideCertification.dismiss ();
                    backButtonProcess();
                }
            });
            dialogGuideCertification.show ();
        }else if (dbManager.getSharedPreferenceValue (new SharedPreferenceData ("isRepeat004TestResultInfoGraph", "true")).equals ("true")){
            final Dialog dialogGuideKeyboard;

            dialogGuideKeyboard = new Dialog(this);
            dialogGuideKeyboard.requestWindowFeature (Window.FEATURE_NO_TITLE);
            dialogGuideKeyboard.setContentView (R.layout.dialog_test_result_information_graph);
            dialogGuideKeyboard.setCanceledOnTouchOutside (false);
            final ViewGroup viewGroupKeyboard = dialogGuideKeyboard.findViewById (R.id.dialog_test_result_information_graph);
            jobManager.SetFont (viewGroupKeyboard);

            m_btnNoRepeat = dialogGuideKeyboard.findViewById (R.id.btn_no_repeat);

            LinearLayout layoutNoRepeat = dialogGuideKeyboard.findViewById (R.id.layout_no_repeat);
            // Lets a tap anywhere on the row flip the toggle, not only on the toggle itself.
            layoutNoRepeat.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_btnNoRepeat.isChecked()){
                        m_btnNoRepeat.setChecked(false);
                    }else{
                        m_btnNoRepeat.setChecked(true);
                    }
                }
            });

            Button btnOKKeyboard = dialogGuideKeyboard.findViewById (R.id.btn_ok);
            btnOKKeyboard.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference is written only when the toggle is checked at OK time;
                    // otherwise the guide returns on the next resume.
                    if (m_btnNoRepeat.isChecked()){
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData ("isRepeat004TestResultInfoGraph", "false"));
                    }
                    dialogGuideKeyboard.dismiss();
                }
            });
            dialogGuideKeyboard.show ();
        }

        // Code 3 means records are visible, so the table is reloaded one second later on the main
        // thread. For codes 0 and 2 the table is not reloaded here, and SetAll recomputes the
        // layout itself.
        if (selectHealthRecordNoteLayout() == 3){
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    SetAll();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the field only when it still refers to this instance, so destroying an older
        // instance does not wipe the reference held by a newer one.
        if (mHealthRecordsNotepadActivity == this) mHealthRecordsNotepadActivity = null;
    }

    /**
     * Public entry point that redoes the account header and reloads the table. The worker thread
     * only posts back to the UI thread, so all the work runs there. The user is reset to the main
     * account before SetAll, so the reloaded table shows the main user's records.
     */
    public void RefreshAll() {

        new Thread (new Runnable() {
            @Override
            public void run() {
                runOnUiThread (new Runnable() {
                    @Override
                    public void run() {
                        setUserInfo();
                        mSelectedUserId = dbManager.getUserIdMain();

                        SetAll ();
                        jobManager.setMessengerIconState(mHealthRecordsNotepadActivity, dbManager);
                    }
                });
            }
        }).start();
    }

    //button onClick 이벤트 함수
    public void selectCloseButton(View v){
        root.ShowSiteMenu();
    }

    public void selectSettingsButton(View v){
        Intent intent = new Intent (mHealthRecordsNotepadActivity, SiteMenuSettingsActivity.class);
        startActivity (intent);
        overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Each view routed here must carry a tag, because getTag().toString() would throw on a null
     * tag. The tag string tells jobManager which side menu item was chosen.
     */
    public void selectSideMenuButton(View view){
        jobManager.selectSideMenu (root, view.getTag().toString(), mHealthRecordsNotepadActivity, false, dbManager);
    }

    /**
     * Counts the records for the category and user, plus the "999" library tests, then shows one
     * of three layouts and returns a code. No records gives 0 with the none layout. Records in a
     * category other than "999" give 3 with the note layout. In "999", records give 2 with the
     * my-note-none layout when there are no library tests, else 3. The value 1 is never returned.
     */
    private int selectHealthRecordNoteLayout(){
        //해당 카테고리의 기록
        Cursor receptionHNotepad = dbManager.getReceptionHNotepad(m_strTestCategoryId, mSelectedUserId);
        int receptionHNotepadCount = receptionHNotepad.getCount();
        // Each cursor is closed right after its count is read, because only the count is needed.
        receptionHNotepad.close();
        //마이 노트 개수
        Cursor myNotepad = dbManager.GetLibraryTest("999");
        int myNotepadCount = myNotepad.getCount();
        myNotepad.close();

        // Runs before the count checks, so for "999" the account switches are hidden on every
        // call, whatever the counts are.
        if (m_strTestCategoryId.equals("999")){
            m_layoutMainAccount.setVisibility(View.GONE);
            m_layoutSubAccount.setVisibility(View.GONE);
        }
        if (receptionHNotepadCount == 0){
            m_layoutHealthRecordNote.setVisibility(View.GONE);
            m_layoutHealthRecordNoteNone.setVisibility(View.VISIBLE);
            m_layoutHealthRecordMyNoteNone.setVisibility(View.GONE);

            return 0;
        }
        else{
            if (!m_strTestCategoryId.equals("999")){
                m_layoutHealthRecordNote.setVisibility(View.VISIBLE);
                m_layoutHealthRecordNoteNone.setVisibility(View.GONE);
                m_layoutHealthRecordMyNoteNone.setVisibility(View.GONE);

                return 3;
            } else{
                if (myNotepadCount == 0) {
                    m_layoutHealthRecordNote.setVisibility(View.GONE);
                    m_layoutHealthRecordNoteNone.setVisibility(View.GONE);
                    m_layoutHealthRecordMyNoteNone.setVisibility(View.VISIBLE);

                    return 2;

                    //기록이 1개 이상일 때
                } else{
                    m_layoutHealthRecordNote.setVisibility(View.VISIBLE);
                    m_layoutHealthRecordNoteNone.setVisibility(View.GONE);
                    m_layoutHealthRecordMyNoteNone.setVisibility(View.GONE);

                    return 3;
                }
            }
        }
    }

    /**
     * With more than one user, shows the main account switch and puts in it the name of the first
     * row whose IsMainAccount is 1. If no row has that flag, the text is left unchanged. With one
     * user or none, both switches are hidden; a zero count falls to the else branch, so
     * moveToFirst failing on an empty cursor does no harm.
     */
    private void setUserInfo(){
        Cursor cursor = dbManager.GetUserInformation ();
        cursor.moveToFirst ();
        // 사용자 총 인원
        if (cursor.getCount () > 1){
            m_layoutMainAccount.setVisibility(View.VISIBLE);
            m_layoutSubAccount.setVisibility(View.GONE);

            while (!cursor.isAfterLast()){
                // 주사용자
                if (cursor.getInt(cursor.getColumnIndex("IsMainAccount")) == 1){
                    m_tvMainAccount.setText(cursor.getString(cursor.getColumnIndex("Name")));
                    break;
                }
                cursor.moveToNext();
            }
        }else{
            m_layoutMainAccount.setVisibility(View.GONE);
            m_layoutSubAccount.setVisibility(View.GONE);
        }
        cursor.close();
    }

    /**
     * Closes the selection dialog first and then applies the chosen account, which reloads the
     * table.
     */
    private final AccountSelectDialog.onSelectedClickListener selectedClickListener = new AccountSelectDialog.onSelectedClickListener() {
        @Override
        public void onSelectedClick(AccountSelectData accountSelectData) {
            mAccountSelectDialog.dismiss();

            // 선택한 계정 정보 설정
            setSelectedUserInfo(accountSelectData);
        }
    };

    /**
     * Opens the family selection screen with a plain startActivity, so no result returns here.
     */
    private final View.OnClickListener addButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAccountSelectDialog.dismiss();
            Intent intent = new Intent(Menu02HealthRecordsNotepadActivity.this, UserAccountFamilySelectionActivity.class);
            startActivity(intent);
        }
    };

    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mAccountSelectDialog.dismiss();
        }
    };

    /**
     * A new dialog is built on every call, and the field holds the latest one, which the three
     * listeners above dismiss.
     */
    private void showAccountSelectDialog(){
        mAccountSelectDialog = new AccountSelectDialog (this, android.R.style.Theme_Translucent_NoTitleBar, addButtonListener, cancelButtonListener, false);
        mAccountSelectDialog.setCancelable(true);
        mAccountSelectDialog.setCanceledOnTouchOutside(false);
        mAccountSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAccountSelectDialog.setSelectedClickListener(selectedClickListener);
        mAccountSelectDialog.show();
    }

    /**
     * Only one of the two account switches is visible afterwards: the main one when the selected
     * account has IsMainAccount 1, the sub one otherwise. The user id is then replaced and SetAll
     * reloads the table for that user.
     */
    private void setSelectedUserInfo(AccountSelectData accountSelectData){
        // 주사용자
        if (accountSelectData.getIsMainAccount() == 1){
            m_layoutMainAccount.setVisibility(View.VISIBLE);
            m_layoutSubAccount.setVisibility(View.GONE);

            m_tvMainAccount.setText(accountSelectData.getUserName());
        }else{
            m_layoutMainAccount.setVisibility(View.GONE);
            m_layoutSubAccount.setVisibility(View.VISIBLE);

            m_tvSubAccount.setText(accountSelectData.getUserName());
        }

        mSelectedUserId = accountSelectData.getUserId();
        SetAll ();
    }
}
