/*
 * Shows a signed-in user's downloadable PDF report list, grouped by year, and downloads and opens
 * the chosen file. On resume it either shows a certification prompt or calls the remote
 * report-list service; the callback replaces the local PDFReport table, and SetAll rebuilds the
 * list from that table through GetReport. A tap on a row, or a message posted to
 * downloadReportHandler, leads to DownloadReport(int). That method opens the file if it is already
 * stored under the default folder, and otherwise asks to download it first. The download shows a
 * non-cancelable ProgressDialog whose text a timer animates until the connection answers. After
 * that, DownloadReportAsyncTask writes the file, reports percent progress, and offers to open the
 * file through a FileProvider URI.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.CustomTypefaceSpan;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PermissionRequest;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;
import rensavik.mobile.hospital.library.control.AccountSelectData;
import rensavik.mobile.hospital.library.control.AccountSelectDialog;
import rensavik.mobile.hospital.library.control.FlyOutContainer;
import rensavik.mobile.hospital.library.control.PDFReportListItemData;
import rensavik.mobile.hospital.library.control.PDFReportListViewAdapter;

@SuppressWarnings("ALL")
public class Menu02HealthRecordsTelomereActivity extends Activity
{
    /**
     * List view bound once to m_adapterTelomereReport; later refreshes change the adapter's
     * backing list in place and call notifyDataSetChanged.
     */
    private ListView m_lvTelomereReport;
    private PDFReportListViewAdapter m_adapterTelomereReport;
    /**
     * Built fresh by each GetReport call and returned, so after the first SetAll it is not the
     * list the adapter holds.
     */
    private ArrayList<PDFReportListItemData> m_listTelomereReport;
    /**
     * Layouts that GetReport toggles: the "none" layout when the cursor has no rows, the report
     * layout otherwise.
     */
    private RelativeLayout m_layoutReportNone, m_layoutReport;
    private FlyOutContainer root;
    private ProgressBar m_pbProgress;
    /**
     * Created by DownloadReportTask before the timer starts; SetProgressBarMessage, the async task
     * and its callbacks all assume it is set.
     */
    private ProgressDialog m_progressBar;
    /**
     * Counts year headers added during one GetReport pass; 0 means the next header is the first
     * one and uses the single-argument PDFReportListItemData constructor.
     */
    private int m_nListViewYearItemSeed;
    /**
     * Four-character year of the last row added; reset to empty together with the seed in SetAll
     * so the first row always gets a header.
     */
    private String m_strSeparator_yyyy = "";
    private RelativeLayout m_layoutMainAccount, m_layoutSubAccount;
    private TextView m_tvMainAccount, m_tvSubAccount;
    /**
     * User whose reports are listed; starts as the main user in onCreate and changes when an
     * account is picked in the account dialog.
     */
    private Integer mSelectedUserId;
    private AccountSelectDialog mAccountSelectDialog;

    private DBManager dbManager;
    private ApplicationContextProvider globalApplication;
    /**
     * Request code for the certification screen; onActivityResult does not act on it, so the next
     * onResume checks the preference again.
     */
    private final int RESULT_USER_CERTIFICATION = 3;
    /**
     * Filled in by getPDFReport as report type, hospital app code and the user's unique key, e.g.
     * "AL", 12 and a key k give "api/reports/pdf/AL/hospitals/12/users/k".
     */
    private final String SERVICE_NAME_GET_REPORT_LIST = "api/reports/pdf/%s/hospitals/%s/users/%s";

    private final JobManager jobManager;
    private final DBCommonManager dbCommonManager;
    /**
     * Adapter's backing list; SetAll clears and refills this same object because the adapter keeps
     * the reference it was created with.
     */
    private ArrayList<PDFReportListItemData> entries = new ArrayList<>();

    public Menu02HealthRecordsTelomereActivity()
    {
        // Opened in the constructor so the common database is ready before onCreate, which needs
        // it to find the active hospital database name.
        this.jobManager = JobManager.getInstance();
        this.dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    }

    /**
     * Selects how many dots the next timer tick shows: 1 and 2 give one and two dots, anything
     * else gives three and wraps to 1.
     */
    private int m_nCountDownNumber = 1;
    /**
     * Daemon timer from ReScheduleTimer; cancelled by the async task once the connection responds
     * and again in its finally block.
     */
    private Timer m_timerDownloadTimer = null;

    /**
     * Looks up one report row by ID and either opens the stored file or offers to download it. An
     * empty cursor is closed and nothing else happens; a row whose ReportURL is null or empty is
     * skipped.
     */
    private void DownloadReport(int nPDFReportID)
    {
        Cursor getPDFReport = dbManager.getPDFReport(nPDFReportID);
        getPDFReport.moveToFirst();

        if(getPDFReport.getCount() == 0)
            getPDFReport.close();
        else
        {
            if(!getPDFReport.isNull(getPDFReport.getColumnIndex("ReportURL")) &&
                    !getPDFReport.getString(getPDFReport.getColumnIndex("ReportURL")).equals(""))
            {
                // Only the last path segment of the URL is kept as the local name, e.g.
                // "a/b/abc.pdf" becomes "/Report/abc.pdf" under the default folder.
                String[] strDownloadFileName = getPDFReport.getString(getPDFReport.getColumnIndex("ReportURL")).split("/");
                String strReportPath = "/Report/" + strDownloadFileName[strDownloadFileName.length - 1];
                File fileReport = new File(SystemUtil.getDefaultFolderPath() + strReportPath);
                boolean hasPermission = false;
                // On API 33 and above the media-images permission is requested; older versions ask
                // for external storage read and write. In both cases a non-zero return from
                // requestPermission counts as having the permission, and the lambda passed in
                // shows the refusal toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // SDK 버전이 33 이상인 경우
                    hasPermission = new PermissionRequest.Builder(this)
                            .setTitle(getString(R.string.dialog_permission_title))
                            .setMessage(String.format(getString(R.string.dialog_permission_message),
                                    getString(R.string.permission_message_telomere_report_open),
                                    getString(R.string.permission_storage_title)))
                            .create()
                            .requestPermission(Manifest.permission.READ_MEDIA_IMAGES, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> {
                                Toast.makeText(Menu02HealthRecordsTelomereActivity.this,
                                        String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
                                        Toast.LENGTH_SHORT).show();
                            }) != 0;
                } else {
                    hasPermission = new PermissionRequest.Builder(this)
                            .setTitle(getString(R.string.dialog_permission_title))
                            .setMessage(String.format(getString(R.string.dialog_permission_message),
                                    getString(R.string.permission_message_telomere_report_open),
                                    getString(R.string.permission_storage_title)))
                            .create()
                            .requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> {
                                Toast.makeText(Menu02HealthRecordsTelomereActivity.this,
                                        String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
                                        Toast.LENGTH_SHORT).show();
                            }) != 0;
                }

                // Without the permission nothing is opened or downloaded; the user has to tap
                // again after granting.
                if (hasPermission) {
                    if (strReportPath.equals("") || !fileReport.exists()) {
                        // Calls the String overload, which only shows a confirmation dialog; the
                        // actual download starts when its OK button is pressed.
                        DownloadReport(getPDFReport.getString(getPDFReport.getColumnIndex("ReportURL")), strReportPath);
                    } else {
                        OpenReport(fileReport.getAbsolutePath());
                    }
                }
            }

            // The cursor is closed here on every non-empty path, after its ReportURL has already
            // been passed on.
            if(!getPDFReport.isClosed())
                getPDFReport.close();
        }
    }

    /**
     * Shows an accepted or refused toast for the storage request code only; just the first grant
     * result is checked, and nothing is retried automatically.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, String.format(getString(R.string.toast_permission_message_accept), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Replaces the progress dialog text with the given string in the bundled font and main gray
     * color. The work is posted with runOnUiThread because the caller is the timer thread, and the
     * font asset is loaded again on every call.
     */
    private void SetProgressBarMessage(final String str)
    {
        runOnUiThread(() -> {
            SpannableString spannablestring = new SpannableString(str);

            /** font style */
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
            spannablestring.setSpan(new CustomTypefaceSpan("", typeface), 0, spannablestring.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            /** font color */
            spannablestring.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_main_text)), 0,
                    spannablestring.length(), 0);

            m_progressBar.setMessage(spannablestring);
        });
    }

    /**
     * Runs once a second on the download timer's own thread and cycles the trailing dots of the
     * downloading message. Because ReScheduleTimer sets the counter to 0, the sequence is three
     * dots, then one, two, three and so on.
     */
    private class MyTimerTask extends TimerTask
    {
        public void run()
        {
            {
                if(m_nCountDownNumber == 1)
                {
                    SetProgressBarMessage(getString(R.string.dialog_telomere_report_downloading) + "." + getString(R.string.dialog_report_downloading_time_comment));
                    m_nCountDownNumber++;
                }
                else if(m_nCountDownNumber == 2)
                {
                    SetProgressBarMessage(getString(R.string.dialog_telomere_report_downloading) + ".." + getString(R.string.dialog_report_downloading_time_comment));
                    m_nCountDownNumber++;
                }
                else
                {
                    SetProgressBarMessage(getString(R.string.dialog_telomere_report_downloading) + "..." + getString(R.string.dialog_report_downloading_time_comment));
                    m_nCountDownNumber = 1;
                }
            }
        }
    }

    /**
     * Row tap handler: the report ID is read back from the row's hidden tv_report_id text, so rows
     * without that view, such as year headers, are ignored.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            boolean hasPermission = false;
            TextView tvReportID = view.findViewById(R.id.tv_report_id);
            if (tvReportID == null)     return;

            // The permission is requested here before DownloadReport(int), which asks again on its
            // own; both checks must pass before a file is opened or a download offered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // SDK 버전이 33 이상인 경우
                hasPermission = new PermissionRequest.Builder(Menu02HealthRecordsTelomereActivity.this)
                        .setTitle(getString(R.string.dialog_permission_title))
                        .setMessage(String.format(getString(R.string.dialog_permission_message),
                                getString(R.string.permission_message_telomere_report_open),
                                getString(R.string.permission_storage_title)))
                        .create()
                        .requestPermission(Manifest.permission.READ_MEDIA_IMAGES, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> {
                            Toast.makeText(Menu02HealthRecordsTelomereActivity.this,
                                    String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
                                    Toast.LENGTH_SHORT).show();
                        }) != 0;
            } else {
                hasPermission = new PermissionRequest.Builder(Menu02HealthRecordsTelomereActivity.this)
                        .setTitle(getString(R.string.dialog_permission_title))
                        .setMessage(String.format(getString(R.string.dialog_permission_message),
                                getString(R.string.permission_message_telomere_report_open),
                                getString(R.string.permission_storage_title)))
                        .create()
                        .requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> {
                            Toast.makeText(Menu02HealthRecordsTelomereActivity.this,
                                    String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
                                    Toast.LENGTH_SHORT).show();
                        }) != 0;
            }

            if (hasPermission) {
                // Integer.valueOf throws if the row text is not a plain integer.
                int nPDFReportID = Integer.valueOf(tvReportID.getText().toString());
                DownloadReport(nPDFReportID);
            }
        }
    }

    /**
     * Single shared listener instance set on the list in onCreate.
     */
    private final ItemClickListener reportClickListener = new ItemClickListener();

    /**
     * Static handler holding only a weak reference, so a message delivered after the activity is
     * collected does nothing. Each message's obj must be an Integer report ID, because it is cast
     * to int before DownloadReport(int) is called.
     */
    static private class DownloadReportHandler extends Handler
    {
        private final WeakReference<Menu02HealthRecordsTelomereActivity> weakReference;

        DownloadReportHandler(Menu02HealthRecordsTelomereActivity Menu02HealthRecordsTelomereActivity) {
            weakReference = new WeakReference<>(Menu02HealthRecordsTelomereActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            Menu02HealthRecordsTelomereActivity outerClass = weakReference.get();
            if (outerClass != null) {
                outerClass.DownloadReport((int) msg.obj);
            }
        }
    }

    /**
     * Passed to the list adapter together with refreshHandler so rows can request a download or a
     * list reload without holding the activity directly.
     */
    private final DownloadReportHandler downloadReportHandler = new DownloadReportHandler(this);

    /**
     * Weakly referenced handler that reloads the remote list through getPDFReport whenever any
     * message arrives; the message content is ignored.
     */
    static private class RefreshHandler extends Handler {
        private final WeakReference<Menu02HealthRecordsTelomereActivity> weakReference;

        RefreshHandler(Menu02HealthRecordsTelomereActivity Menu02HealthRecordsTelomereActivity) {
            weakReference = new WeakReference<>(Menu02HealthRecordsTelomereActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            Menu02HealthRecordsTelomereActivity outerClass = weakReference.get();
            if (outerClass != null) {
                outerClass.getPDFReport();
            }
        }
    }

    private final RefreshHandler refreshHandler = new RefreshHandler(this);

    /**
     * Opens the hospital database named by the common database, inflates the fly-out layout, wires
     * buttons and the list, and fills the account header. The report list itself is loaded later,
     * from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) this.getApplication();

        root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.menu02_healthrecords_telomere, null);
        this.setContentView(root);

        ViewGroup rg = findViewById(R.id.menu02_healthrecords_telomere);
        jobManager.SetFont(rg);

        // Starts with the main account's ID; the account dialog can replace it later through
        // setSelectedUserInfo.
        mSelectedUserId = dbManager.getUserIdMain();

        m_listTelomereReport = new ArrayList<>();
        m_layoutReportNone = findViewById(R.id.layout_report_none);
        m_layoutReport = findViewById(R.id.layout_report);
        m_pbProgress = findViewById(R.id.progressBar_loading);
        m_lvTelomereReport = findViewById(R.id.lv_telomere_report_list);

        m_layoutMainAccount = findViewById(R.id.layout_account_main);
        m_layoutSubAccount = findViewById(R.id.layout_account_sub);

        m_tvMainAccount = findViewById(R.id.tv_account_main);
        m_tvSubAccount = findViewById(R.id.tv_account_sub);

        FloatingActionButton fabMain = findViewById(R.id.fab_account_main);
        FloatingActionButton fabSub = findViewById(R.id.fab_account_sub);

        // Both the main and the sub account buttons open the same account picker.
        fabMain.setOnClickListener(v -> showAccountSelectDialog());
        fabSub.setOnClickListener(v -> showAccountSelectDialog());

        //pdf 파일 선택
        m_lvTelomereReport.setOnItemClickListener(reportClickListener);

        RelativeLayout layoutBack = findViewById(R.id.layout_btn_back);
        layoutBack.setOnClickListener(v -> backButtonProcess());

        RelativeLayout layoutMenu = findViewById(R.id.layout_btn_menu);
        layoutMenu.setOnClickListener(v -> root.ShowSiteMenu());

        setUserInfo();
    }

    /**
     * Last certification prompt shown, kept so a new onResume can dismiss it before showing
     * another.
     */
    private Dialog certificationDialog;

    /**
     * Refreshes side menu and header data on every resume and then chooses between the
     * certification prompt and loading the report list, based on the "isMobileCertification"
     * preference. When the prompt is shown the list is not loaded; OK goes to the account
     * selection screen and Cancel or back leaves through backButtonProcess.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        globalApplication.onActivityResumed();
        jobManager.setSideMenuVersion(this);
        jobManager.setUserInformation(this, dbManager);
        jobManager.setHospitalTelNumber(this, dbManager);
        jobManager.setMessengerIconState(this, dbManager);
        jobManager.setHospitalBranchName(this, dbCommonManager);
        jobManager.setSideMenuRemoteConfig(this);

        String strIsMobileCertification = dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true"));
        if (strIsMobileCertification.equals("true")) {
            // Dismissing the previous prompt keeps repeated resumes from stacking several dialogs.
            if (certificationDialog != null) certificationDialog.dismiss();
            final Dialog dialogGuideCertificationResult = new Dialog(this);
            certificationDialog = dialogGuideCertificationResult;
            dialogGuideCertificationResult.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogGuideCertificationResult.setContentView(R.layout.dialog_guide_certification_result);
            dialogGuideCertificationResult.setCanceledOnTouchOutside(false);
            dialogGuideCertificationResult.setOnCancelListener(d -> backButtonProcess());

            ViewGroup rg = dialogGuideCertificationResult.findViewById(R.id.dialog_guide_certification_result);
            jobManager.SetFont(rg);

            Button btnOK = dialogGuideCertificationResult.findViewById(R.id.btn_ok);
            btnOK.setOnClickListener(v -> {
                dialogGuideCertificationResult.dismiss();
                Intent intent = new Intent(Menu02HealthRecordsTelomereActivity.this, UserAccountSelectionActivity.class);
                // Passes false under the "isExecuteSplash" extra to the account selection screen.
                intent.putExtra("isExecuteSplash", false);
                startActivityForResult(intent, RESULT_USER_CERTIFICATION);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });

            Button btnCancel = dialogGuideCertificationResult.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(v -> {
                dialogGuideCertificationResult.dismiss();
                backButtonProcess();
            });

            dialogGuideCertificationResult.show();
        } else {
            getPDFReport();
        }
    }

    /**
     * Builds the service URL for report type "AL", the active hospital code and the selected
     * user's unique key, then runs it on WCFAsyncTask. The URL, ID and password are passed as its
     * three arguments, and the result goes to a new WCFCallback.
     */
    private void getPDFReport() {
        String reportType = "AL";
        int hospitalCode = dbCommonManager.getActiveHospitalAppCode();
        String uniqueKey = jobManager.getUniqueKeyById(dbManager, mSelectedUserId);

        String serviceUri = String.format(SERVICE_NAME_GET_REPORT_LIST, reportType, hospitalCode, uniqueKey);
        String urlWCF = "https://ws.service.example/app/" + serviceUri;
        String strID = "YOUR_WS_ID";
        String strPW = "YOUR_WS_PASSWORD";

        // The callback is created here, so it records mSelectedUserId as it is when this request
        // is sent.
        new WCFAsyncTask(new WCFCallback()).execute(urlWCF, strID, strPW);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed()
    {
        backButtonProcess();
    }

    /**
     * Leaves the screen with a slide-out animation. When this activity is the task root,
     * MainActivity is started first with NEW_TASK and CLEAR_TOP so that finishing does not leave
     * the task empty.
     */
    private void backButtonProcess()
    {
        if(isTaskRoot()) // Activity가 taskcount가 1이면 MainActivity 부터 실행해야 함. MainActivity가 있는 경우 pass
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            finish();
        }
        else
            finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the displayed list for the given user ID; despite the parameter name it is the user
     * passed to GetReport. The adapter is created on the first call only, and each call clears and
     * refills entries in place so the existing adapter sees the new rows.
     */
    private void SetAll(Integer m_nCurrentTab)
    {
        if(m_adapterTelomereReport == null)
        {
            // On the first call GetReport runs twice: once to seed the adapter and again below
            // after the separator state is reset.
            entries = GetReport(m_nCurrentTab);
            m_adapterTelomereReport = new PDFReportListViewAdapter(this, entries, downloadReportHandler, refreshHandler);
            m_lvTelomereReport.setAdapter(m_adapterTelomereReport);
        }

        // Resetting these two before GetReport makes the first row of the new pass always get a
        // header without the "true" flag.
        m_strSeparator_yyyy = "";
        m_nListViewYearItemSeed = 0;

        entries.clear();
        entries.addAll(GetReport(m_nCurrentTab));

        if(m_pbProgress != null)
        {
            m_pbProgress.setVisibility(View.GONE);
        }
        m_lvTelomereReport.setVisibility(View.VISIBLE);

        // Posted with runOnUiThread because SetAll is also called from the network callback and
        // the download completion path.
        runOnUiThread(refreshUI);
    }

    private final Runnable refreshUI = new Runnable() {
        @Override
        public void run() {
            m_adapterTelomereReport.notifyDataSetChanged();
        }
    };

    /**
     * Asks for confirmation before downloading; OK starts DownloadReportTask for the server URL
     * and the relative local path, and Cancel only closes the dialog.
     */
    private void DownloadReport(final String strServerPath, final String localPath)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
        dialog.setCanceledOnTouchOutside(false);

        ViewGroup rg = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
        jobManager.SetFont(rg);

        TextView tvMsg = dialog
                .findViewById(R.id.tv_dialog_msg);
        String str = getString(R.string.dialog_report_download);
        tvMsg.setText(str);

        Button btnOK = dialog.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(v -> {
            DownloadReportTask(strServerPath, localPath);
            dialog.dismiss();
        });
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Shows a non-cancelable progress dialog ranged 0 to 100, starts the dot-animation timer and
     * then runs the download. The order matters because the timer ticks and the async task both
     * write to m_progressBar.
     */
    private void DownloadReportTask(final String strServerPath, final String localPath)
    {
        String str = getString(R.string.dialog_telomere_report_downloading) + getString(R.string.dialog_report_downloading_time_comment);
        SpannableString spannablestring = new SpannableString(str);

        // font style
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
        spannablestring.setSpan(new CustomTypefaceSpan("", typeface), 0, spannablestring.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        //font color
        spannablestring.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_main_text)), 0, spannablestring.length(), 0);

        m_progressBar = new ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        m_progressBar.setCancelable(false);
        m_progressBar.setMessage(spannablestring);
        m_progressBar.setCanceledOnTouchOutside(false);
        m_progressBar.setProgress(0);
        m_progressBar.setMax(100);
        m_progressBar.show();

        ReScheduleTimer();
        // The task is given the relative path such as "/Report/abc.pdf" and prefixes the default
        // folder itself when writing.
        new Menu02HealthRecordsTelomereActivity.DownloadReportAsyncTask(localPath).execute(strServerPath);
    }

    /**
     * Downloads one URL into the default folder plus the stored relative path; m_bSuccessDownload,
     * set on the worker thread, decides what onPostExecute shows.
     */
    class DownloadReportAsyncTask extends AsyncTask<String, String, String>
    {
        private boolean m_bSuccessDownload = false;
        private final String m_strReportPath;

        DownloadReportAsyncTask(String strReportPath)
        {
            m_strReportPath = strReportPath;
        }

        @Override
        protected String doInBackground(String... urlPath)
        {
            // download the actual file
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            // Holds getContentLength(), which is -1 when the server sends no length.
            int filesize = 0;

            try
            {
                URL url = new URL(urlPath[0]);
                connection = (HttpURLConnection)url.openConnection();
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setDoInput(true);

                connection.connect(); //connect the URL Connection

                filesize = connection.getContentLength();

                // Only a 200 response gives an input stream. For any other status input stays
                // null, so requireNonNull in the read loop throws, the catch marks failure, and
                // the finally block deletes the file.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    input = connection.getInputStream();

                // Once the server has answered, the dot animation stops and the message switches
                // to the save-to-local text, posted to the UI thread.
                m_timerDownloadTimer.cancel();
                runOnUiThread(() -> {
                    String str = getString(R.string.dialog_telomere_report_save_to_local);
                    SpannableString spannablestring = new SpannableString(str);

                    /** font style */
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
                    spannablestring.setSpan(new CustomTypefaceSpan("", typeface), 0, spannablestring.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    /** font color */
                    spannablestring.setSpan(new ForegroundColorSpan(ContextCompat.getColor(Menu02HealthRecordsTelomereActivity.this, R.color.gray_main_text)), 0,
                            spannablestring.length(), 0);

                    m_progressBar.setMessage(spannablestring);
                });

                // download the file
                output = new FileOutputStream(SystemUtil.getDefaultFolderPath() + m_strReportPath);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Reads in 1 KB chunks; progress is total*100/filesize computed in long, e.g. 512
                // bytes of 2048 publishes "25", and onProgressUpdate parses it back to an int.
                while ((count = Objects.requireNonNull(input).read(data)) != -1)
                {
                    total += count;

                    //publishing the progress....
                    publishProgress("" + (int)(total * 100 / filesize));
                    output.write(data, 0, count);
                }

                //Flush stream
                output.flush();
                m_bSuccessDownload = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                m_bSuccessDownload = false;
            }
            finally
            {
                // Runs on both paths: stops the timer, closes streams and the connection, and
                // removes a partial or empty file so a failed download never leaves a file that
                // DownloadReport(int) would later open.
                m_timerDownloadTimer.cancel();
                try { if (output != null) output.close(); } catch (Exception e) { e.printStackTrace(); }
                try { if (input != null) input.close(); } catch (Exception e) { e.printStackTrace(); }
                if (connection != null)
                    connection.disconnect();
                if (!m_bSuccessDownload)
                    new File(SystemUtil.getDefaultFolderPath() + m_strReportPath).delete();
            }

            // The return value is unused; onPostExecute reads only m_bSuccessDownload.
            return "";
        }

        /**
         * Updating progress bar
         **/
        protected void onProgressUpdate(String... progress)
        {
            // Called on the UI thread with the percent string from publishProgress.
            m_progressBar.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         **/
        protected void onPostExecute(String file_url)
        {
            // The progress dialog is always closed first. On success the list is rebuilt and a
            // dialog offers to open the file; on failure two toasts appear, the second being the
            // storage permission message.
            m_progressBar.dismiss();

            if(m_bSuccessDownload)
            {
                // Refreshes the list from the local table before the open dialog is shown.
                setReport();

                final Dialog dialog = new Dialog(Menu02HealthRecordsTelomereActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup rg = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
                jobManager.SetFont(rg);

                TextView tvMsg = dialog
                        .findViewById(R.id.tv_dialog_msg);
                String str = getString(R.string.dialog_report_download_completed);
                tvMsg.setText(str);

                Button btnOK = dialog.findViewById(R.id.btn_ok);
                btnOK.setOnClickListener(v -> {
                    boolean hasPermission = false;
                    // Opening asks for the same storage or media permission again; if it is
                    // refused the dialog stays open so OK can be pressed once more.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // SDK 버전이 33 이상인 경우
                        hasPermission = new PermissionRequest.Builder(Menu02HealthRecordsTelomereActivity.this)
                                .setTitle(getString(R.string.dialog_permission_title))
                                .setMessage(String.format(getString(R.string.dialog_permission_message),
                                        getString(R.string.permission_message_telomere_report_open),
                                        getString(R.string.permission_storage_title)))
                                .create()
                                .requestPermission(Manifest.permission.READ_MEDIA_IMAGES, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> {
                                    Toast.makeText(Menu02HealthRecordsTelomereActivity.this,
                                            String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
                                            Toast.LENGTH_SHORT).show();
                                }) != 0;
                    } else {
                        hasPermission = new PermissionRequest.Builder(Menu02HealthRecordsTelomereActivity.this)
                                .setTitle(getString(R.string.dialog_permission_title))
                                .setMessage(String.format(getString(R.string.dialog_permission_message),
                                        getString(R.string.permission_message_telomere_report_open),
                                        getString(R.string.permission_storage_title)))
                                .create()
                                .requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> {
                                    Toast.makeText(Menu02HealthRecordsTelomereActivity.this,
                                            String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
                                            Toast.LENGTH_SHORT).show();
                                }) != 0;
                    }

                    if (hasPermission) {
                        // The absolute path is rebuilt from the default folder and the task's
                        // relative path, matching the file just written.
                        File file = new File(SystemUtil.getDefaultFolderPath() + m_strReportPath);
                        OpenReport(file.getAbsolutePath());

                        dialog.dismiss();
                    }
                });
                Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(v -> {
                    // Cancel refreshes the adapter before closing so rows reflect the newly stored
                    // file.
                    m_adapterTelomereReport.notifyDataSetChanged();
                    dialog.dismiss();
                });

                dialog.show();
            }
            else
            {
                String str = getString(R.string.toast_report_failed_to_download);
                Toast.makeText(Menu02HealthRecordsTelomereActivity.this, str, Toast.LENGTH_SHORT).show();
                str = String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title));
                Toast.makeText(Menu02HealthRecordsTelomereActivity.this, str, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the given absolute file path in an external PDF viewer. On Android N and later a
     * FileProvider content URI with read permission is used; earlier versions use a plain file
     * URI. The FileProvider authority is the package name plus ".provider", and getUriForFile runs
     * on every version before the branch.
     */
    private void OpenReport(String strServerPath)
    {
        ContextWrapper cw = new ContextWrapper(Menu02HealthRecordsTelomereActivity.this);
        File file = new File(strServerPath);
        Uri path = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {    // 누가(N) 버전 이후라면
            intent.setDataAndType(path, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Menu02HealthRecordsTelomereActivity.this.startActivity(intent);
    }

    /**
     * Rebuilds the list for the currently selected user and hides the loading spinner.
     */
    private void setReport()
    {
        SetAll(mSelectedUserId);

        if(m_pbProgress != null)
            m_pbProgress.setVisibility(View.GONE);
    }

    /**
     * Reads the user's "TM" report rows from the local table and returns a new list with a year
     * header inserted whenever the year of TestDate changes. For example, dates 2023-05, 2023-02
     * and 2022-11 give a header, two items, a flagged header and one item. The row order comes
     * from the cursor as returned, and the empty and report layouts are toggled here as a side
     * effect.
     */
    private ArrayList<PDFReportListItemData> GetReport(Integer nUserID)
    {
        Cursor getReportList = dbManager.getPDFReportList("TM", nUserID);
        getReportList.moveToFirst();

        if(getReportList.getCount() == 0)
        {
            m_layoutReportNone.setVisibility(View.VISIBLE);
            m_layoutReport.setVisibility(View.GONE);
        }
        else
        {
            m_layoutReportNone.setVisibility(View.GONE);
            m_layoutReport.setVisibility(View.VISIBLE);
        }

        m_listTelomereReport = new ArrayList<>();

        while(!getReportList.isAfterLast())
        {
            int nPDFReportID = getReportList.getInt(getReportList.getColumnIndex("PDFReportID"));
            String strTestDate = getReportList.getString(getReportList.getColumnIndex("TestDate"));

            // Same last-segment rule as DownloadReport(int), so the list path and the downloaded
            // file name agree.
            String[] strDownloadFileName = getReportList.getString(getReportList.getColumnIndex("ReportURL")).split("/");
            String strReportPath = "/Report/" + strDownloadFileName[strDownloadFileName.length - 1];

            //PDFReportAdapter 에 전달할 데이터 Setting
            if(!m_strSeparator_yyyy.equals(strTestDate.substring(0, 4)) || m_strSeparator_yyyy.equals(""))
            {
                if(m_nListViewYearItemSeed == 0)
                    m_listTelomereReport.add(new PDFReportListItemData(strTestDate));
                else
                    m_listTelomereReport.add(new PDFReportListItemData(strTestDate, true));
                m_nListViewYearItemSeed++;
            }

            m_listTelomereReport.add(new PDFReportListItemData(nPDFReportID, strTestDate, strReportPath));
            m_strSeparator_yyyy = strTestDate.substring(0, 4);

            getReportList.moveToNext();
        }

        if(!getReportList.isClosed())
            getReportList.close();

        return m_listTelomereReport;
    }

    //Timer
    private void ReScheduleTimer()
    {
        m_nCountDownNumber = 0;
        m_timerDownloadTimer = new Timer("DownloadMsgTimer", true);
        MyTimerTask myTimerTask = new MyTimerTask();
        m_timerDownloadTimer.schedule(myTimerTask, 1000, 1000);  // 1000ms(1s) 후부터 1000ms(1s) 간격으로 반복
    }

    /**
     * Layout click handler that calls ShowSiteMenu on the fly-out root.
     */
    public void selectCloseButton(View v)
    {
        root.ShowSiteMenu();
    }

    public void selectSettingsButton(View v)
    {
        Intent intent = new Intent(this, SiteMenuSettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Side menu handler; the clicked view's tag string names the entry passed to
     * JobManager.selectSideMenu.
     */
    public void selectSideMenuButton(View v)
    {
        String str = v.getTag().toString();
        jobManager.selectSideMenu(this.root, str, this, false, dbManager);
    }

    /**
     * Shows the main account name only when there is more than one user. It walks the rows until
     * the first one with IsMainAccount equal to 1; with one user or none both account layouts are
     * hidden.
     */
    private void setUserInfo()
    {
        Cursor getUserInformation = dbManager.GetUserInformation();
        getUserInformation.moveToFirst();

        if(getUserInformation.getCount() > 1)
        {
            m_layoutMainAccount.setVisibility(View.VISIBLE);
            m_layoutSubAccount.setVisibility(View.GONE);

            while(!getUserInformation.isAfterLast())
            {
                if(getUserInformation.getInt(getUserInformation.getColumnIndex("IsMainAccount")) == 1)
                {
                    m_tvMainAccount.setText(getUserInformation.getString(getUserInformation.getColumnIndex("Name")));
                    break;
                }

                getUserInformation.moveToNext();
            }
        }
        else
        {
            m_layoutMainAccount.setVisibility(View.GONE);
            m_layoutSubAccount.setVisibility(View.GONE);
        }

        getUserInformation.close();
    }

    /**
     * Opens a fresh account picker each time. Picking an account closes it and switches the listed
     * user, the add button goes to family account selection, and cancel just dismisses.
     */
    private void showAccountSelectDialog()
    {
        mAccountSelectDialog = new AccountSelectDialog(this,
                android.R.style.Theme_Translucent_NoTitleBar,
                addButtonListener, cancelButtonListener, false);
        mAccountSelectDialog.setCancelable(true);
        mAccountSelectDialog.setCanceledOnTouchOutside(false);
        mAccountSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAccountSelectDialog.setSelectedClickListener(data -> {
            mAccountSelectDialog.dismiss();
            setSelectedUserInfo(data);
        });
        mAccountSelectDialog.show();
    }

    private final View.OnClickListener addButtonListener = v -> {
        mAccountSelectDialog.dismiss();

        Intent intent = new Intent(Menu02HealthRecordsTelomereActivity.this, UserAccountFamilySelectionActivity.class);
        startActivity(intent);
    };

    private final View.OnClickListener cancelButtonListener =
            v -> mAccountSelectDialog.dismiss();

    /**
     * Shows the picked user in the main or sub header depending on IsMainAccount, stores the user
     * ID and asks the server for that user's report list.
     */
    private void setSelectedUserInfo(AccountSelectData data)
    {
        if(data.getIsMainAccount() == 1)
        {
            m_layoutMainAccount.setVisibility(View.VISIBLE);
            m_layoutSubAccount.setVisibility(View.GONE);

            m_tvMainAccount.setText(data.getUserName());
        }
        else
        {
            m_layoutMainAccount.setVisibility(View.GONE);
            m_layoutSubAccount.setVisibility(View.VISIBLE);

            m_tvSubAccount.setText(data.getUserName());
        }

        mSelectedUserId = data.getUserId();
        getPDFReport();
    }

    /**
     * Receives the report-list response, replaces the local PDFReport rows, and rebuilds the
     * visible list.
     */
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted
    {
        // Taken when the request is built, so it matches the user in the request.
        private final Integer m_nUserId = mSelectedUserId;

        WCFCallback() {}

        @Override
        public void onWCFTaskCompleted(String result)
        {
            // Unwraps a JSON array delivered as an escaped string: quotes around the brackets and
            // every backslash are removed, e.g. "[{\"pdfReportId\":5}]" in quotes becomes
            // [{"pdfReportId":5}].
            result = result.replace("\"[", "[").replace("\"]", "]").replace("\\", ""); // Json Array 변환

            try
            {
                // The local table is cleared only once the response parses, so a failed call keeps
                // the stored rows, and SetAll shows them either way.
                JSONArray jsonList = new JSONArray(result);
                dbManager.deletePDFReport();
                // An empty array leaves the table empty after the delete, so GetReport shows the
                // no-report layout.
                if (jsonList.length() > 0)
                {
                    for (int j = 0; j < jsonList.length(); j++) {
                        JSONObject jsonData = jsonList.getJSONObject(j);
                        // Rows are tagged with the user whose list was requested, even if the
                        // account is switched before the response arrives.
                        dbManager.insertPDFReport(jsonData.getInt("pdfReportId"),
                                jsonData.getString("reportUrl"),
                                jsonData.getString("reportType"),
                                jsonData.getString("reportTypeName"),
                                jsonData.getString("hospitalName"),
                                jsonData.getString("testDate"),
                                m_nUserId);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            finally {
                // The list is read back for the user selected when the response arrives, which can
                // differ from m_nUserId if the account changed meanwhile.
                SetAll(mSelectedUserId);
            }
        }
    }
}
