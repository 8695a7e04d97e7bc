/*
 * Shows the main user's account screen: name, birth date, phone number and profile icon, the most
 * recent outpatient visit, and either an upcoming checkup reservation or the most recent checkup.
 * onCreate opens the hospital database named by the common database, inflates the FlyOutContainer
 * layout, binds the views and wires the back, menu, delete and family buttons. onResume re-reads
 * all displayed data each time the screen comes to the front, so changes made in child screens
 * show on return. The delete button opens the drop-out screen for a result, and a RESULT_OK from
 * it closes this screen as well. setCheckupInfo can also write to the database, ending a
 * reservation dated before today before it falls back to the most recent checkup.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.control.FlyOutContainer;
import rensavik.mobile.hospital.library.control.ReserveItemListItemData;

public class UserAccountDetailActivity extends Activity {

    private FlyOutContainer root;
    /**
     * Request code that links the drop-out screen's result back to onActivityResult; it only has
     * to differ from this activity's other request codes.
     */
    private final int RETURN_DROP_OUT_ACCOUNT_ACTIVITY = 1;

    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;

    private final JobManager jobManager = JobManager.getInstance();

    /**
     * Opened when the field is initialized, before onCreate runs, because onCreate needs its
     * active hospital database name to open dbManager.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    // UI Part
    private ImageView  m_ivUserIcon;
    private TextView   m_tvName;
    private TextView   m_tvBirthDate;
    private TextView   m_tvPhoneNumber;
    private TextView   m_tvClinicVisitDate;
    private TextView   m_tvCheckupReserveDay;
    private TextView   m_tvCheckupReserveDate;
    private TextView   m_tvCheckupVisitDate;

    private LinearLayout m_layoutClinicReserve;
    private LinearLayout m_layoutClinicVisit;
    private LinearLayout m_layoutClinicVisitNone;

    private LinearLayout m_layoutCheckupReserve;
    private LinearLayout m_layoutCheckupVisit;
    private LinearLayout m_layoutCheckupVisitNone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every query in the onResume refresh goes through this handle, so it is opened here,
        // before the first resume.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) getApplication();

        // Inflated with no parent and kept as a FlyOutContainer, so the menu button and
        // selectCloseButton can call ShowSiteMenu on it.
        root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.activity_user_account_detail, null);

        this.setContentView(root);

        // font set
        final ViewGroup viewRoot = this.findViewById(R.id.activity_user_account_detail);
        // Runs after setContentView, because the fonts are applied to views that must already
        // exist in the tree.
        jobManager.SetFont(viewRoot);

        LinearLayout btnDelete = findViewById(R.id.layout_btn_account_info_delete);

        m_layoutClinicReserve = findViewById(R.id.layout_account_clinic_reserve);
        m_layoutClinicVisit = findViewById(R.id.layout_account_clinic_visit);
        m_layoutClinicVisitNone = findViewById(R.id.layout_account_clinic_visit_none);

        m_layoutCheckupReserve = findViewById(R.id.layout_account_checkup_reserve);
        m_layoutCheckupVisit = findViewById(R.id.layout_account_checkup_visit);
        m_layoutCheckupVisitNone = findViewById(R.id.layout_account_checkup_visit_none);

        // UI Matching
        m_ivUserIcon = findViewById(R.id.iv_account_info_image);
        m_tvName = findViewById(R.id.tv_account_info_name);
        m_tvBirthDate = findViewById(R.id.tv_account_info_birth_date);
        m_tvPhoneNumber = findViewById(R.id.tv_account_info_phone_number);
        m_tvClinicVisitDate = findViewById(R.id.tv_clinic_visit_date);

        m_tvCheckupReserveDay = findViewById(R.id.tv_checkup_reserve_day);
        m_tvCheckupReserveDate = findViewById(R.id.tv_checkup_reserve_date);
        m_tvCheckupVisitDate = findViewById(R.id.tv_checkup_visit_date);

        Button familyAccount = findViewById(R.id.btn_account_family_management);

        // init layout
        // Back button
        RelativeLayout btnBack = findViewById(R.id.layout_btn_back);
        btnBack.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Menu button
        RelativeLayout btnMenu = findViewById(R.id.layout_btn_menu);
        btnMenu.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
                root.ShowSiteMenu();
            }
        });
        // Delete button
        btnDelete.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserAccountDetailActivity.this, DropOutOfHealthWalletActivity.class);
                // Started for a result so that a successful drop-out, reported as RESULT_OK, also
                // finishes this screen in onActivityResult.
                startActivityForResult(intent, RETURN_DROP_OUT_ACCOUNT_ACTIVITY);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        familyAccount.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(UserAccountDetailActivity.this, UserAccountFamilyActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // Set the layout type
        jobManager.setAppClassificationLayout(this, dbManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();

        // These three run on every resume rather than once in onCreate, so the account, clinic and
        // checkup sections reflect any database change made while this screen was in the
        // background.
        setUserAccountInfo();
        setClinicInfo();
        setCheckupInfo();

        // Version set
        jobManager.setSideMenuVersion(this);

        jobManager.setUserInformation(this, dbManager);
        jobManager.setHospitalTelNumber(this, dbManager);
        jobManager.setMessengerIconState(this, dbManager);
        // Hospital Branch name
        jobManager.setHospitalBranchName(this, dbCommonManager);
        // Remote Config - Side Menu
        jobManager.setSideMenuRemoteConfig(this);
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    /**
     * Finishes with the reverse slide, mirroring the slide_in_right used when child screens open.
     */
    private void backButtonProcess(){
        this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case RETURN_DROP_OUT_ACCOUNT_ACTIVITY:
                // Any other result code, such as a cancelled drop-out, leaves this screen open.
                if (resultCode == Activity.RESULT_OK) {
                    this.finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
                break;

            default:
                break;
        }
    }

    //// SIDE MENU EVENT ( START)
    public void selectCloseButton(View v) {
        // Makes the same ShowSiteMenu call as the menu button wired in onCreate.
        root.ShowSiteMenu();
    }
    public void selectSettingsButton(View v) {
        Intent intent = new Intent(this, SiteMenuSettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void selectSideMenuButton(View v) {
        // The tapped view's tag string tells selectSideMenu which entry was chosen, so every view
        // bound to this handler needs a tag.
        jobManager.selectSideMenu(root, v.getTag().toString(), this, false, dbManager);
    }
    //// SIDE MENU EVENT (END)

    private void setUserAccountInfo(){

        // Reads the main user's row; the getCount check below keeps an empty cursor from reaching
        // the column reads.
        Cursor curUser = dbManager.getUserInformationMain();
        curUser.moveToFirst();

        if (curUser.getCount() > 0) {
            m_tvName.setText(curUser.getString(curUser.getColumnIndex("Name")));

            String birthDate = curUser.getString(curUser.getColumnIndex("BirthDate"));
            // BirthDate is read as eight characters in yyyyMMdd order: characters 0-3 stay text as
            // the year, while 4-5 and 6-7 go through Integer.valueOf, so a month of "03" is shown
            // as 3.
            m_tvBirthDate.setText(String.format(getString(R.string.format_date_string_int), birthDate.substring(0, 4), Integer.valueOf(birthDate.substring(4, 6)), Integer.valueOf(birthDate.substring(6, 8))));

            String phoneNumber = curUser.getString(curUser.getColumnIndex("PhoneNumber"));
            // Splits the number into the first three characters, the middle, and the last four,
            // e.g. "0212345678" becomes "021-234-5678"; the number needs at least seven characters
            // for these substrings.
            m_tvPhoneNumber.setText(String.format("%s-%s-%s", phoneNumber.substring(0, 3), phoneNumber.substring(3, phoneNumber.length() - 4), phoneNumber.substring(phoneNumber.length()-4, phoneNumber.length())));

            String gender = curUser.getString(curUser.getColumnIndex("Gender"));
            // Any gender value other than exactly "M" shows the female icon.
            if(gender.equals("M")) {
                m_ivUserIcon.setBackgroundResource(R.drawable.icon_side_profile_m);
            } else {
                m_ivUserIcon.setBackgroundResource(R.drawable.icon_side_profile_f);
            }
        }
        // The cursor is closed on both paths, whether or not a row was found.
        if(!curUser.isClosed()){curUser.close(); }
    }

    private void setClinicInfo(){
        // Only the main user's most recent "OutClinic" reception is fetched; of the three clinic
        // layouts the reserve one is always hidden here, and exactly one of visit or none is
        // shown.
        Cursor curVisit = dbManager.getReceptionHMainRecent(dbManager.getUserIdMain(), "OutClinic");
        curVisit.moveToFirst();
        if (curVisit.getCount() > 0) {
            m_layoutClinicReserve.setVisibility(View.GONE);
            m_layoutClinicVisit.setVisibility(View.VISIBLE);
            m_layoutClinicVisitNone.setVisibility(View.GONE);

            String date = curVisit.getString(curVisit.getColumnIndex("ReceptionHDate"));
            // ReceptionHDate is read by fixed offsets as yyyy-MM-dd: year from characters 0-3,
            // month from 5-6 and day from 8-9, skipping the separators at 4 and 7.
            int year = Integer.valueOf(date.substring(0, 4));
            int month = Integer.valueOf(date.substring(5, 7));
            int day = Integer.valueOf(date.substring(8, 10));
            m_tvClinicVisitDate.setText(String.format(getString(R.string.format_history_date_picker) + "\n", year, month, day));

        } else {
            m_layoutClinicReserve.setVisibility(View.GONE);
            m_layoutClinicVisit.setVisibility(View.GONE);
            m_layoutClinicVisitNone.setVisibility(View.VISIBLE);
        }
        if (!curVisit.isClosed()) {
            curVisit.close();
        }
    }

    private void setCheckupInfo() {
        // Index 0 holds the AM caption and index 1 the PM caption; the hour picks the index below.
        String amPm[] = new String[2];
        amPm[0] = (getString(R.string.caption_history_am));
        amPm[1] = (getString(R.string.caption_history_pm));

        // Today's date in the same zero-padded yyyy-MM-dd form as ReceptionCDate, so a plain
        // string compareTo orders the two by date.
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        Cursor curReserve = dbManager.getRecentReserveCheckup(dbManager.getUserIdMain());
        curReserve.moveToFirst();
        // Stays true unless a reservation dated today or later is displayed; in that case the most
        // recent checkup query is skipped.
        boolean showRecent = true;
        if(curReserve.getCount() > 0) {

            // A reservation dated before today is ended in the database through EndCheckup, and
            // showRecent stays true, so the most recent checkup is shown instead.
            if(curReserve.getString(curReserve.getColumnIndex("ReceptionCDate")).compareTo(todayDate) < 0) {
                String hwCheckId = curReserve.getString(curReserve.getColumnIndex("HWCheckUpId"));
                dbManager.EndCheckup(hwCheckId);

                curReserve.moveToNext();
            }
            else {
                showRecent = false;
                m_layoutCheckupReserve.setVisibility(View.VISIBLE);
                m_layoutCheckupVisit.setVisibility(View.GONE);
                m_layoutCheckupVisitNone.setVisibility(View.GONE);

                // Built from the reservation date, this object supplies the due-day label shown in
                // m_tvCheckupReserveDay.
                ReserveItemListItemData listItemData = new ReserveItemListItemData(curReserve.getString(curReserve.getColumnIndex("ReceptionCDate")));
                String ReceptionCDate = curReserve.getString(curReserve.getColumnIndex("ReceptionCDate"));
                String ReceptionCTime = curReserve.getString(curReserve.getColumnIndex("ReceptionCTime"));

                int year = Integer.valueOf(ReceptionCDate.substring(0, 4));
                int month = Integer.valueOf(ReceptionCDate.substring(5, 7));
                int day = Integer.valueOf(ReceptionCDate.substring(8, 10));

                int ampm = 0;
                // ReceptionCTime is read as HH:mm: hours from characters 0-1 and minutes from 3-4.
                int hour = Integer.valueOf(ReceptionCTime.substring(0, 2));

                // Hours from 12 up select PM, and only hours above 12 are reduced by 12, so 14:30
                // shows as PM 2:30 and 12:05 as PM 12:05.
                if(hour > 11)
                    ampm = 1;
                int minute = Integer.valueOf(ReceptionCTime.substring(3, 5));

                m_tvCheckupReserveDay.setText(listItemData.GetDueDate());
                // The label shrinks to 14dip when it is "TODAY" or longer than six characters;
                // otherwise the layout's own size is kept.
                if(listItemData.GetDueDate().equals("TODAY") || listItemData.GetDueDate().length() > 6)
                    m_tvCheckupReserveDay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                m_tvCheckupReserveDate.setText(String.format(getString(R.string.format_common_string_new_line_string),
                        String.format(getString(R.string.format_history_date_picker), year, month, day),
                        String.format(getString(R.string.format_time_am_pm), amPm[ampm], (hour > 12 ? hour - 12 : hour), minute)));

            }
        }
        if (showRecent) {
            //재검이 없으면 최근방문 조회
            Cursor curListRecent = dbManager.getRecentCheckup(dbManager.getUserIdMain());
            // This cursor exists only inside this block, so it is also closed inside it.
            curListRecent.moveToFirst();

            if (curListRecent.getCount() > 0) {
                // Same HH:mm parsing and AM/PM choice as the reservation branch, applied to the
                // most recent checkup.
                m_layoutCheckupReserve.setVisibility(View.GONE);
                m_layoutCheckupVisit.setVisibility(View.VISIBLE);
                m_layoutCheckupVisitNone.setVisibility(View.GONE);

                String ReceptionCDate = curListRecent.getString(curListRecent.getColumnIndex("ReceptionCDate"));
                String ReceptionCTime = curListRecent.getString(curListRecent.getColumnIndex("ReceptionCTime"));

                int year = Integer.valueOf(ReceptionCDate.substring(0, 4));
                int month = Integer.valueOf(ReceptionCDate.substring(5, 7));
                int day = Integer.valueOf(ReceptionCDate.substring(8, 10));

                int hour = Integer.valueOf(ReceptionCTime.substring(0, 2));
                int ampm = 0;
                if (hour > 11)
                    ampm = 1;
                int minute = Integer.valueOf(ReceptionCTime.substring(3, 5));

                m_tvCheckupVisitDate.setText(String.format(getString(R.string.format_common_string_new_line_string),
                        String.format(getString(R.string.format_history_date_picker), year, month, day),
                        String.format(getString(R.string.format_time_am_pm), amPm[ampm], (hour > 12 ? hour - 12 : hour), minute)));
            } else {
                m_layoutCheckupReserve.setVisibility(View.GONE);
                m_layoutCheckupVisit.setVisibility(View.GONE);
                m_layoutCheckupVisitNone.setVisibility(View.VISIBLE);
            }
            if (!curListRecent.isClosed()) {
                curListRecent.close();
            }
        }

        // curReserve stays open through the fallback query and is closed here on every path.
        if (!curReserve.isClosed()) {
            curReserve.close();
        }
    }
}
