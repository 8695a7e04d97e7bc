/*
 * Drives the app under Robolectric in a Korean locale to check the records features: visit notes
 * with photos, outpatient test results, check-up and PDF reports opened through a FileProvider,
 * telomere reports, and the health notebook's grid and chart. Each test first calls
 * startWithAccount, then seeds data either through JobManager, as an arriving push would, or
 * directly through DBManager. It then walks the screens with click, press and clickDialog, which
 * all wait through AppRun.settle so that queued work can finish. Results are read back from views,
 * toasts, started intents and the database. The fields run, main and db are set by
 * startWithAccount, so every helper that uses them depends on it being called first.
 */
package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.LineChart;

import com.woxthebox.draglistview.DragListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.Menu01VisitHistoryActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsDetailActivity;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PatternTestReference;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.control.PDFReportListItemData;
import stubs.server.StandInServer;

/** Visit history, test results, checkup/PDF reports, the health notebook and telomere reports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class RecordsTest {
    /**
     * Holds the screen stack; follow and stack are used to reach whichever activity is currently
     * on top.
     */
    private AppRun run;
    private Activity main;
    private DBManager db;

    @Rule
    public final AppRun.Host host = new AppRun.Host();

    /** Runs the app to MainActivity and stores the main account as the certification does (the seed patient 홍길동). */
    private void startWithAccount() {
        // The launch has to come before signUp, because the stored account is what the later
        // screens read when they load.
        run = new AppRun().launchToMain();
        main = run.top();
        // Every later seed and database check goes through this DBManager, so pushResult and
        // storeNote only work after this line.
        db = AppRun.signUp();
    }

    /** Stores an outpatient result as the R1 push does. */
    private void pushResult(String hwResultId, String date, String tests) {
        // Builds a one-element reception array; only the id and the test date vary, and the date
        // becomes the result's TestDate.
        String rcp = "[{\"HWResultId\":\"" + hwResultId + "\",\"TestDate\":\"" + date + "\",\"HospitalName\":\"렌사빅병원\",\"DoctorName\":\"김내과\"}]";
        JobManager jobManager = JobManager.getInstance();
        // The tests string is wrapped in brackets here, so a caller may pass one test object or
        // several joined by commas. GetUniqueKey supplies the message key from the same database.
        jobManager.ParseReceivedMessage("10001", "[" + tests + "]", rcp, "100", "검사 결과가 도착했습니다.", jobManager.GetUniqueKey(db), db);
    }

    /**
     * Inserts all seven values with %s and no escaping, so none of them may contain a double quote
     * or backslash, or the JSON breaks.
     */
    private static String test(String code, String edi, String name, String result, String decision, String ref, String unit) {
        return String.format("{\"LibraryCode\":\"%s\",\"EDICode\":\"%s\",\"TestName\":\"%s\",\"ResultData\":\"%s\",\"Decision\":\"%s\",\"TestRef\":\"%s\",\"Unit\":\"%s\"}",
                code, edi, name, result, decision, ref, unit);
    }

    /** Presses a view and follows the screen it opens (screens left over from the start are dropped first). */
    private Activity click(Activity a, int id) {
        // getNextStartedActivity removes each intent as it returns it, so this empty loop drains
        // intents left from earlier screens. That way run.follow only sees the screen this click
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // nothing
        }
        a.findViewById(id).performClick();
        // The short wait lets the click handler post its work; the longer wait after follow lets
        // the new screen load its data.
        AppRun.settle(300);
        Activity next = run.follow();
        AppRun.settle(1500);
        // When the press opens no new screen, the caller keeps working on the same activity.
        return next == null ? a : next;
    }

    private static void press(View v) {
        v.performClick();
        AppRun.settle(300);
    }

    private static void clickDialog(int id) {
        // Always acts on the most recently shown dialog, so the dialog meant here has to be the
        // last one opened.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        AppRun.settle(500);
    }

    /** Plays the camera app: writes a picture where EXTRA_OUTPUT points, answers RESULT_OK. */
    private void takePicture(Activity screen) throws Exception {
        // The capture intent must be the next one started; any other started intent would make the
        // action check fail.
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI has to come from the app's FileProvider authority, or the screen could
        // not read the picture back.
        assertEquals("rensavik.mobile.hospital.hhscc.provider", out.getAuthority());
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        // the file the provider URI names (external-cache-path)
        assertEquals("image.jpg", out.getLastPathSegment());
        // Writes a 640x480 JPEG into the external cache folder under the name the URI ends with,
        // which is where the screen expects the camera to put it.
        try (OutputStream os = new FileOutputStream(new File(screen.getExternalCacheDir(), "image.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The result data is null, just as a camera that writes to EXTRA_OUTPUT returns it; the
        // screen has to read the picture from its own URI.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        AppRun.settle(300);
    }

    /** The phone has a camera app and the user allows storage and camera. */
    private static void haveCamera() {
        Context ctx = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the capture intent resolves in
        // the Robolectric package manager.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        // Creates the public Pictures folder so that image storage has a place to write.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    private static View row(Activity list, int position) {
        ListView lv = list.findViewById(R.id.lv_visit_history);
        // A ListView has no child rows until it is laid out. Position is a child index among the
        // rows laid out in 1080x1800, not an adapter position.
        lv.layout(0, 0, 1080, 1800);
        return lv.getChildAt(position);
    }

    @Test
    public void addVisitNoteWithCameraPhoto() throws Exception {
        startWithAccount();
        haveCamera();
        // Opens the visit list from the main screen, then the add screen from its floating button.
        Activity list = click(main, R.id.layout_main_btn_visit_history);
        Activity add = click(list, R.id.fab_add_record);
        ((EditText) add.findViewById(R.id.ed_doctor)).setText("이의사");
        ((EditText) add.findViewById(R.id.ed_memo)).setText("두통 진료");
        ((ViewGroup) add.findViewById(R.id.layout_image).findViewWithTag("ADDIMAGE")).getChildAt(0).performClick();
        // Chooses the camera in the image source dialog; takePicture then answers the capture
        // intent that this starts.
        clickDialog(R.id.btn_open_camera);
        takePicture(add);
        // leaving with a memo written asks first; the user stays
        add.onBackPressed();
        // Because a memo has been typed, pressing back shows a confirmation instead of closing the
        // screen.
        assertTrue(AppRun.describe(add).contains("작성한 내용을 저장하지 않고 닫으시겠습니까?"));
        clickDialog(R.id.btn_cancel);
        assertFalse(add.isFinishing());
        // The check button saves the note; follow then returns to the list screen that the save
        // leads to.
        add.findViewById(R.id.btn_check).performClick();
        AppRun.settle(1500);
        Activity back = run.follow();
        AppRun.settle(1500);

        // Reads the main user's visit rows and checks the typed doctor and memo, plus exactly one
        // stored image under that row's HWResultId.
        Cursor c = db.getReceptionMById(db.getUserIdMain());
        assertTrue(c.moveToFirst());
        assertEquals("이의사", c.getString(c.getColumnIndex("DoctorName")));
        assertEquals("두통 진료", c.getString(c.getColumnIndex("Memo")));
        assertEquals(1, db.getImage(c.getString(c.getColumnIndex("HWResultId"))).getCount());
        assertTrue(AppRun.describe(back).contains("진료"));
    }

    /** Stores a visit note with one photo as the add screen does. */
    private void storeNote(String hwResultId, String date, String memo, int userId) {
        // Time, doctor and the trailing flags are fixed; only the id, date, memo and owner vary,
        // so the same helper can place a note under any family member.
        db.insertReceptionM(date, "10:30", hwResultId, " ", "박의사", memo, "0", "0", "진료", false, false, userId);
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The image tag is the visit id followed by "001", so the note's first photo is bound to
        // that visit.
        String tag = hwResultId + "001";
        // Stores the bitmap both as a database row and as a file written by
        // SystemUtil.BitmapToFile.
        db.insertImage(photo, 200, 100, tag, hwResultId, SystemUtil.BitmapToFile(photo, "Image", "IMAGE_" + tag, false));
    }

    @Test
    public void visitListFollowsTheChosenFamilyMemberAndOpensTheResult() {
        startWithAccount();
        // Adds a second family member, so the main user's pushed result and the son's note belong
        // to different people.
        db.insertInfoUser("홍아들", "20150301", "", "M", "HWCI0001HONGGILDONG", "HWDI0001HONGGILDONG", 1, 1, 0, "");
        int son = db.getUserIdByName("홍아들", 0);
        pushResult("R20261201001", "2026-12-01", test("LAB001", "B2570", "AST(SGOT)", "25", "", "0~40", "IU/L"));
        storeNote("20261210103000", "2026-12-10", "아들 감기", son);

        Activity list = click(main, R.id.layout_main_btn_visit_history);
        // The list opens on the main user, so only the pushed result is shown at first.
        assertTrue(AppRun.describe(list).contains("2026년 12월 1일"));
        // Tapping the result area of a pushed result starts the detail screen with its HWResultId
        // and ResultType "1".
        row(list, 0).findViewById(R.id.layout_visit_record_content_result).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals("R20261201001", detail.getStringExtra("HWResultId"));
        assertEquals("1", detail.getStringExtra("ResultType"));

        list.findViewById(R.id.fab_account_main).performClick();
        ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.lv_account_select);
        // Picks the second row of the account chooser, which switches the list to the son's
        // visits.
        accounts.performItemClick(null, 1, 0);
        AppRun.settle(500);
        assertTrue(AppRun.describe(list).contains("2026년 12월 10일"));
        // a push arriving now refreshes the list of the member shown
        ((Menu01VisitHistoryActivity) list).RefreshAll();
        AppRun.settle(1500);
        String shown = AppRun.describe(list);
        assertTrue(shown.contains("2026년 12월 10일"));
        assertFalse(shown.contains("2026년 12월 1일"));
    }

    @Test
    public void editVisitNote() {
        startWithAccount();
        storeNote("20261210103000", "2026-12-10", "감기", db.getUserIdMain());
        Activity list = click(main, R.id.layout_main_btn_visit_history);
        // The modify button on the note row opens the edit screen; follow picks it up after the
        // short wait.
        row(list, 0).findViewById(R.id.btn_visit_record_content_modify).performClick();
        AppRun.settle(300);
        Activity edit = run.follow();
        // The edit screen comes prefilled with the stored memo.
        assertEquals("감기", ((EditText) edit.findViewById(R.id.ed_memo)).getText().toString());
        ((EditText) edit.findViewById(R.id.ed_memo)).setText("감기 - 약 처방");
        click(edit, R.id.btn_check);

        Cursor c = db.GetReceptionM("20261210103000");
        assertTrue(c.moveToFirst());
        assertEquals("감기 - 약 처방", c.getString(c.getColumnIndex("Memo")));
        // Saving an edit rewrites the memo but keeps the visit's date.
        assertEquals("2026-12-10", c.getString(c.getColumnIndex("ReceptionMDate")));
    }

    @Test
    public void deleteVisitNote() {
        startWithAccount();
        storeNote("20261210103000", "2026-12-10", "감기", db.getUserIdMain());
        Activity list = click(main, R.id.layout_main_btn_visit_history);
        row(list, 0).findViewById(R.id.btn_visit_record_content_delete).performClick();
        // Deleting asks for confirmation first; only OK removes the row.
        clickDialog(R.id.btn_ok);

        assertEquals("기록을 삭제했습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getReceptionMById(db.getUserIdMain()).getCount());
        // Once the last note is gone, the list shows its empty placeholder.
        assertTrue(list.findViewById(R.id.layout_visit_record_none).isShown());
    }

    @Test
    public void photoViewerSavesToTheGalleryAndDeletes() {
        startWithAccount();
        storeNote("20261210103000", "2026-12-10", "감기", db.getUserIdMain());
        // The gallery save writes into the public Pictures folder, which must exist first.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Activity list = click(main, R.id.layout_main_btn_visit_history);
        row(list, 0).findViewById(R.id.iv_visit_record_content_image01).performClick();
        AppRun.settle(300);
        Activity viewer = run.follow();
        // The viewer title shows the current photo's index over the note's photo count.
        assertEquals("1 / 1", ((TextView) viewer.findViewById(R.id.tv_main_title)).getText().toString());

        viewer.findViewById(R.id.btn_download_image).performClick();
        assertEquals("사진을 저장했습니다.", ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.btn_delete_image).performClick();
        clickDialog(R.id.btn_ok);

        assertEquals(0, db.getImage("20261210103000").getCount());
        // Deleting the note's only photo closes the viewer.
        assertTrue(viewer.isFinishing());
    }

    /** Writes a PDF as a download leaves it under the app folder; returns the path relative to that folder. */
    private static String storedPdf(String name) throws Exception {
        // The returned path is relative to the app folder, which is the form the report row stores
        // for its local file.
        String path = "/Report/" + name;
        File file = new File(SystemUtil.getDefaultFolderPath() + path);
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            // Writes only a PDF header and end marker; the test needs a file at that path, not a
            // document that renders.
            os.write("%PDF-1.4\n%%EOF\n".getBytes());
        }
        return path;
    }

    /** The PDF the app handed to the outside viewer (ACTION_VIEW through the FileProvider). */
    private static Intent viewerIntent(Activity screen) {
        // Takes the next started intent, so callers must check right after the action that opens
        // the viewer.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF must be handed out through the app's FileProvider authority, not as a plain file
        // URI.
        assertEquals("rensavik.mobile.hospital.hhscc.provider", view.getData().getAuthority());
        return view;
    }

    @Test
    public void testResultPagesDeletesExplainsAndOpensTheQrReport() throws Exception {
        startWithAccount();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        // Two results for the same test on different days, the later one above range and flagged
        // H, give the detail screen a previous result to page back to.
        pushResult("R20261103001", "2026-11-03", test("LAB001", "B2570", "AST(SGOT)", "25", "", "0~40", "IU/L"));
        pushResult("R20261201001", "2026-12-01", test("LAB001", "B2570", "AST(SGOT)", "52", "H", "0~40", "IU/L"));
        // The last argument ties the QR report to the later result, and its stored local path is
        // the file storedPdf just wrote.
        db.insertInfoQRReport("QRC01", "20261201", "렌사빅병원", "BL", JobManager.getInstance().GetUniqueKey(db), "QK1",
                "http://www.reports-service.example/qrreports/QRC01/QK1.pdf", storedPdf("QR_QK1.pdf"), "R20261201001");

        Activity detail = click(main, R.id.btn_outclinic_result);
        clickDialog(R.id.btn_ok);      // the usage guide
        // The detail screen opens on the newest result.
        assertEquals("12.01", ((TextView) detail.findViewById(R.id.tv_health_record_selected_date)).getText().toString());
        // the QR report attached to this result opens in the PDF viewer
        detail.findViewById(R.id.btn_health_record_qr_ok).performClick();
        assertTrue(viewerIntent(detail).getData().getPath().endsWith("/Report/QR_QK1.pdf"));

        ListView results = detail.findViewById(R.id.lv_health_record_result);
        results.layout(0, 0, 1080, 1800);
        // Tapping a test name opens a dialog whose "more information" button shows the test's
        // description.
        results.getChildAt(0).findViewById(R.id.tv_item_testname).performClick();
        AppRun.settle(300);
        clickDialog(R.id.btn_more_information);
        AppRun.settle(1000);
        assertTrue(AppRun.describe(detail).contains("간염, 지방간, 간경변"));
        ShadowDialog.getLatestDialog().dismiss();

        ((Menu02HealthRecordsDetailActivity) detail).SelectPrevReception(null);
        assertEquals("11.03", ((TextView) detail.findViewById(R.id.tv_health_record_selected_date)).getText().toString());
        detail.findViewById(R.id.layout_btn_delete_result).performClick();
        clickDialog(R.id.btn_ok);
        assertEquals("12.01", ((TextView) detail.findViewById(R.id.tv_health_record_selected_date)).getText().toString());
        assertFalse(db.GetReceptionHFromResultId("R20261103001").moveToFirst());
    }

    /** The list row that shows the text. */
    private static View rowWith(Activity screen, int listId, String text) {
        ListView lv = screen.findViewById(listId);
        // The tall layout lets more rows get created, so a row further down the list can still be
        // found.
        lv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View child = lv.getChildAt(i);
            if (hasText(child, text)) {
                return child;
            }
        }
        // On failure, the message includes a dump of the screen so the missing row can be seen.
        throw new AssertionError("no row with " + text + " in\n" + AppRun.describe(screen));
    }

    /**
     * Searches depth-first and matches a substring, so a row matches when any TextView inside it
     * contains the text.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Seeds the check-up reply that the app's server returns for the key "800101" before the app
     * starts, so the first load already sees it.
     */
    @Test
    public void checkupAndPdfReportsDownloadOpenAndDelete() {
        // two report keys and one name ("a,".split drops the empty last name): the second report is stored without a name
        StandInServer.checkup("800101").put("reportKeys", "RK800101,RK800102");
        StandInServer.checkup("800101").put("reportNames", "종합검진 결과지,");
        // the seed's check-up took place 40 days ago, and its date is in the report's file name
        Calendar checkupDay = Calendar.getInstance();
        checkupDay.add(Calendar.DATE, -40);
        // The date is formatted with Locale.US so that its digits match the file name regardless
        // of the ko-rKR device locale.
        String report = "/Report/REPORT_렌사빅병원_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(checkupDay.getTime()) + "_RK800101.pdf";
        startWithAccount();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity reports = click(main, R.id.btn_checkup_result);
        // Extra wait so the report list can arrive from the server before rows are searched.
        AppRun.settle(2000);

        // the checkup report: confirm, download from the hospital's report server, open
        press(rowWith(reports, R.id.lv_checkup_report_list, "종합검진 결과지").findViewById(R.id.layout_report_download));
        // The first OK confirms the download. After the wait, the second OK leads on to the viewer
        // intent that is checked next.
        clickDialog(R.id.btn_ok);
        AppRun.settle(3000);
        clickDialog(R.id.btn_ok);
        assertTrue(viewerIntent(reports).getData().getPath().endsWith(report));
        // The last recorded request is the file download; it must hit the report path with Basic
        // authorization.
        Map<String, Object> download = StandInServer.requests().get(StandInServer.requests().size() - 1);
        assertEquals("/reports/10001/WebAPIReport/PDFReportFileOpenAPI.aspx", download.get("path"));
        assertTrue(String.valueOf(download.get("authorization")).startsWith("Basic "));
        File pdf = new File(SystemUtil.getDefaultFolderPath() + report);
        // More than 100 bytes shows that downloaded content was written, not an empty file.
        assertTrue(pdf.length() > 100);

        // a PDF report: confirm, download, open
        press(rowWith(reports, R.id.lv_checkup_report_list, "유전자 검사").findViewById(R.id.layout_report_download));
        clickDialog(R.id.btn_ok);
        AppRun.settle(3000);
        clickDialog(R.id.btn_ok);
        // The other report's file is named from its own record, so both kinds of report land in
        // the same Report folder.
        assertTrue(viewerIntent(reports).getData().getPath().endsWith("/Report/genome_1002.pdf"));

        // delete the checkup report's file
        press(rowWith(reports, R.id.lv_checkup_report_list, "종합검진 결과지").findViewById(R.id.layout_report_delete));
        clickDialog(R.id.btn_ok);
        AppRun.settle(2000);
        assertEquals("기록을 삭제했습니다.", ShadowToast.getTextOfLatestToast());
        // Deleting removes the downloaded file from disk.
        assertFalse(pdf.exists());
    }

    @Test
    public void telomereReportsDownloadOpenDeleteAndStayWhenOffline() {
        startWithAccount();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity wallet = click(main, R.id.btn_outclinic_healthnote);
        Activity telomere = click(wallet, R.id.layout_telomere_result);
        AppRun.settle(1500);
        // The telomere list excludes the genetic report that the check-up list shows.
        assertFalse(AppRun.describe(telomere).contains("유전자 검사"));

        // Rows are found by the shown test date, written in Korean year-month-day form.
        press(rowWith(telomere, R.id.lv_telomere_report_list, "2026년 10월 20일").findViewById(R.id.layout_report_download));
        clickDialog(R.id.btn_ok);
        AppRun.settle(3000);
        clickDialog(R.id.btn_ok);
        assertTrue(viewerIntent(telomere).getData().getPath().endsWith("/Report/telomere_1001.pdf"));
        File pdf = new File(SystemUtil.getDefaultFolderPath() + "/Report/telomere_1001.pdf");
        assertTrue(pdf.length() > 100);

        press(rowWith(telomere, R.id.lv_telomere_report_list, "2026년 10월 20일").findViewById(R.id.layout_report_delete));
        clickDialog(R.id.btn_ok);
        AppRun.settle(1500);
        // Deleting removes the downloaded file from disk.
        assertFalse(pdf.exists());

        // the server can't be reached: the stored list stays
        StandInServer.stop();
        run.stack.get(run.stack.size() - 1).pause().resume();
        AppRun.settle(7000);
        // The row is still listed after the failed load, and its database row remains even though
        // its file was deleted earlier.
        rowWith(telomere, R.id.lv_telomere_report_list, "2026년 10월 20일");
        assertEquals(1, db.getPDFReport(1001).getCount());
    }

    /**
     * Unlike hasText, this needs an exact match and returns the first TextView found depth-first,
     * or null when none matches.
     */
    private static TextView textView(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void notebookGridChartWithReferenceLimitsAndDescription() {
        startWithAccount();
        // a men's / women's upper limit (type 13); the main user is a man. The hospital sends its own (EMR) test codes.
        pushResult("R20261103001", "2026-11-03", test("LAB001", "B2570", "AST(SGOT)", "25", "", "M<40/F<35", "IU/L"));
        pushResult("R20261201001", "2026-12-01", test("LAB001", "B2570", "AST(SGOT)", "52", "H", "M<40/F<35", "IU/L"));
        Activity wallet = click(main, R.id.btn_outclinic_healthnote);
        // Opens the liver notebook, whose grid lists the pushed AST results by date.
        Activity notebook = click(wallet, R.id.layout_liver_wallet);
        AppRun.settle(1500);
        clickDialog(R.id.btn_ok);      // the usage guide
        ViewGroup grid = notebook.findViewById(R.id.fillable_area1);
        assertTrue(AppRun.describe(notebook).contains("2026-12-01"));

        // Pressing the short test name in the grid draws that test's chart.
        press(textView(grid, "AST"));
        AppRun.settle(1000);
        LineChart chart = notebook.findViewById(R.id.chart_test_result);
        // One data set with a point per result, in date order, so the second point is the later
        // value of 52.
        assertEquals(2, chart.getData().getDataSets().get(0).getValues().size());
        assertEquals(52f, chart.getData().getDataSets().get(0).getValues().get(1).getY(), 0.01f);
        // For "M<40/F<35" and a male user, only the men's limit of 40 is drawn, as a single limit
        // line; the women's 35 is left out.
        assertEquals(1, chart.getAxisLeft().getLimitLines().size());
        assertEquals(40f, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0.01f);
        press(notebook.findViewById(R.id.layout_btn_result_more_information));
        AppRun.settle(1000);
        assertTrue(AppRun.describe(notebook).contains("간염, 지방간, 간경변"));
        ShadowDialog.getLatestDialog().dismiss();

        // the corner cell switches the names' language, and the choice holds on the next load
        press(textView(grid, "검사명"));
        // After the switch, the grid shows the full test name in place of the short one.
        assertTrue(textView(grid, "AST(SGOT)") != null);
        // Pausing and resuming reloads the grid, which still shows the full name.
        run.stack.get(run.stack.size() - 1).pause().resume();
        AppRun.settle(1500);
        assertTrue(textView(notebook.findViewById(R.id.fillable_area1), "AST(SGOT)") != null);
    }

    @Test
    public void notebookResultWithoutAValueShowsNoChart() {
        startWithAccount();
        // The result value is empty, so there is nothing numeric to plot.
        pushResult("R20261201001", "2026-12-01", test("LAB001", "B2570", "AST(SGOT)", "", "", "0~40", "IU/L"));
        // the test chosen for "my notes" as its edit dialog stores it (only that category keeps empty results)
        db.insertLibraryTestCustom("LAB001", "B2570", "AST(SGOT)", "0", "999", 1);
        Activity notebook = click(click(main, R.id.btn_outclinic_healthnote), R.id.layout_my_wallet);
        AppRun.settle(1500);
        clickDialog(R.id.btn_ok);      // the usage guide
        // Selecting the test shows the "no graph" message, which says a non-numeric result cannot
        // be drawn.
        press(textView(notebook.findViewById(R.id.fillable_area1), "AST(SGOT)"));
        TextView none = notebook.findViewById(R.id.tv_test_result_graph_none);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("수치로 된 결과가 아니어서 그래프를 그릴 수 없습니다.", none.getText().toString());
    }

    @Test
    public void myNotesItemsChosenAndOrdered() {
        startWithAccount();
        // Two test objects are joined with a comma; pushResult wraps them into one array.
        pushResult("R20261201001", "2026-12-01", test("LAB001", "B2570", "AST(SGOT)", "52", "H", "0~40", "IU/L")
                + "," + test("LAB004", "B2640", "요소질소", "15", "", "8~20", "mg/dL"));
        Activity wallet = click(main, R.id.btn_outclinic_healthnote);
        Activity notebook = click(wallet, R.id.layout_my_wallet);
        AppRun.settle(1500);
        clickDialog(R.id.btn_ok);      // the usage guide
        Activity edit = click(notebook, R.id.btn_edit);

        // choose both of the user's tests
        press(edit.findViewById(R.id.layout_edit_item_add));
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lv_testcategoryitem);
        // The dialog's list must be laid out before its rows exist; pressing each row selects
        // every offered test.
        items.layout(0, 0, 1080, 1800);
        for (int i = 0; i < items.getChildCount(); i++) {
            press(items.getChildAt(i).findViewById(R.id.layout_testname));
        }
        clickDialog(R.id.btn_ok);
        // The edit screen counts the chosen items.
        assertEquals("2", ((TextView) edit.findViewById(R.id.tv_edit_item_list_count)).getText().toString());

        // the user drags the second item to the top (the library's own move) and saves
        ((DragListView) edit.findViewById(R.id.list_view_drag_item)).getAdapter().changeItemPosition(1, 0);
        click(edit, R.id.btn_check);
        // Reads back the saved items of category "999" in stored order, so the dragged item,
        // LAB004, comes first.
        Cursor c = db.GetTestCategoryItem("999");
        assertTrue(c.moveToFirst());
        assertEquals("LAB004", c.getString(c.getColumnIndex("LibraryCode")));
        assertTrue(c.moveToNext());
        assertEquals("LAB001", c.getString(c.getColumnIndex("LibraryCode")));
    }

    @Test
    public void referenceRangesAreSortedByTheirForm() {
        // Each pair holds a reference string and the form code TestString must return. For
        // example, "M<40/F<35" gives 13 while the same limits written women-first with a comma
        // give 23, "0~40" gives 101, and plain text or an empty string gives 0.
        String[][] cases = {
                {"M:0.7~1.4,F:0.5~1.1", "11"}, {"여0.5~1.1/남0.7~1.4", "21"}, {"M>=40/F>=50", "12"}, {"M<40/F<35", "13"},
                {"F<35,M<40", "23"}, {"0~40", "101"}, {"60이상", "32"}, {">=60", "42"}, {"200미만", "33"}, {"<200", "43"},
                {"음성", "0"}, {"", "0"}};
        for (String[] c : cases) {
            // The reference string is the failure message, so a failing case names itself.
            assertEquals(c[0], Integer.parseInt(c[1]), PatternTestReference.TestString(c[0]));
        }
    }

    @Test
    public void reportDatesWithAndWithoutDashesShowTheSameDay() {
        // GetTestDate turns a dashed date and an undashed eight-digit date into the same Korean
        // year-month-day text.
        assertEquals("2026년 10월 20일", new PDFReportListItemData(1001, "2026-10-20", "/Report/a.pdf").GetTestDate());
        assertEquals("2026년 10월 20일", new PDFReportListItemData(1001, "20261020", "/Report/a.pdf").GetTestDate());
    }
}
