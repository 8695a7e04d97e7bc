/*
 * Scans a QR code through the camera with a Play services barcode detector. It normalizes the code
 * into underscore-separated fields and offers to download the matching PDF report. Detection runs
 * off the UI thread and hands each outcome to QRScanHandler as a message: 0 for a new report, 1
 * for one already stored, 2 for an invalid code. DownLoadQRReport resolves a per-company URL
 * template, either from the server through WCFCallback (and WCFCallback2 for mapping codes) or
 * from the local database, then fills its placeholders. DownloadReportAsyncTask then saves the
 * file, records it, logs the outcome and returns the path to the caller. The strQRCode field is
 * the shared scan guard: while it is non-empty, new detections are ignored, and setting it back to
 * "" resumes scanning.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.CustomTypefaceSpan;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;

public class QRCodeScanActivity extends Activity
{
    /**
     * Path templates for String.format; each %s takes the company code, and the results are
     * appended to the service base URL.
     */
    private final String SERVICE_NAME           = "api/reports/qr-code/company/%s/url";
    private final String SERVICE_NAME2          = "api/reports/qr-code/company/%s/mappings";
    /**
     * Log query template with seven placeholders filled in order; the last, isValid, receives "1"
     * for a saved report and "0" for a failure.
     */
    private final String SERVICE_NAME3          = "SetLogQRcodeScan?companyCode=%s&testDate=%s&hospitalName=%s&typeCode=%s&uniqueKey=%s&urlParams=%s&isValid=%s";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * it covers camera and storage permissions.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 3;

    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened while the activity is constructed; it only supplies the name of the active hospital
     * database, which onCreate opens into dbManager.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    /**
     * Per-hospital database used for duplicate checks, cached report URLs and report records; both
     * server callbacks call close on it in their finally blocks.
     */
    private DBManager dbManager;

    /**
     * Repeating timer that animates the progress message; a new one is made for each download by
     * ReScheduleTimer.
     */
    private Timer mDownloadTimer = null;
    /**
     * Dot-count state for MyTimerTask. ReScheduleTimer sets it to 0, so the ticks show three dots,
     * then one, two, three, and so on.
     */
    private int		m_nCountDownNumber = 1;

    private RelativeLayout m_layoutScanView;

    private SurfaceView mcameraView;
    private CameraSource cameraSource;
    /**
     * Text of the code being handled; non-empty blocks further detections until one of the cancel
     * paths clears it.
     */
    private String strQRCode = "";

    /**
     * Created anew in DownLoadQRReport for each download; the timer, the download task and
     * cancelDownloadProgress all write to it.
     */
    private ProgressDialog	m_progressBar;

    private WebView m_wvPDFView;

    /**
     * Taken from the launching intent and stored with every inserted or updated report record; it
     * is null if the extra is absent.
     */
    private String  m_strHWResultId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        // The database name comes from the common database, so scans are checked and saved against
        // whichever hospital is active.
        this.dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        ViewGroup layoutContainer = this.findViewById(R.id.activity_qrcode);
        jobManager.SetFont(layoutContainer);

        this.m_layoutScanView = this.findViewById(R.id.layout_qrcode_scan);

        this.m_wvPDFView = this.findViewById(R.id.wv_pdfview);

        this.mcameraView = this.findViewById(R.id.CameraView);
        // The web view stays hidden until a message with code 5 swaps it in for the scan layout.
        this.m_wvPDFView.setVisibility(View.INVISIBLE);

        // Barcode Detector and Camera 생성
        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        // Returning here skips creating the camera source, the close listeners and the surface
        // callback; cameraSource then stays null, which onRequestPermissionsResult checks.
        if (!barcodeDetector.isOperational())
            return;

        Intent intent = this.getIntent();
        this.m_strHWResultId = intent.getStringExtra("HWResultId");

        // Requests a 1600 by 1024 preview with autofocus; the camera feeds frames to
        // barcodeDetector once started.
        this.cameraSource = new CameraSource.Builder(this, barcodeDetector).setAutoFocusEnabled(true).setRequestedPreviewSize(1600, 1024).build();

        // Both close buttons behave like onBackPressed: cancel result, finish, slide out to the
        // top.
        this.findViewById(R.id.btn_close).setOnClickListener((final View v) ->
        {
            setResult(RESULT_CANCELED, new Intent());

            finish();

            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
        });

        this.findViewById(R.id.v_btn_close).setOnClickListener((final View v) ->
        {
            setResult(RESULT_CANCELED, new Intent());

            finish();

            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
        });

        // The camera can only start once the surface exists, so starting is done in surfaceCreated
        // rather than in onCreate.
        this.mcameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder)
            {
                try
                {
                    // Each string is cleared to "" when its permission is already granted, so a
                    // non-empty string marks a permission still to request.
                    String permissionRequest1 = "android.permission.CAMERA";
                    String permissionRequest2 = "android.permission.WRITE_EXTERNAL_STORAGE";

                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        permissionRequest1 = "";

                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        permissionRequest2 = "";

                    // The camera starts as soon as camera permission is held, even if storage
                    // permission is still being requested.
                    if (permissionRequest1.equals(""))
                        cameraSource.start(mcameraView.getHolder());

                    // Requests only what is missing. For example, camera granted and storage
                    // denied gives {WRITE_EXTERNAL_STORAGE}; both denied gives both. The camera
                    // then starts in onRequestPermissionsResult.
                    if (!permissionRequest1.equals("") || !permissionRequest2.equals(""))
                        ActivityCompat.requestPermissions(QRCodeScanActivity.this, permissionRequest1.equals("") ? new String[]{permissionRequest2} : permissionRequest2.equals("") ? new String[]{permissionRequest1} : new String[]{permissionRequest1, permissionRequest2}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);

                    return;
                }
                catch (IOException ie)
                {
                    Log.e("CameraException", ie.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
            {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder)
            {
                // Stops the camera whenever the preview surface goes away, for example when the
                // activity leaves the screen.
                cameraSource.stop();
            }
        });

        // receiveDetections is not called on the UI thread, so every result is passed on through
        // qrScanHandler instead of touching views here.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() != 0)
                {
                    // A non-empty strQRCode means an earlier code is still being handled (dialog
                    // open or download running), so this frame is dropped.
                    if (!strQRCode.equals(""))
                        return;

                    // Stop QR Scan
                    setCameraSource(false);

                    // Only the first detected barcode in the frame is used.
                    strQRCode = barcodes.valueAt(0).displayValue;

                    // QR Code Empty
                    if (strQRCode.equals(""))
                        return;

                    if (!strQRCode.contains("http://www.reports-service.example/QRcode.html?param="))
                    {
                        try
                        {
                            if (strQRCode.contains("?"))
                            {
                                String parseString = strQRCode.split("\\?")[1];

                                String decompressValue = decompress(parseString);
                                String [] decompressParameters = decompressValue.split("\u0013");
                                strQRCode = decompressParameters[decompressParameters.length - 1];
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();

                            // Any failure while unpacking shows the invalid-code dialog; strQRCode
                            // keeps its value until that dialog's OK clears it.
                            QRCodeScanActivity.this.qrScanHandler.sendEmptyMessage(2);

                            return;
                        }
                    }

                    // A one-second vibration confirms that a code was accepted for processing.
                    Vibrator vibrator = Objects.requireNonNull((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
                    vibrator.vibrate(1000);

                    // Removes the link prefix so only the parameter value is left, for example
                    // prefix + "A_B" becomes "A_B".
                    QRCodeScanActivity.this.strQRCode = QRCodeScanActivity.this.strQRCode.replace("http://www.reports-service.example/QRcode.html?param=", "");

                    if (QRCodeScanActivity.this.strQRCode.length() > 0)
                    {
                        // A code whose first field is empty (leading '_') or that is exactly " _"
                        // is rejected as invalid.
                        if (QRCodeScanActivity.this.strQRCode.indexOf("_") == 0 || QRCodeScanActivity.this.strQRCode.equals(" _"))
                        {
                            QRCodeScanActivity.this.qrScanHandler.sendEmptyMessage(2);
                            return;
                        }

                        // Empty fields become a single space so split keeps their positions. The
                        // loop is needed because replace does not overlap: "A___B" becomes "A_
                        // __B" on the first pass and "A_ _ _B" on the second.
                        while (QRCodeScanActivity.this.strQRCode.contains("__"))
                            QRCodeScanActivity.this.strQRCode = QRCodeScanActivity.this.strQRCode.replace("__", "_ _");

                        // String.split drops trailing empty strings, so a trailing '_' gets a
                        // space after it: "A_B_" becomes "A_B_ " and yields three fields.
                        if (QRCodeScanActivity.this.strQRCode.lastIndexOf("_") == (QRCodeScanActivity.this.strQRCode.length() - 1))
                            QRCodeScanActivity.this.strQRCode = QRCodeScanActivity.this.strQRCode.substring(0, QRCodeScanActivity.this.strQRCode.lastIndexOf("_")) + "_ ";
                    }

                    // Field layout: 0 company code, 1 test date, 2 hospital, 3 test code, 4 unique
                    // key, 5 onward the report parameters.
                    String [] infos = QRCodeScanActivity.this.strQRCode.split("_");

                    // Fewer than six fields means there is no report parameter, so the code is
                    // invalid.
                    if (infos.length >= 6)
                    {
                        StringBuilder parameters = new StringBuilder();
                        // Rejoins fields 5 onward with '_', so "C_D_H_T_K_P1_P2" gives the report
                        // key "P1_P2".
                        for (int i = 5; infos.length > i; ++i)
                        {
                            parameters.append(infos[i]);

                            if (i + 1 < infos.length)
                                parameters.append("_");
                        }

                        // Looks up the report key locally; any existing row sends message 1
                        // (overwrite prompt), otherwise message 0 (new download).
                        Cursor qrReport = QRCodeScanActivity.this.dbManager.GetInfoQRCodeReport(parameters.toString());
                        qrReport.moveToFirst();

                        int duplicatedQRReport = 0;
                        if (qrReport.getCount() > 0)
                            duplicatedQRReport = 1;

                        qrReport.close();

                        QRCodeScanActivity.this.qrScanHandler.sendEmptyMessage(duplicatedQRReport);
                    }
                    else
                    {
                        QRCodeScanActivity.this.qrScanHandler.sendEmptyMessage(2);
                    }
                }
            }

        });
    }

    /**
     * Built during activity construction on the main thread, so its messages are handled on the UI
     * thread.
     */
    private final QRScanHandler qrScanHandler = new QRScanHandler(this);

    /**
     * Static with a weak reference so that queued messages do not keep a finished activity alive;
     * messages are dropped once the activity has been collected.
     */
    private static class QRScanHandler extends Handler
    {
        private final WeakReference<QRCodeScanActivity> weakReference;

        QRScanHandler(QRCodeScanActivity ref)
        {
            this.weakReference = new WeakReference<>(ref);
        }

        @Override
        public void handleMessage(Message message)
        {
            QRCodeScanActivity ref = this.weakReference.get();
            if (ref != null)
                ref.handlerMessage(message);
        }
    }

    /*
     * 서버로 부터 데이터 받아오는 Task
     */
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted
    {
        /**
         * Scan fields from DownLoadQRReport, carried through to the download task, the database
         * record and the log call.
         */
        private final String m_strCompanyCode;
        private final String m_strTestDate;
        private final String m_strRequestHospital;
        private final String m_strTestCode;
        private final String m_strUniqueKey;
        private final String m_strParameters;

        /**
         * True when an existing report is being overwritten; at the end of the flow it chooses
         * updateInfoQRReport over insertInfoQRReport.
         */
        private final boolean m_bIsReDownload;

        WCFCallback(String strCompanyCode, String strTestDate, String strRequestHospital, String strTestCode, String strUniqueKey, String strParameters, boolean bIsReDownload) {
            m_strCompanyCode = strCompanyCode;
            m_strTestDate = strTestDate;
            m_strRequestHospital = strRequestHospital;
            m_strTestCode = strTestCode;
            m_strUniqueKey = strUniqueKey;
            m_strParameters = strParameters;

            m_bIsReDownload = bIsReDownload;
        }

        @Override
        public void onWCFTaskCompleted(String strResult)
        {
            // Undoes string-escaping so the body parses as JSON: `"[` becomes `[`, `]"` becomes
            // `]`, and every backslash is removed, so {\"reportUrl\":\"u\"} becomes
            // {"reportUrl":"u"}.
            strResult = strResult.replace("\"[", "[").replace("\"]", "]").replace("\\", "");

            try
            {
                JSONObject resultReport = new JSONObject(strResult);
                String reportURL = resultReport.getString("reportUrl");

                // The URL is stored for the company before it is checked, so an empty value is
                // stored too.
                QRCodeScanActivity.this.dbManager.insertInfoReportURL(this.m_strCompanyCode, reportURL);

                // An empty template ends the flow; cancelDownloadProgress stops the timer, closes
                // the dialog and resumes scanning.
                if (reportURL.equals(""))
                {
                    cancelDownloadProgress();
                    return;
                }

                // Each %s is replaced in order by one parameter, so ".../%s/%s" with "123_AB"
                // gives ".../123/AB". Extra parameters are ignored and extra placeholders stay as
                // %s.
                String [] strParameters = this.m_strParameters.split("_");
                for (String strParameter : strParameters)
                    reportURL = reportURL.replaceFirst("%s", strParameter);

                // Path relative to the default folder; DownloadReportAsyncTask prefixes it and
                // checks that it stays inside the Report folder.
                final String downLoadPath = "/Report/" + "QRREPORT_" + this.m_strRequestHospital + "_" + this.m_strTestDate + "_" + this.m_strParameters + ".pdf";

                // When the mapping check is true, WCFCallback2 first fetches and stores the
                // company's mapping codes and then starts the same download; otherwise the
                // download starts at once.
                if (QRCodeScanActivity.this.dbManager.checkLibraryReportMappingCode(this.m_strCompanyCode))
                {
                    String serviceURL = "https://ws.reports-service.example/service/" + String.format(SERVICE_NAME2, this.m_strCompanyCode);

                    WCFAsyncTask.OnWCFTaskCompleted callback2 = new WCFCallback2(this.m_strCompanyCode, this.m_strTestDate, this.m_strRequestHospital, this.m_strTestCode, this.m_strUniqueKey, this.m_strParameters, downLoadPath, reportURL, this.m_bIsReDownload);
                    new WCFAsyncTask(callback2).execute(serviceURL, "<SERVICE_USER>", "<SERVICE_PASSWORD>");
                }
                else
                {
                    new DownloadReportAsyncTask(this.m_strCompanyCode, this.m_strTestDate, this.m_strRequestHospital, this.m_strTestCode, this.m_strUniqueKey, this.m_strParameters, downLoadPath, reportURL, this.m_bIsReDownload).execute(reportURL);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();

                cancelDownloadProgress();
            }
            finally
            {
                // Runs after every outcome, including the branches that started further
                // asynchronous work.
                QRCodeScanActivity.this.dbManager.close();
            }
        }
    }

    /*
     * 서버로 부터 데이터 받아오는 Task
     */
    protected class WCFCallback2 implements WCFAsyncTask.OnWCFTaskCompleted
    {
        private final String m_strCompanyCode;
        private final String m_strTestDate;
        private final String m_strRequestHospital;
        private final String m_strTestCode;
        private final String m_strUniqueKey;
        private final String m_strReportKey;
        private final String m_strDownloadPath;
        private final String m_strDownloadURL;

        private final boolean m_bIsReDownload;

        WCFCallback2(String strCompanyCode, String strTestDate, String strRequestHospital, String strTestCode, String strUniqueKey, String strReportKey, String strDownloadPath, String strDownloadURL, boolean bIsReDownload) {
            m_strCompanyCode = strCompanyCode;
            m_strTestDate = strTestDate;
            m_strRequestHospital = strRequestHospital;
            m_strTestCode = strTestCode;
            m_strUniqueKey = strUniqueKey;
            m_strReportKey = strReportKey;
            m_strDownloadPath = strDownloadPath;
            m_strDownloadURL = strDownloadURL;

            m_bIsReDownload = bIsReDownload;
        }

        @Override
        public void onWCFTaskCompleted(String strResult)
        {
            // Same unescaping as in WCFCallback, here expecting a JSON array of mapping records.
            strResult = strResult.replace("\"[", "[").replace("\"]", "]").replace("\\", "");

            try
            {
                JSONArray libraryReportCodeResults = new JSONArray(strResult);

                if (libraryReportCodeResults.length() > 0)
                {
                    // Each element becomes one mapping row for this company; an array with no
                    // elements inserts nothing and the download still starts.
                    for (int index = 0; index < libraryReportCodeResults.length(); ++index)
                    {
                        JSONObject libraryReportCode = libraryReportCodeResults.getJSONObject(index);
                        int libraryReportMappingCodeId = libraryReportCode.getInt("libraryReportMappingCodeId");
                        int libraryReportCodeId = libraryReportCode.getInt("libraryReportCategoryId");
                        String mappingSimpleCode = libraryReportCode.getString("reportName");
                        String mappingDetailCode = libraryReportCode.getString("reportTypeCode");
                        int itemSequence = libraryReportCode.getInt("itemSequence");

                        QRCodeScanActivity.this.dbManager.insertLibraryReportMappingCode(libraryReportMappingCodeId, this.m_strCompanyCode, libraryReportCodeId, mappingSimpleCode, mappingDetailCode, itemSequence);
                    }
                }

                // The download starts after every mapping row has been inserted.
                new DownloadReportAsyncTask(this.m_strCompanyCode, this.m_strTestDate, this.m_strRequestHospital, this.m_strTestCode, this.m_strUniqueKey, this.m_strReportKey, this.m_strDownloadPath, this.m_strDownloadURL, this.m_bIsReDownload).execute(this.m_strDownloadURL);

            }
            catch (JSONException e)
            {
                e.printStackTrace();

                // On a parse failure the scan is logged as invalid ("0"). Spaces in the hospital
                // name become '_' before encoding, and this log sends the unique key read from the
                // QR code.
                String serverURL = "http://wcf.reports-service.example/DataServices.svc/" + String.format(SERVICE_NAME3, DataUtil.encodeQuery(this.m_strCompanyCode), DataUtil.encodeQuery(this.m_strTestDate), DataUtil.encodeQuery(this.m_strRequestHospital.replace(" ", "_")), DataUtil.encodeQuery(this.m_strTestCode), DataUtil.encodeQuery(this.m_strUniqueKey), DataUtil.encodeQuery(this.m_strReportKey), "0");

                // No callback is passed, so this request's response is not handled here.
                WCFAsyncTask.OnWCFTaskCompleted callback = null;
                new WCFAsyncTask(callback).execute(serverURL, "<SERVICE_USER>", "<SERVICE_PASSWORD>");

                // Stops the animation and resumes scanning after the failure is logged.
                cancelDownloadProgress();
            }
            finally
            {
                QRCodeScanActivity.this.dbManager.close();
            }
        }
    }

    /**
     * Only true has an effect: clearing strQRCode lets the next detection through. False leaves
     * state unchanged.
     */
    private void setCameraSource(boolean bStartCamera)
    {
        if (bStartCamera)
            this.strQRCode = "";
    }

    /**
     * Requires m_progressBar to have been created by DownLoadQRReport. It stops the timer if one
     * exists, closes the dialog and resumes scanning.
     */
    private void cancelDownloadProgress()
    {
        if (this.mDownloadTimer != null)
            this.mDownloadTimer.cancel();
        this.m_progressBar.dismiss();
        setCameraSource(true);
    }

    /**
     * Runs on the timer's own thread; SetProgressBarMessage moves the actual dialog update onto
     * the UI thread.
     */
    private class MyTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // One, two or three dots are added between the two message strings; any value other
            // than 1 or 2 shows three dots and resets the count to 1.
            if (QRCodeScanActivity.this.m_nCountDownNumber == 1)
            {
                SetProgressBarMessage(QRCodeScanActivity.this.getString(R.string.dialog_qr_report_downloading) + "." + QRCodeScanActivity.this.getString(R.string.dialog_report_downloading_time_comment));
                ++QRCodeScanActivity.this.m_nCountDownNumber;
            }
            else if (QRCodeScanActivity.this.m_nCountDownNumber == 2)
            {
                SetProgressBarMessage(QRCodeScanActivity.this.getString(R.string.dialog_qr_report_downloading) + ".." + QRCodeScanActivity.this.getString(R.string.dialog_report_downloading_time_comment));
                ++QRCodeScanActivity.this.m_nCountDownNumber;
            }
            else
            {
                SetProgressBarMessage(QRCodeScanActivity.this.getString(R.string.dialog_qr_report_downloading) + "..." + QRCodeScanActivity.this.getString(R.string.dialog_report_downloading_time_comment));
                QRCodeScanActivity.this.m_nCountDownNumber = 1;
            }
        }
    }

    private void ReScheduleTimer()
    {
        // Starting from 0 makes the first tick fall into the three-dot branch.
        this.m_nCountDownNumber = 0;

        // A cancelled java.util.Timer cannot take new tasks, so each download builds a new one. It
        // is a daemon so it does not keep the process alive, and it ticks every 1000 ms after a
        // 1000 ms delay.
        this.mDownloadTimer = new Timer("DownloadMsgTimer", true);
        TimerTask mTask = new MyTimerTask();
        this.mDownloadTimer.schedule(mTask, 1000, 1000);
    }

    /**
     * ProgressDialog must be changed on the UI thread. The same font and color styling as the
     * initial message is rebuilt on each call.
     */
    private void SetProgressBarMessage(final String strMessage)
    {
        runOnUiThread(() -> {
            SpannableString spannedText = new SpannableString(strMessage);

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
            spannedText.setSpan(new CustomTypefaceSpan("", typeface), 0, spannedText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannedText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_main_text)), 0, spannedText.length(), 0);

            m_progressBar.setMessage(spannedText);
        });
    }

    /**
     * Confirmation shown for a code that is already stored. OK downloads again with bIsUpdate true
     * so the record is updated; Cancel clears strQRCode and resumes scanning.
     */
    private void ReDownLoadQRReport()
    {
        final Dialog dialog = new Dialog(QRCodeScanActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
        dialog.setCanceledOnTouchOutside(false);

        ViewGroup layoutContainer = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
        jobManager.SetFont(layoutContainer);

        final TextView tvDialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
        tvDialogMsg.setText(getString(R.string.dialog_qr_report_scan_result_duplicate_overwrite));

        final Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener((final View v) -> {
            DownLoadQRReport(QRCodeScanActivity.this.strQRCode, true);

            dialog.dismiss();
        });

        final Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener((final View v) -> {
            setCameraSource(true);
            QRCodeScanActivity.this.strQRCode = "";

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Reads the normalized code: fields 0 to 4 are company, date, hospital, test code and unique
     * key, and fields 5 onward are rejoined as the report key. Company code and unique key are
     * upper-cased.
     */
    private void DownLoadQRReport(String reportInfo, boolean bIsUpdate)
    {
        StringBuilder parameters = new StringBuilder();

        String [] infos = reportInfo.split("_");
        if (infos.length > 1)
        {
            String companyCode = infos[0].toUpperCase();
            String testDate = infos[1];
            String hospitalName = infos[2];
            try
            {
                // The hospital field is URL-decoded, so "A%20B" or "A+B" becomes "A B"; if
                // decoding throws, the raw field is kept.
                hospitalName = URLDecoder.decode(hospitalName, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            // A single space marks a test code that was empty in the scanned text; it is stored as
            // "etc".
            if (infos[3].equals(" "))
                infos[3] = "etc";

            String testCode = infos[3];
            String uniqueKey = infos[4].toUpperCase();

            for (int i = 5; infos.length > i; ++i)
            {
                parameters.append(infos[i]);

                if (i + 1 < infos.length)
                    parameters.append("_");
            }

            SpannableString spannedText = new SpannableString(getString(R.string.dialog_qr_report_downloading) + getString(R.string.dialog_report_downloading_time_comment));
            Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/nanumbarungothic.ttf");
            spannedText.setSpan(new CustomTypefaceSpan("", typeface), 0, spannedText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannedText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_main_text)), 0, spannedText.length(), 0);

            this.m_progressBar = new ProgressDialog(this, 5);
            this.m_progressBar.setCancelable(false);
            this.m_progressBar.setMessage(spannedText);
            this.m_progressBar.setCanceledOnTouchOutside(false);
            this.m_progressBar.setProgress(0);
            // A maximum of 100 matches the percentage that DownloadReportAsyncTask publishes.
            this.m_progressBar.setMax(100);
            this.m_progressBar.show();

            // The timer starts after the dialog exists, because its ticks write into
            // m_progressBar.
            ReScheduleTimer();

            // If checkQRReportURL is true, the URL template is fetched from the server in
            // WCFCallback; otherwise the cached template in the local table is used.
            if (this.dbManager.checkQRReportURL(companyCode))
            {
                String serviceURL = "https://ws.reports-service.example/service/" + String.format(SERVICE_NAME, companyCode);

                WCFAsyncTask.OnWCFTaskCompleted callback = new WCFCallback(companyCode, testDate, hospitalName, testCode, uniqueKey, parameters.toString(), bIsUpdate);
                new WCFAsyncTask(callback).execute(serviceURL, "<SERVICE_USER>", "<SERVICE_PASSWORD>");
            }
            else
            {
                Cursor qrCodeReportURL = this.dbManager.getInfoReportURL(companyCode);
                qrCodeReportURL.moveToFirst();

                int qrCodeReportURLCount = qrCodeReportURL.getCount();
                if (qrCodeReportURLCount > 0)
                {
                    // Resolving the index from column 1's own name returns 1, so the template is
                    // read from the second column of the first row.
                    int columnIndex = qrCodeReportURL.getColumnIndex(qrCodeReportURL.getColumnName(1));

                    String reportURL = qrCodeReportURL.getString(columnIndex);
                    qrCodeReportURL.close();

                    // A null or empty cached template ends the flow the same way as an empty
                    // server result.
                    if (reportURL == null || reportURL.equals(""))
                    {
                        cancelDownloadProgress();
                        return;
                    }

                    String [] strParameters = parameters.toString().split("_");
                    for (String strParameter : strParameters)
                        reportURL = reportURL.replaceFirst("%s", strParameter);

                    // Built the same way as in WCFCallback, so both paths name the file
                    // identically for the same code.
                    String downLoadPath = "/Report/" + "QRREPORT_" + hospitalName + "_" + testDate + "_" + parameters + ".pdf";

                    new DownloadReportAsyncTask(companyCode, testDate, hospitalName, testCode, uniqueKey, parameters.toString(), downLoadPath, reportURL, bIsUpdate).execute(reportURL);
                }
                else
                {
                    // With no cached row the dialog is dismissed and nothing is downloaded.
                    qrCodeReportURL.close();
                    m_progressBar.dismiss();
                }
            }
        }
    }

    /**
     * Downloads the filled report URL into the default folder plus m_strDownloadPath while
     * publishing percentage progress. Back on the UI thread it inserts or updates the report
     * record, logs the outcome and offers to return the file path. The nine constructor values are
     * carried unchanged into the database record and the log query.
     */
    class DownloadReportAsyncTask extends AsyncTask<String, String, String>
    {
        /**
         * Set to true only after the whole body has been written and flushed; onPostExecute uses
         * it to choose between the success and failure paths.
         */
        private       boolean m_bSuccessDownload = false;
        private final String m_strCompanyCode;
        private final String m_strTestDate;
        private final String m_strRequestHospital;
        private final String m_strTestCode;
        private final String m_strUniqueKey;
        private final String m_strReportKey;

        private final String m_strDownloadPath;
        private final String m_strDownloadURL;

        private final boolean m_bIsReDownload;

        DownloadReportAsyncTask(String strCompanyCode, String strTestDate, String strRequestHospital, String strTestCode, String strUniqueKey, String strReportKey, String strDownloadPath, String strDownloadURL, boolean bIsReDownload)
        {
            this.m_strCompanyCode = strCompanyCode;
            this.m_strTestDate = strTestDate;
            this.m_strRequestHospital = strRequestHospital;
            this.m_strTestCode = strTestCode;
            this.m_strUniqueKey = strUniqueKey;
            this.m_strReportKey = strReportKey;

            this.m_strDownloadPath = strDownloadPath;
            this.m_strDownloadURL = strDownloadURL;

            this.m_bIsReDownload = bIsReDownload;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            int count;

            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection httpConn = null;

            try
            {
                // Non-HTTP URLs are rejected before any request. Redirects are followed, and the
                // body is opened only for a 200 response.
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                if (!(connection instanceof HttpURLConnection))
                    throw new IOException("Not an HTTP connection");

                httpConn = (HttpURLConnection) connection;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                httpConn.connect();

                int fileLength = httpConn.getContentLength();

                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    // For any other status, input stays null, requireNonNull in the read loop
                    // throws, and the catch marks the download as failed.
                    input = httpConn.getInputStream();
                }

                // Once the server has answered, the dot animation stops and the message switches
                // to the saving text on the UI thread.
                QRCodeScanActivity.this.mDownloadTimer.cancel();

                runOnUiThread(() -> {
                    SpannableString spannedText = new SpannableString(QRCodeScanActivity.this.getString(R.string.dialog_qr_report_save_to_local));
                    Typeface typeface = Typeface.createFromAsset(QRCodeScanActivity.this.getAssets(), "fonts/nanumbarungothic.ttf");
                    spannedText.setSpan(new CustomTypefaceSpan("", typeface), 0, spannedText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    spannedText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(QRCodeScanActivity.this, R.color.gray_main_text)), 0, spannedText.length(), 0);

                    QRCodeScanActivity.this.m_progressBar.setMessage(spannedText);
                });

                File reportFolder = new File(SystemUtil.getDefaultFolderPath() + "/Report");
                File reportFile = new File(SystemUtil.getDefaultFolderPath() + this.m_strDownloadPath);
                // The canonical path must stay under the Report folder; a download path whose ".."
                // segments resolve above it ends the task as a failure before any file is opened.
                if (!isInsideFolder(reportFolder, reportFile))
                    throw new IOException("Invalid report path");

                output = new FileOutputStream(reportFile);

                // Reads in 1 KB chunks. The percentage is total*100/fileLength computed as a long,
                // so 51200 bytes of 204800 gives 25.
                byte[] data = new byte[1024];
                long total = 0;
                while ((count = Objects.requireNonNull(input).read(data)) != -1)
                {
                    total += count;
                    // 진행률 갱신
                    publishProgress("" + (int) ((total * 100) / fileLength));

                    output.write(data, 0, count);
                }

                // 파일 쓰기를 종료합니다.
                output.flush();

                this.m_bSuccessDownload = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();

                this.m_bSuccessDownload = false;
            }
            finally
            {
                // Streams and the connection are released in every case; close errors are ignored
                // so they cannot hide the result already recorded.
                try { if (output != null) output.close(); } catch (IOException ignored) { }
                try { if (input != null) input.close(); } catch (IOException ignored) { }
                if (httpConn != null)
                    httpConn.disconnect();
            }

            // The return value is not used; the outcome travels in m_bSuccessDownload.
            return "";
        }

        /**
         * Runs on the UI thread; values[0] is the integer percentage string published by
         * doInBackground.
         */
        @Override
        protected void onProgressUpdate(String... values)
        {
            QRCodeScanActivity.this.m_progressBar.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Runs on the UI thread. It closes the dialog and timer, saves the record (update when
         * re-downloading, insert otherwise), then shows a dialog or a toast. Both outcomes are
         * logged to the server with isValid "1" or "0".
         */
        @Override
        protected void onPostExecute(String s)
        {
            QRCodeScanActivity.this.m_progressBar.dismiss();
            QRCodeScanActivity.this.mDownloadTimer.cancel();

            String log_serverURL;

            String successYn;
            if (this.m_bSuccessDownload)
            {
                if (!this.m_bIsReDownload)
                {
                    QRCodeScanActivity.this.dbManager.insertInfoQRReport(this.m_strCompanyCode, this.m_strTestDate, this.m_strRequestHospital, this.m_strTestCode, this.m_strUniqueKey, this.m_strReportKey, this.m_strDownloadURL, this.m_strDownloadPath, QRCodeScanActivity.this.m_strHWResultId);
                }
                else
                {
                    QRCodeScanActivity.this.dbManager.updateInfoQRReport(this.m_strCompanyCode, this.m_strTestDate, this.m_strRequestHospital, this.m_strTestCode, this.m_strUniqueKey, this.m_strReportKey, this.m_strDownloadURL, this.m_strDownloadPath, QRCodeScanActivity.this.m_strHWResultId);
                }

                successYn = "1";

                final Dialog dialog = new Dialog(QRCodeScanActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup layoutContainer = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
                QRCodeScanActivity.this.jobManager.SetFont(layoutContainer);

                final TextView tvDialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
                tvDialogMsg.setText(QRCodeScanActivity.this.getString(R.string.dialog_report_download_completed));

                final Button btnOk = dialog.findViewById(R.id.btn_ok);
                // OK returns the relative path under "reportPath" with RESULT_OK and closes the
                // scanner; Cancel keeps the saved file and resumes scanning.
                btnOk.setOnClickListener((final View v) -> {
                    Intent data = new Intent();
                    data.putExtra("reportPath", m_strDownloadPath);

                    QRCodeScanActivity.this.setResult(Activity.RESULT_OK, data);
                    QRCodeScanActivity.this.finish();

                    QRCodeScanActivity.this.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);

                    dialog.dismiss();
                });

                final Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener((final View v) -> {
                    setCameraSource(true);

                    QRCodeScanActivity.this.strQRCode = "";

                    dialog.dismiss();
                });

                dialog.show();

                // This log sends the key from jobManager.GetUniqueKey for the current database
                // instead of the scanned key, and that key is not passed through encodeQuery.
                log_serverURL = "http://wcf.reports-service.example/DataServices.svc/" + String.format(SERVICE_NAME3, DataUtil.encodeQuery(m_strCompanyCode), DataUtil.encodeQuery(m_strTestDate), DataUtil.encodeQuery(m_strRequestHospital.replace(" ", "_")), DataUtil.encodeQuery(m_strTestCode), QRCodeScanActivity.this.jobManager.GetUniqueKey(QRCodeScanActivity.this.dbManager), DataUtil.encodeQuery(m_strReportKey), successYn);
            }
            else
            {
                successYn = "0";

                // After a failure scanning resumes at once, and no record is written.
                QRCodeScanActivity.this.setCameraSource(true);

                QRCodeScanActivity.this.strQRCode = "";

                Toast.makeText(QRCodeScanActivity.this, QRCodeScanActivity.this.getString(R.string.toast_report_failed_to_download), Toast.LENGTH_SHORT).show();

                log_serverURL = "http://wcf.reports-service.example/DataServices.svc/" + String.format(SERVICE_NAME3, DataUtil.encodeQuery(m_strCompanyCode), DataUtil.encodeQuery(m_strTestDate), DataUtil.encodeQuery(m_strRequestHospital.replace(" ", "_")), DataUtil.encodeQuery(m_strTestCode), QRCodeScanActivity.this.jobManager.GetUniqueKey(QRCodeScanActivity.this.dbManager), DataUtil.encodeQuery(m_strReportKey), successYn);
            }

            WCFAsyncTask.OnWCFTaskCompleted log_callback = null;
            new WCFAsyncTask(log_callback).execute(log_serverURL, "<SERVICE_USER>", "<SERVICE_PASSWORD>");
        }
    }

    /**
     * Same cancel-and-slide-out sequence as the two close buttons.
     */
    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED, new Intent());

        finish();

        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

    /**
     * Places two horizontal and two vertical guide lines that split the scan area into thirds; it
     * runs on every focus change, once the views have been measured.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        RelativeLayout QRCode_Scan_Layout = this.findViewById(R.id.layout_qrcode_scan);

        TextView textView = this.findViewById(R.id.textView);
        TextView textView2 = this.findViewById(R.id.textView2);

        int nAllowedTextHeight = textView.getHeight();
        // The band between the two text views is split into thirds. For example, height 200 and
        // textView2 top 800 give a band of 600, so the top margins are 400 and 600.
        int nDisallowedTextHeight = textView2.getTop() - nAllowedTextHeight;
        int nAllowedTextWidth = QRCode_Scan_Layout.getWidth();

        LinearLayout Top_1 = this.findViewById(R.id.lv_upper1);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.findViewById(R.id.lv_upper1).getLayoutParams();
        this.setMargin(Top_1, params, 0, nAllowedTextHeight + nDisallowedTextHeight / 3, 0, 0);

        LinearLayout Top_2 = this.findViewById(R.id.lv_upper2);
        params = (ViewGroup.MarginLayoutParams) this.findViewById(R.id.lv_upper2).getLayoutParams();
        this.setMargin(Top_2, params, 0, nAllowedTextHeight + nDisallowedTextHeight / 3 * 2, 0, 0);

        LinearLayout Left_1 = this.findViewById(R.id.lv_width1);
        params = (ViewGroup.MarginLayoutParams) this.findViewById(R.id.lv_width1).getLayoutParams();
        // Integer division: a width of 1080 gives left margins of 360 and 720.
        this.setMargin(Left_1, params, nAllowedTextWidth / 3, 0, 0, 0);

        LinearLayout Left_2 = this.findViewById(R.id.lv_width2);
        params = (ViewGroup.MarginLayoutParams) this.findViewById(R.id.lv_width2).getLayoutParams();
        this.setMargin(Left_2, params, nAllowedTextWidth / 3 * 2, 0, 0, 0);
    }

    /**
     * Compares canonical paths with a trailing separator, so "/x/Report2/f" is not inside
     * "/x/Report" and the folder itself does not count as inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath + File.separator);
    }

    /**
     * Setting the params again makes the view lay itself out with the new margins.
     */
    private void setMargin(LinearLayout view, ViewGroup.MarginLayoutParams params, int left, int top, int right, int bottom)
    {
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The camera restarts only for this request code, when the source was built and camera
        // permission is now held; a storage-only grant starts nothing.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS && this.cameraSource != null
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                this.cameraSource.start(this.mcameraView.getHolder());
            }
            catch (IOException ie)
            {
                Log.e("CameraException", ie.getMessage());
            }
        }
    }


    /**
     * Runs on the UI thread. Codes 0 and 1 show the download prompt, 2 shows the invalid-code
     * dialog and 5 opens a report URL in the web view.
     */
    private void handlerMessage(final Message msg)
    {
        switch (msg.what)
        {
            case 0:
            case 1:
                // Copied into a final local so the OK lambda can choose between a new download and
                // the overwrite prompt.
                final int scanResult = msg.what;

                final String [] infos = this.strQRCode.split("_");
                String hospitalName = "";

                String downloadDate = "";
                if (infos.length > 1)
                {
                    // A date field that is a single space is replaced by today's date, both in the
                    // array and in strQRCode. For "C_ _H", start is 1, and "C_" + date + "_H" is
                    // rebuilt.
                    if (infos[1].equals(" "))
                    {
                        infos[1] = DataUtil.getToDay();

                        int start = this.strQRCode.indexOf("_");
                        this.strQRCode = this.strQRCode.substring(0, start + 1) + infos[1] + this.strQRCode.substring(start + 2);

                        Toast.makeText(this, getString(R.string.toast_qr_report_scan_result_empty_test_date), Toast.LENGTH_LONG).show();
                    }

                    // Dashes are removed from the date, and strQRCode is rebuilt between the first
                    // and second '_', so YYYY-MM-DD becomes YYYYMMDD in both places.
                    if (infos[1].contains("-"))
                    {
                        infos[1] = infos[1].replace("-", "");

                        int start = this.strQRCode.indexOf("_") + 1;
                        int end = this.strQRCode.indexOf("_", start);
                        this.strQRCode = this.strQRCode.substring(0, start) + infos[1] + this.strQRCode.substring(end);
                    }

                    // Dates of at least eight characters are shown from their year, month and day
                    // slices using the format string; shorter values are shown as they are.
                    downloadDate = infos[1].length() >= 8 ? DataUtil.FormattedDate2(getString(R.string.format_date_year_month_day_str), infos[1].substring(0, 4), infos[1].substring(4, 6), infos[1].substring(6, 8)) : infos[1];

                    if (infos[2].equals(" "))
                    {
                        infos[2] = "HealthWallet";

                        // Finds the first "_ _" (the date was already filled above) and swaps its
                        // space for the default name. For "C_D_ _T", start is 4, and "C_D_" + name
                        // + "_T" is rebuilt.
                        int start = this.strQRCode.indexOf("_ _") + 1;
                        this.strQRCode = this.strQRCode.substring(0, start) + infos[2] + this.strQRCode.substring(start + 1);

                        Toast.makeText(this, String.format(getString(R.string.toast_qr_report_scan_result_empty_hospital_name), getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                    }

                    hospitalName = infos[2];
                    try
                    {
                        // The name is decoded only for display; strQRCode keeps the encoded form
                        // for DownLoadQRReport to decode again.
                        hospitalName = URLDecoder.decode(hospitalName, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                }

                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup layoutContainer = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
                this.jobManager.SetFont(layoutContainer);

                final TextView tvDialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
                tvDialogMsg.setText(String.format(getString(R.string.dialog_qr_report_scan_result_download), hospitalName, downloadDate));

                final Button btnOk = dialog.findViewById(R.id.btn_ok);
                // OK on a new report downloads directly; on an existing one it shows the overwrite
                // confirmation first.
                btnOk.setOnClickListener((final View v) -> {
                    if (scanResult == 0)
                        DownLoadQRReport(QRCodeScanActivity.this.strQRCode, false);
                    else
                        ReDownLoadQRReport();

                    dialog.dismiss();
                });

                final Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                // Clearing strQRCode re-arms the detector for the next code.
                btnCancel.setOnClickListener((final View v) -> {
                    setCameraSource(true);

                    QRCodeScanActivity.this.strQRCode = "";

                    dialog.dismiss();
                });

                dialog.show();
                break;

            case 5: {
                Bundle bundle = msg.getData();
                final String qrReportURL = bundle.getString("QRReportURL");

                this.m_layoutScanView.setVisibility(View.INVISIBLE);
                this.m_wvPDFView.setVisibility(View.VISIBLE);

                // JavaScript, file access and plugins are enabled before loading the report URL
                // inside an online document viewer page.
                this.m_wvPDFView.getSettings().setJavaScriptEnabled(true);
                this.m_wvPDFView.getSettings().setAllowFileAccess(true);
                this.m_wvPDFView.getSettings().setPluginState(WebSettings.PluginState.ON);

                this.m_wvPDFView.loadUrl("http://docs.google.com/gview?embedded=true&url=" + qrReportURL);
                break;
            }

            // Invalid-code dialog; strQRCode stays set while it is shown, so detection stays
            // paused until OK clears it.
            case 2:
                final Dialog dialogInvalid = new Dialog(this);
                dialogInvalid.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogInvalid.setContentView(R.layout.dialog_default_msg_ok);
                dialogInvalid.setCanceledOnTouchOutside(false);

                ViewGroup layoutContainerInvalid = dialogInvalid.findViewById(R.id.dialog_default_msg_ok);
                this.jobManager.SetFont(layoutContainerInvalid);

                final TextView tvDialogMsgInvalid = dialogInvalid.findViewById(R.id.tv_guide_msg);
                tvDialogMsgInvalid.setText(this.getString(R.string.dialog_qr_report_scan_result_invalidation));

                final Button btnOkInvalid = dialogInvalid.findViewById(R.id.btn_ok);
                btnOkInvalid.setOnClickListener((final View v) -> {
                    QRCodeScanActivity.this.strQRCode = "";
                    QRCodeScanActivity.this.setCameraSource(true);

                    dialogInvalid.dismiss();
                });

                dialogInvalid.show();
                break;

        }
    }

    /**
     * Decodes Base64 with default flags and inflates it as raw deflate data (no zlib header) in a
     * single call into a 64 KB buffer, so longer output is cut at 65536 bytes. inflate returns the
     * number of bytes written, which is decoded as UTF-8.
     */
    public static String decompress(String base64EncodedData)
    {
        try
        {
            byte[] data = Base64.decode(base64EncodedData, 0);

            Inflater inflater = new Inflater(true);
            byte[] outPutByte = new byte[65536];
            inflater.setInput(data);

            int compressedLength = inflater.inflate(outPutByte);
            inflater.end();

            return new String(outPutByte, 0, compressedLength, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // On any failure the input is returned unchanged, so the caller's split then runs on the
        // still-encoded text.
        return base64EncodedData;
    }
}
