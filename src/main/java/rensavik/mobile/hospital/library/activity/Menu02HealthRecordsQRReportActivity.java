/*
 * Shows the locally stored QR checkup reports as a list grouped by year and loaded page by page,
 * lets the user filter it by body-part category, and downloads or opens each report as a PDF.
 * Report rows and categories come from the active hospital database through DBManager. GetQRReport
 * turns a window of the cursor into list items, using the shared counters current_item_count,
 * m_nListViewYearItemSeed and separator_yyyy to decide which rows to skip and where year headers
 * go. Full reloads run through SetAll or the Handler subclasses, and scrolling to the end appends
 * more rows from a background thread that hands the work back to the UI thread. Tapping a row
 * resolves its report key to a local file or a download confirmation; an AsyncTask then streams
 * the PDF to disk, records the path, refreshes the list and reports success or failure to a remote
 * log service.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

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
import rensavik.mobile.hospital.library.control.FlyOutContainer;
import rensavik.mobile.hospital.library.control.Menu02HealthRecordsQRReportCategoryDialogListAdapter;
import rensavik.mobile.hospital.library.control.Menu02HealthRecordsQRReportCategoryDialogListData;
import rensavik.mobile.hospital.library.control.QRReportListItemData;
import rensavik.mobile.hospital.library.control.QRReportListViewAdapter;

/**
 * Activity hosting the report list inside a FlyOutContainer side menu. Data is loaded only from
 * onResume, so nothing is listed until about one second after the first resume.
 */
public class Menu02HealthRecordsQRReportActivity extends Activity {
    /**
     * Request code for the account-selection screen. A non-OK result sets isActivityRestarting so
     * that the next onResume skips the reload.
     */
    private final int RETURN_CHILD_ACTIVITY = 1;
    /**
     * Request code for the QR scanner. An OK result leads to opening the scanned report, and any
     * other result also suppresses the next reload.
     */
    private final int RETURN_QR_SCAN_ACTIVITY = 2;
    private final JobManager m_job = JobManager.getInstance();
    /**
     * Opened at field initialisation with the application context, so it is ready before onCreate
     * uses it to look up the active hospital database name.
     */
    private final DBCommonManager m_DBCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private ProgressDialog m_progressBar;

    private ListView m_lvQRReport;
    private QRReportListViewAdapter mAdapterQRReport;
    /**
     * List handed to the adapter constructor and afterwards cleared and refilled in place by
     * SetAll and handlerMessage. The field is reassigned only when the adapter is first built.
     */
    private ArrayList<QRReportListItemData> entries = new ArrayList<>();
    /**
     * Holds the next page fetched by loadMoreListItems until returnRes appends it through the
     * adapter.
     */
    private ArrayList<QRReportListItemData> entriesTemp;
    /**
     * Rebuilt by every GetQRReport call and returned as its result.
     */
    private ArrayList<QRReportListItemData> m_lstQRReport;
    private FlyOutContainer root;
    /**
     * Number of list rows, data rows plus year headers, already shown when the last page was
     * requested. GetQRReport uses it as the paging offset, and onScroll compares it with the list
     * total so the same page is not requested twice.
     */
    private int current_item_count = 0;
    /**
     * Count of year header rows emitted so far. It is subtracted from the paging offset so that
     * only data rows are skipped, and zero means the next header is the first one.
     */
    private int m_nListViewYearItemSeed = 0;
    /**
     * Cycles through 1, 2 and any other value in MyTimerTask to pick one, two or three dots.
     * ReScheduleTimer resets it to 0, so the first tick shows three dots.
     */
    private int m_nCountDownNumber = 1;
    /**
     * Category filter passed to GetQRReport. A negative value means all categories, matching the
     * -1 "all items" entry built by GetCategory.
     */
    private int m_selectCategory = -1;
    /**
     * Set by onActivityResult, which the framework calls before onResume, so a result coming back
     * from a child screen can stop the delayed reload. onResume clears it afterwards.
     */
    private boolean isActivityRestarting = false;

    private TextView m_tvResultCategory;

    private DBManager m_DBManager;

    /**
     * Year of the last data row added, taken as the first four characters of TestDate. When the
     * next row's year differs, or this is empty, GetQRReport inserts a year header first.
     */
    private String separator_yyyy = "";

    private ApplicationContextProvider globalApplication;

    /**
     * Created in ReScheduleTimer for each download. The download task cancels it once the server
     * connects and again when the download finishes.
     */
    private Timer mDownloadTimer = null;

    private LinearLayout m_layoutReport;
    private ProgressBar m_pbProgress;
    private RelativeLayout m_layoutReportNone;

    /**
     * The seven placeholders are filled, in order, with company code, test date, hospital, type
     * code, unique key, report key and a "1" or "0" success flag when a download ends.
     */
    private final String SERVICE_NAME3 = "SetLogQRcodeScan?companyCode=%s&testDate=%s&hospitalName=%s&typeCode=%s&uniqueKey=%s&urlParams=%s&isValid=%s";

    /**
     * Single listener instance for the list; it reads the report key from the tapped row's view.
     */
    private final ItemClickListener reportClickListener = new ItemClickListener();
    /**
     * Passed to the list adapter, so that a message whose obj is a report key starts
     * DownloadReport on this activity.
     */
    private final DownloadReportHandler downloadReportHandler = new DownloadReportHandler(this);
    /**
     * Also passed to the adapter; any message it receives reloads the whole list through SetAll.
     */
    private final RefreshHandler refreshHandler = new RefreshHandler(this);
    /**
     * Receives the category-change messages sent by RefreshByCategory.
     */
    private final QRReportHandler qrReportHandler = new QRReportHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The per-hospital database is chosen by the name stored in the common database, so
        // m_DBCommonManager must already be open at this point.
        m_DBManager = DBManager.open(ApplicationContextProvider.getAppContext(), m_DBCommonManager.getActiveHospitalDBName());
        globalApplication = (ApplicationContextProvider) getApplication();

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the FlyOutContainer itself becomes the content view
        // and hosts the side menu that ShowSiteMenu toggles.
        root = (FlyOutContainer) inflater.inflate(R.layout.menu02_healthrecords_qrreport, null);
        setContentView(root);

