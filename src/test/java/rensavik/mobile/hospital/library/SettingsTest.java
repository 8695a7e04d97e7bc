/*
 * Drives the settings screen under Robolectric, one row per test. settings() launches to
 * MainActivity, either signs 홍길동 up or only fetches the hospital database, and opens the screen
 * from the side menu. Each test then clicks a row and checks the result in up to three places: the
 * dialog on screen (latestDialog, message), the calls StandInServer logged (requested) and the app
 * database (db, count). Only settings() sets db, so count and the preference reads must come after
 * it.
 */
package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.SiteMenuSettingsActivity;
import rensavik.mobile.hospital.library.activity.UserAccountSelectionActivity;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import stubs.server.StandInServer;

/** The settings screen, option by option, opened from the side menu of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class SettingsTest {

    /**
     * StandInServer's key for 홍길동, built from name, birth date and phone; the push test appends
     * "|100" to it to find the stored token.
     */
    private static final String HONG_KEY = StandInServer.uniqueKey("홍길동", "19800515", "01012345678");

    /**
     * JUnit builds a new SettingsTest for each test method, so every test drives its own AppRun.
     */
    private final AppRun run = new AppRun();
    /**
     * Holds the database after sign-up when certified, else the hospital database; it stays null
     * until settings() runs, so count() would throw before then.
     */
    private DBManager db;

    @Rule
    public final AppRun.Host host = new AppRun.Host();

    /** Runs the app to MainActivity, with 홍길동 signed up (certified) or not, and opens the settings from the side menu. */
    private Activity settings(boolean certified) {
        run.launchToMain();
        db = certified ? AppRun.signUp() : AppRun.hospitalDb();
        run.top().findViewById(R.id.layout_main_btn_menu).performClick();
        findText(run.top().findViewById(R.id.side_menu_layout), "설정").performClick();
        // follow() gives the activity that the menu click started, and anything other than the
        // settings screen fails here, before a test clicks any row.
        Activity screen = run.follow();
        assertTrue(screen instanceof SiteMenuSettingsActivity);
        AppRun.settle(500);
        return screen;
    }

    /**
     * Searches depth-first, checking a view before its children, for the first TextView whose text
     * matches exactly. It returns null when none matches, so the click in settings() throws if the
     * side menu has no "설정" text.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check sits in the loop condition, so a view that is not a group skips the
        // loop and gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs settle(300) first, then returns Robolectric's latest dialog only while it is showing. A
     * dismissed dialog reads as null: the push test's polling waits on that, and it is why tests
     * press btn_ok before opening the next dialog.
     */
    private static Dialog latestDialog() {
        AppRun.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String message(Dialog dialog) {
        // Reads tv_guide_msg when the dialog has it, else tv_dialog_msg; a null dialog, or one
        // with neither view, throws.
        return ((TextView) dialog.findViewById(dialog.findViewById(R.id.tv_guide_msg) != null ? R.id.tv_guide_msg : R.id.tv_dialog_msg)).getText().toString();
    }

    /**
     * Returns each logged call whose path contains pathPart, in log order, as "METHOD hostpath
     * body". Host and path are joined with no separator, giving
     * "ws.medportal.example/gateway/api/accounts/push".
     */
    private static List<String> requested(String pathPart) {
        List<String> calls = new ArrayList<>();
        for (Map<String, Object> call : StandInServer.requests()) {
            if (String.valueOf(call.get("path")).contains(pathPart)) {
                calls.add(call.get("method") + " " + call.get("host") + call.get("path") + " " + call.get("body"));
            }
        }
        return calls;
    }

    /**
     * Counts every row of the table. The name goes straight into the SQL, so only fixed table
     * names belong here, and the cursor is closed before the count is returned.
     */
    private int count(String table) {
        Cursor cursor = db.GetDBHelper().rawQuery("SELECT * FROM " + table, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    @Test
    public void marketingConsentIsStoredWithTheDateAndCanBeWithdrawn() {
        Activity settings = settings(true);
        ToggleButton toggle = settings.findViewById(R.id.toggle_push_marketing);
        // Builds the expected date: the year, then the month and day without leading zeros. It is
        // computed once, so both checks use the same day.
        String today = new SimpleDateFormat("yyyy년 M월 d일", Locale.KOREA).format(new Date());

        // The first click turns consent on: the label shows the date plus 수신 동의, and the flag is
        // stored as the string "true".
        toggle.performClick();
        assertEquals(today + " 마케팅 정보 수신 동의", ((TextView) settings.findViewById(R.id.tv_setting_marketing_date)).getText().toString());
        assertEquals("true", db.getSharedPreferenceValue(new SharedPreferenceData("isCheckedMarketingInfo", "")));

        // The second click withdraws consent; this time the test checks the stored
        // strMarketingInfo text rather than the label.
        toggle.performClick();
        assertEquals(today + " 마케팅 정보 수신 거부", db.getSharedPreferenceValue(new SharedPreferenceData("strMarketingInfo", "")));
        assertEquals("false", db.getSharedPreferenceValue(new SharedPreferenceData("isCheckedMarketingInfo", "")));
    }

    @Test
    public void pushKeyUpdateSendsTheTokenOfThisPhone() throws Exception {
        Activity settings = settings(true);
        // Play services hands Firebase the phone's push token, which Firebase keeps in its store; the run plays that part.
        Class<?> store = Class.forName("com.google.firebase.iid.Store");
        Constructor<?> constructor = store.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        Method save = store.getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        save.invoke(constructor.newInstance(RuntimeEnvironment.getApplication()), "", "100000000000", "*", "stand-in-push-token", "19");

        settings.findViewById(R.id.layout_item_update_fcm_key).performClick();
        // Polls for at most 20 rounds, each being settle(300) inside latestDialog plus
        // settle(200); if no dialog shows, message() fails on null.
        for (int i = 0; i < 20 && latestDialog() == null; i++) {
            AppRun.settle(200);
        }

        assertEquals("알림 수신 정보를 갱신했습니다.", message(latestDialog()));
        assertEquals("stand-in-push-token", StandInServer.pushKeys().get(HONG_KEY + "|100"));
        // Only the last accounts/push call is checked, so earlier calls to that path do not
        // matter; it must be a PUT to the gateway URL.
        assertTrue(requested("accounts/push").get(requested("accounts/push").size() - 1).startsWith("PUT ws.medportal.example/gateway/api/accounts/push"));
    }

    @Test
    public void librarySyncFetchesCategoriesTestsAndTheHospitalsMappings() {
        Activity settings = settings(true);
        // Counts the calls made before the click, so the slice below holds only the sync's own
        // calls.
        int before = requested("test-results").size();

        settings.findViewById(R.id.layout_item_sync_library).performClick();
        AppRun.settle(2500);

        List<String> sync = requested("test-results").subList(before, requested("test-results").size());
        // Expects exactly three calls: categories first and the mappings of hospital 10001 last,
        // with the middle one unchecked. The first arguments are failure messages that list the
        // calls.
        assertEquals(sync.toString(), 3, sync.size());
        assertTrue(sync.get(0), sync.get(0).contains("ws.medportal.example/gateway/api/test-results/categories"));
        assertTrue(sync.get(2), sync.get(2).contains("api/test-results/hospitals/10001/mappings"));
        assertEquals("검사 정보 동기화가 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, count("LibraryTest"));
    }

    @Test
    public void dataImportShowsTheExportAndStoresItsRecordsForTheMainUser() {
        Activity settings = settings(true);

        settings.findViewById(R.id.layout_item_data_import).performClick();
        AppRun.settle(1500);
        // The import first shows a history dialog that names the hospital; pressing its btn_ok
        // runs the import.
        Dialog history = latestDialog();
        assertEquals("렌사빅병원", ((TextView) history.findViewById(R.id.tv_data_import_history_hospital)).getText().toString());
        history.findViewById(R.id.btn_ok).performClick();
        AppRun.settle(1500);

        assertEquals("데이터를 가져왔습니다.", message(latestDialog()));
        assertEquals(1, count("InfoReceptionM"));
        assertEquals(2, count("InfoTestResult"));
    }

    @Test
    public void backupAndRestoreRowsSayNotReadyAndUncertifiedUsersAreSentToCertification() {
        // 홍길동 is not signed up here: backup and restore still show the not-ready dialog, but data
        // import is sent to certification.
        Activity settings = settings(false);

        settings.findViewById(R.id.layout_item_backup_library).performClick();
        assertEquals("서비스를 준비 중입니다.", message(latestDialog()));
        // Closing each dialog makes latestDialog return null until the next one shows, so the
        // second check cannot pass on the first dialog.
        latestDialog().findViewById(R.id.btn_ok).performClick();
        settings.findViewById(R.id.layout_item_restore_library).performClick();
        assertEquals("서비스를 준비 중입니다.", message(latestDialog()));
        latestDialog().findViewById(R.id.btn_ok).performClick();

        // Records the log size before the import click; the same size afterwards means the
        // uncertified path made no server call.
        int calls = StandInServer.requests().size();
        settings.findViewById(R.id.layout_item_data_import).performClick();
        assertNotNull(latestDialog().findViewById(R.id.dialog_guide_certification_result));
        latestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(run.follow() instanceof UserAccountSelectionActivity);
        assertEquals(calls, StandInServer.requests().size());
        assertFalse(settings.isFinishing());
    }
}
