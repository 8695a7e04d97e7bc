/*
 * Lists the main user's family members and opens a detail screen for the member the user taps.
 * onCreate opens the hospital database, applies fonts and runs initLayout, which wires the back
 * and add buttons and looks up the list views. onResume rebuilds the list from the database each
 * time, so a member added in the selection screen appears on return. When no family rows exist,
 * the unregistered layout replaces the ListView. The list field is shared: getFamilyAccount
 * replaces it, and the item click listener reads it by position.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.control.UserAccountFamilyAdapter;
import rensavik.mobile.hospital.library.control.UserAccountFamilyData;

/**
 * Family Account Activity
 */

public class UserAccountFamilyActivity extends Activity {

    private ApplicationContextProvider globalApplication;
    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;

    private RelativeLayout layoutAccountFamilyNone;
    private ListView lvAccountFamily;
    /**
     * Rebuilt on every resume; the click listener reads it at click time, so positions match the
     * adapter built from the same list.
     */
    private ArrayList<UserAccountFamilyData> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_family_management);

        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) getApplication();

        final ViewGroup viewRoot = this.findViewById(R.id.activity_user_account_family_management);
        jobManager.SetFont(viewRoot);

        // Must run before the first onResume, because setFamilyAccountInfo uses the two views that
        // initLayout looks up.
        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();
        setFamilyAccountInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    private void backButtonProcess() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /*
    ** Initialize layout event.
    */
    private void initLayout() {

        RelativeLayout btnBack = findViewById(R.id.layout_btn_back);
        btnBack.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        RelativeLayout btnAdd = findViewById(R.id.layout_btn_family_account_add);
        btnAdd.setOnClickListener(new RelativeLayout.OnClickListener() {
            public void onClick(View v) {
                // Opened with plain startActivity; no result comes back, and a newly added member
                // appears through the onResume refresh.
                Intent intent = new Intent(UserAccountFamilyActivity.this, UserAccountFamilySelectionActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        layoutAccountFamilyNone = findViewById(R.id.layout_family_account_unregistered);
        lvAccountFamily = findViewById(R.id.lv_family_account);
    }

    /*
    ** Configuring the family account list
    */
    private void setFamilyAccountInfo(){

        // getFamilyAccount also assigns list itself, so this assignment stores the same object.
        list = getFamilyAccount();

        if(list.size() > 0) {
            layoutAccountFamilyNone.setVisibility(View.GONE);
            lvAccountFamily.setVisibility(View.VISIBLE);

            // A new adapter and click listener are set on each resume, replacing the previous
            // ones.
            UserAccountFamilyAdapter listAdapter = new UserAccountFamilyAdapter(this, list);
            lvAccountFamily.setAdapter(listAdapter);

            lvAccountFamily.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> trAdapterView, View trView, int tnPosition, long trlRowId){
                    Log.d("UserAccountFamily", "listView click: "+ list.get(tnPosition).getUserId());

                    Intent intent = new Intent(UserAccountFamilyActivity.this, UserAccountFamilyDetailActivity.class);
                    // Passes the tapped member's UserId under the key "userId" to the detail
                    // screen.
                    intent.putExtra("userId", list.get(tnPosition).getUserId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

        } else {
            layoutAccountFamilyNone.setVisibility(View.VISIBLE);
            lvAccountFamily.setVisibility(View.GONE);
        }
    }

    /*
    ** Get the user's families' list
    */
    private ArrayList<UserAccountFamilyData> getFamilyAccount(){
        // A fresh list per call, so rows from earlier resumes are not added twice.
        list = new ArrayList<UserAccountFamilyData>();

        Cursor familyCursor = dbManager.getUserInformationFamily();
        familyCursor.moveToFirst();
        // On an empty cursor isAfterLast is already true, so the loop body never runs and an empty
        // list is returned.
        while(!familyCursor.isAfterLast()){
            Integer userId = familyCursor.getInt(familyCursor.getColumnIndex("UserId"));
            String name = familyCursor.getString(familyCursor.getColumnIndex("Name"));
            String birthDate = familyCursor.getString(familyCursor.getColumnIndex("BirthDate"));
            String gender = familyCursor.getString(familyCursor.getColumnIndex("Gender"));
            UserAccountFamilyData userAccountFamilyData = new UserAccountFamilyData(userId, name, birthDate, gender);
            list.add(userAccountFamilyData);
            familyCursor.moveToNext();
        }

        if(!familyCursor.isClosed()){ familyCursor.close(); }

        return list;
    }
}
