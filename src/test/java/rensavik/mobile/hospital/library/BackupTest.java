package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.ZipUtil;
import stubs.server.StandInServer;

/** Backup to and restore from Google Drive (the Drive stand-in), and the hospital database upgrade. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class BackupTest {
    private static final String EMAIL = "hong.gildong@gmail.example";
    private static final String CI = "HWCI0001HONGGILDONG";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRun run;
    private MainActivity main;

    @Rule
    public final AppRun.Host host = new AppRun.Host();

    /** Runs the app to MainActivity and stores the main account as the certification does. */
    private DBManager startWithAccount() {
        return startWithAccount(CI);
    }

    private DBManager startWithAccount(String ci) {
        run = new AppRun().launchToMain();
        main = (MainActivity) run.top();
        DBManager db = AppRun.hospitalDb();
        db.insertInfoUser("홍길동", "19800515", "01012345678", "M", ci, "HWDI0001HONGGILDONG", 0, 1, 1, "");
        db.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));
        return db;
    }

    /**
     * Opens the settings screen from the side menu, and hands it the account-permission result (1004 backup,
     * 1005 restore) the way Android does once the user allows it. The Google sign-in screen's answer is Play
     * services' part: it is returned as Play services returns it (the account under "googleSignInAccount").
     */
    private Activity openFromSettings(int requestCode) {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_MEDIA_IMAGES);
        main.selectSettingsButton(null); // the side menu's settings button (its onClick)
        Activity settings = run.follow();
        settings.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Activity screen = run.follow();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(EMAIL, "com.google")));
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, answer);
        AppRun.settle(300);
        return screen;
    }

    private static void press(Activity screen, int id, long ms) {
        screen.findViewById(id).performClick();
        settleWhileProgress(ms);
    }

    private static Dialog pressDialogOk(long ms) {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        settleWhileProgress(ms);
        return ShadowDialog.getLatestDialog();
    }

    /** Archiving and restoring run on worker threads behind a progress dialog: waits, within bounds, for it to close. */
    private static void settleWhileProgress(long ms) {
        AppRun.settle(ms);
        for (int round = 0; round < 300 && progressShowing(); round++) {
            AppRun.settle(100);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Backs up from the settings screen: Next builds the archive, Export stores it in Drive. Returns the success dialog. */
    private Dialog backUp() {
        Activity backup = openFromSettings(1004);
        press(backup, R.id.btn_google_backup_next, 1000);
        press(backup, R.id.btn_google_backup_file_export, 300);
        return pressDialogOk(1000);
    }

    private File driveFolder() {
        return new File(app.getFilesDir(), "drive-standin/" + EMAIL);
    }

    private File reportFile() {
        return new File(app.getExternalCacheDir(), "HealthWallet/Report/REPORT_렌사빅병원_20261020_RK1001.pdf");
    }

    /** A visit with a test result, a checkup with its report PDF, a family account and a glucose record. */
    private void addRecords(DBManager db) throws Exception {
        db.insertInfoUser("홍길순", "20100101", "01012345678", "F", "", "", 1, 1, 0, "LRK-HONG");
        String visitId = db.insertReceptionH("2026-10-20", "09:30", "HWR1001", "H001", "렌사빅병원", "1", "0", 1, "Checkup");
        db.insertTestResult(visitId, "L001", "M001", "E001", "공복혈당", "95", "정상", "70-100", "mg/dL", "1");
        db.insertReceptionC("HWC1001", "H001", "렌사빅병원", "0212345678", "2026-10-20", "09:00", "종합검진", 1, "M", "46", "", "완료", 1);
        db.updateReportKey("HWC1001", "RK1001", "종합검진 결과지");
        reportFile().getParentFile().mkdirs();
        Files.write(reportFile().toPath(), "%PDF-1.4 report".getBytes());
        db.updateReportPath("HWC1001", "RK1001", "/Report/" + reportFile().getName());
        DBCommonManager.open(app, "HWCommon.db").insertUserTestResultS01("2026-10-21", "98", "", "", "", "", "", "", "");
    }

    private static int count(DBManager db, String sql, String... args) {
        try (Cursor c = db.GetDBHelper().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void backupFromSettingsIsStoredInDrive() throws Exception {
        addRecords(startWithAccount());

        Dialog done = backUp();

        File[] data = driveFolder().listFiles((dir, name) -> name.endsWith(".data"));
        assertEquals(1, data.length);
        String meta = new String(Files.readAllBytes(new File(driveFolder(), data[0].getName().replace(".data", ".meta")).toPath()), "UTF-8");
        assertTrue(meta, meta.matches("(?s).*title=H\\d{14}\\.healthwallet_100.*"));
        assertTrue(text(done, R.id.tv_dialog_msg), text(done, R.id.tv_dialog_msg).matches("(?s).*H\\d{14}\\.healthwallet_100.*"));
        // the archive opens with the user's CI and holds the database and the reports
        ZipFile zip = new ZipFile(data[0]);
        assertTrue(zip.isEncrypted());
        zip.setPassword(CI);
        File out = new File(app.getCacheDir(), "unzipped");
        zip.extractAll(out.getPath());
        assertTrue(new File(out, "Report/" + reportFile().getName()).isFile());
        assertTrue(new File(out, "healthwalletDB.db").isFile());
    }

    @Test
    public void restoreOnFreshInstallBringsBackAccountsRecordsAndReports() throws Exception {
        addRecords(startWithAccount());
        backUp();
        // a fresh install: the app's data is gone, the Drive (the stand-in's folder) stays
        for (int i = run.stack.size() - 1; i >= 0; i--) {
            run.stack.get(i).pause().stop().destroy();
        }
        for (String name : app.databaseList()) {
            app.deleteDatabase(name);
        }
        deleteTree(new File(app.getExternalCacheDir(), "HealthWallet"));
        for (File prefs : new File(app.getFilesDir().getParent(), "shared_prefs").listFiles()) {
            app.getSharedPreferences(prefs.getName().replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }

        DBManager db = startWithAccount();
        // a family member added on the new phone before restoring: the restore drops it on the server
        db.insertInfoUser("김철수", "19750203", "01099998888", "M", "", "", 0, 1, 0, "LRK-KIM");
        StandInServer.requests().clear();

        Activity restore = openFromSettings(1005);
        ListView list = restore.findViewById(R.id.lv_google_restore_file);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        press(restore, R.id.btn_google_restore_import, 300);
        Dialog done = pressDialogOk(2000);
        // (the success dialog's OK ends the process with System.exit, so the run does not press it)
        assertEquals(app.getString(R.string.dialog_settings_restore_success_message), text(done, R.id.tv_dialog_msg));

        db = AppRun.hospitalDb();
        assertEquals(1, count(db, "SELECT COUNT(*) FROM InfoUser WHERE IsMainAccount = 1 AND KMCCI = ?", CI));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM InfoUser WHERE IsMainAccount = 0 AND Name = '홍길순'"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM InfoTestResult WHERE TestName = '공복혈당'"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM InfoCheckUpReport WHERE ReportKey = 'RK1001'"));
        assertTrue(reportFile().isFile());
        assertEquals(1, DBCommonManager.open(app, "HWCommon.db").getUserTestResultS01("2026-10-21").getCount());
        // the family member of the new phone is dropped on the server, the restored one registers this phone's push key
        boolean dropped = false;
        boolean registered = false;
        for (Map<String, Object> call : StandInServer.requests()) {
            dropped |= call.get("method").equals("DELETE") && String.valueOf(call.get("path")).endsWith("api/accounts");
            registered |= call.get("method").equals("POST") && String.valueOf(call.get("body")).contains("\"legRepUniqueKey\":\"LRK-HONG\"");
        }
        assertTrue(String.valueOf(StandInServer.requests()), dropped && registered);
    }

    /**
     * An older install: the app-wide first run is done, and the single hospital database of the earlier versions
     * (app_database_name, schema version 10) holds a user, a visit, a checkup report and a glucose record.
     * The start upgrades it to version 16 and carries the health records over into the common database.
     */
    @Test
    public void startUpgradesTheDatabaseOfAnOlderVersion() {
        File legacy = app.getDatabasePath(app.getString(R.string.app_database_name));
        legacy.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        for (String sql : new String[]{
                "CREATE TABLE InfoUser (UserId INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, PhoneNumber TEXT, BirthDate TEXT, Gender TEXT, KMCCI TEXT, KMCDI TEXT, IsChild INTEGER, IsActive INTEGER)",
                "CREATE TABLE InfoSettings (SettingsId INTEGER PRIMARY KEY AUTOINCREMENT, UseAutoBackup INTEGER DEFAULT 0, UseLastManualBackupTime TEXT DEFAULT '-', UseLock INTEGER DEFAULT 0, LockPassword TEXT, UsePushAlarm INTEGER DEFAULT 0)",
                "CREATE TABLE InfoReceptionMImage (ImageId INTEGER PRIMARY KEY AUTOINCREMENT, HWResultId TEXT, ImageTag TEXT, ImageWidth INTEGER, ImageHeight INTEGER, ImageBitmap BLOB, ImageBitmapThumb BLOB)",
                "CREATE TABLE InfoNotice (NoticeId INTEGER PRIMARY KEY AUTOINCREMENT, NoticeTitle TEXT, NoticeText TEXT, NoticeDate TEXT, ServerNoticeId TEXT, IsDeleted INTEGER)",
                "CREATE TABLE InfoReceptionM (ReceptionMId INTEGER PRIMARY KEY AUTOINCREMENT, ReceptionMDate DATE, ReceptionMTime TEXT, HWResultId TEXT, HospitalName TEXT, DoctorName TEXT, Memo TEXT, IsFixed INTEGER, IsNew INTEGER)",
                "CREATE TABLE InfoReceptionH (ReceptionHId INTEGER PRIMARY KEY AUTOINCREMENT, ReceptionHDate TEXT, ReceptionHTime TEXT, HWResultId TEXT, HospitalNo TEXT, HospitalName TEXT, IsFixed INTEGER, IsNew INTEGER)",
                "CREATE TABLE InfoReceptionC (ReceptionCId INTEGER PRIMARY KEY AUTOINCREMENT, HospitalNo TEXT, ReceptionCDate TEXT, ReceptionCTime TEXT, ReceptionStatus TEXT, CheckUpClassName TEXT, IsCompleted INTEGER)",
                "CREATE TABLE InfoVersion (VersionId INTEGER PRIMARY KEY AUTOINCREMENT, ApplicationVersion TEXT, DatabaseVersion TEXT)",
                "CREATE TABLE InfoCheckUpReport (ReportId INTEGER PRIMARY KEY AUTOINCREMENT, HWCheckUpId TEXT, ReportKey TEXT, ReportPath TEXT, ReportName TEXT)",
                "CREATE TABLE InfoTestResult (TResultId INTEGER PRIMARY KEY AUTOINCREMENT, ReceptionHId INTEGER, LibraryCode TEXT, EDICode TEXT, MappingCode TEXT, TestName TEXT, ResultData TEXT, Decision TEXT, TestReference TEXT, Unit TEXT, IsFixed INTEGER)",
                "CREATE TABLE InfoTempTestResult (TempTestResultId INTEGER PRIMARY KEY AUTOINCREMENT, HWResultId TEXT, ResultString TEXT, FragCount INTEGER, FragSequence INTEGER)",
                "CREATE TABLE LibraryTest (TestId INTEGER PRIMARY KEY AUTOINCREMENT, LibraryCode TEXT, EDICode TEXT, KorName TEXT, EngName TEXT, FullName TEXT, CategoryNo INTEGER DEFAULT 0, ItemSequence INTEGER, IsFixed INTEGER)",
                "CREATE TABLE LibraryTestCategory (TestCategoryId INTEGER PRIMARY KEY AUTOINCREMENT, CategoryName TEXT, CategoryNo TEXT, IsFixed INTEGER)",
                "CREATE TABLE InfoUserTestResultS01 (S01Id INTEGER PRIMARY KEY AUTOINCREMENT, S01Date DATE, S01BeforeBreakfast TEXT, S01AfterBreakfast TEXT, S01BeforeLunch TEXT, S01AfterLunch TEXT, S01BeforeDinner TEXT, S01AfterDinner TEXT, S01BeforeSleep TEXT, S01Memo TEXT)",
                "INSERT INTO InfoUser (Name, PhoneNumber, BirthDate, Gender, KMCCI, KMCDI, IsChild, IsActive) VALUES ('홍길동', '01012345678', '19800515', 'M', 'HWCI0001HONGGILDONG', 'HWDI0001HONGGILDONG', 0, 1)",
                "INSERT INTO InfoReceptionH (ReceptionHDate, ReceptionHTime, HWResultId, HospitalNo, HospitalName, IsFixed, IsNew) VALUES ('2019-05-02', '10:00', 'HWR0001', 'H001', '렌사빅병원', 1, 0)",
                "INSERT INTO InfoCheckUpReport (HWCheckUpId, ReportKey, ReportPath, ReportName) VALUES ('HWC0001', 'RK0001', '/storage/emulated/0/HealthWallet/Report/REPORT_H001_20190502_RK0001.pdf', '결과지')",
                "INSERT INTO InfoUserTestResultS01 (S01Date, S01BeforeBreakfast) VALUES ('2019-05-03', '101')",
                "INSERT INTO InfoVersion (ApplicationVersion, DatabaseVersion) VALUES ('1.0.50', '0.3.1')"}) {
            old.execSQL(sql);
        }
        old.setVersion(10);
        old.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstRun", false).commit();

        run = new AppRun();
        List<Activity> screens = run.launch(s -> { });

        DBManager upgraded = DBManager.open(app, app.getString(R.string.app_database_name));
        assertEquals(16, upgraded.GetDBHelper().getVersion());
        // the earlier user is the main account, and the earlier visit and report are his, with the report path made relative
        assertEquals(1, count(upgraded, "SELECT COUNT(*) FROM InfoUser WHERE IsMainAccount = 1 AND LegRepUniqueKey = ''"));
        assertEquals(1, count(upgraded, "SELECT COUNT(*) FROM InfoReceptionH WHERE UserId = 1 AND ResultType = 'Checkup'"));
        assertEquals(1, count(upgraded, "SELECT COUNT(*) FROM InfoCheckUpReport WHERE ReportPath = '/Report/REPORT_H001_20190502_RK0001.pdf'"));
        assertEquals(1, DBCommonManager.open(app, "HWCommon.db").getUserTestResultS01("2019-05-03").getCount());
        assertTrue(screens.get(screens.size() - 1) instanceof MainActivity);
    }

    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Without a certified main user no archive is made; when Drive fails, the failure closes the upload progress. */
    @Test
    public void backupNeedsCertificationAndReportsDriveFailure() throws Exception {
        DBManager db = startWithAccount("");
        // the Drive cannot store anything (its folder for the account is taken by a plain file)
        driveFolder().getParentFile().mkdirs();
        driveFolder().createNewFile();
        Activity backup = openFromSettings(1004);
        press(backup, R.id.btn_google_backup_next, 500);
        assertEquals(app.getString(R.string.dialog_settings_backup_certification_check_message), text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_msg));
        ShadowDialog.getLatestDialog().cancel();
        AppRun.settle(200);
        assertTrue(!backup.findViewById(R.id.layout_google_backup_file).isShown());

        // certified now: the archive is made, the upload fails
        db.updateInfoUserRestore("홍길동", "19800515", "01012345678", "M", CI, "HWDI0001HONGGILDONG", 0, 1, 1, "");
        press(backup, R.id.btn_google_backup_next, 1000);
        assertTrue(backup.findViewById(R.id.layout_google_backup_file).isShown());
        press(backup, R.id.btn_google_backup_file_export, 300);
        Dialog failed = pressDialogOk(1000);
        assertEquals(app.getString(R.string.dialog_settings_backup_file_compression_fail_message), text(failed, R.id.tv_dialog_msg));
        assertTrue(!progressShowing());
    }

    private void assertRestoreFailed(DBManager db) {
        assertEquals(app.getString(R.string.dialog_settings_restore_fail_message), text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_msg));
        assertTrue(!progressShowing());
        assertEquals(1, count(db, "SELECT COUNT(*) FROM InfoUser WHERE IsMainAccount = 1 AND KMCCI = ?", CI));
    }

    /** A download that cannot be saved, an archive without a database and a backup gone from Drive each end in the failure dialog. */
    @Test
    public void restoreReportsWhatCannotBeRestored() throws Exception {
        DBManager db = startWithAccount();
        // another phone of the user left an archive in Drive that holds a report only
        ArrayList<File> files = new ArrayList<>();
        files.add(reportFile());
        reportFile().getParentFile().mkdirs();
        Files.write(reportFile().toPath(), "%PDF-1.4 report".getBytes());
        File zip = new File(app.getCacheDir(), "other.zip");
        ZipUtil.zip(files, zip.getPath(), CI);
        DriveResourceClient drive = Drive.getDriveResourceClient(app,
                GoogleSignInAccount.fromAccount(new Account(EMAIL, "com.google")));
        DriveFolder folder = drive.createFolder(drive.getRootFolder().getResult(),
                new MetadataChangeSet.Builder().setTitle("HealthWallet_backup")
                        .setMimeType(DriveFolder.MIME_TYPE).setDescription("").build()).getResult();
        DriveContents contents = drive.createContents().getResult();
        try (OutputStream out = contents.getOutputStream()) {
            Files.copy(zip.toPath(), out);
        }
        drive.createFile(folder, new MetadataChangeSet.Builder().setTitle("H20261201090000.healthwallet_100")
                .setMimeType("application/healthwallet").setDescription("").build(), contents);

        Activity restore = openFromSettings(1005);
        ListView list = restore.findViewById(R.id.lv_google_restore_file);
        // the app's folder is gone (its cache was cleared): the download cannot be saved
        deleteTree(new File(app.getExternalCacheDir(), "HealthWallet"));
        list.performItemClick(null, 0, 0);
        press(restore, R.id.btn_google_restore_import, 300);
        pressDialogOk(1500);
        assertRestoreFailed(db);
        pressDialogOk(200);
        assertTrue(list.isShown() && !restore.findViewById(R.id.layout_google_restore_import).isShown());

        // the folder is back: the archive is saved and opened, but holds no database
        new File(app.getExternalCacheDir(), "HealthWallet").mkdirs();
        list.performItemClick(null, 0, 0);
        press(restore, R.id.btn_google_restore_import, 300);
        pressDialogOk(1500);
        assertRestoreFailed(db);
        pressDialogOk(200);

        // the backup is gone from Drive (deleted from the other phone) when the download starts
        for (File data : driveFolder().listFiles((dir, name) -> name.endsWith(".data"))) {
            data.delete();
        }
        list.performItemClick(null, 0, 0);
        press(restore, R.id.btn_google_restore_import, 300);
        pressDialogOk(1500);
        assertRestoreFailed(db);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
