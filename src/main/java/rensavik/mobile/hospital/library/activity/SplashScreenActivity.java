/*
 * Runs the launch sequence: it picks a hospital, prepares that hospital's database, checks
 * versions with the server and the store, then opens the next screen after a short logo animation.
 * onCreate, onActivityResult and the branch-list callback all converge on the same steps. They
 * open the active hospital's DBManager, handle a per-hospital first run (database reset plus
 * account selection), and then call CheckUpdate. CheckUpdate's response (WCFCallback) either shows
 * the mandatory-update dialog or starts MarketVersionCheckerThread and the library refresh. The
 * thread, or the optional-update dialog, finally calls MainProcess, which routes to the password
 * lock, the notice screen or MainActivity. The shared state is dbManager, which is reopened
 * whenever the active hospital may have changed, and checkerThread, whose null check tells whether
 * CheckUpdate has already produced a thread.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PutWCFAsyncTask;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;
import rensavik.mobile.hospital.library.control.HospitalBranchGuideDialogActivity;

public class SplashScreenActivity extends Activity {
    /**
     * Milliseconds before the background is swapped to the logo. It is posted at the same moment
     * as SPLASH_TIME_OUT, so the logo stays visible for 4000 - 1500 = 2500 ms before the next
     * screen opens.
     */
    private final static int SPLASH_CHANGE_BACKGROUND = 1500;
    /**
     * Milliseconds from scheduling until the next activity starts and this one finishes.
     */
    private final static int SPLASH_TIME_OUT = 4000;

    private ImageView iv_Background;

    /**
     * Every request URL is this base plus one of the SERVICE_NAME paths; ID and PW travel as the
     * second and third task arguments.
     */
    private static final String URL = "https://ws.service-host.example/service/";
    private static final String ID = "YOUR_SERVICE_ID";
    private static final String PW = "YOUR_SERVICE_PASSWORD";

    /**
     * The %s receives the whole parameter JSON text and appends it directly after the path, for
     * example api/accounts/access{"uniqueKey":"...","appCode":3,...}.
     */
    private static final String SERVICE_NAME = "api/accounts/access%s";

    private static final String SERVICE_NAME2 = "api/test-results/categories";
    private static final String SERVICE_NAME3 = "api/test-results";
    /**
     * The %s here, and in the hospital paths below, is filled with a hospital app code. The
     * mappings path gets the locally stored hospital value instead.
     */
    private static final String SERVICE_NAME4 = "api/notices/hospitals/%s";
    private static final String SERVICE_NAME6 = "api/test-results/hospitals/%s/mappings";
    private static final String SERVICE_NAME7 = "api/reports/qr-code/types";
    private static final String SERVICE_NAME9 = "api/hospitals/%s/details";
    private static final String SERVICE_NAME10 = "api/test-contents";

    /**
     * Same JSON-in-path scheme as SERVICE_NAME, used by updateFCMKey.
     */
    private static final String SERVICE_NAME11 = "api/accounts/push%s";
    /**
     * The %s gets R.string.app_code, not the active hospital, because it is requested before any
     * hospital is active.
     */
    private static final String SERVICE_NAME12 = "api/hospitals/%s/branches";

    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Database of the active hospital. It is null until a hospital is active and is reopened after
     * every branch selection, so methods that use it must run only after one of those opens.
     */
    private DBManager dbManager;
    /**
     * Opened during construction, so the common database exists before onCreate runs.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private ApplicationContextProvider globalApplication;
    /**
     * Cleared only in MainProcess and read only in WCFCallback's error path to decide whether to
     * show the offline toast.
     */
    private boolean m_bInternetConnected = true;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private final int RESULT_LOCK_PASSWORD = 1;
    private final int RESULT_AGREEMENT = 2;
    private final int RESULT_USER_CERTIFICATION = 3;
    private final int RESULT_HOSPITAL_BRANCH = 4;
    private final int RESULT_HOSPITAL_BRANCH_GUIDE = 5;

    /**
     * Assigned only in WCFCallback when the device meets the server's minimum version. A non-null
     * value means the version check already ran, so later steps skip CheckUpdate and call
     * MainProcess directly.
     */
    private MarketVersionCheckerThread checkerThread = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ViewGroup rootLayout = findViewById(R.id.layout_activity_splash);
        iv_Background = findViewById(R.id.iv_splash_background);
        jobManager.SetFont(rootLayout);
        globalApplication = (ApplicationContextProvider) this.getApplication();

        // A relaunch flagged as a different hospital shows the branch guide first; its result path
        // opens the active hospital's database and continues the check.
        Intent intentIsDifferentHospital = getIntent();
        if (intentIsDifferentHospital.getBooleanExtra("isDifferentHospital", false)) {
            Intent intent = new Intent(this, HospitalBranchGuideDialogActivity.class);
            intent.putExtra("hospitalName", intentIsDifferentHospital.getStringExtra("hospitalName"));
            intent.putExtra("isBackground", true);
            startActivityForResult(intent, RESULT_HOSPITAL_BRANCH_GUIDE);
        } else {
            // This app-wide flag only gates the agreement screen. The per-hospital "isFirstRun"
            // stored in dbManager separately gates the database reset and account selection.
            boolean isFirstRun = SharedPrefUtil.getBoolean("isFirstRun", true);

            if (isFirstRun) {
                Intent intent = new Intent(SplashScreenActivity.this, MainAgreementActivity.class);
                startActivityForResult(intent, RESULT_AGREEMENT);
            } else {
                if (dbCommonManager.getActiveHospital()) {
                    dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
                    String isFirstRunValue = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "true"));
                    // The flag is written as false before the reset, so the next launch of this
                    // hospital goes straight to CheckUpdate.
                    if (isFirstRunValue.equals("true")) {
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "false"));
                        SetUpDatabase();

                        Intent intent = new Intent(SplashScreenActivity.this, UserAccountSelectionActivity.class);
                        intent.putExtra("isExecuteSplash", true);
                        startActivityForResult(intent, RESULT_USER_CERTIFICATION);
                    } else {
                        // A freshly created activity still has a null checkerThread, so this
                        // always starts the version check.
                        if (checkerThread == null) {
                            CheckUpdate();
                        }
                    }
                } else {
                    // With no active hospital, an existing database named by app_database_name,
                    // but no common database yet, its preferences and the four listed tables are
                    // copied into the common database. Otherwise only default alarm data is
                    // written.
                    if (!dbCommonManager.isExistCommonDB() && dbCommonManager.checkDataBase(getString(R.string.app_database_name))) {
                        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), getString(R.string.app_database_name));
                        dbManager.setSharedPreferenceDataFromSharedPrefUtil();

                        ArrayList<String> tableStructureArr = new ArrayList<>();
                        tableStructureArr.add("InfoUserTestResultS01");
                        tableStructureArr.add("InfoUserTestResultS02");
                        tableStructureArr.add("InfoAlarmManager");
                        tableStructureArr.add("InfoBluetoothDeviceList");
                        jobManager.setCopyCommonDBTableData(tableStructureArr, dbCommonManager, dbManager);
                    } else {
                        dbCommonManager.setDefaultAlarmManager();
                    }
                    // The branch list callback (WCFCallback10) chooses or activates the hospital
                    // and resumes the flow from there.
                    getHospitalBranchList();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();
        // Runs on every resume, independent of the flow started in onCreate. Without connectivity,
        // a modal dialog appears whose only action ends the activity.
        if (!SystemUtil.isInternetCheck()) {
            final Dialog dialog = new Dialog(SplashScreenActivity.this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_title_msg_ok);
            dialog.setCanceledOnTouchOutside(false);

            ViewGroup dialogLayout = dialog.findViewById(R.id.dialog_default_title_msg_ok);
            jobManager.SetFont(dialogLayout);

            ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.dialog_app_internet_cannot_connect_title));
            ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.toast_internet_cannot_connect));
            final Button btn_ok = dialog.findViewById(R.id.btn_ok);
            // The activity is finished before the dialog is dismissed, so pressing OK always
            // leaves the splash.
            btn_ok.setOnClickListener(v -> {
                finish();
                dialog.dismiss();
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
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A passed lock goes to the guide or main screen. A cancelled lock relaunches the app's
        // launcher intent; requireNonNull throws if the package has no launch intent.
        if (requestCode == RESULT_LOCK_PASSWORD) {
            if (resultCode == RESULT_OK) {
                String guideValue = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isReadGuide", "true"));
                if (guideValue.equals("true")) {
                    executeGuideActivity();
                } else {
                    executeMainActivity();
                }
            } else {
                //reboot application
                PackageManager pm = getBaseContext().getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
                Objects.requireNonNull(intent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (requestCode == RESULT_AGREEMENT) {
            // Agreement accepted: the global first-run flag is cleared, then the same routing as
            // onCreate's non-first-run path follows. A non-null checkerThread here skips straight
            // to MainProcess.
            if (resultCode == RESULT_OK) {
                SharedPrefUtil.setBoolean("isFirstRun", false);
                if (dbCommonManager.getActiveHospital()) {
                    dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
                    String isFirstRunValue = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "true"));
                    if (isFirstRunValue.equals("true")) {
                        dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "false"));
                        SetUpDatabase();

                        Intent intent = new Intent(SplashScreenActivity.this, UserAccountSelectionActivity.class);
                        intent.putExtra("isExecuteSplash", true);
                        startActivityForResult(intent, RESULT_USER_CERTIFICATION);
                    } else {
                        if (checkerThread == null) {
                            CheckUpdate();
                        } else {
                            MainProcess();
                        }
                    }
                } else {
                    if (!dbCommonManager.isExistCommonDB() && dbCommonManager.checkDataBase(getString(R.string.app_database_name))) {
                        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), getString(R.string.app_database_name));
                        dbManager.setSharedPreferenceDataFromSharedPrefUtil();

                        ArrayList<String> tableStructureArr = new ArrayList<>();
                        tableStructureArr.add("InfoUserTestResultS01");
                        tableStructureArr.add("InfoUserTestResultS02");
                        tableStructureArr.add("InfoAlarmManager");
                        tableStructureArr.add("InfoBluetoothDeviceList");
                        jobManager.setCopyCommonDBTableData(tableStructureArr, dbCommonManager, dbManager);
                    } else {
                        dbCommonManager.setDefaultAlarmManager();
                    }
                    getHospitalBranchList();
                }
            } else {
                // Declining the agreement ends the whole process, not just this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else if (requestCode == RESULT_USER_CERTIFICATION) {
            // After account selection the flow continues with the version check, or with
            // MainProcess if it already ran.
            if (checkerThread == null) {
                CheckUpdate();
            } else {
                MainProcess();
            }
        } else if (requestCode == RESULT_HOSPITAL_BRANCH) {
            // The branch list screen is expected to have set the active hospital, so its database
            // is reopened before continuing.
            dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
            String isFirstRunValue = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "true"));
            if (isFirstRunValue.equals("true")) {
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "false"));
                SetUpDatabase();

                Intent intent = new Intent(SplashScreenActivity.this, UserAccountSelectionActivity.class);
                intent.putExtra("isExecuteSplash", true);
                startActivityForResult(intent, RESULT_USER_CERTIFICATION);
            } else {
                if (checkerThread == null) {
                    CheckUpdate();
                } else {
                    MainProcess();
                }
            }
        } else if (requestCode == RESULT_HOSPITAL_BRANCH_GUIDE) {
            // After the branch guide, a first-run hospital gets its database reset but, unlike the
            // other paths, no account selection.
            dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
            String isFirstRunValue = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "true"));
            if (isFirstRunValue.equals("true")) {
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "false"));
                SetUpDatabase();
            }
            if (checkerThread == null) {
                CheckUpdate();
            } else {
                MainProcess();
            }
        }
    }

    /**
     * Requires an open dbManager. It also runs from the store-check thread via runOnUiThread and
     * from the optional-update dialog, so it must stay safe to call on the main thread at any
     * point after the hospital is chosen.
     */
    private void MainProcess() {
        Log.i("MainProcess", "Start");
        dbManager.DeleteTempTable();
        if (!SystemUtil.isInternetCheck()) {
            // The flag is only ever cleared, never set back to true.
            m_bInternetConnected = false;
        }
        updateFCMKey();

        // Creates a folder named after the active hospital's database name.
        SystemUtil.setFolderCreate(dbCommonManager.getActiveHospitalDBName());
        Cursor cursor = dbManager.GetSettingsValue();
        if (cursor.moveToFirst()) {
            // UseLock == 1 sends the user to the password screen, and onActivityResult's
            // RESULT_LOCK_PASSWORD branch continues from there. Any other value skips the lock.
            final int useLock = cursor.getInt(cursor.getColumnIndex("UseLock"));
            if (useLock == 1) {
                Intent intent = new Intent(this, MainInputPasswordActivity.class);
                startActivityForResult(intent, RESULT_LOCK_PASSWORD);
            } else {
                String guideValue = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isReadGuide", "true"));
                if (guideValue.equals("true")) {
                    executeGuideActivity();
                } else {
                    executeMainActivity();
                }
            }
        } else {
            // No settings row exists yet, so lock-off is written before continuing as an unlocked
            // launch.
            dbManager.SetSettingsValue("UseLock", false);

            String guideValue = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isReadGuide", "true"));
            if (guideValue.equals("true")) {
                executeGuideActivity();
            } else {
                executeMainActivity();
            }
        }
        // The cursor is closed only after every branch has read from it.
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    private void executeGuideActivity() {
        // The flag is read again here; only "true" flips it to false and schedules the transition.
        // Every shown caller checks the same value first, so the schedule runs.
        String guideValue = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isReadGuide", "true"));
        if (guideValue.equals("true")) {
            dbManager.setSharedPreferenceValue(new SharedPreferenceData("isReadGuide", "false"));

            // Both callbacks are posted together on the main looper; the delays count from this
            // moment.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                iv_Background.setImageDrawable(ActivityCompat.getDrawable(this, R.drawable.img_logo));
            }, SPLASH_CHANGE_BACKGROUND);

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent intent = new Intent(SplashScreenActivity.this, NoticeUpdateActivity.class);
                startActivity(intent);
                // Only this path to the notice screen uses the fade transition.
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }, SPLASH_TIME_OUT);
        }
    }

    private void executeMainActivity() {
        // Same timing as the guide path, but it ends at MainActivity with the default transition.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            iv_Background.setImageDrawable(ActivityCompat.getDrawable(this, R.drawable.img_logo));
        }, SPLASH_CHANGE_BACKGROUND);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }, SPLASH_TIME_OUT);
    }

    /**
     * Requires dbManager to be open, because the unique key comes from it. The response arrives in
     * WCFCallback.
     */
    private void CheckUpdate() {
        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("uniqueKey", jobManager.GetUniqueKey(dbManager));
            paramJson.put("appCode", dbCommonManager.getActiveHospitalAppCode());
            paramJson.put("osVersion", Build.VERSION.SDK_INT);
            paramJson.put("appVersion", SystemUtil.getVersion(ApplicationContextProvider.getAppContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String param = String.format(SERVICE_NAME, paramJson.toString());
        PutWCFAsyncTask asyncTask = new PutWCFAsyncTask(new WCFCallback());
        asyncTask.execute(URL + param, ID, PW);
    }

    public void updateFCMKey() {

        // Without a unique key there is no account to attach the push key to.
        if (jobManager.GetUniqueKey(dbManager).equals("")) {
            return;
        }

        final String fcmKey = FirebaseInstanceId.getInstance().getToken();
        // A null token skips the upload; it is only attempted again on the next MainProcess call.
        if (fcmKey == null) {
            return;
        }

        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("uniqueKey", jobManager.GetUniqueKey(dbManager));
            paramJson.put("appCode", dbCommonManager.getActiveHospitalAppCode());
            paramJson.put("pushKey", fcmKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String param = String.format(SERVICE_NAME11, paramJson.toString());
        // The server's reply is ignored.
        PutWCFAsyncTask asyncTask = new PutWCFAsyncTask(result -> {
        });
        asyncTask.execute(URL + param, ID, PW);
    }

    private void UpdateNotice() {
        // The response is handled by WCFCallback4, which replaces the stored notices.
        String param = String.format(SERVICE_NAME4, dbCommonManager.getActiveHospitalAppCode());
        WCFAsyncTask asyncTask = new WCFAsyncTask(new WCFCallback4());
        asyncTask.execute(URL + param, ID, PW);
    }

    /**
     * Compares dotted versions part by part as numbers and returns negative, zero or positive.
     * Each part keeps only its leading digits, and missing or non-numeric parts count as 0. For
     * "1.10.0" vs "1.9": 1 = 1, then 10 > 9, so the result is positive. "1.2" equals "1.2.0", and
     * "2-beta" reads as 2.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i].replaceAll("\\D.*", "") : "";
            String sb = i < pb.length ? pb[i].replaceAll("\\D.*", "") : "";
            // A digit run beyond the long range throws NumberFormatException; both callers catch
            // Exception.
            int c = Long.compare(sa.isEmpty() ? 0 : Long.parseLong(sa), sb.isEmpty() ? 0 : Long.parseLong(sb));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private void SetUpDatabase() {
        dbManager.ResetDatabase();
        // Stored application, database and notice versions start at zero after the reset.
        dbManager.SetInitialVersion("0.0", "0.0", "0.0", "0", "true");
        dbManager.SetDefaultSettingsValue();
    }

    /**
     * Each DBManager update method returns whether something changed, and that result decides
     * which downloads start.
     */
    private void UpdateApplication(String _version, String _dBVersion, String _noticeVersion, String _appClassification, String _useReservation) {
        dbManager.UpdateAppClassification(_appClassification, _useReservation);

        if (dbManager.UpdateNoticeVersion(_noticeVersion)) {
            UpdateNotice();
        }
        // A full library refresh already includes the report categories, so they are fetched
        // separately only when the version is unchanged and UpdateLibraryReportCategory asks for
        // them.
        if (dbManager.UpdateVersion(_version, _dBVersion)) {
            UpdateLibrary();
        } else {
            if (dbManager.UpdateLibraryReportCategory()) {
                WCFAsyncTask reportCategoryTask = new WCFAsyncTask(new WCFCallback6());
                reportCategoryTask.execute(URL + SERVICE_NAME7, ID, PW);
            }
        }
    }

    /**
     * Starts six independent requests. Their callbacks can complete in any order, and each writes
     * only its own table.
     */
    private void UpdateLibrary() {
        WCFAsyncTask testCategoryTask = new WCFAsyncTask(new WCFCallback2());
        // With no arguments and no % in the pattern, format returns the path unchanged.
        String param = String.format(SERVICE_NAME2);
        testCategoryTask.execute(URL + param, ID, PW);

        WCFAsyncTask testTask = new WCFAsyncTask(new WCFCallback3());
        param = String.format(SERVICE_NAME3);
        testTask.execute(URL + param, ID, PW);

        // The mappings request uses the hospital value stored in the library database, not the
        // active app code.
        String localHospital = dbManager.GetLibraryHospitalCustom();
        WCFAsyncTask hospitalCustomTask = new WCFAsyncTask(new WCFCallback5());
        param = String.format(SERVICE_NAME6, localHospital);
        hospitalCustomTask.execute(URL + param, ID, PW);

        WCFAsyncTask reportCategoryTask = new WCFAsyncTask(new WCFCallback6());
        reportCategoryTask.execute(URL + SERVICE_NAME7, ID, PW);

        param = String.format(SERVICE_NAME9, String.valueOf(dbCommonManager.getActiveHospitalAppCode()));
        WCFAsyncTask homepageInfoTask = new WCFAsyncTask(new WCFCallback8());
        homepageInfoTask.execute(URL + param, ID, PW);

        WCFAsyncTask testInformationTask = new WCFAsyncTask(new WCFCallback9());
        param = String.format(SERVICE_NAME10);
        testInformationTask.execute(URL + param, ID, PW);
    }

    public void getHospitalBranchList() {
        String param = String.format(SERVICE_NAME12, getString(R.string.app_code));
        WCFAsyncTask hospitalBranchListTask = new WCFAsyncTask(new WCFCallback10());
        hospitalBranchListTask.execute(URL + param, ID, PW);
    }

    /**
     * Static, holding only a weak reference, so a pending message does not keep a finished
     * activity alive. It is created during activity construction on the main thread, so messages
     * are handled there.
     */
    private static class EssentialUpdateHandler extends Handler {
        private final WeakReference<SplashScreenActivity> weakReference;

        EssentialUpdateHandler(SplashScreenActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            SplashScreenActivity activity = weakReference.get();
            // A collected activity means the message is silently dropped.
            if (activity != null) {
                activity.handlerEssentialUpdateMessage(msg);
            }
        }
    }

    /**
     * Only message 0 is handled. The dialog offers the store page or exit, with no path on to
     * MainProcess, so an outdated app cannot continue.
     */
    private void handlerEssentialUpdateMessage(@NonNull Message msg) {
        if (msg.what == 0) {
            final Dialog dialog = new Dialog(SplashScreenActivity.this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
            dialog.setCanceledOnTouchOutside(false);

            ViewGroup dialogLayout = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
            jobManager.SetFont(dialogLayout);

            ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.dialog_app_update_title));
            ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_app_update_message));
            final Button btn_ok = dialog.findViewById(R.id.btn_ok);
            btn_ok.setText(getString(R.string.caption_update_down));
            btn_ok.setOnClickListener(v -> {
                // Opens the store entry for this package through the market scheme.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                dialog.dismiss();
            });
            final Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
            btn_cancel.setText(getString(R.string.caption_update_exit));
            btn_cancel.setOnClickListener(v -> {
                finish();
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    private static class SelectedUpdateHandler extends Handler {
        private final WeakReference<SplashScreenActivity> weakReference;

        SelectedUpdateHandler(SplashScreenActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            SplashScreenActivity activity = weakReference.get();
            if (activity != null) {
                activity.handlerSelectedUpdateMessage(msg);
            }
        }
    }

    /**
     * Same dialog as the mandatory one, except that the cancel button continues into MainProcess,
     * so the update is optional.
     */
    private void handlerSelectedUpdateMessage(@NonNull Message msg) {
        if (msg.what == 0) {
            final Dialog dialog = new Dialog(SplashScreenActivity.this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_title_msg_ok_cancel);
            dialog.setCanceledOnTouchOutside(false);

            ViewGroup dialogLayout = dialog.findViewById(R.id.dialog_default_title_msg_ok_cancel);
            jobManager.SetFont(dialogLayout);

            ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.dialog_app_update_title));
            ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_app_update_message));
            final Button btn_ok = dialog.findViewById(R.id.btn_ok);
            btn_ok.setText(getString(R.string.caption_update_down));
            btn_ok.setOnClickListener(v -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                dialog.dismiss();
            });
            final Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
            btn_cancel.setText(getString(R.string.caption_update_late));
            btn_cancel.setOnClickListener(v -> {
                MainProcess();
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    /**
     * Declared after the handler classes, but initialized when the activity is constructed, before
     * any thread or callback can use them.
     */
    private final EssentialUpdateHandler essentialUpdateHandler = new EssentialUpdateHandler(this);
    private final SelectedUpdateHandler selectedUpdateHandler = new SelectedUpdateHandler(this);

    /**
     * Compares the store's listed version with the installed one on a background thread and
     * reports the result through the handlers or runOnUiThread.
     */
    class MarketVersionCheckerThread extends Thread {
        private String storeVersion;

        // Reads the version shown on the store page; falls back to the last scanned text
        String getMarketVersion(String packageNm) {
            try {
                String marketVersion = "";
                String url = "https://play.google.com/store/apps/details?id=" + packageNm;
                Document doc = Jsoup.connect(url).get();
                // Selects the store page's detail value cells by CSS class and scans them in
                // document order for a three-part version number.
                Elements VERSION = doc.select(".hAyfc .htlgb");

                for (int i = 0; i < VERSION.size(); i++) {
                    marketVersion = VERSION.get(i).text();
                    if (Pattern.matches("^[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}$", marketVersion)) {
                        break;
                    }
                }
                // An empty element list returns "", and an IOException returns null; run treats
                // both as "unknown" and continues.
                return marketVersion;

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs off the main thread because Jsoup blocks on the network. MainProcess goes back to the
         * main thread, where the library update runs too.
         */
        @Override
        public void run() {
            String deviceVersion;

            try {
                // The result is stored in the field before it is compared.
                storeVersion = getMarketVersion(getPackageName());

                deviceVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // If either version is unknown, no dialog appears and the flow continues on the
                // main thread.
                if (TextUtils.isEmpty(storeVersion) || TextUtils.isEmpty(deviceVersion)) {
                    runOnUiThread(SplashScreenActivity.this::MainProcess);
                } else {
                    if (deviceVersion.length() == 6) {
                        essentialUpdateHandler.sendEmptyMessage(0);
                    }
                    // Compared numerically part by part, so "1.10.0" is newer than "1.9.0".
                    if (compareVersion(storeVersion, deviceVersion) > 0) {
                        // A newer store version shows the optional dialog; its cancel button leads
                        // to MainProcess.
                        selectedUpdateHandler.sendEmptyMessage(0);
                    } else {
                        runOnUiThread(SplashScreenActivity.this::MainProcess);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the reply to CheckUpdate. Each array element is checked for the minimum version and
     * may start the store check and library update.
     */
    protected class WCFCallback implements PutWCFAsyncTask.OnWCFTaskCompletedPut {
        @Override
        public void onWCFTaskCompletedPut(String taskResult) {
            try {
                // The service returns the JSON array as an escaped string
                String resultStr = taskResult.replace("\"[", "[").replace("\"]", "]");
                // Every backslash is removed, so escaped quotes inside the JSON become plain
                // quotes the parser can read.
                resultStr = resultStr.replace("\\", "");
                JSONArray jsonArray = new JSONArray(resultStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject array = jsonArray.getJSONObject(i);

                    String applicationVersion = array.getString("applicationVersion");
                    String databaseVersion = array.getString("databaseVersion");
                    String noticeVersion = array.getString("noticeVersion");
                    String appClassification = array.getString("appClassification");
                    String useReservation = array.getString("useReservation");
                    String minimumVersionAndroid = array.getString("minimumVersionAndroid");

                    // The installed versionName is compared with the server's minimum below.
                    String deviceVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    if (deviceVersion.length() == 6) {
                        essentialUpdateHandler.sendEmptyMessage(0);
                    }
                    // Compared numerically part by part. A device below the
                    // minimum gets only the mandatory dialog, and no library update or store check
                    // runs.
                    if (compareVersion(minimumVersionAndroid, deviceVersion) > 0) {
                        essentialUpdateHandler.sendEmptyMessage(0);
                    } else {
                        // The thread is assigned before it starts, so later null checks see that
                        // the version check has run.
                        checkerThread = new MarketVersionCheckerThread();
                        try {
                            checkerThread.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs the database and library update even if
                            // starting the thread throws.
                            UpdateApplication(applicationVersion, databaseVersion, noticeVersion, appClassification, useReservation);
                        }
                    }
                }
            } catch (Exception e) {
                // Covers parse errors and failed lookups. MainProcess runs only if no thread was
                // started, since a started thread calls it itself.
                e.printStackTrace();
                if (checkerThread == null) {
                    MainProcess();
                }
                // MainProcess, just called above when no thread exists, may have cleared this
                // flag, so the toast can follow that call.
                if (!m_bInternetConnected) {
                    Toast.makeText(SplashScreenActivity.this, getString(R.string.toast_internet_cannot_connect), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Replaces the stored notices with the server's list.
     */
    protected class WCFCallback4 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String taskResult) {
            String resultStr = taskResult.replace("\"[", "[").replace("\"]", "]");
            resultStr = resultStr.replace("\\", "");

            JSONArray jsonArray = null;
            try {
                // If the text does not parse, the old notices stay untouched, because deleteNotice
                // runs only after a successful parse.
                jsonArray = new JSONArray(resultStr);
                dbManager.deleteNotice();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject array = jsonArray.getJSONObject(i);
                    String noticeTitle = array.getString("noticeTitle");
                    // Title and text arrive Base64-encoded and are decoded with the platform
                    // default charset.
                    noticeTitle = new String(Base64.decode(noticeTitle, Base64.DEFAULT));

                    String noticeText = array.getString("noticeText");
                    noticeText = new String(Base64.decode(noticeText, Base64.DEFAULT));

                    String noticeDate = array.getString("noticeDate");
                    String noticeId = array.getString("noticeId");
                    String isDeleted = array.getString("isDeleted");
                    int noticeClass = array.getInt("noticeClass");
                    int noticeType = array.getInt("noticeType");
                    int appCode = array.getInt("appCode");

                    // Only notice classes 1 and 2 are stored; other classes are skipped.
                    if (noticeClass == 1 || noticeClass == 2) {
                        dbManager.insertNotice(noticeTitle, noticeText, noticeDate, noticeId, isDeleted,
                                noticeClass, noticeType, appCode);
                    }
                }
                // Set only after every element was processed. A JSON error midway leaves a partial
                // list and the flag unchanged.
                dbManager.setSharedPreferenceValue(new SharedPreferenceData("isReadNotice", "true"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores test categories from the refresh started by UpdateLibrary.
     */
    protected class WCFCallback2 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String taskResult) {
            String resultStr = taskResult.replace("\"[", "[").replace("\"]", "]");
            resultStr = resultStr.replace("\\", "");

            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(resultStr);
                // An empty array leaves the existing category table as it is.
                if (jsonArray.length() > 0) {
                    dbManager.insertLibraryTestCategory(jsonArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores test entries; the whole array is handed to DBManager in one call.
     */
    protected class WCFCallback3 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String taskResult) {
            String resultStr = taskResult.replace("\"[", "[").replace("\"]", "]");
            resultStr = resultStr.replace("\\", "");

            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(resultStr);
                // As with categories, an empty reply does not clear the stored tests.
                if (jsonArray.length() > 0) {
                    dbManager.insertLibraryTest(jsonArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores hospital test mapping codes for the locally stored hospital value.
     */
    protected class WCFCallback5 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String taskResult) {
            String resultStr = taskResult.replace("\"[", "[").replace("\"]", "]");
            resultStr = resultStr.replace("\\", "");

            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(resultStr);
                if (jsonArray.length() > 0) {
                    dbManager.insertLibraryTestMappingCode(jsonArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives report categories from either UpdateLibrary or UpdateApplication's separate fetch.
     */
    protected class WCFCallback6 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String taskResult) {
            try {
                String resultStr = taskResult.replace("\"[", "[").replace("\"]", "]");
                resultStr = resultStr.replace("\\", "");

                JSONArray jsonArray = new JSONArray(resultStr);
                if (jsonArray.length() > 0) {
                    dbManager.LibraryReportCategory(jsonArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes hospital detail information into the hospital database.
     */
    protected class WCFCallback8 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String json) {
            try {
                String resultStr = json.replace("\"[", "[").replace("\"]", "]");
                resultStr = resultStr.replace("\\", "");

                JSONArray jsonArray = new JSONArray(resultStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject array = jsonArray.getJSONObject(i);
                    // The cursor is re-queried for each element. Any existing row turns the write
                    // into an update, so a second element overwrites the row the first one
                    // inserted.
                    Cursor curTemp = dbManager.getHospitalDetailInfo();
                    curTemp.moveToFirst();
                    if (curTemp.getCount() > 0) {
                        dbManager.updateHospitalDetailInfo(array.getString("hospitalNo"),
                                array.getString("hospitalCode"),
                                array.getString("hospitalName"),
                                array.getString("hospitalAddr"),
                                array.getString("locationX"),
                                array.getString("locationY"),
                                array.getString("homepage"),
                                array.getString("clinicName"),
                                array.getString("telNum"),
                                array.getString("businessHour"),
                                array.getString("lunchTime"),
                                array.getString("dayOff"),
                                array.getString("parkingInfo"),
                                array.getString("locationInfo"),
                                array.getString("medicalSubjectInfo"),
                                array.getString("transportationInfo"),
                                array.getString("medicalEquipmentInfo"),
                                array.getString("specialMedicalInfo"),
                                array.getString("reservationUrl"),
                                array.getString("businessHourDay"),
                                array.getString("businessHourWeekend"),
                                array.getString("businessHourComment")
                        );
                    } else {
                        dbManager.insertHospitalDetailInfo(array.getString("hospitalNo"),
                                array.getString("hospitalCode"),
                                array.getString("hospitalName"),
                                array.getString("hospitalAddr"),
                                array.getString("locationX"),
                                array.getString("locationY"),
                                array.getString("homepage"),
                                array.getString("clinicName"),
                                array.getString("telNum"),
                                array.getString("businessHour"),
                                array.getString("lunchTime"),
                                array.getString("dayOff"),
                                array.getString("parkingInfo"),
                                array.getString("locationInfo"),
                                array.getString("medicalSubjectInfo"),
                                array.getString("transportationInfo"),
                                array.getString("medicalEquipmentInfo"),
                                array.getString("specialMedicalInfo"),
                                array.getString("reservationUrl"),
                                array.getString("businessHourDay"),
                                array.getString("businessHourWeekend"),
                                array.getString("businessHourComment")
                        );
                    }
                    // Closed inside the loop because a new cursor is opened on each pass.
                    if (!curTemp.isClosed()) {
                        curTemp.close();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the stored test information (code, name, purpose).
     */
    protected class WCFCallback9 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String taskResult) {
            String resultStr = taskResult.replace("\"[", "[").replace("\"]", "]");
            // Escaped newlines are removed before the other backslashes. For example, a\nb becomes
            // ab instead of anb.
            resultStr = resultStr.replace("\\n", "");
            resultStr = resultStr.replace("\\", "");

            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(resultStr);
                if (jsonArray.length() > 0) {
                    // The old rows are deleted only when the reply has entries, so an empty reply
                    // keeps the current data.
                    dbManager.deleteLibraryTestInformation();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject array = jsonArray.getJSONObject(i);
                        String ediCode = array.getString("ediCode");
                        String testName = array.getString("testName");
                        String testPurpose = array.getString("testPurpose");

                        dbManager.insertLibraryTestInformation(ediCode, testName, testPurpose);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the branch list request made when no hospital is active yet.
     */
    protected class WCFCallback10 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String taskResult) {
            try {
                String resultStr = taskResult.replace("\"[", "[").replace("\"]", "]");
                resultStr = resultStr.replace("\\n", "");
                resultStr = resultStr.replace("\\", "");

                JSONArray jsonArray = new JSONArray(resultStr);
                // An empty list is treated like a lost connection: the dialog only lets the user
                // close the splash.
                if (jsonArray.length() == 0) {
                    final Dialog dialog = new Dialog(SplashScreenActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_default_title_msg_ok);
                    dialog.setCanceledOnTouchOutside(false);

                    ViewGroup dialogLayout = dialog.findViewById(R.id.dialog_default_title_msg_ok);
                    jobManager.SetFont(dialogLayout);

                    ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.dialog_app_internet_cannot_connect_title));
                    ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.toast_internet_cannot_connect));
                    final Button btn_ok = dialog.findViewById(R.id.btn_ok);
                    btn_ok.setOnClickListener(v -> {
                        finish();
                        dialog.dismiss();
                    });
                    dialog.show();
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject array = jsonArray.getJSONObject(i);
                        int appCode = array.getInt("appCode");
                        String branchName = array.getString("branchName");
                        String branchDBName = array.getString("branchDBName");

                        // Every branch is saved in the common database before one is chosen.
                        dbCommonManager.insertHospitalBranchList(appCode, branchName, branchDBName);
                    }

                    // With two or more branches the user picks one, and RESULT_HOSPITAL_BRANCH
                    // continues from there.
                    if (jsonArray.length() >= 2) {
                        Intent intent = new Intent(SplashScreenActivity.this, HospitalBranchListActivity.class);
                        intent.putExtra("isFirst", true);
                        startActivityForResult(intent, RESULT_HOSPITAL_BRANCH);
                    } else {
                        // With exactly one branch it is activated directly and the same steps as
                        // the branch-selection result follow.
                        JSONObject array = jsonArray.getJSONObject(0);
                        int appCode = array.getInt("appCode");

                        dbCommonManager.setActiveHospital(appCode);
                        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
                        String isFirstRunValue = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "true"));
                        if (isFirstRunValue.equals("true")) {
                            dbManager.setSharedPreferenceValue(new SharedPreferenceData("isFirstRun", "false"));
                            SetUpDatabase();

                            Intent intent = new Intent(SplashScreenActivity.this, UserAccountSelectionActivity.class);
                            intent.putExtra("isExecuteSplash", true);
                            startActivityForResult(intent, RESULT_USER_CERTIFICATION);
                        } else {
                            // Qualified with the outer instance because this code runs inside the
                            // inner callback class.
                            if (SplashScreenActivity.this.checkerThread == null) {
                                CheckUpdate();
                            } else {
                                MainProcess();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a reply that does not parse, shows the same dialog, whose
                // OK button ends the activity.
                e.printStackTrace();

                final Dialog dialog = new Dialog(SplashScreenActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_title_msg_ok);
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup dialogLayout = dialog.findViewById(R.id.dialog_default_title_msg_ok);
                jobManager.SetFont(dialogLayout);

                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).setText(getString(R.string.dialog_app_internet_cannot_connect_title));
                ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.toast_internet_cannot_connect));
                final Button btn_ok = dialog.findViewById(R.id.btn_ok);
                btn_ok.setOnClickListener(v -> {
                    finish();
                    dialog.dismiss();
                });
                dialog.show();
            }
        }
    }
}