        ViewGroup layout_content = findViewById(R.id.menu02_healthrecords_qrreport);
        m_job.SetFont(layout_content);

        // Starts empty; the list has no data until onResume posts SetAll.
        m_lstQRReport = new ArrayList<>();

        m_layoutReportNone   = findViewById(R.id.layout_qr_report_none);

        m_layoutReport       = findViewById(R.id.layout_qr_report);
        RelativeLayout layout_category = findViewById(R.id.layout_qr_report_category);
        m_pbProgress         = findViewById(R.id.progressBar_loading);

        // 결과지 부위명
        m_tvResultCategory = findViewById(R.id.tv_qr_result_category);

        // 결과지 리스트
        m_lvQRReport = findViewById(R.id.lv_qr_report_list);
        m_lvQRReport.setOnItemClickListener(reportClickListener);

        // set a listener - 스크롤 끝까지 내렸을 때 다음 항목들을 ListView 에 추가한다.
        m_lvQRReport.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // nothing to do
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no rows or no adapter, SetAll has not run yet, so there is nothing to page
                // from.
                if (totalItemCount == 0 || mAdapterQRReport == null)
                    return;

                // 비교문: 리스트뷰 스크롤의 끝에 아이템이 나올 때
                // 총 개수와 비교하여 가져올 것이 있는 경우 if 블록 실행, 없는 경우 무시
                if (current_item_count == totalItemCount)
                    return;

