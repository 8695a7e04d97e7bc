/*
 * Shows a user's checkup and PDF reports as a paged list grouped by year, and opens or downloads
 * their files. Each resume or account switch runs getPDFReport. Its WCFCallback03 stores the
 * checkup list and requests the PDF list, whose WCFCallback02 stores it and calls SetAll to
 * rebuild the list from the local database. A tap opens a file already under the default folder or
 * confirms a download: checkup reports first look up hospital service details in WCFCallback,
 * while PDF reports are decoded from base64. Download starters create m_progressBar and
 * mDownloadTimer, which the tasks and callbacks later update, cancel and dismiss.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.app.Activity;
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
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
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PermissionRequest;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;
import rensavik.mobile.hospital.library.control.AccountSelectData;
import rensavik.mobile.hospital.library.control.AccountSelectDialog;
import rensavik.mobile.hospital.library.control.CheckupReportListItemData2;
import rensavik.mobile.hospital.library.control.CheckupReportListviewAdapter2;
import rensavik.mobile.hospital.library.control.FlyOutContainer;

public class Menu02HealthRecordsCheckupReportActivity extends Activity {
    /**
     * Request code used when opening the checkup detail screen from the mode button.
     */
    private final int RETURN_CHILD_ACTIVITY = 1;
    /**
     * Request code used when the certification guide opens account selection.
     */
    private final int RESULT_USER_CERTIFICATION = 3;
    /**
     * Path template for the PDF report list. Its three %s slots are a report type code, the
     * hospital app code and the user's unique key.
     */
    private final String SERVICE_NAME_GET_PDF_REPORT_LIST = "api/reports/pdf/%s/hospitals/%s/users/%s";
    /**
     * Path template for the checkup report list. Its two slots are the hospital app code and the
     * user's unique key.
     */
    private final String SERVICE_NAME_GET_CHECKUP_REPORT_LIST = "api/reports/checkup/hospitals/%s/users/%s";
    /**
     * Path template for one PDF file. Its slots are the hospital app code, the report id and the
     * user's unique key.
     */
    private final String SERVICE_DOWNLOAD_PDF_REPORT = "pdfreports/%s/%s/file/%s";

    private ApplicationContextProvider globalApplication;

    private FlyOutContainer root;

    /**
     * Opened in onCreate on the active hospital's database name; every report, user and path query
     * in this class goes through it.
     */
    private DBManager dbManager;
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened while the activity object is constructed, before onCreate runs, through the
     * application context rather than the activity.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    private RelativeLayout m_layoutReportNone;
    private RelativeLayout m_layoutReport;
    private ProgressBar m_pbProgress;
    private ListView m_lvCheckupReport;

    /**
     * Holds the page built by the latest GetCheckupReport call; each call replaces it with a new
     * list.
     */
    private ArrayList<CheckupReportListItemData2> m_lstCheckupReport;
    /**
     * Created by the first SetAll and null until then, so the scroll listener and the redraw steps
     * must not run earlier.
     */
    private CheckupReportListviewAdapter2 mAdapterCheckupReport = null;

    private static boolean m_bIsTouchEnabled;

    private RelativeLayout m_layoutMainAccount;
    private RelativeLayout m_layoutSubAccount;
    private TextView m_tvMainAccount;
    private TextView m_tvSubAccount;
    private AccountSelectDialog mAccountSelectDialog;
    /**
     * The list object the adapter shows. SetAll and the message handler refill it in place, so the
     * adapter keeps the same reference.
     */
    private ArrayList<CheckupReportListItemData2> entries = new ArrayList<>();
    /**
     * The page produced by loadMoreListItems and appended to the adapter by returnRes.
     */
    private ArrayList<CheckupReportListItemData2> entriesTemp;
    /**
     * Paging position in list items: 0 means the first page, and the scroll listener raises it to
     * the item count reached when a further page is requested.
     */
    private int current_item_count = 0;
    /**
     * Year of the last row added. It is carried across page calls so a new year header is only
     * added when the year changes.
     */
    String separator_yyyy = "";
    private int listviewItemCount = 0;
    /**
     * Number of year headers added since the last reset. GetCheckupReport subtracts it to turn a
     * list position into a row index, and a nonzero value selects the later-header item form.
     */
    private int m_nListViewYearItemSeed = 0;
    private RelativeLayout m_layoutSelect;
    /**
     * Dot counter for the download message, cycling 1, 2, 3; ReScheduleTimer starts it at 0.
     */
    private int m_nCountDownNumber = 1;
    /**
     * String resource the timer animates. Each download starter sets it before starting the timer.
     */
    private int m_nDownloadingMessageId = R.string.dialog_checkup_report_downloading;
    /**
     * Created by ReScheduleTimer for each download, and cancelled by the download tasks or the
     * hospital lookup callback.
     */
    private Timer mDownloadTimer = null;
    /**
     * Created anew for each download. The timer, the tasks and the callbacks all update or dismiss
     * this same instance.
     */
    private ProgressDialog m_progressBar;
    private final ItemClickListener reportClickListener = new ItemClickListener();
    /**
     * These three handlers are given to the adapter, which uses them to report checkup taps, PDF
     * taps and refresh requests back to this activity.
     */
    private final DownloadCheckupReportHandler downloadCheckupReportHandler = new DownloadCheckupReportHandler(this);
    private final DownloadPDFReportHandler downloadPDFReportHandler = new DownloadPDFReportHandler(this);
    private final RefreshHandler refreshHandler = new RefreshHandler(this);

    /**
     * Opens or downloads the checkup report found by checkup id and report key. With no matching
     * row it does nothing. With a stored ReportPath it asks for storage access, then opens the
     * file or, if the file is gone, offers to download it again to the same path. With no stored
     * path it builds a file name and offers a first download.
     */
    private void DownloadCheckupReport(String strHWCheckupId, String strReportKey) {
        Cursor cursor = dbManager.GetReceptionCReportInfo(strHWCheckupId, strReportKey);
        // moveToFirst comes before the count check; on an empty cursor it only returns false, and
        // the count check then exits.
        cursor.moveToFirst();

        if(cursor.getCount() == 0) {
            // empty info
            cursor.close();
            return;
        } else if(!cursor.isNull(cursor.getColumnIndex("ReportPath")) && !cursor.getString(cursor.getColumnIndex("ReportPath")).equals("")) {
            // report path가 서버에서 받아와 null이 아닌 경우
            String reportPath = cursor.getString(cursor.getColumnIndex("ReportPath"));
            File checkupReport = new File(SystemUtil.getDefaultFolderPath() + reportPath);

            // 삭제된 report file 존재 여부 check - report 파일이 삭제된 경우 다시 다운로드 할거냐는 팝업창 노출
            PermissionRequest permissionRequest;
            // Android 13 and later ask for READ_MEDIA_IMAGES, earlier versions for external
            // storage read and write. A result of 0 closes the cursor and stops.
            // onRequestPermissionsResult only shows a toast, so the row has to be tapped again
            // once access is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionRequest = new PermissionRequest.Builder(Menu02HealthRecordsCheckupReportActivity.this)
                        .setTitle(getString(R.string.dialog_permission_title))
                        .setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_visit_history), getString(R.string.permission_storage_title)))
                        .create();
                if (permissionRequest.requestPermission(Manifest.permission.READ_MEDIA_IMAGES, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show()) == 0) {
                    cursor.close();
                    return;
                }
            } else {
                permissionRequest = new PermissionRequest.Builder(Menu02HealthRecordsCheckupReportActivity.this)
                        .setTitle(getString(R.string.dialog_permission_title))
                        .setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_visit_history), getString(R.string.permission_storage_title)))
                        .create();
                if (permissionRequest.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show()) == 0) {
                    cursor.close();
                    return;
                }
            }
            // A missing file at the stored path means the local copy is gone, so the dialog below
            // offers to fetch it again instead of opening it.
            if (!reportPath.equals("") && checkupReport.exists()) {
                cursor.close();
                OpenCheckupReport(checkupReport.getAbsolutePath());
            } else {
                String strHospitalNo = cursor.getString(cursor.getColumnIndex("HospitalNo"));
                cursor.close();
                // Confirms a second download to the same stored path; Cancel only closes the
                // dialog and downloads nothing.
                final Dialog dialogCheckupReportDownload = new Dialog(this);
                dialogCheckupReportDownload.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogCheckupReportDownload.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialogCheckupReportDownload.setCanceledOnTouchOutside(false);
                ViewGroup dialogViewGroup = dialogCheckupReportDownload.findViewById(R.id.dialog_default_msg_ok_cancel);
                jobManager.SetFont(dialogViewGroup);
                TextView tvDialogMessage = dialogCheckupReportDownload.findViewById(R.id.tv_dialog_msg);
                tvDialogMessage.setText(getString(R.string.dialog_checkup_report_download_again));
                Button btnOK = dialogCheckupReportDownload.findViewById(R.id.btn_ok);
                btnOK.setOnClickListener(v -> {
                    // The OK handler uses the HospitalNo read before the cursor was closed.
                    DownloadCheckupReport(strHospitalNo, strHWCheckupId, strReportKey, reportPath);
                    dialogCheckupReportDownload.dismiss();
                });
                Button btnCancel = dialogCheckupReportDownload.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(v -> dialogCheckupReportDownload.dismiss());
                dialogCheckupReportDownload.show();
            }
        } else {
            // report path가 서버에서 받아와 null인 경우
            String reportFileName = "/Report/REPORT_" + cursor.getString(cursor.getColumnIndex("HospitalName")).replaceAll("\\s+", "") + "_" + cursor.getString(cursor.getColumnIndex("ReceptionCDate")).replace("-", "") + "_" + strReportKey + ".pdf";
            // HospitalNo is read before the cursor is closed on the next line, because the
            // confirmation dialog runs the download later.
            DownloadCheckupReport(cursor.getString(cursor.getColumnIndex("HospitalNo")), strHWCheckupId, strReportKey, reportFileName);
            cursor.close();
        }
    }

    /**
     * Replaces the progress dialog text with the message in the app font and the main gray color.
     * It posts to the UI thread because MyTimerTask calls it from the timer's own thread.
     */
    private void SetProgressBarMessage(String strMessage) {
        runOnUiThread(() -> {
            SpannableString spannableMessage = new SpannableString(strMessage);
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
            spannableMessage.setSpan(new CustomTypefaceSpan("", typeface), 0, spannableMessage.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_main_text)), 0, spannableMessage.length(), 0);
            m_progressBar.setMessage(spannableMessage);
        });
    }

    /**
     * Handles taps on list rows. Each data row carries its ids in hidden text views. An empty
     * tv_hwcheckupid marks a PDF report row, which uses its numeric tv_pdf_report_id; other rows
     * use the checkup id and report key.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView tv_hwcheckupid = view.findViewById(R.id.tv_hwcheckupid);
            TextView tv_reportkey = view.findViewById(R.id.tv_reportkey);
            TextView tv_pdf_report_id = view.findViewById(R.id.tv_pdf_report_id);

            // Rows whose layout has no tv_hwcheckupid view are ignored.
            if (tv_hwcheckupid == null)
                return;

            // Android 13 and later skip the prompt here, and for checkup rows
            // DownloadCheckupReport asks for media access itself. On older versions
            // requestPermission must return nonzero before either path runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if(tv_hwcheckupid.getText().equals("")) {
                    // Integer.valueOf needs the hidden id text to be a plain decimal number such
                    // as 42; any other text throws NumberFormatException.
                    int reportId = Integer.valueOf(tv_pdf_report_id.getText().toString());
                    DownloadPDFReport(reportId);
                } else {
                    String strHWCheckupId = tv_hwcheckupid.getText().toString();
                    String strReportKey = tv_reportkey.getText().toString();
                    DownloadCheckupReport(strHWCheckupId, strReportKey);
                }
            } else {
                PermissionRequest permissionRequest = new PermissionRequest.Builder(Menu02HealthRecordsCheckupReportActivity.this)
                        .setTitle(getString(R.string.dialog_permission_title))
                        .setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_checkup_report_open), getString(R.string.permission_storage_title)))
                        .create();
                if (permissionRequest.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show()) != 0) {
                    if(tv_hwcheckupid.getText().equals("")) {
                        int reportId = Integer.valueOf(tv_pdf_report_id.getText().toString());
                        DownloadPDFReport(reportId);
                    } else {
                        String strHWCheckupId = tv_hwcheckupid.getText().toString();
                        String strReportKey = tv_reportkey.getText().toString();
                        DownloadCheckupReport(strHWCheckupId, strReportKey);
                    }
                }
            }
        }
    }

    private Integer mSelectedUserId;

    /**
     * Only reports the outcome of the storage request with a toast; the action that asked for
     * access is not resumed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.DIALOG_PERMISSION_REQUEST_STORAGE: {
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, String.format(getString(R.string.toast_permission_message_accept), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Opens the active hospital's database before anything reads from it, inflates the
     * FlyOutContainer root, wires the account, list and menu buttons, and fills the account
     * labels. The report list itself is filled later, when onResume starts the refresh chain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) getApplication();

        root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.menu02_healthrecords_report, null);
        setContentView(root);

        ViewGroup viewGroup = findViewById(R.id.menu02_healthrecords_report2);
        jobManager.SetFont(viewGroup);

        // Without a selectedUserId extra, the main account's user id is used.
        mSelectedUserId = getIntent().getIntExtra("selectedUserId", dbManager.getUserIdMain());

        m_lstCheckupReport = new ArrayList<>();

        m_layoutReportNone = findViewById(R.id.layout_report_none);
        m_layoutReport = findViewById(R.id.layout_report);
        m_pbProgress = findViewById(R.id.progressBar_loading);
        m_lvCheckupReport = findViewById(R.id.lv_checkup_report_list);
        m_layoutSelect = findViewById(R.id.layout_account_select);

        m_layoutMainAccount = findViewById(R.id.layout_account_main);
        m_layoutSubAccount = findViewById(R.id.layout_account_sub);
        m_tvMainAccount = findViewById(R.id.tv_account_main);
        m_tvSubAccount = findViewById(R.id.tv_account_sub);
        FloatingActionButton btnMainAccount = findViewById(R.id.fab_account_main);
        FloatingActionButton btnSubAccount = findViewById(R.id.fab_account_sub);

        btnMainAccount.setOnClickListener(v -> showAccountSelectDialog());
        btnSubAccount.setOnClickListener(v -> showAccountSelectDialog());

        m_lvCheckupReport.setOnItemClickListener(reportClickListener);
        // Loads the next page when the last visible row reaches the end of the list. Example: with
        // 9 items and 6 rows visible from position 3, 3 + 6 >= 9, so current_item_count becomes 9
        // and a load starts. Later events that still report 9 items return early until the page
        // adds rows.
        m_lvCheckupReport.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Nothing is paged while the list is empty or before the first SetAll has created
                // the adapter.
                if(totalItemCount == 0)
                    return;

                if(mAdapterCheckupReport == null)
                    return;

                if (current_item_count == totalItemCount) {
                    return;
                } else {
                    boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                    if (loadMore) {
                        current_item_count = firstVisibleItem + visibleItemCount;
                        // The thread only waits; loadMoreListItems posts the query back to the UI
                        // thread.
                        new Thread(null, loadMoreListItems).start();
                    }
                }
            }
        });

        //region SiteMenu Button Settings
        RelativeLayout btnBack = findViewById(R.id.layout_btn_back);
        btnBack.setOnClickListener(v -> backButtonProcess());

        RelativeLayout btnSiteMenu = findViewById(R.id.layout_btn_menu);
        btnSiteMenu.setOnClickListener(v -> root.ShowSiteMenu());

        RelativeLayout btnActivityType = findViewById(R.id.layout_btn_change_mode);
        // Opens the detail screen for the user's most recent checkup reception, or with an empty
        // HWResultId when there is none.
        btnActivityType.setOnClickListener(v -> {
            Cursor cursor = dbManager.getReceptionHMainRecent(mSelectedUserId, "Checkup");
            String strHWResultId;
            if(cursor.getCount() == 0) {
                strHWResultId = "";
            } else {
                cursor.moveToFirst();
                strHWResultId = cursor.getString(cursor.getColumnIndex("HWResultId"));
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            Intent intent = new Intent(Menu02HealthRecordsCheckupReportActivity.this, Menu02HealthRecordsDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("HWResultId", strHWResultId);
            bundle.putString("ResultType", "2");
            bundle.putString("ResultTitle", getString(R.string.menu_title_checkup_result));
            bundle.putInt("selectedUserId", mSelectedUserId);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, RETURN_CHILD_ACTIVITY);
        });
        //endregion

        jobManager.setAppClassificationLayout(this, dbManager);

        // set User Info
        setUserInfo();
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    /**
     * Leaves the screen. If this activity is the only one in its task, MainActivity is started in
     * a new task first so that leaving does not close the app; otherwise it just finishes. In both
     * cases the slide-out animation is applied.
     */
    private void backButtonProcess() {
        if (isTaskRoot()) {
            Intent main = new Intent(this, MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(main);
            finish();
        } else {
            finish();
        }
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // 로컬에서 List 생성
    private void SetAll(int uid) {
        // Rebuilds the list from the database for user uid. The first call also creates the
        // adapter around entries. Every call then resets the paging state and refills entries in
        // place, so the adapter keeps the same list object and shows the first page again.
        if(mAdapterCheckupReport == null) {
            entries = GetCheckupReport(uid);
            mAdapterCheckupReport = new CheckupReportListviewAdapter2(this, entries, downloadCheckupReportHandler, refreshHandler, downloadPDFReportHandler);
            m_lvCheckupReport.setAdapter(mAdapterCheckupReport);
        }

        // These resets must come before the query. GetCheckupReport skips rows by
        // current_item_count and m_nListViewYearItemSeed, and adds a year header only when the
        // year differs from separator_yyyy, so stale values would skip rows or drop the first
        // header.
        separator_yyyy = "";
        current_item_count = 0;
        m_nListViewYearItemSeed = 0;

        // On the first call, entries is the list returned just above. Clearing it does no harm
        // because GetCheckupReport builds a new list for the addAll.
        entries.clear();
        entries.addAll(GetCheckupReport(uid));

        mAdapterCheckupReport.notifyDataSetChanged();

        // Undoes the hiding that an account switch applies while the refresh is running.
        m_lvCheckupReport.setVisibility(View.VISIBLE);
        m_layoutSelect.setVisibility(View.VISIBLE);
        m_pbProgress.setVisibility(View.GONE);

        runOnUiThread(refreshUI);
    }

    private Dialog certificationDialog;

    /**
     * Refreshes the side menu details and shows the certification guide when the
     * isMobileCertification preference reads "true". It always restarts the report refresh chain,
     * even while the guide is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();

        jobManager.setSideMenuVersion(this);
        jobManager.setUserInformation(this, dbManager);
        jobManager.setHospitalTelNumber(this, dbManager);
        jobManager.setMessengerIconState(this, dbManager);
        jobManager.setHospitalBranchName(this, dbCommonManager);
        jobManager.setSideMenuRemoteConfig(this);

        if(dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true")).equals("true")) {
            // A dialog left from an earlier resume is dismissed first, so repeated resumes show
            // only one guide.
            if (certificationDialog != null) certificationDialog.dismiss();
            final Dialog dialog = new Dialog(this);
            certificationDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_guide_certification_result);
            dialog.setCanceledOnTouchOutside(false);
            // Canceling the guide, for example with the back key, leaves the screen just like the
            // Cancel button.
            dialog.setOnCancelListener(d -> backButtonProcess());
            ViewGroup dialogViewGroup = dialog.findViewById(R.id.dialog_guide_certification_result);
            jobManager.SetFont(dialogViewGroup);
            Button btnOK = dialog.findViewById(R.id.btn_ok);
            btnOK.setOnClickListener(v -> {
                dialog.dismiss();
                // OK opens account selection with isExecuteSplash set to false, under the
                // certification request code.
                Intent intent = new Intent(this, UserAccountSelectionActivity.class);
                intent.putExtra("isExecuteSplash", false);
                startActivityForResult(intent, RESULT_USER_CERTIFICATION);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
            Button btnCancel = dialog.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();
                backButtonProcess();
            });
            dialog.show();
        }

        getPDFReport();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!globalApplication.IsForeground()){
            ApplicationContextProvider.wasInBackground = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    /**
     * Opens or downloads the PDF report with this id. The local file is /Report/ plus the last
     * '/'-separated part of ReportURL; for example, a URL ending in files/r12.pdf gives
     * /Report/r12.pdf. An unknown id, or a null or empty ReportURL, does nothing.
     */
    private void DownloadPDFReport(int reportId) {
        Cursor cursor = dbManager.getPDFReport(reportId);
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return;     // empty reportInfo
        } else {
            if (!cursor.isNull(cursor.getColumnIndex("ReportURL")) && !cursor.getString(cursor.getColumnIndex("ReportURL")).equals("")) {
                String[] split = cursor.getString(cursor.getColumnIndex("ReportURL")).split("/");
                String reportPath = "/Report/" + split[split.length - 1];
                File checkupReport = new File(SystemUtil.getDefaultFolderPath() + reportPath);

                // Android 13 and later open or download without a permission prompt; older
                // versions first need a nonzero result from requestPermission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if(!reportPath.equals("") && checkupReport.exists()) {
                        OpenCheckupReport(checkupReport.getAbsolutePath());
                    } else {
                        // The id and URL are read from the cursor, which stays open until the end
                        // of this method.
                        DownloadPDFReport(cursor.getInt(cursor.getColumnIndex("PDFReportID")), cursor.getString(cursor.getColumnIndex("ReportURL")), reportPath);
                    }
                } else {
                    PermissionRequest permissionRequest = new PermissionRequest.Builder(Menu02HealthRecordsCheckupReportActivity.this)
                            .setTitle(getString(R.string.dialog_permission_title))
                            .setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_pdf_report_open), getString(R.string.permission_storage_title)))
                            .create();
                    if (permissionRequest.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, new PermissionRequest.OnClickDenyButtonListener() {
                        @Override
                        public void onClick(Activity activity) {
                            Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
                        }
                    }) != 0) {
                        if(!reportPath.equals("") && checkupReport.exists()) {
                            OpenCheckupReport(checkupReport.getAbsolutePath());
                        } else {
                            DownloadPDFReport(cursor.getInt(cursor.getColumnIndex("PDFReportID")), cursor.getString(cursor.getColumnIndex("ReportURL")), reportPath);
                        }
                    }
                }
            }
        }

        if (!cursor.isClosed())
            cursor.close();
    }

    /**
     * Asks for confirmation before a PDF download. OK starts DownloadCheckupReportTask with the
     * same id, URL and path; Cancel only closes the dialog.
     */
    public void DownloadPDFReport(int reportID, String reportURL, String reportPath) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
        dialog.setCanceledOnTouchOutside(false);
        ViewGroup dialogViewGroup = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
        jobManager.SetFont(dialogViewGroup);
        TextView tvDialogMessage = dialog.findViewById(R.id.tv_dialog_msg);
        tvDialogMessage.setText(getString(R.string.dialog_report_download));
        Button btnOK = dialog.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadCheckupReportTask(reportID, reportURL, reportPath);
                dialog.dismiss();
            }
        });
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation before a checkup report download. OK starts the hospital lookup and
     * download; Cancel only closes the dialog.
     */
    private void DownloadCheckupReport(String strHospitalNo, String strHWCheckupId, String strReportKey, String reportFileName) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
        dialog.setCanceledOnTouchOutside(false);
        ViewGroup dialogViewGroup = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
        jobManager.SetFont(dialogViewGroup);
        TextView tvDialogMessage = dialog.findViewById(R.id.tv_dialog_msg);
        tvDialogMessage.setText(getString(R.string.dialog_report_download));
        Button btnOK = dialog.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(v -> {
            DownloadCheckupReportTask(strHospitalNo, strHWCheckupId, strReportKey, reportFileName);
            dialog.dismiss();
        });
        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Starts a checkup report download. It shows a non-cancelable progress dialog on a 0 to 100
     * scale, starts the dot animation, and requests the hospital list for the active app code.
     * WCFCallback then picks the report's hospital and starts DownloadCheckupReportAsyncTask.
     */
    private void DownloadCheckupReportTask(String strHospitalNo, String strHWCheckupId, String strReportKey, String reportFileName) {
        SpannableString spannableMessage = new SpannableString(getString(R.string.dialog_checkup_report_downloading) + getString(R.string.dialog_report_downloading_time_comment));
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
        spannableMessage.setSpan(new CustomTypefaceSpan("", typeface), 0, spannableMessage.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_main_text)), 0, spannableMessage.length(), 0);
        m_progressBar = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        m_progressBar.setCancelable(false);
        m_progressBar.setMessage(spannableMessage);
        m_progressBar.setCanceledOnTouchOutside(false);
        m_progressBar.setProgress(0);
        m_progressBar.setMax(100);
        m_progressBar.show();

        // Set before ReScheduleTimer so that every tick animates the checkup text rather than the
        // PDF text left from an earlier download.
        m_nDownloadingMessageId = R.string.dialog_checkup_report_downloading;
        ReScheduleTimer();
        new WCFAsyncTask(new WCFCallback(strHWCheckupId, strHospitalNo, strReportKey, reportFileName)).execute("https://ws.records-api.example/records/api/hospitals/" + dbCommonManager.getActiveHospitalAppCode() + "/checkup", "SERVICE_USER_PLACEHOLDER", "SERVICE_PASSWORD_PLACEHOLDER");
    }

    /**
     * Starts a PDF download with the same kind of progress dialog and animation. It fetches from a
     * path built from the app code, the report id and the selected user's unique key.
     */
    public void DownloadCheckupReportTask(int reportID, String reportURL, String reportPath) {
        SpannableString spannableMessage = new SpannableString(getString(R.string.dialog_pdf_report_downloading) + getString(R.string.dialog_report_downloading_time_comment));
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
        spannableMessage.setSpan(new CustomTypefaceSpan("", typeface), 0, spannableMessage.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_main_text)), 0, spannableMessage.length(), 0);
        m_progressBar = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        m_progressBar.setCancelable(false);
        m_progressBar.setMessage(spannableMessage);
        m_progressBar.setCanceledOnTouchOutside(false);
        m_progressBar.setProgress(0);
        m_progressBar.setMax(100);
        m_progressBar.show();

        m_nDownloadingMessageId = R.string.dialog_pdf_report_downloading;
        ReScheduleTimer();
        String url = "https://ws.records-api.example/hhadmin/" + String.format(SERVICE_DOWNLOAD_PDF_REPORT, dbCommonManager.getActiveHospitalAppCode(), reportID, jobManager.getUniqueKeyById(dbManager, mSelectedUserId));
        new DownloadPDFReportAsyncTask(reportID, url, reportPath).execute(url, "SERVICE_USER_PLACEHOLDER", "SERVICE_PASSWORD_PLACEHOLDER");
    }

    // region PDF Report Download AsyncTask
    class DownloadPDFReportAsyncTask extends AsyncTask<String, String, String> {
        /**
         * The task fetches a PDF report as JSON, decodes its fileBase64String field and writes the
         * bytes to the report path under the default folder. This flag carries the outcome to
         * onPostExecute, which runs on the UI thread.
         */
        private boolean m_bSuccessDownload = false;
        private int m_nReportID;
        private String m_strReportURL = "";
        private String m_strReportPath = "";

        public DownloadPDFReportAsyncTask(int nReportID, String strReportURL, String strReportPath) {
            this.m_nReportID = nReportID;
            this.m_strReportURL = strReportURL;
            this.m_strReportPath = strReportPath;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpURLConnection conn = null;
            try {
                StringBuilder sb = new StringBuilder();
                String address = arg0[0];
                URL url = new URL(address);
                conn = (HttpURLConnection) url.openConnection();

                // Only connecting is limited, to 5 seconds; no read timeout is set here.
                conn.setConnectTimeout(5000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-type", "application/json");
                // The Basic authorization value is base64 of user:password taken from the execute
                // arguments. NO_WRAP keeps a line break out of the header.
                conn.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(String.format("%s:%s", arg0[1], arg0[2]).getBytes("UTF-8"), android.util.Base64.NO_WRAP));
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");

                // With any status other than 200 the body stays empty, so the JSONObject
                // constructor throws and the task ends as failed.
                if (conn.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();
                }
                JSONObject jObject = new JSONObject(sb.toString());

                // stop timer task
                mDownloadTimer.cancel();

                String strPDFContent = jObject.getString("fileBase64String");

                // The saving message replaces the downloading text after the timer is cancelled,
                // so no further ticks are scheduled to overwrite it. The dialog is only touched on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SpannableString spannableMessage = new SpannableString(getString(R.string.dialog_pdf_report_save_to_local));
                        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
                        spannableMessage.setSpan(new CustomTypefaceSpan("", typeface), 0, spannableMessage.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        spannableMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(Menu02HealthRecordsCheckupReportActivity.this, R.color.gray_main_text)), 0, spannableMessage.length(), 0);
                        m_progressBar.setMessage(spannableMessage);
                    }
                });
                // Base64.DEFAULT decoding accepts line breaks in the encoded text. Malformed input
                // throws IllegalArgumentException, which the catch below records as a failure.
                byte[] pdfAsBytes = android.util.Base64.decode(strPDFContent.getBytes(), android.util.Base64.DEFAULT);
                // The relative path must not climb out of the default folder; isPathWithinFolder
                // decides this.
                if (!isPathWithinFolder(m_strReportPath)) {
                    throw new IOException("Invalid report path: " + m_strReportPath);
                }
                FileOutputStream fos = new FileOutputStream(SystemUtil.getDefaultFolderPath() + m_strReportPath);
                fos.write(pdfAsBytes);
                fos.flush();
                fos.close();

                // Set only after the whole file has been written and closed.
                m_bSuccessDownload = true;
            } catch (IOException e) {
                e.printStackTrace();
                m_bSuccessDownload = false;
            } catch (Exception e) {
                e.printStackTrace();
                m_bSuccessDownload = false;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }

            // The return value is not used; onPostExecute reads m_bSuccessDownload instead.
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            m_progressBar.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request never reaches the cancel in doInBackground, so the timer stops here.
            mDownloadTimer.cancel();
            m_progressBar.dismiss();

            // On success the list is rebuilt and a completion dialog offers to open the file; on
            // failure only a toast is shown.
            if (m_bSuccessDownload) {
                // Download 성공했을 때, 성공 메시지 표시
                SetAll(mSelectedUserId);

                final Dialog dialogCheckupReportDownload = new Dialog(Menu02HealthRecordsCheckupReportActivity.this);
                dialogCheckupReportDownload.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogCheckupReportDownload.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialogCheckupReportDownload.setCanceledOnTouchOutside(false);
                ViewGroup dialogViewGroup = dialogCheckupReportDownload.findViewById(R.id.dialog_default_msg_ok_cancel);
                jobManager.SetFont(dialogViewGroup);
                TextView tvDialogMessage = dialogCheckupReportDownload.findViewById(R.id.tv_dialog_msg);
                tvDialogMessage.setText(getString(R.string.dialog_report_download_completed));
                Button btnOK = dialogCheckupReportDownload.findViewById(R.id.btn_ok);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Android 13 and later open the file directly. Older versions ask for
                        // storage access first and keep the dialog open when the result is 0.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            File checkupReport = new File(SystemUtil.getDefaultFolderPath() + m_strReportPath);
                            OpenCheckupReport(checkupReport.getAbsolutePath());
                            dialogCheckupReportDownload.dismiss();
                        } else {
                            PermissionRequest permissionRequest;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                permissionRequest = new PermissionRequest.Builder(Menu02HealthRecordsCheckupReportActivity.this)
                                        .setTitle(getString(R.string.dialog_permission_title))
                                        .setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_visit_history), getString(R.string.permission_storage_title)))
                                        .create();
                                if (permissionRequest.requestPermission(Manifest.permission.READ_MEDIA_IMAGES, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show()) == 0) {
                                    return;
                                }
                            } else {
                                permissionRequest = new PermissionRequest.Builder(Menu02HealthRecordsCheckupReportActivity.this)
                                        .setTitle(getString(R.string.dialog_permission_title))
                                        .setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_visit_history), getString(R.string.permission_storage_title)))
                                        .create();
                                if (permissionRequest.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show()) == 0) {
                                    return;
                                }
                            }

                            File checkupReport = new File(SystemUtil.getDefaultFolderPath() + m_strReportPath);
                            OpenCheckupReport(checkupReport.getAbsolutePath());
                            dialogCheckupReportDownload.dismiss();
                        }
                    }
                });
                Button btnCancel = dialogCheckupReportDownload.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only redraws the list and closes the dialog.
                        mAdapterCheckupReport.notifyDataSetChanged();
                        dialogCheckupReportDownload.dismiss();
                    }
                });
                dialogCheckupReportDownload.show();
            } else {
                // Download 실패했을 때, 실패 메시지 표시
                Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, getString(R.string.toast_report_failed_to_download), Toast.LENGTH_SHORT).show();
            }
        }
    }
    // endregion

    // 상대 경로가 기본 폴더 밖을 가리키지 않는지 확인
    private static boolean isPathWithinFolder(String relativePath) {
        // Accepts a relative path unless it is null or has a ".." segment, splitting on both '/'
        // and '\'. For example, "/Report/a.pdf" gives the segments "", "Report" and "a.pdf" and
        // passes, while "/Report/../a.pdf" fails.
        if (relativePath == null) {
            return false;
        }
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    // region Open CheckupReport
    private void OpenCheckupReport(String reportFileName) {
        // Opens the file in an app that views application/pdf. On Android 7 and later the file is
        // shared as a content URI from the FileProvider whose authority is the package name plus
        // ".provider". The viewer gets read permission, and NO_HISTORY keeps it out of the back
        // stack.
        ContextWrapper cw = new ContextWrapper(this);
        File file = new File(reportFileName);
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths the
        // provider is configured to share.
        Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(fileUri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
    }
    // endregion

    // region Checkup Report
    private void SetCheckupReport() {
        // Rebuilds the list after a checkup download and hides the loading spinner.
        SetAll(mSelectedUserId);

        // stop loading progress
        if (m_pbProgress != null)
            m_pbProgress.setVisibility(View.GONE);
    }

    // get checkupReport list
    public ArrayList<CheckupReportListItemData2> GetCheckupReport(int uid) {
        // Builds one page of list items from the user's report rows, adding a year header before
        // each row whose year differs from the previous row's. Rows before the current position
        // are skipped, and the loop stops after row current_item_count + 6. It also switches the
        // empty-state layout, so it must run on the UI thread.
        Cursor cursor = dbManager.getCheckupReport(uid);
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            m_layoutReportNone.setVisibility(View.VISIBLE);
            m_layoutReport.setVisibility(View.GONE);    //empty checkupReport
        } else {
            m_layoutReportNone.setVisibility(View.GONE);
            m_layoutReport.setVisibility(View.VISIBLE);
        }

        // UI 표시를 위한 Item 수
        listviewItemCount = cursor.getCount();

        m_lstCheckupReport = new ArrayList<>();

        int i = 0;
        while ((!cursor.isAfterLast())) {
            // The list position counts footers and year headers, so both are subtracted to get a
            // row index. With no footers, the first page (position 0) skips nothing and adds rows
            // 0 to 6, stopping when i reaches 7. After 9 items including 2 headers, rows 0 to 6
            // are skipped and rows 7 to 15 are added.
            if (i < current_item_count - m_lvCheckupReport.getFooterViewsCount() - m_nListViewYearItemSeed) {
                cursor.moveToNext();
                i++;
                continue;
            }

            if (i > current_item_count + 6) {
                break; // 미리 6개를 뽑아두고 그 이후부터는 화면에 안 보여준다
            }

            String strHWCheckupId = cursor.getString(cursor.getColumnIndex("HWCheckUpId"));
            String strHospitalNo = cursor.getString(cursor.getColumnIndex("HospitalNo"));
            String strHospitalName = cursor.getString(cursor.getColumnIndex("HospitalName"));
            String strReportDate = cursor.getString(cursor.getColumnIndex("ReportDate"));
            String strReportKey = cursor.getString(cursor.getColumnIndex("ReportKey"));
            String strReportName = cursor.getString(cursor.getColumnIndex("ReportName"));
            String strReportPath = cursor.getString(cursor.getColumnIndex("ReportPath"));
            int nPDFReportId = cursor.getInt(cursor.getColumnIndex("PDFReportID"));
            String strReportURL = cursor.getString(cursor.getColumnIndex("ReportURL"));
            String strReportType = cursor.getString(cursor.getColumnIndex("ReportType"));

            // 경로값이 null인 경우 초기화.
            if(strReportPath == null) {
                strReportPath = "";
            }

            // Every row derives a local PDF file name from the last '/'-separated part of
            // ReportURL, though only PDF rows use it.
            String[] split = cursor.getString(cursor.getColumnIndex("ReportURL")).split("/");
            String strPDFFileName = "/Report/" + split[split.length - 1];

            // Year Adapter
            if(!separator_yyyy.equals(strReportDate.substring(0, 4)) || separator_yyyy.equals("")) {
                if(m_nListViewYearItemSeed == 0) {
                    m_lstCheckupReport.add(new CheckupReportListItemData2(strReportDate.substring(0, 4)));
                } else {
                    m_lstCheckupReport.add(new CheckupReportListItemData2(strReportDate.substring(0, 4), true));
                }
                m_nListViewYearItemSeed++;
            }

            // An empty HWCheckUpId marks a PDF report row. Other rows are checkup report rows
            // built with their ReportKey and stored path.
            if (strHWCheckupId.equals("")) {
                m_lstCheckupReport.add(new CheckupReportListItemData2(nPDFReportId, strReportURL, strReportType, strReportDate, strReportName, strPDFFileName, strHospitalName, 1));
            } else {
                // 기존의 레포트
                m_lstCheckupReport.add(new CheckupReportListItemData2(strHWCheckupId, strHospitalNo, strHospitalName, strReportDate, strReportKey, strReportName, strReportPath));
            }
            // Kept across calls, so a later page adds no header when it continues the previous
            // page's year.
            separator_yyyy = strReportDate.substring(0, 4);
            cursor.moveToNext();
            i++;
        }

        if (!cursor.isClosed())
            cursor.close();

        return m_lstCheckupReport;
    }
    // endregion

    // region Start Download Timer
    private void ReScheduleTimer() {
        // Starts a new daemon timer that updates the progress text every second, the first time
        // after one second. The count starts at 0, so the first tick falls into the three-dot case
        // and sets it to 1; after that the text cycles through one, two and three dots.
        m_nCountDownNumber = 0;
        mDownloadTimer = new Timer("DownloadMsgTimer", true);
        TimerTask task = new MyTimerTask();
        mDownloadTimer.schedule(task, 1000, 1000);
    }

    /**
     * Runs on the timer's own thread, which is why it updates the dialog through
     * SetProgressBarMessage.
     */
    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            if (m_nCountDownNumber == 1) {    // "." 한 개 표시
                SetProgressBarMessage(getString(m_nDownloadingMessageId) + "." + getString(R.string.dialog_report_downloading_time_comment));
                m_nCountDownNumber++;
            } else if (m_nCountDownNumber == 2) {    // ".." 표시
                SetProgressBarMessage(getString(m_nDownloadingMessageId) + ".." + getString(R.string.dialog_report_downloading_time_comment));
                m_nCountDownNumber++;
            } else {    // "..." 표시
                SetProgressBarMessage(getString(m_nDownloadingMessageId) + "..." + getString(R.string.dialog_report_downloading_time_comment));
                m_nCountDownNumber = 1;
            }
        }
    }
    // endregion

    // region SiteMenuButtonFunctions
    public void selectCloseButton(View v) {
        // Calls root.ShowSiteMenu, the same action as the menu button wired in onCreate.
        root.ShowSiteMenu();
    }

    public void selectSettingsButton(View v) {
        Intent intent = new Intent(this, SiteMenuSettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The clicked view's tag names the side menu entry, so the tag must not be null.
     */
    public void selectSideMenuButton(View v) {
        jobManager.selectSideMenu(root, v.getTag().toString(), this, false, dbManager);
    }
    // endregion

    private void setUserInfo() {
        // Shows the selected user's name in the main or sub account label. With more than one user
        // row, the visible label depends on whether the selected user is the main account, and the
        // name comes from that user's row. With one row or none, both labels are hidden.
        Cursor cursor = dbManager.GetUserInformation();
        cursor.moveToFirst();

        if (cursor.getCount() > 1) {
            // mSelectedUserId is unboxed for this comparison with the main account's id.
            if(mSelectedUserId == dbManager.getUserIdMain()) {
                m_layoutMainAccount.setVisibility(View.VISIBLE);
                m_layoutSubAccount.setVisibility(View.GONE);
            } else {
                m_layoutMainAccount.setVisibility(View.GONE);
                m_layoutSubAccount.setVisibility(View.VISIBLE);
            }

            while (!cursor.isAfterLast()) {
                if(mSelectedUserId == cursor.getInt(cursor.getColumnIndex("UserId"))) {
                    // The row's IsMainAccount flag picks the label that gets the name; the loop
                    // stops at the first row with a matching UserId.
                    if(cursor.getInt(cursor.getColumnIndex("IsMainAccount")) == 1) {
                        m_tvMainAccount.setText(cursor.getString(cursor.getColumnIndex("Name")));
                    } else {
                        m_tvSubAccount.setText(cursor.getString(cursor.getColumnIndex("Name")));
                    }
                    break;
                }
                cursor.moveToNext();
            }
        } else {
            m_layoutMainAccount.setVisibility(View.GONE);
            m_layoutSubAccount.setVisibility(View.GONE);
        }
        cursor.close();
    }

    /**
     * Loads the next page after a one-second pause. The scroll listener runs it on a plain thread.
     */
    private final Runnable loadMoreListItems = new Runnable() {
        @Override
        public void run() {
            final int nRequestedCount = current_item_count;
            entriesTemp = new ArrayList<>();

            try {
                // An interrupt only cuts the pause short; the load still goes ahead.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }

            // The page is read on the UI thread, where SetAll also resets the paging state, and is
            // dropped if a reload reset that state during the pause.
            runOnUiThread(() -> {
                if (current_item_count != nRequestedCount)
                    return;
                entriesTemp = GetCheckupReport(mSelectedUserId);
                returnRes.run();
            });
        }
    };

    /**
     * Appends the page in entriesTemp to the adapter. notifyDataSetChanged runs even when the page
     * is empty or null.
     */
    private final Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            if (entriesTemp != null && entriesTemp.size() > 0) {
                for (int i = 0; i < entriesTemp.size(); i++) {
                    mAdapterCheckupReport.add(entriesTemp.get(i));
                }
            }
            mAdapterCheckupReport.notifyDataSetChanged();
        }
    };

    /**
     * Redraw step shared by SetAll and the handler below. It needs the adapter that the first
     * SetAll creates.
     */
    private final Runnable refreshUI = () -> mAdapterCheckupReport.notifyDataSetChanged();

    /**
     * On message 1 it reloads the first page for the selected user into entries and redraws the
     * list; other message codes are ignored. The handler uses the looper of the thread that
     * constructs the activity.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                separator_yyyy = "";
                current_item_count = 0;
                entries.clear();
                entries.addAll(GetCheckupReport(mSelectedUserId));
                runOnUiThread(refreshUI);
                // Switching visibility off and on makes the list lay out and draw again after its
                // drawing cache is dropped.
                m_lvCheckupReport.destroyDrawingCache();
                m_lvCheckupReport.setVisibility(View.INVISIBLE);
                m_lvCheckupReport.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Shows the account picker. Picking an account switches mSelectedUserId and starts the refresh
     * chain, then hides the list, empty-state and account views behind the spinner. SetAll, at the
     * end of the chain, shows the list again.
     */
    private void showAccountSelectDialog() {
        mAccountSelectDialog = new AccountSelectDialog(Menu02HealthRecordsCheckupReportActivity.this, android.R.style.Theme_Translucent_NoTitleBar, addButtonListener, cancelButtonListener, false);
        mAccountSelectDialog.setCancelable(true);
        mAccountSelectDialog.setCanceledOnTouchOutside(false);
        mAccountSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAccountSelectDialog.setSelectedClickListener(data -> {
            mAccountSelectDialog.dismiss();
            setSelectedUserInfo(data);
            m_lvCheckupReport.setVisibility(View.GONE);
            m_layoutReportNone.setVisibility(View.GONE);
            m_layoutSelect.setVisibility(View.GONE);
            m_pbProgress.setVisibility(View.VISIBLE);
        });
        mAccountSelectDialog.show();
    }

    /**
     * The add button closes the picker and opens family account selection.
     */
    private final View.OnClickListener addButtonListener = v -> {
        mAccountSelectDialog.dismiss();
        Intent intent = new Intent(Menu02HealthRecordsCheckupReportActivity.this, UserAccountFamilySelectionActivity.class);
        startActivity(intent);
    };

    private final View.OnClickListener cancelButtonListener = v -> mAccountSelectDialog.dismiss();

    /**
     * The main-account flag decides which label shows the name. The new user id must be set before
     * getPDFReport, which builds its request from it.
     */
    private void setSelectedUserInfo(AccountSelectData account) {
        if(account.getIsMainAccount() == 1) {
            m_layoutMainAccount.setVisibility(View.VISIBLE);
            m_layoutSubAccount.setVisibility(View.GONE);
            m_tvMainAccount.setText(account.getUserName());
        } else {
            m_layoutMainAccount.setVisibility(View.GONE);
            m_layoutSubAccount.setVisibility(View.VISIBLE);
            m_tvSubAccount.setText(account.getUserName());
        }

        mSelectedUserId = account.getUserId();
        getPDFReport();
    }

    /**
     * Starts the refresh chain for the selected user. This request fetches the checkup list for
     * the active app code and the user's unique key; WCFCallback03 stores it and requests the PDF
     * list, and WCFCallback02 stores that and calls SetAll.
     */
    public void getPDFReport() {
        String url = "https://ws.records-api.example/records/" + String.format(SERVICE_NAME_GET_CHECKUP_REPORT_LIST, dbCommonManager.getActiveHospitalAppCode(), jobManager.getUniqueKeyById(dbManager, mSelectedUserId));
        new WCFAsyncTask(new WCFCallback03()).execute(url, "SERVICE_USER_PLACEHOLDER", "SERVICE_PASSWORD_PLACEHOLDER");
    }

    /**
     * Receives checkup row taps from the adapter. msg.obj must be a string of the form
     * "checkupId,reportKey"; for example, "100_7,K1" gives id 100_7 and key K1, and a string with
     * no comma throws ArrayIndexOutOfBoundsException. The weak reference makes a message that
     * arrives after the activity is gone do nothing.
     */
    private static class DownloadCheckupReportHandler extends Handler {
        private final WeakReference<Menu02HealthRecordsCheckupReportActivity> weakReference;

        DownloadCheckupReportHandler(Menu02HealthRecordsCheckupReportActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Menu02HealthRecordsCheckupReportActivity activity = weakReference.get();
            if (activity != null) {
                String[] strArrReportInfo = ((String) msg.obj).split(",");
                activity.DownloadCheckupReport(strArrReportInfo[0], strArrReportInfo[1]);
            }
        }
    }

    /**
     * Receives PDF row taps from the adapter; msg.obj must be an Integer report id, unboxed by the
     * cast.
     */
    private class DownloadPDFReportHandler extends Handler {
        private final WeakReference<Menu02HealthRecordsCheckupReportActivity> weakReference;

        DownloadPDFReportHandler(Menu02HealthRecordsCheckupReportActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Menu02HealthRecordsCheckupReportActivity activity = weakReference.get();
            if (activity != null) {
                int reportId = (int) msg.obj;
                activity.DownloadPDFReport(reportId);
            }
        }
    }

    /**
     * Restarts the refresh chain when the adapter asks for it, as long as the activity still
     * exists.
     */
    private static class RefreshHandler extends Handler {
        private final WeakReference<Menu02HealthRecordsCheckupReportActivity> weakReference;

        RefreshHandler(Menu02HealthRecordsCheckupReportActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Menu02HealthRecordsCheckupReportActivity activity = weakReference.get();
            if (activity != null) {
                activity.getPDFReport();
            }
        }
    }

    /**
     * Streams a checkup report file into the default folder in 1 KB chunks and publishes a
     * percentage of the Content-Length. On success it records the path in the database.
     */
    class DownloadCheckupReportAsyncTask extends AsyncTask<String, String, String> {
        private boolean m_bSuccessDownload = false;
        private final String m_strHWCheckupId;
        private final String m_strReportKey;
        private final String m_strDownloadPath;

        DownloadCheckupReportAsyncTask(String strHWCheckupId, String strReportKey, String strReportFileName) {
            m_strHWCheckupId = strHWCheckupId;
            m_strReportKey = strReportKey;
            m_strDownloadPath = strReportFileName;
        }

        @Override
        protected String doInBackground(String... arg0) {
            int count;
            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(arg0[0]);
                URLConnection connection = url.openConnection();

                // The task only continues on HTTP or HTTPS connections; anything else fails it.
                if (!(connection instanceof HttpURLConnection))
                    throw new IOException("Not an HTTP connection");

                String userCredentials = String.format("%s:%s", arg0[1], arg0[2]);
                String basicAuth = "Basic " + android.util.Base64.encodeToString(userCredentials.getBytes("UTF8"), android.util.Base64.NO_WRAP);

                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setAllowUserInteraction(false);
                httpConnection.setInstanceFollowRedirects(true);
                httpConnection.setRequestMethod("GET");
                httpConnection.setRequestProperty("Authorization", basicAuth);
                httpConnection.connect();

                int lengthOfFile = httpConnection.getContentLength();

                // Any status other than OK leaves input null, so Objects.requireNonNull in the
                // read loop throws and the catch marks the download as failed.
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    input = httpConnection.getInputStream();

                // stop timer task
                mDownloadTimer.cancel();

                // The message switches to the saving text after the animation stops, and only on
                // the UI thread.
                runOnUiThread(() -> {
                    SpannableString spannableMessage = new SpannableString(getString(R.string.dialog_checkup_report_save_to_local));
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
                    spannableMessage.setSpan(new CustomTypefaceSpan("", typeface), 0, spannableMessage.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spannableMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(Menu02HealthRecordsCheckupReportActivity.this, R.color.gray_main_text)), 0, spannableMessage.length(), 0);
                    m_progressBar.setMessage(spannableMessage);
                });

                // Output stream
                if (!isPathWithinFolder(m_strDownloadPath)) {
                    throw new IOException("Invalid report path: " + m_strDownloadPath);
                }
                output = new FileOutputStream(SystemUtil.getDefaultFolderPath() + m_strDownloadPath);
                byte[] data = new byte[1024];
                long total = 0;
                while ((count = Objects.requireNonNull(input).read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                m_bSuccessDownload = true;
            } catch (Exception e) {
                e.printStackTrace();
                // stop timer task
                mDownloadTimer.cancel();
                // The catch also stops the dot animation, because a failure can happen before the
                // cancel above is reached.
                m_bSuccessDownload = false;
            } finally {
                // Both streams are closed whatever happened; a failure while closing is only
                // logged.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            m_progressBar.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            m_progressBar.dismiss();

            // On success the new path is saved for this checkup id and report key before the list
            // is rebuilt, so the next tap finds the stored path and opens the local file. A
            // completion dialog then offers to open it.
            if (m_bSuccessDownload) {
                // Download 성공했을 때, 성공 메시지 표시
                dbManager.updateReportPath(m_strHWCheckupId, m_strReportKey, m_strDownloadPath);
                // 파일 다운로드 완료 후 화면 새로고침
                SetCheckupReport();

                final Dialog dialogCheckupReportDownload = new Dialog(Menu02HealthRecordsCheckupReportActivity.this);
                dialogCheckupReportDownload.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogCheckupReportDownload.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialogCheckupReportDownload.setCanceledOnTouchOutside(false);
                ViewGroup dialogViewGroup = dialogCheckupReportDownload.findViewById(R.id.dialog_default_msg_ok_cancel);
                jobManager.SetFont(dialogViewGroup);
                TextView tvDialogMessage = dialogCheckupReportDownload.findViewById(R.id.tv_dialog_msg);
                tvDialogMessage.setText(getString(R.string.dialog_report_download_completed));
                Button btnOK = dialogCheckupReportDownload.findViewById(R.id.btn_ok);
                // OK asks for storage access and keeps the dialog open when the result is 0;
                // otherwise it opens the downloaded file.
                btnOK.setOnClickListener(view -> {
                    PermissionRequest permissionRequest;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionRequest = new PermissionRequest.Builder(Menu02HealthRecordsCheckupReportActivity.this)
                                .setTitle(getString(R.string.dialog_permission_title))
                                .setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_visit_history), getString(R.string.permission_storage_title)))
                                .create();
                        if (permissionRequest.requestPermission(Manifest.permission.READ_MEDIA_IMAGES, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show()) == 0) {
                            return;
                        }
                    } else {
                        permissionRequest = new PermissionRequest.Builder(Menu02HealthRecordsCheckupReportActivity.this)
                                .setTitle(getString(R.string.dialog_permission_title))
                                .setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_visit_history), getString(R.string.permission_storage_title)))
                                .create();
                        if (permissionRequest.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show()) == 0) {
                            return;
                        }
                    }

                    File checkupReport = new File(SystemUtil.getDefaultFolderPath() + m_strDownloadPath);
                    OpenCheckupReport(checkupReport.getAbsolutePath());
                    dialogCheckupReportDownload.dismiss();
                });
                Button btnCancel = dialogCheckupReportDownload.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(view -> {
                    // 파일 다운로드 완료 후, 취소 버튼 클릭시 화면 새로고침
                    mAdapterCheckupReport.notifyDataSetChanged();
                    dialogCheckupReportDownload.dismiss();
                });
                dialogCheckupReportDownload.show();
            } else {
                // Download 실패했을 때, 실패 메시지 표시
                Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, getString(R.string.toast_report_failed_to_download), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives the hospital list when a checkup report download starts. It finds the entry whose
     * hospitalNo matches the report's, stores that hospital's service details in jobManager, and
     * starts the file download with the report address and credentials from those details.
     */
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted {
        private final String m_strHWCheckupId;
        private final String m_strHospitalNo;
        private final String m_strReportKey;
        private final String m_strDownloadPath;

        WCFCallback(String strHWCheckupId, String strHospitalNo, String strReportKey, String strReportFileName) {
            m_strHWCheckupId = strHWCheckupId;
            m_strHospitalNo = strHospitalNo;
            m_strReportKey = strReportKey;
            m_strDownloadPath = strReportFileName;
        }

        @Override
        public void onWCFTaskCompleted(String result) {
            // The replacements turn an array sent as an escaped string into plain JSON for
            // JSONArray: the quote next to each bracket and every backslash are removed.
            result = result.replace("\"[", "[");
            result = result.replace("\"]", "]");
            result = result.replace("\\", "");

            try {
                JSONArray jsonArrayHospitalInfo = new JSONArray(result);
                boolean bExistHospital = false;

                if (jsonArrayHospitalInfo.length() > 0) {
                    for (int i = 0; i < jsonArrayHospitalInfo.length(); i++) {
                        JSONObject obj = jsonArrayHospitalInfo.getJSONObject(i);

                        // SetCurrentServiceInformation is called for every matching entry, so when
                        // there are duplicates the last match is the one set last.
                        if (m_strHospitalNo.equals(obj.getString("hospitalNo"))) {
                            jobManager.SetCurrentServiceInformation(
                                    obj.getString("hospitalNo"),
                                    obj.getString("hospitalName"),
                                    obj.getString("wsAddress"),
                                    obj.getString("wsUserId"),
                                    obj.getString("wsUserPwd"),
                                    obj.getString("wsReportAddress")
                            );

                            bExistHospital = true;
                        }
                    }
                }

                if (bExistHospital) {
                    // The report is fetched by ReportKey from the matched hospital's report
                    // address. If no hospital matched, nothing is downloaded, the progress dialog
                    // is closed and a toast is shown.
                    String address = jobManager.GetReportDownloadAddress() + "WebAPIReport/PDFReportFileOpenAPI.aspx?ReportKey=" + m_strReportKey + "&ServiceCode=" + "1";
                    new DownloadCheckupReportAsyncTask(m_strHWCheckupId, m_strReportKey, m_strDownloadPath).execute(address, jobManager.GetWebServiceUserId(), jobManager.GetWebServicePassword());
                } else {
                    mDownloadTimer.cancel();
                    m_progressBar.dismiss();
                    Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, getString(R.string.toast_checkup_cannot_find_hospital_info), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A response that is not a JSON array stops the animation, closes the progress
                // dialog and shows the failure toast.
                mDownloadTimer.cancel();
                m_progressBar.dismiss();
                Toast.makeText(Menu02HealthRecordsCheckupReportActivity.this, getString(R.string.toast_report_failed_to_download), Toast.LENGTH_SHORT).show();
            } finally {
                dbManager.close();
            }
        }
    }

    /**
     * Stores the PDF report list for the user the request was made for, then rebuilds the list.
     */
    protected class WCFCallback02 implements WCFAsyncTask.OnWCFTaskCompleted {
        // Taken when the PDF list request is built, so it matches the user in the request.
        private final Integer m_nUserId = mSelectedUserId;

        public WCFCallback02() {
        }

        @Override
        public void onWCFTaskCompleted(String result) {
            result = result.replace("\"[", "[");
            result = result.replace("\"]", "]");
            result = result.replace("\\", "");

            try {
                JSONArray jsonArray = new JSONArray(result);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        // Every PDF report is stored against the user whose list was requested,
                        // even if the account is switched during the fetch.
                        dbManager.insertPDFReport(obj.getInt("pdfReportId"), obj.getString("reportUrl"), obj.getString("reportType"), obj.getString("reportTypeName"), obj.getString("hospitalName"), obj.getString("testDate"), m_nUserId);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // SetAll runs even when the response cannot be parsed, so the list always shows
                // what the database holds for the currently selected user.
                SetAll(mSelectedUserId);
            }
        }
    }

    /**
     * Stores the checkup list: one reception row per entry, keyed by hospital number and checkup
     * id, together with that entry's report keys and names. Afterwards it always requests the PDF
     * list, which continues the chain in WCFCallback02.
     */
    protected class WCFCallback03 implements WCFAsyncTask.OnWCFTaskCompleted {
        // Taken when the checkup list request is built, so it matches the user in the request.
        private final Integer m_nUserId = mSelectedUserId;

        public WCFCallback03() {
        }

        @Override
        public void onWCFTaskCompleted(String result) {
            result = result.replace("\"[", "[");
            result = result.replace("\"]", "]");
            result = result.replace("\\", "");

            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String strReportKeys = obj.getString("reportKeys");
                    String strReportNames = obj.getString("reportNames");

                    String strHospitalNo = obj.getString("hno");
                    String strHospitalName = obj.getString("hname");
                    String strReceptionCDate = obj.getString("infoDate");
                    // The stored id joins hno and hwcheckupId with an underscore; for example, hno
                    // 100 and hwcheckupId 7 give 100_7.
                    String strHWCheckupId = strHospitalNo + "_" + obj.getString("hwcheckupId");

                    // Each reception row is stored for m_nUserId, with its date passed through
                    // DataUtil.DashedDate.
                    dbManager.insertReceptionC(strHWCheckupId, strHospitalNo, strHospitalName, "", DataUtil.DashedDate(strReceptionCDate), "00:00", "", 1, "", "", "", "40", m_nUserId);

                    // reportKeys and reportNames are comma-separated lists matched by index. A key
                    // with no matching name is stored with an empty name. Only JSONException is
                    // caught here.
                    if (!strReportKeys.equals("")) {    // 레포트 있는 경우
                        String[] strArrReportKeys = strReportKeys.split(",");
                        String[] strArrReportNames = strReportNames.split(",");

                        for (int j = 0; j < strArrReportKeys.length; j++) {
                            // For example, keys "A,B" with names "X" store A with name X and B
                            // with an empty name.
                            dbManager.updateReportKey(strHWCheckupId, strArrReportKeys[j], j < strArrReportNames.length ? strArrReportNames[j] : "");
                        }

                        // Called once for each entry that has report keys, with that entry's
                        // hospital number.
                        jobManager.GetHospitalReportImage(strHospitalNo);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The PDF list request follows whatever happened above. Its path arguments are
                // "AL", the active app code and the selected user's unique key.
                String url = "https://ws.records-api.example/records/" + String.format(SERVICE_NAME_GET_PDF_REPORT_LIST, "AL", dbCommonManager.getActiveHospitalAppCode(), jobManager.getUniqueKeyById(dbManager, mSelectedUserId));
                new WCFAsyncTask(new WCFCallback02()).execute(url, "SERVICE_USER_PLACEHOLDER", "SERVICE_PASSWORD_PLACEHOLDER");
            }
        }
    }
}
