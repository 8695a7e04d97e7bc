/*
 * Robolectric tests that drive the app's push, push-token and alarm handling the way the platform
 * would. Each test builds a data message with push, hands it to
 * FCMMessagingService.onMessageReceived, and then checks the outcome: the shadow
 * NotificationManager's notifications, the saved intent behind a tap, rows in the hospital
 * database, and started activities or services. setUp registers branch 100 in the common database,
 * makes it active and signs the user up in its database; pushes then carry KEY so the service
 * serves them. inFront makes the activity manager report a given top screen, which these tests use
 * to reach the in-front dialog paths. broadcast plays alarms and boot by running the receivers the
 * manifest declares, and every helper settles so background work finishes before the asserts.
 */
package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Base64;
import android.view.WindowManager;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowToast;

import rensavik.mobile.hospital.library.activity.DocTocListActivity;
import rensavik.mobile.hospital.library.activity.HospitalReserveActivity;
import rensavik.mobile.hospital.library.activity.HospitalWaitingManagerActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsCheckupReportActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsDetailActivity;
import rensavik.mobile.hospital.library.activity.Menu02HealthRecordsTelomereActivity;
import rensavik.mobile.hospital.library.activity.Menu03SmartCheckUpActivity;
import rensavik.mobile.hospital.library.activity.SplashScreenActivity;
import rensavik.mobile.hospital.library.activity.UserTestResultS01GlucoseActivity;
import rensavik.mobile.hospital.library.alarm.AlarmService;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.SharedPrefUtil;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.control.CallPatientToastFG;
import rensavik.mobile.hospital.library.control.DoubleCertificationDialog;
import rensavik.mobile.hospital.library.control.HelperCheckOutDialogActivity;
import rensavik.mobile.hospital.library.control.HospitalBranchGuideDialogActivity;
import rensavik.mobile.hospital.library.control.WaitingManagerCallDialog;
import rensavik.mobile.hospital.library.control.WaitingManagerReceptionDialog;
import rensavik.mobile.hospital.library.googleservice.FCMMessagingService;
import rensavik.mobile.hospital.library.googleservice.FCMRegistrationToServer;
import stubs.server.StandInServer;