                // Loading starts only when the last visible position reaches the total. Example:
                // first 0, visible 9 and total 9 gives 9 >= 9, so current_item_count becomes 9 and
                // a fetch starts. Later callbacks with the total still at 9 return early above
                // until the appended rows raise the total.
                final boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                if (loadMore) {
                    current_item_count = firstVisibleItem + visibleItemCount;
                    // The worker thread only waits a second; the actual query and append run back
                    // on the UI thread inside loadMoreListItems.
                    Thread thread = new Thread(null, loadMoreListItems);
                    thread.start();//  Starts the 'loadMoreListItems' as a new Thread that will run the loadMoreListItem method.
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(v -> backButtonProcess());
        (findViewById(R.id.v_btn_back)).setOnClickListener(v -> backButtonProcess());

        Button btnMenu = findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(v -> root.ShowSiteMenu());
        (findViewById(R.id.v_btn_menu)).setOnClickListener(v -> root.ShowSiteMenu());

        // QRCode Scan 버튼 설정
        // QR Code 스캔 후 부위 카테고리 를 넘기지 않는다.
        Button btnQRScan = findViewById(R.id.btn_qr_code_scan);
        // This button and v_btn_qr_code_scan share identical logic. The "isMobileCertification"
        // preference, read with a default of "true", decides between a guide dialog that leads to
        // account selection and going straight to the QR scanner.
        btnQRScan.setOnClickListener(v -> {
            // QR code scan 후 모바일 인증이 완료된 상태인지 확인한다.
            if (m_DBManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true")).equals("true")) {
                //모바일 인증이 완료된 상태

                final Dialog dialog = new Dialog(Menu02HealthRecordsQRReportActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_guide_certification);
                // With outside touches ignored, the dialog closes only through its OK or Cancel
                // button.
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup view_guide_certification = dialog.findViewById(R.id.dialog_guide_certification);
                m_job.SetFont(view_guide_certification);
                dialog.findViewById(R.id.btn_ok).setOnClickListener(v1 -> {
                    dialog.dismiss();

                    Intent intent = new Intent(Menu02HealthRecordsQRReportActivity.this, UserAccountSelectionActivity.class);
                    intent.putExtra("isExecuteSplash", false);
                    // The result returns as RETURN_CHILD_ACTIVITY, where a non-OK result
                    // suppresses the next list reload.
                    startActivityForResult(intent, RETURN_CHILD_ACTIVITY);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(v12 -> dialog.dismiss());

                dialog.show();
            } else {
                //모바일 인증이 완료되지 않음 (휴대전화 번호 입력이 끝나지 않거나 휴대전화 번호 인증이 완료되지 않은 상태)

                Intent intent = new Intent(this, QRCodeScanActivity.class);
                // An OK result from the scanner makes onActivityResult open the scanned report.
                startActivityForResult(intent, RETURN_QR_SCAN_ACTIVITY);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }
        });

        (findViewById(R.id.v_btn_qr_code_scan)).setOnClickListener(v -> {

            // QR code scan 후 모바일 인증이 완료된 상태인지 확인한다.
            if (m_DBManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true")).equals("true")) {
                //모바일 인증이 완료된 상태

                final Dialog dialog = new Dialog(Menu02HealthRecordsQRReportActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_guide_certification);
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup view_guide_certification = dialog.findViewById(R.id.dialog_guide_certification);
                m_job.SetFont(view_guide_certification);
                dialog.findViewById(R.id.btn_ok).setOnClickListener(v1 -> {
                    dialog.dismiss();

                    Intent intent = new Intent(Menu02HealthRecordsQRReportActivity.this, UserAccountSelectionActivity.class);
                    intent.putExtra("isExecuteSplash", false);
                    startActivityForResult(intent, RETURN_CHILD_ACTIVITY);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(v12 -> dialog.dismiss());

                dialog.show();
            } else {
                //모바일 인증이 완료되지 않음 (휴대전화 번호 입력이 끝나지 않거나 휴대전화 번호 인증이 완료되지 않은 상태)

                Intent intent = new Intent(this, QRCodeScanActivity.class);
                startActivityForResult(intent, RETURN_QR_SCAN_ACTIVITY);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }
        });

        // Tapping the category bar opens the filter dialog; the dialog is skipped when the
        // database has no categories.
        layout_category.setOnClickListener(v -> onCategoryDialog());

        m_job.setAppClassificationLayout(this, m_DBManager);
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    private void backButtonProcess() {
        // When this activity is the only one in its task, finishing it would leave no screen.
        // MainActivity is therefore started first with CLEAR_TOP so it becomes the new root.
        if (isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // 현재 activity 위에 쌓여있는 모든 activity를 없애고 activity를 만든다
            startActivity(intent);
            finish();
        } else {
            finish();
        }
        // Runs on both paths, so the slide-back animation applies whether or not MainActivity was
        // launched.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // 결과지 부위 카테고리 다이얼로그
    private void onCategoryDialog() {

        // The list gets a leading -1 "all" entry only when the database returns at least one
        // category. With no categories the list is empty and no dialog appears.
        ArrayList<Menu02HealthRecordsQRReportCategoryDialogListData> lst_menu02_healthrecords_qrreport = GetCategory();

        final Menu02HealthRecordsQRReportCategoryDialogListAdapter category_adapter = new Menu02HealthRecordsQRReportCategoryDialogListAdapter(this, lst_menu02_healthrecords_qrreport);

        if (lst_menu02_healthrecords_qrreport.size() > 0) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_result_category);

            ViewGroup layout_dialog_result_category = dialog.findViewById(R.id.dialog_result_category);
            m_job.SetFont(layout_dialog_result_category);

            // 부위명
            ListView lv_category = dialog.findViewById(R.id.lv_category_name);
            lv_category.setAdapter(category_adapter);
            lv_category.setOnItemClickListener((parent, v, position, id) -> {
                // The chosen ID is stored before the refresh because handlerMessage reads
                // m_selectCategory rather than the message's arg1.
                m_selectCategory = lst_menu02_healthrecords_qrreport.get(position).LibraryCategoryID;
                RefreshByCategory(lst_menu02_healthrecords_qrreport.get(position).LibraryCategoryID);
                // The header label follows the selection, including the "all items" caption for
                // the -1 entry.
                m_tvResultCategory.setText(lst_menu02_healthrecords_qrreport.get(position).CategoryName);
                dialog.dismiss();
            });

            dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());

            dialog.show();
        }
    }

    /**
     * Posts through qrReportHandler with what=2, which takes the full-reset branch of
     * handlerMessage.
     */
    private void RefreshByCategory(int LibraryCategoryID) {
        Message message = new Message();
        message.what = 2;
        message.arg1 = LibraryCategoryID;
        qrReportHandler.sendMessage(message);
    }

    /**
     * Reloads the list from the first page. It resets the paging counters so GetQRReport starts at
     * row 0, then refills entries. On the first call it also creates the adapter from an initial
     * fetch; that fetch moves the counters, which is why they are reset right after it.
     */
    private void SetAll() {
        if (mAdapterQRReport == null) {
            entries = GetQRReport(m_selectCategory);
            mAdapterQRReport = new QRReportListViewAdapter(this, entries, downloadReportHandler, refreshHandler);
            m_lvQRReport.setAdapter(mAdapterQRReport);
        }

        // Clearing the year and the seed makes the first row of the new page get a header again
        // and brings the paging offset back to zero.
        separator_yyyy = "";
        current_item_count = 0;
        m_nListViewYearItemSeed = 0;

        // entries is cleared and refilled rather than reassigned, so the list object passed to the
        // adapter constructor is the one that changes.
        entries.clear();
        entries.addAll(GetQRReport(m_selectCategory));

        if (m_pbProgress != null) {
            m_pbProgress.setVisibility(View.GONE);
        }
        m_lvQRReport.setVisibility(View.VISIBLE);

        // Posting the notification through runOnUiThread lets SetAll be called from a Handler or
        // from a posted Runnable alike.
        runOnUiThread(refreshUI);
    }

    /**
     * Dereferences mAdapterQRReport, so it must run only after SetAll has created the adapter.
     */
    private final Runnable refreshUI = () -> mAdapterQRReport.notifyDataSetChanged();

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the onActivityPaused call in onPause, which keeps the application's resumed
        // and paused notifications balanced.
        globalApplication.onActivityResumed();

        // 사이드 메뉴 App Version 업데이트
        m_job.setSideMenuVersion(this);

        // 사이드 메뉴 유저 정보 업데이트
        m_job.setUserInformation(this, m_DBManager);

        // 사이드메뉴 하단 병원 전화번호, 메신져 아이콘 활성화 여부 설정
        m_job.setHospitalTelNumber(this, m_DBManager);
        m_job.setMessengerIconState(this, m_DBManager);

        // 병원 이름 및 지점 이름 BD 읽기
        m_job.setHospitalBranchName(this, m_DBCommonManager);

        // 사이드 메뉴 Remote Config 설정
        m_job.setSideMenuRemoteConfig(this);

        // The first resume, and any resume not flagged by onActivityResult, reloads the list after
        // a one-second delay on the main looper. A resume flagged as restarting keeps the current
        // list.
        if (!isActivityRestarting) {
            Runnable r = this::SetAll;
            new Handler().postDelayed(r, 1000);
        }

        // Reset here so that only the resume right after a flagged result is skipped.
        isActivityRestarting = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApplication.onActivityPaused();
    }

    /**
     * Static, holding only a WeakReference, so messages queued for it do not keep a finished
     * activity reachable. If the activity has been collected, the message is dropped.
     */
    private static class DownloadReportHandler extends Handler {
        private final WeakReference<Menu02HealthRecordsQRReportActivity> weakReference;

        DownloadReportHandler(Menu02HealthRecordsQRReportActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Menu02HealthRecordsQRReportActivity activity = weakReference.get();
            // msg.obj must be the report key as a String; the cast fails for any other type.
            if (activity != null) {
                // 결과지 다운로드 함수 호출
                activity.DownloadReport((String) msg.obj);
            }
        }
    }

    private static class RefreshHandler extends Handler {
        private final WeakReference<Menu02HealthRecordsQRReportActivity> weakReference;

        RefreshHandler(Menu02HealthRecordsQRReportActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Menu02HealthRecordsQRReportActivity activity = weakReference.get();
            if (activity != null) {
                // Reloads from the first page, so rows appended by scrolling are replaced by a
                // single fresh page.
                activity.SetAll();
            }
        }
    }

    private static class QRReportHandler extends Handler {
        private final WeakReference<Menu02HealthRecordsQRReportActivity> weakReference;

        QRReportHandler(Menu02HealthRecordsQRReportActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Menu02HealthRecordsQRReportActivity activity = weakReference.get();
            if (activity != null) {
                activity.handlerMessage(msg);
            }
        }
    }

    /**
     * Offers two reload modes. what=1 refills from the first page without resetting the header
     * seed and forces a redraw by toggling visibility. what=2 resets all paging state, hides the
     * spinner and shows the list. Both read the category from m_selectCategory.
     */
    private void handlerMessage(Message msg) {
        if (msg.what == 1) {
            separator_yyyy = "";
            // what=1 keeps m_nListViewYearItemSeed. The skip threshold in GetQRReport then becomes
            // 0 minus footers minus the old seed, which is zero or negative, so no rows are
            // skipped.
            current_item_count = 0;

            entries.clear();
            entries.addAll(GetQRReport(m_selectCategory));

            runOnUiThread(refreshUI);

            m_lvQRReport.destroyDrawingCache();

            // Hiding and then showing the list in the same pass requests a fresh layout and
            // redraw.
            m_lvQRReport.setVisibility(View.INVISIBLE);
            m_lvQRReport.setVisibility(View.VISIBLE);
        }
        else if (msg.what == 2) {
            separator_yyyy = "";
            current_item_count = 0;
            m_nListViewYearItemSeed = 0;

            entries.clear();
            entries.addAll(GetQRReport(m_selectCategory));

            if (m_pbProgress != null) {
                m_pbProgress.setVisibility(View.GONE);
            }
            m_lvQRReport.setVisibility(View.VISIBLE);
            runOnUiThread(refreshUI);
        }
    }

    /**
     * Runs on the thread started by onScroll. It sleeps one second, then queries the next page and
     * appends it on the UI thread, because GetQRReport changes view visibility.
     */
    private final Runnable loadMoreListItems = new Runnable() {
        public void run() {
            //Background work here...
            try {
                // An interrupt only ends the wait early; the page is still loaded.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // do nothing
            }

            //UI work here
            runOnUiThread(() -> {
                entriesTemp = new ArrayList<>();
                // GetQRReport uses the current_item_count set in onScroll to skip rows already
                // shown, so this returns only the next page.
                entriesTemp = GetQRReport(m_selectCategory);
                returnRes.run();
            });
        }
    };

    /**
     * Appends each fetched item through the adapter, then notifies. With an empty or null page it
     * only notifies.
     */
    private final Runnable returnRes = new Runnable() {
        public void run() {
            if (entriesTemp != null && entriesTemp.size() > 0) {
                for (int i = 0; i < entriesTemp.size(); i++) {
                    mAdapterQRReport.add(entriesTemp.get(i));
                }
            }
            mAdapterQRReport.notifyDataSetChanged();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RETURN_CHILD_ACTIVITY) {
            // Only an OK result from account selection lets the next onResume reload the list.
            isActivityRestarting = (resultCode != RESULT_OK);
        }
        else if (requestCode == RETURN_QR_SCAN_ACTIVITY) {

            if (resultCode == RESULT_OK) {
                isActivityRestarting = false;

                int permissionCamera = PackageManager.PERMISSION_GRANTED;

                // On Android 13 (TIRAMISU) and later this requests READ_MEDIA_IMAGES; on earlier
                // versions it requests both external storage permissions. Both paths use the
                // DIALOG_PERMISSION_REQUEST_STORAGE request code.
                int cameraPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                        new PermissionRequest.Builder(this)
                                .setTitle(getString(R.string.dialog_permission_title))
                                .setMessage(String.format(getString(R.string.dialog_permission_message),
                                        getString(R.string.permission_message_qr_result_open),
                                        getString(R.string.permission_storage_title)))
                                .create()
                                .requestPermission(Manifest.permission.READ_MEDIA_IMAGES,
                                        Constants.DIALOG_PERMISSION_REQUEST_STORAGE,
                                        activity -> Toast.makeText(this,
                                                String.format(getString(R.string.toast_permission_message),
                                                        getString(R.string.permission_storage_title)),
                                                        Toast.LENGTH_SHORT).show())
                        : new PermissionRequest.Builder(this)
                                .setTitle(getString(R.string.dialog_permission_title))
                                .setMessage(String.format(getString(R.string.dialog_permission_message),
                                                getString(R.string.permission_message_qr_result_open),
                                                getString(R.string.permission_storage_title)))
                                .create()
                                .requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Constants.DIALOG_PERMISSION_REQUEST_STORAGE,
                                        activity -> Toast.makeText(this,
                                                String.format(getString(R.string.toast_permission_message),
                                                        getString(R.string.permission_storage_title)),
                                                Toast.LENGTH_SHORT).show());

                if (cameraPermission != permissionCamera) {
                    // The scanner returns a path relative to the default folder in the
                    // "reportPath" extra. requireNonNull throws if the result carries no extras.
                    OpenCheckupReport(SystemUtil.getDefaultFolderPath() + Objects.requireNonNull(data.getExtras()).getString("reportPath"));
                }
            } else {
                // A cancelled or failed scan keeps the current list on the following resume.
                isActivityRestarting = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_STORAGE) {
            // Only a denied first result produces the toast. An empty grantResults array, as on a
            // cancelled request, shows nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*****
     * QRReport 파일 다운로드 및 서버 로그 전송
     *****/

    private void DownloadReport(String ReportKey) {
        // Looks up one stored report by its key. If the cursor is empty, the method closes it and
        // returns without any feedback.
        Cursor cursor = m_DBManager.GetInfoQRCodeReport(ReportKey);
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        String strDownloadPath;
        String strDownloadURL;
        String strRequestHospital;
        String strTestDate;
        String strCompanyCode;
        String strTypeCode;

        // A null or empty QRReportPath means the report was never downloaded. A target file name
        // is built and the user is asked to confirm the download.
        if (cursor.isNull(cursor.getColumnIndex("QRReportPath")) || cursor.getString(cursor.getColumnIndex("QRReportPath")).equals("")) {
            // 결과지 파일 경로 값이 없는 경우, 서버에 결과지 파일을 요청한다.

            strDownloadURL   = cursor.getString(cursor.getColumnIndex("DownloadURL"));
            // Whitespace is stripped from the hospital name because it becomes part of the file
            // name; "A B" becomes "AB".
            strRequestHospital = cursor.getString(cursor.getColumnIndex("RequestHospital")).replaceAll("\\s+", "");
            strTestDate = cursor.getString(cursor.getColumnIndex("TestDate"));
            strCompanyCode = cursor.getString(cursor.getColumnIndex("CompanyCode"));
            strTypeCode = cursor.getString(cursor.getColumnIndex("TypeCode"));

            // For hospital "AB", test date T and key K this gives /Report/QRREPORT_AB_T_K.pdf,
            // which is relative to SystemUtil.getDefaultFolderPath().
            strDownloadPath = "/Report/QRREPORT_" + strRequestHospital + "_" + strTestDate + "_" + ReportKey + ".pdf";

            // 다운로드 전 결과지 파일 다운로드 확인 메시지 창을 띄운다.
            cursor.close();
            // The cursor is closed before this call because the dialog and the download use only
            // the copied strings.
            CheckDownLoadDialog(ReportKey, strDownloadPath, strDownloadURL, strRequestHospital, strTestDate, strCompanyCode, strTypeCode);
            return;
        }

        // The stored path is relative; the default folder is prefixed to locate the file on disk.
        strDownloadPath   = cursor.getString(cursor.getColumnIndex("QRReportPath"));

        File pdfFile = new File(SystemUtil.getDefaultFolderPath() + strDownloadPath);

        // 내부 저장소, SD 카드 접근 권한 획득
        int permissionStorage = PackageManager.PERMISSION_GRANTED;
        // Same version-dependent storage request as in onActivityResult, with the same request
        // code and denial toast.
        int permissionFileReadWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                new PermissionRequest.Builder(this)
                        .setTitle(getString(R.string.dialog_permission_title))
                        .setMessage(String.format(getString(R.string.dialog_permission_message),
                                getString(R.string.permission_message_qr_result_open),
                                getString(R.string.permission_storage_title)))
                        .create()
                        .requestPermission(Manifest.permission.READ_MEDIA_IMAGES,
                                Constants.DIALOG_PERMISSION_REQUEST_STORAGE,
                                activity -> Toast.makeText(this,
                                        String.format(getString(R.string.toast_permission_message),
                                                getString(R.string.permission_storage_title)),
                                                Toast.LENGTH_SHORT).show())
                : new PermissionRequest.Builder(this)
                        .setTitle(getString(R.string.dialog_permission_title))
                        .setMessage(String.format(getString(R.string.dialog_permission_message),
                                        getString(R.string.permission_message_qr_result_open),
                                        getString(R.string.permission_storage_title)))
                        .create()
                        .requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Constants.DIALOG_PERMISSION_REQUEST_STORAGE,
                                activity -> Toast.makeText(this,
                                        String.format(getString(R.string.toast_permission_message),
                                                getString(R.string.permission_storage_title)),
                                        Toast.LENGTH_SHORT).show());

        if (permissionFileReadWrite == permissionStorage) {
            cursor.close();
            return;
        }

        /*
            파일 경로 변수 값이 존재하면, 저장된 위치에 파일이름이 같은 파일이 있는지 파일을 확인한다.
            파일이 없다면 파일 다운로드 메시지 창을 띄운다.
         */
        if (strDownloadPath.equals("") || !pdfFile.exists()) {
            // A recorded path whose file is gone from disk is downloaded again to that same
            // relative path.
            strDownloadURL   = cursor.getString(cursor.getColumnIndex("DownloadURL"));
            strRequestHospital = cursor.getString(cursor.getColumnIndex("RequestHospital")).replaceAll("\\s+", "");
            strTestDate = cursor.getString(cursor.getColumnIndex("TestDate"));
            strCompanyCode = cursor.getString(cursor.getColumnIndex("CompanyCode"));
            strTypeCode = cursor.getString(cursor.getColumnIndex("TypeCode"));

            // 다운로드 전 결과지 파일 다운로드 확인 메시지 창을 띄운다.
            CheckDownLoadDialog(ReportKey, strDownloadPath, strDownloadURL, strRequestHospital, strTestDate, strCompanyCode, strTypeCode);
        }
        else {
            // The file already exists, so it opens directly without a network request.
            OpenCheckupReport(pdfFile.getAbsolutePath());
        }
        cursor.close();
    }

    /**
     * Shows an OK/Cancel confirmation that names the hospital and the test month and day. Only OK
     * starts DownloadReport, with the same seven values.
     */
    private void CheckDownLoadDialog(final String ReportKey, final String strDownloadPath, final String strDownloadURL, final String strRequestHospital, final String strTestDate, final String strCompanyCode, final String strTypeCode) {
        final Dialog dialog = new Dialog(Menu02HealthRecordsQRReportActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
        dialog.setCanceledOnTouchOutside(false);

        ViewGroup layout_dialog_default_msg_ok_cancel = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
        m_job.SetFont(layout_dialog_default_msg_ok_cancel);
        String strHospital = strRequestHospital;
        // Dashes are removed from TestDate, so for a yyyy-MM-dd value characters 4-5 are the month
        // and 6-7 the day. A value shorter than eight characters after stripping throws
        // StringIndexOutOfBoundsException.
        String strMonth = strTestDate.replace("-", "").substring(4, 6);
        String strDay = strTestDate.replace("-", "").substring(6, 8);
        ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(String.format(getString(R.string.dialog_qr_report_download), strHospital, strMonth, strDay));

        // 결과지 다운로드 버튼
        dialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
            // The download starts before the dialog is dismissed; the progress dialog it shows
            // then replaces this one on screen.
            DownloadReport(ReportKey, strDownloadPath, strDownloadURL, strRequestHospital, strTestDate, strCompanyCode, strTypeCode);
            dialog.dismiss();
        });

        // 취소 버튼
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Thin wrapper that forwards all seven values unchanged to DownloadReportTask.
     */
    private void DownloadReport(String strReportKey, String strDownloadPath, String strDownloadURL, String strRequestHospital, String strTestDate, String strCompanyCode, String strTypeCode) {
        DownloadReportTask(strReportKey, strDownloadPath, strDownloadURL, strRequestHospital, strTestDate, strCompanyCode, strTypeCode);
    }

    // 결과지 다운로드 작업
    private void DownloadReportTask(String strReportKey, String strDownloadPath, String strDownloadURL, String strRequestHospital, String strTestDate, String strCompanyCode, String strTestCode) {

        // The message is the downloading text followed by the time comment, the same two strings
        // MyTimerTask later joins around its dots.
        SpannableString spannableString = new SpannableString(getString(R.string.dialog_qr_report_downloading) + getString(R.string.dialog_report_downloading_time_comment));

        Typeface typefaceNanumBarunGothic = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");

        // The whole message gets the bundled font and the main gray text color. Later updates from
        // SetProgressBarMessage replace it with plain strings.
        spannableString.setSpan(new CustomTypefaceSpan("", typefaceNanumBarunGothic), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_main_text)), 0, spannableString.length(), 0);

        // Non-cancellable progress dialog on a 0-100 scale, driven by onProgressUpdate from the
        // download loop.
        m_progressBar = new ProgressDialog(this, 5);
        m_progressBar.setCancelable(false);	// 뒤로 가기 등으로 dialog 를 취소할 수 없게 한다
        m_progressBar.setMessage(spannableString);
        m_progressBar.setCanceledOnTouchOutside (false);
        m_progressBar.setProgress(0);
        m_progressBar.setMax(100);
        m_progressBar.show();

        // 다운로드 프로세싱 카운트하는 함수 (최대 3까지 .을 찍는다)
        ReScheduleTimer();

        // The URL is the only execute argument. Everything else travels in the task's fields, so
        // onPostExecute can record the path and log the result.
        new DownloadReportAsyncTask(strReportKey, strDownloadPath, strRequestHospital, strTestDate, strCompanyCode, strTestCode).execute(strDownloadURL);
    }

    /**
     * Inner, non-static task that reads and updates the activity's progress dialog, timer,
     * database and adapter directly. The activity must therefore still exist when the task
     * finishes.
     */
    class DownloadReportAsyncTask extends AsyncTask<String, String, String> {
        private final String m_strReportKey;
        private final String m_strDownloadPath;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work completes.
         */
        private boolean m_bSuccessDownload = false;
        private final String m_strTestDate;
        private final String m_strRequestHospital;
        private final String m_strCompanyCode;
        private final String m_strTestCode;

        DownloadReportAsyncTask(String strReportKey, String strDownloadPath, String strRequestHospital, String strTestDate, String strCompanyCode, String strTestCode) {
            m_strReportKey = strReportKey;
            m_strDownloadPath = strDownloadPath;
            m_strTestDate = strTestDate;
            m_strRequestHospital = strRequestHospital;
            m_strCompanyCode = strCompanyCode;
            m_strTestCode = strTestCode;
        }

        /**
         * Streams the report to the default folder plus m_strDownloadPath. Any exception leaves
         * m_bSuccessDownload false, including a path outside the folder, a non-HTTP URL or a
         * failed response. The returned string is ignored.
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            FileOutputStream output = null;

            try {
                // Rejects a relative path that resolves outside the default folder, before any
                // network access is made.
                if (!isInsideFolder(SystemUtil.getDefaultFolderPath(), m_strDownloadPath)) {
                    throw new IOException("Invalid report path");
                }

                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection urlConnection = (HttpURLConnection) connection;
                    urlConnection.setAllowUserInteraction(false);
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    // The content length is read before the status check and is the divisor for
                    // the percentage updates below.
                    int fileLength = urlConnection.getContentLength();

                    // For any status other than 200, input stays null. The read loop's
                    // requireNonNull then throws, and the catch turns this into a failed download.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        input = urlConnection.getInputStream();
                    }

                    // Once connected, the dot animation stops and the dialog switches to the
                    // saving message. setMessage is posted to the UI thread because this code runs
                    // on the background thread.
                    mDownloadTimer.cancel();
                    runOnUiThread(() -> m_progressBar.setMessage(getString(R.string.dialog_qr_report_save_to_local)));

                    // The file is created with the same concatenation that isInsideFolder checked
                    // above.
                    output = new FileOutputStream(SystemUtil.getDefaultFolderPath() + m_strDownloadPath);
                    byte[] data = new byte[1024];
                    long total = 0;

                    // Reads in 1 KB chunks until read returns -1 at end of stream.
                    while ((count = Objects.requireNonNull(input).read(data)) != -1) {
                        total += count;
                        // Publishes the percentage of bytes received so far. With a fileLength of
                        // 2048, this publishes "25" after 512 bytes and "100" after 2048.
                        publishProgress("" + (int) ((total * 100) / fileLength));
                        output.write(data, 0, count);
                    }

                    output.flush();
                    // Set only after every chunk has been written and flushed.
                    m_bSuccessDownload = true;
                } else {
                    throw new IOException("Not an HTTP connection");
                }
            } catch (Exception e) {
                e.printStackTrace();
                m_bSuccessDownload = false;
            } finally {
                // The streams are closed separately, so a failure closing the output still lets
                // the input close.
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread with the string published above, parsed back to an int.
            m_progressBar.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            String result_url = "";

            // Cancelling again here covers failures that happened before the first cancel in
            // doInBackground.
            mDownloadTimer.cancel();
            m_progressBar.dismiss();

            if (m_bSuccessDownload) {
                /*
                 * m_strReportKey 와 파일 경로 정보를 Local DB에 저장
                 */
                m_DBManager.updateQRReportPath(m_strReportKey, m_strDownloadPath);
                // The path is saved first, so the reloaded list and later taps treat this report
                // as downloaded.
                SetQRReport();

                final Dialog dialog = new Dialog(Menu02HealthRecordsQRReportActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup layout_dialog_default_msg_ok_cancel = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
                m_job.SetFont(layout_dialog_default_msg_ok_cancel);
                ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_report_download_completed));

                // 확인 버튼
                dialog.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                    int permissionDone = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            new PermissionRequest.Builder(Menu02HealthRecordsQRReportActivity.this)
                                    .setTitle(getString(R.string.dialog_permission_title))
                                    .setMessage(String.format(getString(R.string.dialog_permission_message),
                                            getString(R.string.permission_message_qr_result_open),
                                            getString(R.string.permission_storage_title)))
                                    .create()
                                    .requestPermission(Manifest.permission.READ_MEDIA_IMAGES,
                                            Constants.DIALOG_PERMISSION_REQUEST_STORAGE,
                                            activity -> Toast.makeText(Menu02HealthRecordsQRReportActivity.this,
                                                    String.format(getString(R.string.toast_permission_message),
                                                            getString(R.string.permission_storage_title)),
                                                            Toast.LENGTH_SHORT).show())
                            : new PermissionRequest.Builder(Menu02HealthRecordsQRReportActivity.this)
                                    .setTitle(getString(R.string.dialog_permission_title))
                                    .setMessage(String.format(getString(R.string.dialog_permission_message),
                                                    getString(R.string.permission_message_qr_result_open),
                                                    getString(R.string.permission_storage_title)))
                                    .create()
                                    .requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Constants.DIALOG_PERMISSION_REQUEST_STORAGE,
                                            activity -> Toast.makeText(Menu02HealthRecordsQRReportActivity.this,
                                                    String.format(getString(R.string.toast_permission_message),
                                                            getString(R.string.permission_storage_title)),
                                                            Toast.LENGTH_SHORT).show());

