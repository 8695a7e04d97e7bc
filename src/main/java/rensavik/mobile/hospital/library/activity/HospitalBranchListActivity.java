/*
 * Fetches the hospital branch list from a web service, shows it in a grid, and makes the branch
 * the user picks the app's active hospital. onCreate binds the views and listeners, then
 * getBranchList starts a WCFAsyncTask. Its WCFCallback parses the JSON reply into branchList and
 * attaches a HospitalBranchAdapter. The adapter reports each tap through selectButtonListener,
 * which stores the app code and turns the select button on or off. If the "isFirst" extra is set,
 * select only records the new hospital and returns RESULT_OK. Otherwise it copies the user row and
 * settings from the current hospital database into the new one, then opens SplashScreenActivity.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.InfoSettingsModel;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.OnButtonClickListener;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.User;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;
import rensavik.mobile.hospital.library.control.HospitalBranchAdapter;
import rensavik.mobile.hospital.library.control.HospitalBranchData;
import rensavik.mobile.hospital.library.googleservice.FCMRegistrationToServer;

public class HospitalBranchListActivity extends Activity {

    /**
     * The %s is filled with the app_code string resource in getBranchList.
     */
    private static final String SERVICE_NAME = "api/hospitals/%s/branches";

    private final JobManager jobManager = JobManager.getInstance();
    /**
     * The select handler relies on getActiveHospitalDBName returning the database of whichever
     * hospital setActiveHospital last recorded.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager
            .open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    private ApplicationContextProvider globalApplication;
    /**
     * Assigned only inside the select handler, where it is reopened whenever the active hospital
     * changes.
     */
    private DBManager dbManager;

    // 뒤로가기 버튼을 한번 더 눌러야 앱이 종료된다.
    private int backButtonCount = 0;

    private RelativeLayout m_layoutBtnClose;
    private ImageView m_ivHospitalLogo;
    private GridView m_gvHospitalList;
    private Button m_btnSelect;

    private HospitalBranchAdapter hospitalBranchAdapter;
    private ArrayList<HospitalBranchData> branchList = new ArrayList<>();

    /**
     * Holds the app code of the branch the adapter last reported. It stays 0 until a callback
     * arrives, and the unchecked path overwrites it as well.
     */
    private int selectedHospitalAppCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_branch_list);

        globalApplication = (ApplicationContextProvider) getApplication();

        ViewGroup mainLayout = findViewById(R.id.activity_hospital_branch_list);
        jobManager.SetFont(mainLayout);

        setInitControlViews();
        setControlEvents();

        getBranchList();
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
        // The first press only shows the toast and increments the count. Every later press sends
        // the home intent, which puts the task in the background without finishing this activity.
        // Nothing resets the count.
        if (backButtonCount >= 1) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.toast_finish_program_one_more_time), Toast.LENGTH_SHORT).show();
            backButtonCount++;
        }
    }

    public void setInitControlViews() {
        m_layoutBtnClose = findViewById(R.id.layout_btn_hospital_branch_close);
        m_ivHospitalLogo = findViewById(R.id.iv_hospital_branch_logo);
        m_gvHospitalList = findViewById(R.id.gv_hospital_branch_list);
        m_btnSelect = findViewById(R.id.btn_hospital_branch_select);
    }

    public void setControlEvents() {
        // On the first-run path the close button is hidden, so the screen can be left only by
        // picking a branch or pressing back.
        if (getIntent().getBooleanExtra("isFirst", false)) m_layoutBtnClose.setVisibility(View.GONE);
        else m_layoutBtnClose.setVisibility(View.VISIBLE);

        // 닫기 버튼 이벤트
        m_layoutBtnClose.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
        });

        m_btnSelect.setOnClickListener(v -> {
            // Clears the current service information with six empty strings before the hospital
            // changes.
            jobManager.SetCurrentServiceInformation("", "", "", "", "", "");

            if (getIntent().getBooleanExtra("isFirst", false)) {
                // On the first run nothing is copied; the caller receives RESULT_OK after the
                // active hospital has been switched.
                dbCommonManager.setActiveHospital(selectedHospitalAppCode);

                Intent backIntent = new Intent();
                setResult(Activity.RESULT_OK, backIntent);
                finish();

            } else {
                // 병원 디비명 변경시에 주의할사항
                // 1) 사용자 테이블값 로컬에 저장하고 변경된 병원테이블에 저장하기
                // 2) 설정값 로컬에 저장해놓고 변경된 데이터베이스에 저장하기
                User user = new User();
                // Opens the database of the hospital that is still active, the one being left, so
                // its user row and settings can be read before the switch.
                dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

                Cursor userInformationCursor = dbManager.getUserInformationMain();
                // Only the first row is read. If the table is empty, setIsUsed(true) is never
                // called, and the branch below then depends on what a new User returns from
                // getIsUsed.
                if (userInformationCursor.moveToNext()) {
                    user.setCi(userInformationCursor.getString(userInformationCursor.getColumnIndex("KMCCI")));
                    user.setDi(userInformationCursor.getString(userInformationCursor.getColumnIndex("KMCDI")));
                    user.setName(userInformationCursor.getString(userInformationCursor.getColumnIndex("Name")));
                    user.setPhoneNum(userInformationCursor.getString(userInformationCursor.getColumnIndex("PhoneNumber")));
                    user.setBirthDate(userInformationCursor.getString(userInformationCursor.getColumnIndex("BirthDate")));
                    user.setGender(userInformationCursor.getString(userInformationCursor.getColumnIndex("Gender")));
                    // 법정대리인 조회
                    user.setLegRepUniqueKey(userInformationCursor.getString(userInformationCursor.getColumnIndex("LegRepUniqueKey")));
                    user.setIsUsed(true);
                }
                userInformationCursor.close();

                InfoSettingsModel infoSettingsModel = new InfoSettingsModel();
                // The first settings row is kept in memory so it can be written into the new
                // hospital's database on either path below.
                Cursor settingsCursor = dbManager.GetSettingsValue();
                if (settingsCursor.moveToNext()) {
                    infoSettingsModel.setUseAutoBackup(settingsCursor.getInt(settingsCursor.getColumnIndex("UseAutoBackup")));
                    infoSettingsModel.setUseLastManualBackupTime(settingsCursor.getString(settingsCursor.getColumnIndex("UseLastManualBackupTime")));
                    infoSettingsModel.setUseLock(settingsCursor.getInt(settingsCursor.getColumnIndex("UseLock")));
                    infoSettingsModel.setLockPassword(settingsCursor.getString(settingsCursor.getColumnIndex("LockPassword")));
                    infoSettingsModel.setUsePushAlarm(settingsCursor.getInt(settingsCursor.getColumnIndex("UsePushAlarm")));
                    infoSettingsModel.setUsePushAlarmSmartCheckup(settingsCursor.getInt(settingsCursor.getColumnIndex("UsePushAlarmSmartCheckup")));
                }
                settingsCursor.close();

                // 이전 사용자 정보가 남아 있을 경우
                if (user.getIsUsed()) {
                    dbCommonManager.setActiveHospital(selectedHospitalAppCode);
                    // Reopens dbManager on the newly selected hospital's database, so every call
                    // that follows writes there.
                    dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
                    Cursor hospitalDBUserInformationCursor = dbManager.getUserInformationMain();

                    // 병원별로 사용자 등록정보가 이미 있는 경우 입력하지 않는다
                    if (!hospitalDBUserInformationCursor.moveToNext()) {

                        // A non-empty name is stored as certified (1), and an empty name as 0.
                        boolean isCertification = !user.getName().equals("");
                        // 사용자정보 Insert
                        dbManager.insertInfoUserRestore(user.getName(), user.getBirthDate(),
                                user.getPhoneNum(), user.getGender(), user.getCi(), user.getDi(),
                                isCertification ? 1 : 0,
                                1, 1, user.getLegRepUniqueKey());

                        // The flag is set to "false" before the reset, so the reset and the
                        // initial version are applied once per hospital database.
                        if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "true")).equals("true")) {
                            dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "false"));
                            dbManager.ResetDatabase();
                            dbManager.SetInitialVersion("0.0", "0.0", "0.0", "0", "true");
                        }
                        dbManager.setPreviousSettingsValue(infoSettingsModel);
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));
                        // Registers the device's FCM token with the server, passing the user id
                        // found by name, "1", and the legal representative key copied from the old
                        // database.
                        new FCMRegistrationToServer().execute(FirebaseInstanceId.getInstance().getToken(), String.valueOf(dbManager.getUserIdByName(user.getName(), 1)), "1", user.getLegRepUniqueKey());
                    }
                    hospitalDBUserInformationCursor.close();
                    // 스플래쉬 화면으로 진입
                    Intent loginIntent = new Intent(this, SplashScreenActivity.class);
                    // Both paths end by starting the splash screen with CLEAR_TOP and NEW_TASK, so
                    // the app starts again on the newly active hospital.
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(loginIntent);
                } else {
                    dbCommonManager.setActiveHospital(selectedHospitalAppCode);
                    dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
                    // If there was no user to copy, only the previous settings are carried over to
                    // the new database.
                    dbManager.setPreviousSettingsValue(infoSettingsModel);

                    Intent loginIntent = new Intent(this, SplashScreenActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(loginIntent);
                }
            }
        });
    }

    public void getBranchList() {
        // An app code X gives "api/hospitals/X/branches", which is appended to the base address.
        String holdingServiceName = String.format(SERVICE_NAME, getString(R.string.app_code));
        String requestURL = "https://ws.hospital-api.example/api-root/" + holdingServiceName;
        WCFAsyncTask wcfAsyncTask = new WCFAsyncTask(new WCFCallback());
        // The URL is followed by two further arguments. The result arrives later in WCFCallback,
        // so branchList stays empty until then.
        wcfAsyncTask.execute(requestURL, "Supervisor", "YOUR_WCF_PASSWORD");
    }

    // 지점 목록 조회 콜백
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted {

        @Override
        public void onWCFTaskCompleted(String response) {
            try {
                // 응답 문자열의 이스케이프 문자 제거
                response = response.replace("\"[", "[").replace("\"]", "]").replace("\\n", "").replace("\\", "");

                JSONArray dataJson = new JSONArray(response);

                // Cleared before refilling so a repeated callback does not add duplicate branches.
                branchList.clear();

                // An empty array is treated like a failed connection. A dialog is shown, and its
                // OK button closes this screen.
                if (dataJson.length() == 0) {
                    Dialog dialog = new Dialog(HospitalBranchListActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_default_title_msg_ok);
                    // Touching outside the dialog does not close it, so the OK button is the
                    // intended way out.
                    dialog.setCanceledOnTouchOutside(false);

                    ViewGroup dialogLayout = dialog.findViewById(R.id.dialog_default_title_msg_ok);
                    jobManager.SetFont(dialogLayout);

                    TextView dialogTitle = dialog.findViewById(R.id.tv_dialog_title);
                    dialogTitle.setText(getString(R.string.dialog_app_internet_cannot_connect_title));

                    TextView dialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
                    dialogMsg.setText(getString(R.string.toast_internet_cannot_connect));

                    Button okButton = dialog.findViewById(R.id.btn_ok);
                    okButton.setOnClickListener(v -> {
                        finish();
                        dialog.dismiss();
                    });

                    dialog.show();

                } else {
                    for (int i = 0; i < dataJson.length(); ++i) {
                        JSONObject dataObject = dataJson.getJSONObject(i);
                        // A missing key or a wrong type throws here, which skips setAdapter and
                        // goes to the catch below.
                        HospitalBranchData branchData = new HospitalBranchData(dataObject.getString("branchImgUrl"),
                                dataObject.getString("homepage"), dataObject.getInt("branchType"), dataObject.getInt("appCode"),
                                dataObject.getString("branchName"), dataObject.getString("branchDBName"));
                        branchList.add(branchData);
                    }
                }

                // A new adapter is built on every callback, including the case of an empty list.
                hospitalBranchAdapter = new HospitalBranchAdapter(HospitalBranchListActivity.this, branchList, selectButtonListener);
                m_gvHospitalList.setAdapter(hospitalBranchAdapter);

            } catch (Exception e) {
                // A null response or a parse error is printed and reported, and this screen closes
                // as it does for an empty list.
                e.printStackTrace();
                Toast.makeText(HospitalBranchListActivity.this, getString(R.string.toast_internet_cannot_connect), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Called by the adapter with check true when a branch becomes selected and false when it is
     * deselected. The select button is enabled only in the first case.
     */
    private final OnButtonClickListener selectButtonListener = new OnButtonClickListener() {
        @Override
        public void onClick(boolean check, int appCode) {

            if (check) {
                selectedHospitalAppCode = appCode;

                // 선택 버튼 활성화
                m_btnSelect.setEnabled(true);
                m_btnSelect.setBackgroundColor(ContextCompat.getColor(HospitalBranchListActivity.this, R.color.turquoise_main));
                m_btnSelect.setTextColor(ContextCompat.getColor(HospitalBranchListActivity.this, R.color.white));

            } else {
                // The code is stored even on deselection. The disabled button cannot be clicked,
                // so the select handler does not use this code unless a branch is checked again.
                selectedHospitalAppCode = appCode;

                // 선택 버튼 비활성화
                m_btnSelect.setEnabled(false);
                m_btnSelect.setBackgroundColor(ContextCompat.getColor(HospitalBranchListActivity.this, R.color.white));
                m_btnSelect.setTextColor(ContextCompat.getColor(HospitalBranchListActivity.this, R.color.gray_sub_text));
            }
        }
    };
}