/**
 * Push messages, the push token, and the alarms. The run plays the hosts' part: Firebase delivers a push by building a
 * RemoteMessage from the data payload and calling onMessageReceived; AlarmManager fires the registered PendingIntent; the
 * system sends BOOT_COMPLETED and starts the service asked for. The app is set up as installed (branch chosen, the seed's
 * patient signed up) through its own database methods, as the splash and the sign-up store them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class PushTest {
    /**
     * Branch 100's name, as setUp stores it; it is also copied into every receipt and payload, and
     * the reminder texts asserted below contain it.
     */
    private static final String HOSPITAL = "렌사빅병원";
    /**
     * MD5 of name, six-digit birth date and phone, concatenated with no separators. The
     * registration test asserts this value as the account's uniqueKey, and pushes carrying another
     * hash are asserted to be dropped.
     */
    private static final String KEY = DataUtil.MD5Hash("홍길동" + "800515" + "01012345678");

    /**
     * Shared by every helper for system services, the package manager and database opening; it is
     * refreshed in setUp for each test.
     */
    private Application app;
    private DBManager db;
    private FCMMessagingService service;
    /**
     * Starts the activities that tests open from tapped or started intents.
     */
    private final AppRun run = new AppRun();

    /**
     * JUnit applies a rule only through a public field, so this must stay public and annotated.
     */
    @Rule
    public final AppRun.Host host = new AppRun.Host();

    /**
     * Order matters: the branch must be inserted and made active before its database is opened and
     * seeded, and the service is created last so that its onCreate runs with the branch and the
     * user already in place.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DBCommonManager common = DBCommonManager.open(app, "HWCommon.db");
        // Fills the default alarm settings; the boot test later switches two of them on.
        common.setDefaultAlarmManager();
        // Branch code 100 matches push's default appCode, so a push without an appCode override
        // targets this branch.
        common.insertHospitalBranchList(100, HOSPITAL, "healthwalletDB.db");
        common.setActiveHospital(100);
        db = DBManager.open(app, "healthwalletDB.db");
        // Gives the hospital database its initial version row before any user is inserted.
        db.SetInitialVersion("0.0", "0.0", "0.0", "0", "true");
        // Signs the user up in branch 100's database, the same database db points to.
        signUp("healthwalletDB.db");
        // Stores isMobileCertification as "false" through the app's own preference table, before
        // the service is created.
        db.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));
        // Built through Robolectric so the service has a context, which onNewToken and
        // onMessageReceived use.
        service = Robolectric.buildService(FCMMessagingService.class).create().get();
    }

    /**
     * Inserts the same user into the named branch database, so a second branch's database also
     * knows the user. The returned manager is not used by the current callers.
     */
    private DBManager signUp(String dbName) {
        DBManager hospitalDb = DBManager.open(app, dbName);
        // Birth date is stored in eight digits, while KEY hashes the six-digit form; the tests
        // expect the two to identify the same person.
        hospitalDb.insertInfoUser("홍길동", "19800515", "01012345678", "1", "HWCI0001HONGGILDONG", "HWDI0001HONGGILDONG", 1, 1, 1, "");
        return hospitalDb;
    }

    /**
     * NO_WRAP keeps the encoded payload on a single line. Default flags would insert line breaks
     * into long values such as testResult.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Firebase's part: a data message with the given keys (appCode, fragCount and fragSequence default to one piece of branch 100). */
    private void push(String... keyValues) {
        // Defaults are put first and the loop may overwrite them, because putString replaces an
        // existing key. For example, passing "appCode", "200" turns this into a branch 200 push.
        Bundle data = new Bundle();
        data.putString("appCode", "100");
        data.putString("fragCount", "1");
        data.putString("fragSequence", "1");
        // Arguments are read as key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        // Calls the service directly, so the test plays the delivery side without any network.
        service.onMessageReceived(new RemoteMessage(data));
        // Lets the work the push started run before the caller asserts on notifications, rows or
        // started screens.
        AppRun.settle(300);
    }

    /**
     * Returns null when nothing was posted under this id; the assertNull checks in the tests rely
     * on that to mean no notification.
     */
    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** The screen that tapping the notification opens. */
    private static Intent tap(Notification notification) {
        // The PendingIntent's saved intent is the screen a tap would open, so its component and
        // extras can be checked without tapping.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null" instead of throwing, so a
        // wrong notification fails the assertEquals with a readable message.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Counts rows in the hospital database; a null where counts the whole table.
     */
    private long rows(String table, String where, String... args) {
        return DatabaseUtils.queryNumEntries(db.GetDBHelper(), table, where, args);
    }

    /** The app in front with this screen on top (the system reports its task's top activity). */
    private <T extends Activity> T inFront(Intent intent) {
        T screen = run.start(intent);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.topActivity = new ComponentName(app, screen.getClass());
        shadowOf(task).setTaskInfo(info);
        // Replaces any earlier tasks, so only the most recent inFront screen is reported.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(List.of(task));
        AppRun.settle(300);
        return screen;
    }

    /** The system's part in a broadcast (an alarm coming due, the boot): it runs each receiver that the manifest declares for it. */
    private void broadcast(Intent intent) throws Exception {
        // Resolves receivers from the manifest, which checks that the intent's action or component
        // is really declared.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Fails early with a clear message instead of passing silently with no receiver run.
        assertTrue("a receiver is declared", !receivers.isEmpty());
        for (ResolveInfo receiver : receivers) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        AppRun.settle(300);
    }

    private Intent startedActivity() {
        // Each call removes and returns the next started activity, or returns null when none
        // remain, so successive pushes are checked one by one.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Offsets from the current date, so payload dates stay relative to the run. For example,
     * offset -7 with "yyyyMMdd" gives the date a week ago in eight digits.
     */
    private static String day(int offset, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
    }

    /**
     * A one-element JSON array of test results. Only the test name varies; ResultData "25" is what
     * the result-screen test looks for.
     */
    private static String resultPush(String testName) {
        return "[{\"LibraryCode\":\"L001\",\"EDICode\":\"B2570\",\"TestName\":\"" + testName
                + "\",\"ResultData\":\"25\",\"Decision\":\"N\",\"TestRef\":\"0-40\",\"Unit\":\"U/L\"}]";
    }

    /**
     * A one-element receipt array linking the result id to a visit with a TestDate, hospital and
     * doctor.
     */
    private static String receipt(String hwResultId) {
        return "[{\"HWResultId\":\"" + hwResultId + "\",\"TestDate\":\"2026-12-01\",\"HospitalName\":\"" + HOSPITAL + "\",\"DoctorName\":\"김의사\"}]";
    }

    // ---- J14: the push token

    @Test
    public void newTokenIsKeptAndRegisteredWithTheAccount() {
        // The assertion expects the new token to be kept under registrationId in the shared
        // preferences.
        service.onNewToken("token-1");
        assertEquals("token-1", SharedPrefUtil.getString("registrationId"));

        // as the sign-up and the restore send it, for a stored user and for an unknown one
        new FCMRegistrationToServer().execute("token-1", String.valueOf(db.getUserIdMain()), "1", "");
        // A user id that no stored user has, sent with the same token.
        new FCMRegistrationToServer().execute("token-1", "99", "1", "");
        // Registration runs in the background, so this waits longer than a push does.
        AppRun.settle(1000);

        List<Map<String, Object>> accounts = StandInServer.accounts();
        // Only one account results from the two sends, so the send with the unknown id registers
        // nothing.
        assertEquals("only the stored user is registered", 1, accounts.size());
        assertEquals("token-1", accounts.get(0).get("pushKey"));
        assertEquals(KEY, accounts.get(0).get("uniqueKey"));
    }

    // ---- J15: results (R01, ResultType01)

    @Test
    public void resultPushIsStoredAndItsNotificationOpensTheResult() {
        // R01 carries testResult and rcpInfo Base64-encoded, and uniqueKey is KEY exactly as
        // hashed.
        push("resultType", "R01", "hosNo", "10001", "contentTitle", "검사 결과 안내", "contentInfo", "외래 검사 결과가 도착했습니다.",
                "uniqueKey", KEY, "hwresultId", "R9001", "testResult", b64(resultPush("AST(SGOT)")), "rcpInfo", b64(receipt("R9001")));

        Notification notification = notification(1);
        assertEquals("외래 검사 결과가 도착했습니다.", text(notification));
        // The tapped intent is expected to open the detail screen for this result id.
        Intent intent = tap(notification);
        assertEquals(Menu02HealthRecordsDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("R9001", intent.getStringExtra("HWResultId"));
        // Opening the tapped screen must show the stored result. This shows the push's data
        // reached the database, since the screen gets only the id.
        Activity result = run.start(intent);
        AppRun.settle(1000);
        String screen = AppRun.describe(result);
        assertTrue(screen, screen.contains("AST(SGOT)") && screen.contains("25"));
        // One receipt row per result id, taken from rcpInfo.
        assertEquals("the visit is kept", 1, rows("InfoReceptionH", "HWResultId = ?", "R9001"));
    }

    @Test
    public void resultPushWhoseReceptionHasNoTestDateIsStillStored() {
        // This rcpInfo omits TestDate; the test expects the push to be stored and shown anyway.
        push("resultType", "R01", "hosNo", "10001", "contentTitle", "검사 결과 안내", "contentInfo", "날짜 없는 결과",
                "uniqueKey", KEY, "hwresultId", "R9009", "testResult", b64(resultPush("AST(SGOT)")),
                "rcpInfo", b64("[{\"HWResultId\":\"R9009\",\"HospitalName\":\"" + HOSPITAL + "\",\"DoctorName\":\"김의사\"}]"));

        // The R01 push is kept as a message row with CType "R1" and the result id as MsgId.
        assertEquals("the message is kept", 1, rows("InfoHWMessage", "CType = ? AND MsgId = ?", "R1", "R9009"));
        assertEquals("날짜 없는 결과", text(notification(1)));
    }

    @Test
    public void resultPushForAnotherBranchLeadsThroughTheBranchGuide() {
        // Adds branch 200 with its own database without making it active, so branch 100 stays the
        // current branch.
        DBCommonManager.open(app, "HWCommon.db").insertHospitalBranchList(200, "렌사빅병원 분원", "branch200.db");
        // The user must exist in branch 200's database, or the push's uniqueKey would match no one
        // there.
        signUp("branch200.db");

        push("resultType", "R01", "appCode", "200", "hosNo", "20001", "contentTitle", "검사 결과 안내", "contentInfo", "분원 검사 결과",
                "uniqueKey", KEY, "hwresultId", "R9002", "testResult", b64(resultPush("ALT")), "rcpInfo", b64(receipt("R9002")));

        Intent intent = tap(notification(1));
        // A result for a branch that is not active is expected to start at the splash screen
        // instead of the detail screen.
        assertEquals(SplashScreenActivity.class.getName(), intent.getComponent().getClassName());
        Activity splash = run.start(intent);
        // The splash immediately starts the branch guide, carrying the pushed branch's name.
        Intent guide = shadowOf(splash).getNextStartedActivity();
        assertEquals(HospitalBranchGuideDialogActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("렌사빅병원 분원", guide.getStringExtra("hospitalName"));
    }

    @Test
    public void piecesAreJoinedAndOnlyAStoredUsersPushIsServed() {
        // ResultType01 pieces are sent as plain JSON, not Base64, and with the key upper-cased;
        // this is the first of two pieces.
        String[] piece1 = {"resultType", "ResultType01", "hosNo", "10001", "contentTitle", "검사 결과 안내", "contentInfo", "결과 두 건",
                "uniqueKey", KEY.toUpperCase(), "hwresultId", "R9003", "rcpInfo", receipt("R9003"), "fragCount", "2", "fragSequence", "1",
                "testResult", resultPush("AST(SGOT)")};
        push(piece1);
        // The same piece arrives twice; the later row count shows it is not stored twice.
        push(piece1);
        // Until fragSequence 2 of fragCount 2 arrives, no notification is posted.
        assertNull("nothing until every piece is in", notification(1));

        push("resultType", "ResultType01", "hosNo", "10001", "contentTitle", "검사 결과 안내", "contentInfo", "결과 두 건",
                "uniqueKey", KEY.toUpperCase(), "hwresultId", "R9003", "rcpInfo", receipt("R9003"), "fragCount", "2", "fragSequence", "2",
                "testResult", resultPush("ALT(SGPT)"));
        assertEquals("결과 두 건", text(notification(1)));
        // Two rows in all: one result from each piece, even though piece 1 came twice.
        assertEquals("both pieces' results, once", 2, rows("InfoTestResult", null));

        // A well-formed push whose key is the hash of someone not signed up.
        push("resultType", "R01", "hosNo", "10001", "contentTitle", "검사 결과 안내", "contentInfo", "남의 결과", "uniqueKey", DataUtil.MD5Hash("김철수90010101099998888"),
                "hwresultId", "R9004", "testResult", b64(resultPush("GGT")), "rcpInfo", b64(receipt("R9004")));
        // Notification 1 still shows the earlier text, so the unknown user's push posted nothing
        // over it, and no result row was added.
        assertEquals("an unknown user's push is dropped", "결과 두 건", text(notification(1)));
        assertEquals(2, rows("InfoTestResult", null));
    }

    // ---- J15 / area4 J9: doctor replies and hospital notices into the messages

    @Test
    public void doctorReplyAndNoticesAreStoredAndOpenTheirScreens() {
        // A doctor reply with a Base64 text body; the tap opens the message list.
        push("resultType", "DocTocMsg", "contentTitle", "김의사", "contentInfo", "답변이 도착했습니다.", "uniqueKey", KEY, "hwMessageId", "M1",
                "doctocMsg", b64("식후 2시간에 다시 재 보세요."), "contentsType", "T", "sendDate", "2026-12-17 09:00:00", "serverDoctorId", "D01");
        assertEquals(DocTocListActivity.class.getName(), tap(notification(1)).getComponent().getClassName());

        // A01 opens reservations on the second tab, as the isSecondTab extra requests.
        push("resultType", "A01", "contentTitle", "예약 안내", "contentInfo", "예약이 확정되었습니다.");
        Intent reserve = tap(notification(1));
        assertEquals(HospitalReserveActivity.class.getName(), reserve.getComponent().getClassName());
        assertTrue(reserve.getBooleanExtra("isSecondTab", false));
        // E01 needs only the type, the text and the key to open the telomere screen.
        push("resultType", "E01", "contentInfo", "텔로미어 결과가 나왔습니다.", "uniqueKey", KEY);
        assertEquals(Menu02HealthRecordsTelomereActivity.class.getName(), tap(notification(1)).getComponent().getClassName());
        // A02 needs no uniqueKey and opens the message list, like the doctor reply.
        push("resultType", "A02", "contentTitle", "병원 공지", "contentInfo", "12월 25일은 휴진입니다.");
        Intent messages = tap(notification(1));
        assertEquals(DocTocListActivity.class.getName(), messages.getComponent().getClassName());

        // The list is expected to show both the stored doctor reply and the notice, which is
        // labelled "병원 알림".
        Activity list = run.start(messages);
        AppRun.settle(1500);
        String screen = AppRun.describe(list);
        assertTrue(screen, screen.contains("식후 2시간에 다시 재 보세요.") && screen.contains("병원 알림"));
    }

    // ---- area1 J22: dialogs a push opens while the app is in front

    @Test
    public void inFrontADoubleLoginAndAnotherBranchsPushOpenTheirDialogs() {
        // Branch 200 is registered here without a signed-up user; the in-front path is expected to
        // open the branch guide anyway.
        DBCommonManager.open(app, "HWCommon.db").insertHospitalBranchList(200, "렌사빅병원 분원", "branch200.db");
        // With a screen in front, the following pushes are expected to start dialogs rather than
        // post notifications.
        inFront(new Intent(app, DocTocListActivity.class));

        // B01 needs only its type; its dialog tells the user this device's certification was
        // cancelled.
        push("resultType", "B01");
        Intent dialog = startedActivity();
        assertEquals(DoubleCertificationDialog.class.getName(), dialog.getComponent().getClassName());
        assertTrue(AppRun.describe(run.start(dialog)).contains("이 기기의 인증이 해제되었습니다."));

        // A notice for a branch that is not active, while in front, leads to the branch guide.
        push("resultType", "A02", "appCode", "200", "contentTitle", "병원 공지", "contentInfo", "분원 공지");
        Intent guide = startedActivity();
        assertEquals(HospitalBranchGuideDialogActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(AppRun.describe(run.start(guide)).contains("렌사빅병원 분원 병원을 선택했습니다."));
        // Neither in-front push posted notification 1.
        assertNull("no notification in front", notification(1));
    }

    // ---- J15 / area2 J9: the waiting room (Q types)

    private static String queue(String type, String rooms) {
        // A Base64 waiting-room payload dated today at 09:00 with one Info entry. type becomes the
        // message text, e.g. "Q01 안내", and rooms is a JSON array inserted as it stands.
        return b64("{\"Info\":[{\"HNo\":\"10001\",\"HName\":\"" + HOSPITAL + "\",\"InfoDate\":\"" + day(0, "yyyyMMdd") + "090000\","
                + "\"HWSQMSId\":\"Q100\",\"WaitType\":\"1\",\"MsgTitle\":\"대기 안내\",\"Msg\":\"" + type + " 안내\",\"Room\":" + rooms + "}]}");
    }

    /**
     * Builds one room with its waiting patients. Each patient's WId is the room id followed by its
     * index, and Turn counts from 1; for example, room "R1" with two names gives WIds R10 and R11
     * with turns 1 and 2.
     */
    private static String room(String id, String name, String... waitNames) {
        StringBuilder waits = new StringBuilder();
        for (int i = 0; i < waitNames.length; i++) {
            waits.append(i == 0 ? "" : ",").append("{\"WId\":\"").append(id).append(i).append("\",\"WName\":\"").append(waitNames[i])
                    .append("\",\"WStatus\":\"대기\",\"Color\":\"#000000\",\"Turn\":\"").append(i + 1).append("\",\"Type\":\"1\"}");
        }
        return "{\"RId\":\"" + id + "\",\"RName\":\"" + name + "\",\"RAlert\":\"0\",\"RSituation\":\"\",\"RStatus\":\"10\",\"RDesc\":\"\","
                + "\"RNoti\":[],\"WPats\":[" + waits + "]}";
    }

    @Test
    public void waitingRoomPushesFillTheWaitingScreenAndCallThePatient() {
        // The waiting screen is in front, so its contents can be checked after the pushes.
        Activity waiting = inFront(new Intent(app, HospitalWaitingManagerActivity.class));

        // Q01 with no rooms starts the reception dialog, passing the Info's Msg as its Message
        // extra.
        push("resultType", "Q01", "HWSQMSId", "Q100", "uniqueKey", KEY, "showPushAlarm", "1", "orderInfo", queue("Q01", "[]"));
        Intent reception = startedActivity();
        assertEquals(WaitingManagerReceptionDialog.class.getName(), reception.getComponent().getClassName());
        assertEquals("Q01 안내", reception.getStringExtra("Message"));

        // Q02 carries two rooms, holding two patients and one patient.
        push("resultType", "Q02", "HWSQMSId", "Q100", "uniqueKey", KEY, "showPushAlarm", "1",
                "orderInfo", queue("Q02", "[" + room("R1", "채혈실", "홍*동", "김*수") + "," + room("R2", "내과 1진료실", "이*희") + "]"));
        Intent call = startedActivity();
        // The call dialog gets the Info's MsgTitle as its MessageTitle extra.
        assertEquals(WaitingManagerCallDialog.class.getName(), call.getComponent().getClassName());
        assertEquals("대기 안내", call.getStringExtra("MessageTitle"));
        // Waits for the waiting screen to reload from the stored rooms before it is read.
        AppRun.settle(1000);
        String screen = AppRun.describe(waiting);
        assertTrue(screen, screen.contains("채혈실") && screen.contains("내과 1진료실"));
    }

    @Test
    public void roomStatusPushReplacesOnlyThatRoomsWaitingList() {
        // Seeds two rooms with showPushAlarm "0", so no dialog or notification is expected; only
        // the stored rows matter.
        push("resultType", "Q02", "HWSQMSId", "Q100", "uniqueKey", KEY, "showPushAlarm", "0",
                "orderInfo", queue("Q02", "[" + room("R1", "채혈실", "홍*동", "김*수") + "," + room("R2", "내과 1진료실", "이*희") + "]"));

        // Q06 updates only room R1 to status 20 with a single patient; its HWSQMSId is its own,
        // while the Info entry names the queue Q100.
        push("resultType", "Q06", "HWSQMSId", "Q100-6", "uniqueKey", KEY, "orderInfo", b64("{\"Info\":[{\"HWSQMSId\":\"Q100\",\"UniqueKey\":\"" + KEY
                + "\",\"RId\":\"R1\",\"RName\":\"채혈실\",\"RStatus\":\"20\",\"RDesc\":\"진행 중\",\"WPats\":[{\"WId\":\"R1x\",\"WName\":\"김*수\","
                + "\"WStatus\":\"호출\",\"Color\":\"#FF0000\",\"Turn\":\"1\",\"Type\":\"1\"}]}]}"));

        // R1's two earlier patients were replaced by the single pushed patient.
        assertEquals("room R1 holds the pushed list", 1, rows("InfoReceptionQWait", "RoomId = ?", "R1"));
        // Room R2's one patient is untouched, so the update is limited to the named room.
        assertEquals("room R2 keeps its list", 1, rows("InfoReceptionQWait", "RoomId = ?", "R2"));
        assertEquals("20", DatabaseUtils.stringForQuery(db.GetDBHelper(), "SELECT RoomStatus FROM InfoReceptionQRoom WHERE RoomId = ?", new String[] {"R1"}));
    }

    // ---- J15 / area4 J4 and J16: check-up reservation pushes and their reminders

    private static String reservation(int dayOffset) {
        // A check-up reservation dayOffset days ahead at 08:30, with two order items.
        return b64("{\"Info\":[{\"HNo\":\"10001\",\"HName\":\"" + HOSPITAL + "\",\"HTelNum\":\"02-1234-5678\",\"InfoDate\":\"" + day(dayOffset, "yyyyMMdd")
                + "083000\",\"Class\":\"종합검진\",\"Gender\":\"M\",\"PatAge\":\"46\",\"QType\":\"1\"}],\"Order\":[{\"RItem\":\"혈액검사\"},{\"RItem\":\"위내시경\"}]}");
    }

    @Test
    public void reservationPushSetsTheRemindersAndACancelPushRemovesThem() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // T02 with T02UseNotiFlag "1", for a check-up three days ahead.
        push("resultType", "T02", "hwCheckupId", "900201", "uniqueKey", KEY, "contentInfo", "검진 예약", "T02UseNotiFlag", "1", "orderInfo", reservation(3));

        // Check-up pushes use notification id 2144, separate from id 1 used by result and message
        // pushes.
        assertTrue(text(notification(2144)).endsWith("검진이 예약되었습니다."));
        // The stored reservation id joins the hospital number and the check-up id, e.g.
        // "10001_900201".
        assertEquals(1, rows("InfoReceptionC", "HWCheckUpId = ?", "10001_900201"));
        assertTrue("a reminder is set", alarms.getScheduledAlarms().size() >= 1);
        // AlarmManager's part: the reminder comes due (three days before the check-up, whichever of the two fires today)
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1);
        // Fires the most recently scheduled alarm by running its receiver with the alarm's saved
        // intent.
        broadcast(shadowOf(reminder.operation).getSavedIntent());
        // Reminders are posted under id 5 and name the days left and the hospital.
        Notification notification = notification(5);
        assertEquals("3일 후 " + HOSPITAL + " 검진이 예약되어 있습니다.", text(notification));
        assertEquals(HospitalReserveActivity.class.getName(), tap(notification).getComponent().getClassName());

        // T03 for the same check-up id and date cancels it.
        push("resultType", "T03", "hwCheckupId", "900201", "uniqueKey", KEY, "contentInfo", "검진 취소",
                "orderInfo", b64("{\"Info\":[{\"HNo\":\"10001\",\"HName\":\"" + HOSPITAL + "\",\"InfoDate\":\"" + day(3, "yyyyMMdd") + "083000\"}]}"));
        assertTrue(text(notification(2144)).endsWith("검진 예약이 취소되었습니다."));
        assertEquals(0, rows("InfoReceptionC", "HWCheckUpId = ?", "10001_900201"));
        // Cancelling removes every scheduled reminder, not only the reservation row.
        assertTrue("the reminders are gone", alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void afterBootTheDailyAndCheckupRemindersAreSetAgain() throws Exception {
        DBCommonManager common = DBCommonManager.open(app, "HWCommon.db");
        // Turns on the master switch and the before-breakfast glucose reminder, which the daily
        // alarm below comes from.
        common.updateS01AlarmIsOnOff("AllSetting", 1);
        common.updateS01AlarmIsOnOff("BeforeBreakfast", 1);
        // A check-up five days ahead, stored before boot so that the restart can schedule its two
        // reminders.
        db.insertReceptionC("10001_900301", "10001", HOSPITAL, "02-1234-5678", day(5, "yyyy-MM-dd"), "08:30", "종합검진", 0, "M", "46", "1", "10", db.getUserIdMain());

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver is expected to start AlarmService rather than set the alarms itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
        // The system's part: it runs the service that was started.
        AlarmService service = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1).get();
        // started after boot from the background, it shows itself in the foreground until the reminders are set
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Waits for the service to finish scheduling before checking that it left the foreground.
        AppRun.settle(2000);
        assertTrue(shadowOf(service).isForegroundStopped());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // One daily glucose alarm plus two reminders for the stored check-up.
        assertEquals("the daily glucose reminder and both check-up reminders", 3, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The daily reminder is the only alarm here repeating by INTERVAL_DAY; if none
            // matched, daily would stay null and the next step would throw.
            if (alarm.interval == AlarmManager.INTERVAL_DAY) {
                daily = alarm;
            }
        }
        broadcast(shadowOf(daily.operation).getSavedIntent());
        Notification notification = notification(5);
        // 08:30 is the before-breakfast time the test expects; the tap opens the glucose screen.
        assertEquals("08:30 혈당을 측정할 시간입니다.", text(notification));
        assertEquals(UserTestResultS01GlucoseActivity.class.getName(), tap(notification).getComponent().getClassName());
    }

    // ---- J15 / area4 J4: the smart check-up on the day

    @Test
    public void checkupDayPushesKeepTheRoomsAndTheNextTurnOpensTheSmartCheckup() {
        // T08 on the check-up day stores one room, the blood test room, with WCnt 2 and the user's
        // turn 3.
        push("resultType", "T08", "hwCheckupId", "900401", "uniqueKey", KEY, "contentInfo", "검진이 시작되었습니다.",
                "orderInfo", b64("{\"Info\":[{\"HNo\":\"10001\",\"HName\":\"" + HOSPITAL + "\",\"HTelNum\":\"02-1234-5678\",\"InfoDate\":\"" + day(0, "yyyyMMdd")
                        + "083000\"}],\"CUItems\":[{\"RName\":\"채혈실\",\"RStatus\":\"10\",\"RGId\":\"2\",\"RId\":\"12\",\"WCnt\":\"2\",\"Turn\":\"3\",\"ExistTResult\":\"0\"}]}"));
        // Exactly one room status row, taken from the single CUItems entry.
        assertEquals(1, rows("InfoReceptionCRoomStatus", null));

        // T07 sets that room to status 20 and the user's turn to 1.
        push("resultType", "T07", "hwCheckupId", "900401", "uniqueKey", KEY, "orderInfo", b64("{\"Info\":[{\"HNo\":\"10001\",\"HName\":\"" + HOSPITAL
                + "\",\"RGId\":\"2\",\"RId\":\"12\",\"RName\":\"채혈실\",\"RStatus\":\"20\",\"ExistTResult\":\"0\"}],\"WPats\":[{\"HWCheckupId\":\"900401\",\"Turn\":\"1\"}]}"));
        Notification notification = notification(2144);
        assertEquals("다음은 채혈실 검사 차례입니다.", text(notification));
        assertEquals(Menu03SmartCheckUpActivity.class.getName(), tap(notification).getComponent().getClassName());
        // The stored turn goes from 3 to 1, so T07 updates the room row kept by T08 rather than
        // adding another.
        assertEquals("1", DatabaseUtils.stringForQuery(db.GetDBHelper(), "SELECT Turn FROM InfoReceptionCRoomStatus", null));
    }

    @Test
    public void inFrontTheCallAndTheEndOfTheCheckupOpenTheirDialogs() {
        // Today's check-up must already be stored for the call and check-out pushes to find it.
        db.insertReceptionC("10001_900501", "10001", HOSPITAL, "02-1234-5678", day(0, "yyyy-MM-dd"), "08:30", "종합검진", 0, "M", "46", "1", "30", db.getUserIdMain());
        inFront(new Intent(app, DocTocListActivity.class));

        // T05 in front starts the call popup, whose MSG names the room.
        push("resultType", "T05", "hwCheckupId", "900501", "uniqueKey", KEY, "orderInfo", b64("{\"Info\":[{\"RName\":\"채혈실\",\"HNo\":\"10001\"}]}"));
        Intent call = startedActivity();
        assertEquals(CallPatientToastFG.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getStringExtra("MSG").contains("채혈실"));
        int flags = run.start(call).getWindow().getAttributes().flags;
        int wanted = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Masking with wanted checks that all three flags are set while ignoring any other window
        // flags.
        assertEquals("the popup wakes the screen over the lock screen, dimming behind", wanted, flags & wanted);

        // T04 closes the check-up, with status 40 and check-in and check-out times today.
        push("resultType", "T04", "hwCheckupId", "900501", "uniqueKey", KEY, "orderInfo", b64("{\"Info\":[{\"HNo\":\"10001\",\"HName\":\"" + HOSPITAL
                + "\",\"HTelNum\":\"02-1234-5678\",\"CInDate\":\"" + day(0, "yyyyMMdd") + "083000\",\"COutDate\":\"" + day(0, "yyyyMMdd") + "113000\","
                + "\"Class\":\"종합검진\",\"CStatus\":\"40\",\"IsFirstCheckIn\":\"1\"}]}"));
        assertEquals(HelperCheckOutDialogActivity.class.getName(), startedActivity().getComponent().getClassName());
        // Ending the check-up keeps it as a visit row.
        assertEquals("the check-up is kept as a visit", 1, rows("InfoReceptionM", "ReceptionMId > 0"));
    }

    @Test
    public void checkupResultPushStoresTheResultsAndOpensTheReports() {
        // T06 dated a week ago with one result and empty report lists.
        push("resultType", "T06", "hwCheckupId", "900601", "uniqueKey", KEY, "contentInfo", "검진 결과가 나왔습니다.",
                "orderInfo", b64("{\"Info\":[{\"HNo\":\"10001\",\"HName\":\"" + HOSPITAL + "\",\"InfoDate\":\"" + day(-7, "yyyyMMdd") + "\",\"ReportKeys\":\"\",\"ReportNames\":\"\"}],"
                        + "\"TResults\":[{\"LibraryCode\":\"L001\",\"TestName\":\"AST(SGOT)\",\"ResultData\":\"31\",\"Decision\":\"N\",\"TestRef\":\"0-40\",\"Unit\":\"U/L\"}]}"));

        Notification notification = notification(2144);
        assertEquals("검진 결과가 나왔습니다.", text(notification));
        assertEquals(Menu02HealthRecordsCheckupReportActivity.class.getName(), tap(notification).getComponent().getClassName());
        // The pushed ResultData "31" is the value stored in the results table.
        assertEquals("31", DatabaseUtils.stringForQuery(db.GetDBHelper(), "SELECT ResultData FROM InfoTestResult", null));
    }

    @Test
    public void inFrontTheSmartCheckupScreenFollowsTheDaysPushes() {
        // The smart check-up screen in front follows the same T08 and T07 pushes as the test
        // without a screen.
        Activity smart = inFront(new Intent(app, Menu03SmartCheckUpActivity.class));
        push("resultType", "T08", "hwCheckupId", "900401", "uniqueKey", KEY, "contentInfo", "검진이 시작되었습니다.",
                "orderInfo", b64("{\"Info\":[{\"HNo\":\"10001\",\"HName\":\"" + HOSPITAL + "\",\"HTelNum\":\"02-1234-5678\",\"InfoDate\":\"" + day(0, "yyyyMMdd")
                        + "083000\"}],\"CUItems\":[{\"RName\":\"채혈실\",\"RStatus\":\"10\",\"RGId\":\"2\",\"RId\":\"12\",\"WCnt\":\"2\",\"Turn\":\"3\",\"ExistTResult\":\"0\"}]}"));
        AppRun.settle(500);
        // After T08 the screen shows the stored turn, 3.
        assertTrue(AppRun.describe(smart), AppRun.describe(smart).contains("내 순서 3번째"));
        push("resultType", "T07", "hwCheckupId", "900401", "uniqueKey", KEY, "orderInfo", b64("{\"Info\":[{\"HNo\":\"10001\",\"HName\":\"" + HOSPITAL
                + "\",\"RGId\":\"2\",\"RId\":\"12\",\"RName\":\"채혈실\",\"RStatus\":\"20\",\"ExistTResult\":\"0\"}],\"WPats\":[{\"HWCheckupId\":\"900401\",\"Turn\":\"1\"}]}"));
        AppRun.settle(500);
        // In front, the next-turn text is shown as a toast instead of a notification.
        assertEquals("다음은 채혈실 검사 차례입니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.describe(smart), AppRun.describe(smart).contains("검사중"));
        // No check-up notification under id 2144 was posted while the screen was in front.
        assertNull("no notification in front", notification(2144));
    }
}