                    if (permissionDone == PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    String strReportPath = m_strDownloadPath;

                    // The stored relative path is joined to the default folder, the same way
                    // DownloadReport locates existing files.
                    OpenCheckupReport(SystemUtil.getDefaultFolderPath() + strReportPath);

                    dialog.dismiss();
                });

                // 취소 버튼
                dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
                    // Cancel closes the dialog without opening the file and only notifies the
                    // adapter; the list was already reloaded above.
                    mAdapterQRReport.notifyDataSetChanged();
                    dialog.dismiss();
                });

                dialog.show();

                // Logs a successful download with isValid "1". Every value except the unique key
                // is URL-encoded.
                result_url = "http://wcf.service-host.example/DataServices.svc/" + String.format(SERVICE_NAME3,
                        DataUtil.encodeQuery(m_strCompanyCode),
                        DataUtil.encodeQuery(m_strTestDate),
                        DataUtil.encodeQuery(m_strRequestHospital),
                        DataUtil.encodeQuery(m_strTestCode),
                        m_job.GetUniqueKey(m_DBManager),
                        DataUtil.encodeQuery(m_strReportKey),
                        "1");
            } else {
                // Both toasts are queued on failure: the download failure message, then the
                // storage permission message.
                Toast.makeText(Menu02HealthRecordsQRReportActivity.this, getString(R.string.toast_report_failed_to_download), Toast.LENGTH_SHORT).show();

                Toast.makeText(Menu02HealthRecordsQRReportActivity.this, String.format(getString(R.string.toast_permission_message),
                        getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();

                // Same log request, with isValid "0" for a failed download.
                result_url = "http://wcf.service-host.example/DataServices.svc/" + String.format(SERVICE_NAME3,
                        DataUtil.encodeQuery(m_strCompanyCode),
                        DataUtil.encodeQuery(m_strTestDate),
                        DataUtil.encodeQuery(m_strRequestHospital),
                        DataUtil.encodeQuery(m_strTestCode),
                        m_job.GetUniqueKey(m_DBManager),
                        DataUtil.encodeQuery(m_strReportKey),
                        "0");
            }
            // The log request runs on its own task in both cases, and its result is not awaited.
            new WCFAsyncTask(null).execute(result_url, "YOUR_WCF_USER", "YOUR_WCF_PASSWORD");
        }
    }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed before
     * comparing. Example: base /data/app with relative /Report/a.pdf gives /data/app/Report/a.pdf,
     * which starts with "/data/app/" and passes, while /../a.pdf resolves to /data/a.pdf and
     * fails. Appending the separator stops a sibling folder such as /data/app2 from matching.
     */
    private static boolean isInsideFolder(String basePath, String relativePath) throws IOException {
        String base = new File(basePath).getCanonicalPath();
        String target = new File(basePath + relativePath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /*
     * OpenCheckupReport  : PDF 결과지 실행
     * **/
    private void OpenCheckupReport(String strFileName) {
        ContextWrapper c = new ContextWrapper(this);
        File file = new File(strFileName);
        // The content URI uses the FileProvider authority formed from the package name plus
        // ".provider". getUriForFile throws IllegalArgumentException when the file lies outside
        // the provider's configured paths.
        Uri path = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // From API 24 the viewer gets the content URI with a temporary read grant and leaves no
        // history entry. Older versions receive a plain file URI started in a new task.
        if(Build.VERSION.SDK_INT>=24){
            intent.setDataAndType(path, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Throws ActivityNotFoundException when no installed app handles application/pdf.
        startActivity(intent);
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
            // Rows whose view has no tv_qrreportkey are ignored.
            TextView tvQRReportKey = v.findViewById(R.id.tv_qrreportkey);

            if (tvQRReportKey == null) return;

            String strQRReportKey = tvQRReportKey.getText().toString();

            // 결과지 파일 다운로드 함수 호출
            DownloadReport(strQRReportKey);
        }
    }

    /**
     * 결과지 목록을 새로고침하는 함수
     */
    private void SetQRReport() {
        // Used after a successful download, so the list restarts from the first page and shows the
        // new local path.
        SetAll();

        if (m_pbProgress != null) {
            m_pbProgress.setVisibility(View.GONE);
        }
    }

    /*********
     * 검진 결과지 Layout 설정 함수
     *****/
    private ArrayList<QRReportListItemData> GetQRReport(int nLibraryCategoryID) {
        Cursor cursor;

        // Negative IDs, including the -1 "all" entry, query every report. Any other ID filters by
        // category.
        if (nLibraryCategoryID < 0) {
            // 부위명 전체보기
            cursor = m_DBManager.GetQRReport();
        } else {
            // 부위명 별로 보기
            cursor = m_DBManager.GetQRReportByCategory(nLibraryCategoryID);
        }

        cursor.moveToFirst();

        // Visibility follows the total row count of the query, not the size of this page.
        if (cursor.getCount() == 0) {
            // 결과지가 0개일 때, 결과지 보기 배경을 띄운다.
            m_layoutReportNone.setVisibility(View.VISIBLE);
            m_layoutReport.setVisibility(View.GONE);
        } else {
            // 결과지가 있을 때, 결과지 보기 배경을 감춘다.
            m_layoutReportNone.setVisibility(View.GONE);
            m_layoutReport.setVisibility(View.VISIBLE);
        }

        m_lstQRReport = new ArrayList<>();

        int index = 0;

        while (!cursor.isAfterLast()) {
            // Example, first page with all counters zero: nothing is skipped and rows 0 to 6 are
            // added. If those seven rows span two years, current_item_count becomes 9 and the seed
            // 2, so the next call skips rows below 9 - 0 - 2 = 7 and adds rows 7 to 15.
            if (index < current_item_count - m_lvQRReport.getFooterViewsCount() - m_nListViewYearItemSeed) {
                index++;
                cursor.moveToNext();
                continue;
            }

            // Index is checked before it is incremented, so the row at index current_item_count +
            // 6 is still added and the next row stops the loop.
            if (index > current_item_count + 6) break;  // current_item_count + 6 번째를 넘으면 더 이상 추가하지 않는다.

            index++;

            String testDate     = cursor.getString(cursor.getColumnIndex("TestDate"));
            String requestHospital = cursor.getString(cursor.getColumnIndex("RequestHospital"));
            String reportkey    = cursor.getString(cursor.getColumnIndex("ReportKey"));
            String qrreportPath = cursor.getString(cursor.getColumnIndex("QRReportPath"));
            String CategoryName = cursor.getString(cursor.getColumnIndex("CategoryName"));

            // A report that was never downloaded has a null path, which is stored as an empty
            // string in the item.
            if (qrreportPath == null) {
                qrreportPath = "";
            }

            // separator_yyyy persists across calls, so a page that continues the previous page's
            // year gets no new header.
            if (!separator_yyyy.equals(testDate.substring(0, 4)) || separator_yyyy.equals("")) {
                // The first header uses the single-argument constructor; later headers also pass
                // true.
                if (m_nListViewYearItemSeed == 0) {
                    m_lstQRReport.add(new QRReportListItemData(testDate.substring(0, 4)));
                }
                else {
                    m_lstQRReport.add(new QRReportListItemData(testDate.substring(0, 4), true));
                }

                // Each header raises the seed, shifting the skip threshold of later pages by one.
                m_nListViewYearItemSeed++;
            }

            m_lstQRReport.add(new QRReportListItemData(testDate,
                    requestHospital,
                    reportkey,
                    qrreportPath,
                    CategoryName));

            separator_yyyy = testDate.substring(0, 4);

            cursor.moveToNext();
        }

        // The cursor is closed here on every path, including when the loop breaks early.
        if (!cursor.isClosed()) cursor.close();

        return m_lstQRReport;
    }

    // 결과지 부위명 카테고리 가저오기
    private ArrayList<Menu02HealthRecordsQRReportCategoryDialogListData> GetCategory() {
        // Returned empty when the category query has no rows, which suppresses the dialog in
        // onCategoryDialog.
        ArrayList<Menu02HealthRecordsQRReportCategoryDialogListData> category = new ArrayList<>();

        Cursor cursor = m_DBManager.GetCategory();
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            // Category 전체 보기
            category.add(new Menu02HealthRecordsQRReportCategoryDialogListData(-1, getString(R.string.caption_all_items)));

            int index = category.size();
            while (!cursor.isAfterLast()) {
                // Taken from the LibraryReportCategoryID column; GetQRReport's category query
                // receives this value as nLibraryCategoryID.
                int LibraryCategoryID = cursor.getInt(cursor.getColumnIndex("LibraryReportCategoryID"));
                String CategoryName = cursor.getString(cursor.getColumnIndex("CategoryName"));

                category.add(new Menu02HealthRecordsQRReportCategoryDialogListData(LibraryCategoryID, CategoryName));

                cursor.moveToNext();
            }
        }

        if (!cursor.isClosed()) cursor.close();

        return category;
    }

    // 다운로드 중 메시지를 갱신하는 타이머 시작
    private void ReScheduleTimer() {
        m_nCountDownNumber = 0;
        // Daemon timer thread, so it does not keep the process alive.
        mDownloadTimer = new Timer("DownloadMsgTimer", true);
        MyTimerTask task = new MyTimerTask();
        // The first tick comes after one second, then one every second until the download task
        // cancels the timer.
        mDownloadTimer.schedule(task, 1000, 1000);
    }

    /**
     * Runs on the timer thread. Each tick rewrites the message with one, two or three dots between
     * the downloading text and the time comment.
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            if (m_nCountDownNumber == 1) {
                SetProgressBarMessage(getString(R.string.dialog_qr_report_downloading) + "." + getString(R.string.dialog_report_downloading_time_comment));
                m_nCountDownNumber++;
            } else if (m_nCountDownNumber == 2) {
                SetProgressBarMessage(getString(R.string.dialog_qr_report_downloading) + ".." + getString(R.string.dialog_report_downloading_time_comment));
                m_nCountDownNumber++;
            }else {
                SetProgressBarMessage(getString(R.string.dialog_qr_report_downloading) + "..." + getString(R.string.dialog_report_downloading_time_comment));
                m_nCountDownNumber = 1;
            }
        }
    }

    /**
     * Posts to the UI thread because timer ticks arrive on a background thread.
     */
    private void SetProgressBarMessage(String strMSG) {
        final String strMessage = strMSG;

        runOnUiThread(() -> m_progressBar.setMessage(strMessage));
    }

    // 사이드 메뉴 관련 버튼 Handler 함수
    public void selectCloseButton(View v) {
        // Same toggle as the menu buttons, so the side menu's close control hides the menu it
        // belongs to.
        root.ShowSiteMenu();
    }

    public void selectSettingsButton(View v) {
        // Settings opens on top of this activity without finishing it, so returning goes through
        // onResume and reloads the list.
        Intent intent = new Intent(this, SiteMenuSettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void selectSideMenuButton(View v) {
        // The tapped view's tag string names the side-menu destination. A view without a tag
        // throws NullPointerException here.
        m_job.selectSideMenu(root, v.getTag().toString(), this, false, m_DBManager);
    }
}
