/*
 * Runs the account flows end to end under Robolectric in a Korean locale: each test starts the app
 * through AppRun, drives screens with clicks, numpad taps and calls into the identity page's
 * script bridge, then checks the hospital database, the accounts and requests recorded by
 * StandInServer, and the screen left on top. The helpers share one pattern: act, then
 * AppRun.settle so queued work runs before the next check. run.follow hands over the next started
 * screen, and settleBack keeps calling it until it returns null so finishing screens unwind to
 * their caller. Several tests seed users and settings straight into hospitalDb instead of
 * repeating sign-up.
 */
package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import rensavik.mobile.hospital.library.activity.ConfirmPasswordActivity;
import rensavik.mobile.hospital.library.activity.InputPasswordActivity;
import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.MainInputPasswordActivity;
import rensavik.mobile.hospital.library.activity.MunjinActivity;
import rensavik.mobile.hospital.library.activity.SetPasswordActivity;
import rensavik.mobile.hospital.library.activity.SiteMenuSettingsActivity;
import rensavik.mobile.hospital.library.activity.UserAccountSelectionActivity;
import rensavik.mobile.hospital.library.activity.UserCertificationActivity;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import stubs.server.StandInServer;

/** Accounts: sign-up with the identity check, family accounts, my account, withdrawal, the lock code, the questionnaire's account choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class AccountsTest {

    // the stand-in's seed identity (stubs/server/seed.json), in the order the mobile page hands it: name, birth, gender, di, ci, phone
    private static final String[] HONG = {"홍길동", "19800515", "1", "HWDI0001HONGGILDONG", "HWCI0001HONGGILDONG", "01012345678"};
    /**
     * The key expected for this identity from name, birth date and phone; tests look up server
     * accounts and search request bodies with it.
     */
    private static final String HONG_KEY = StandInServer.uniqueKey("홍길동", "19800515", "01012345678");

    @Rule
    public final AppRun.Host host = new AppRun.Host();

    // ------------------------------------------------------------------ how the run plays the user and the pages

    /** Plays the identity page: calls the bridge object that the screen added to its WebView, as the page's script would. */
    private static void page(Activity screen, String method, String... args) throws Exception {
        // The bridge is looked up by the name "Healthwallet" on the wv_kmc WebView; every argument
        // is a String, so getMethod finds the overload with that many String parameters, e.g. six
        // for closeActivity and five for closeActivityIpin.
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.wv_kmc)).getJavascriptInterface("Healthwallet");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Lets the reflective call go through even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        // A longer wait than a press, so that whatever the callback starts has run before the test
        // looks for the next dialog or screen.
        AppRun.settle(500);
    }

    private static String loadedPage(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.wv_kmc)).getLastLoadedUrl();
    }

    private static void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppRun.settle(200);
    }

    private static Dialog dialog() {
        // Only the most recently created dialog is used; the assertion fails the test when there
        // is none or it is no longer showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static void pressInDialog(int id) {
        dialog().findViewById(id).performClick();
        AppRun.settle(200);
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Taps the numpad keys (XML onClick, tag = digit). */
    private static void numpad(Activity screen, String digits) {
        for (char d : digits.toCharArray()) {
            // Each key is found by its digit tag anywhere in the window and the first match is
            // clicked; "0101234" taps seven keys in order, then settles once.
            screen.getWindow().getDecorView().findViewWithTag(String.valueOf(d)).performClick();
        }
        AppRun.settle(200);
    }

    /** Opens the side menu and taps the row with this tag (or the button with this text). */
    private static void sideMenu(AppRun run, String tagOrText) {
        Activity screen = run.top();
        press(screen, R.id.layout_main_btn_menu);
        // The tag is tried first; when no view has it, the side menu is searched for a TextView
        // with exactly that text, so both tags such as user_account and labels such as 설정 work.
        View row = screen.getWindow().getDecorView().findViewWithTag(tagOrText);
        (row != null ? row : withText(screen.findViewById(R.id.side_menu_layout), tagOrText)).performClick();
        AppRun.settle(200);
    }

    private static View withText(View view, String text) {
        // Depth-first search returning the first match in child order; null when nothing matches,
        // so the caller's performClick then throws.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hands results back until the app settles, and returns the screen on top. */
    private static Activity settleBack(AppRun run) {
        // Each round settles for 200 ms so a finished screen's result is delivered before the next
        // one is taken; the loop ends only when follow returns null.
        while (run.follow() != null) {
            AppRun.settle(200);
        }
        return run.top();
    }

    /** Stores an account the way the certification screens do after a successful check. */
    private static void addUser(String name, String birthDate, String phone, String gender, int isMainAccount) {
        // CI and DI are built from the name, so users with different names never share them.
        AppRun.hospitalDb().insertInfoUser(name, birthDate, phone, gender, "CI-" + name, "DI-" + name, 1, 1, isMainAccount, "");
        // isMobileCertification is set to false along with the row; the withdrawal test expects it
        // back at true once the account is gone.
        AppRun.hospitalDb().setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));
    }

    private static List<String> userNames() {
        List<String> names = new ArrayList<>();
        Cursor cursor = AppRun.hospitalDb().GetUserInformation();
        while (cursor.moveToNext()) {
            // Each row becomes name/IsMainAccount, so a main user reads as name/1 and a family
            // member as name/0, in cursor order.
            names.add(cursor.getString(cursor.getColumnIndex("Name")) + "/" + cursor.getInt(cursor.getColumnIndex("IsMainAccount")));
        }
        cursor.close();
        return names;
    }

    private static String setting(String column) {
        Cursor cursor = AppRun.hospitalDb().GetSettingsValue();
        // Only the first settings row is read, and values come back as strings, so true set
        // through SetSettingsValue reads as "1".
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        return value;
    }

    /**
     * Linear search by uniqueKey; null when the server holds no such account, so a following get
     * call throws.
     */
    private static Map<String, Object> serverAccount(String uniqueKey) {
        for (Map<String, Object> account : StandInServer.accounts()) {
            if (uniqueKey.equals(account.get("uniqueKey"))) {
                return account;
            }
        }
        return null;
    }

    private static boolean requested(String method, String path, String bodyPart) {
        for (Map<String, Object> r : StandInServer.requests()) {
            // The body is matched by substring, so the key may appear anywhere in it.
            if (method.equals(r.get("method")) && path.equals(r.get("path")) && String.valueOf(r.get("body")).contains(bodyPart)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isForeground() {
        return ((ApplicationContextProvider) RuntimeEnvironment.getApplication()).IsForeground();
    }

    // ------------------------------------------------------------------ sign-up of the main account

    @Test
    public void mainAccountOver14SignsUpWithMobileCheck() throws Exception {
        AppRun run = new AppRun().launchToMain();
        press(run.top(), R.id.btn_main_certification);
        // The over-14 choice leads to the certification screen, whose mobile button opens the
        // identity page checked below.
        press(run.follow(), R.id.layout_btn_selection_14_over);
        press(run.follow(), R.id.btn_mobile_certification);
        Activity mobile = run.follow();
        assertEquals("https://ws.service.example/pages/cert/mobile.html", loadedPage(mobile));

        // HONG gives name, birth date, gender, DI, CI and phone in the order closeActivity takes
        // them.
        page(mobile, "closeActivity", HONG);
        pressInDialog(R.id.btn_ok);
        // The extra wait after confirming lets the server registration and the database insert
        // finish before the screens unwind.
        AppRun.settle(1500);
        Activity main = settleBack(run);

        assertTrue(main instanceof MainActivity);
        assertEquals(List.of("홍길동/1"), userNames());
        // The server keeps isMainAccount as the string "1", not a number.
        assertEquals("1", serverAccount(HONG_KEY).get("isMainAccount"));
        assertEquals("HWCI0001HONGGILDONG", serverAccount(HONG_KEY).get("ci"));
        assertEquals("홍길동", ((TextView) main.findViewById(R.id.tv_main_my_info_name)).getText().toString());
        assertEquals("홍길동", ((TextView) main.findViewById(R.id.side_menu_tv_user_name)).getText().toString());
    }

    /** The i-PIN check from the settings' entry: the phone number step with its format rule; the lock stays on. */
    @Test
    public void mainAccountSignsUpWithIpinFromSettingsAndTheLockStaysOn() throws Exception {
        AppRun run = new AppRun().launchToMain();
        // The lock is switched on first so the test can show that signing up from settings leaves
        // it on.
        AppRun.hospitalDb().SetSettingsValue("UseLock", true);
        AppRun.hospitalDb().SetSettingsTextValue("LockPassword", "1234");
        sideMenu(run, "설정");
        Activity settings = run.follow();
        // From settings this row, after its confirm dialog, leads to the same over-14 and under-14
        // choice as the main screen.
        press(settings, R.id.layout_item_update_fcm_key);
        pressInDialog(R.id.btn_ok);
        press(run.follow(), R.id.layout_btn_selection_14_over);
        press(run.follow(), R.id.btn_ipin_certification);
        Activity ipin = run.follow();
        assertEquals("https://ws.hospital-service.example/pages/cert/ipin.html", loadedPage(ipin));

        // The i-PIN answer has no phone number, so the app opens a separate screen to type it.
        page(ipin, "closeActivityIpin", "홍길동", "19800515", "1", "HWDI0001HONGGILDONG", "HWCI0001HONGGILDONG");
        Activity phone = run.follow();
        // Seven digits are too short and get the invalid-number dialog; after the dialog the four
        // further digits complete the number, shown grouped as 010-1234-5678.
        numpad(phone, "0101234");
        press(phone, R.id.btn_ok);
        assertEquals(phone.getString(R.string.dialog_register_user_phone_number_invalidation), dialogText(R.id.tv_guide_msg));
        pressInDialog(R.id.btn_ok);
        numpad(phone, "5678");
        assertEquals("010-1234-5678", ((EditText) phone.findViewById(R.id.ed_phonenumber)).getText().toString());
        press(phone, R.id.btn_ok);
        pressInDialog(R.id.btn_ok);
        settleBack(run);
        AppRun.settle(500);
        // A second confirmation appears only after the phone screens have unwound.
        pressInDialog(R.id.btn_ok);
        AppRun.settle(1500);

        assertTrue(settleBack(run) instanceof SiteMenuSettingsActivity);
        assertEquals(List.of("홍길동/1"), userNames());
        assertEquals("HWDI0001HONGGILDONG", serverAccount(HONG_KEY).get("di"));
        // Still "1": signing up must not reset the lock.
        assertEquals("1", setting("UseLock"));
        assertTrue(((ToggleButton) run.top().findViewById(R.id.toggle_setpassword)).isChecked());
    }

    /** Under 14: the parent certifies, the child becomes the main account with the parent as legal representative. */
    @Test
    public void mainAccountUnder14SignsUpThroughTheParent() throws Exception {
        AppRun run = new AppRun().launchToMain();
        press(run.top(), R.id.btn_main_certification);
        press(run.follow(), R.id.layout_btn_selection_14_under);
        press(run.follow(), R.id.btn_mobile_certification);
        page(run.follow(), "closeActivity", HONG);

        Activity child = run.follow();
        // The parent's check comes first; the child screen then shows the main-account guide, and
        // the parent phone field stays disabled on this path, unlike the family path.
        assertEquals(child.getString(R.string.caption_user_account_main_14_under_guide_01),
                ((TextView) child.findViewById(R.id.tv_account_under_14_guide_01)).getText().toString());
        EditText parentPhone = child.findViewById(R.id.ed_account_under_14_parent_phone_number);
        assertFalse(parentPhone.isEnabled());
        ((EditText) child.findViewById(R.id.ed_account_under_14_user_name)).setText("홍아름");
        ((EditText) child.findViewById(R.id.ed_account_under_14_birth_date)).setText("20150704");
        press(child, R.id.btn_account_under_14_female);
        ((EditText) child.findViewById(R.id.ed_account_under_14_phone_number)).setText("01099998888");
        EditText name = child.findViewById(R.id.ed_account_under_14_user_name);
        // Clearing the name disables the add button, which shows the button follows the fields as
        // they are edited.
        name.setText("");
        assertFalse(child.findViewById(R.id.btn_account_under_14_add).isEnabled());
        name.setText("홍아름");
        press(child, R.id.btn_account_under_14_add);
        pressInDialog(R.id.btn_ok);
        settleBack(run);
        AppRun.settle(500);
        pressInDialog(R.id.btn_ok);
        AppRun.settle(1500);

        assertTrue(settleBack(run) instanceof MainActivity);
        assertEquals(List.of("홍아름/1"), userNames());
        Map<String, Object> account = serverAccount(StandInServer.uniqueKey("홍아름", "20150704", "01099998888"));
        // The child's server account names the parent's key as legal representative and carries
        // the parent's CI.
        assertEquals(HONG_KEY, account.get("legRepUniqueKey"));
        assertEquals("HWCI0001HONGGILDONG", account.get("ci"));
    }

    /** What the identity check refuses: an identity already registered on another device (cancelled), an empty i-PIN answer, a page error. */
    @Test
    public void identityCheckRefusalsLeaveNoAccount() throws Exception {
        AppRun run = new AppRun().launchToMain();
        // An account with the same key under another appCode makes the identity count as already
        // registered elsewhere, so the app shows the double-registration warning.
        StandInServer.accounts().add(new LinkedHashMap<>(Map.of("uniqueKey", HONG_KEY, "appCode", "100", "isMainAccount", "1")));
        press(run.top(), R.id.btn_main_certification);
        press(run.follow(), R.id.layout_btn_selection_14_over);
        Activity certification = run.follow();

        press(certification, R.id.btn_mobile_certification);
        page(run.follow(), "closeActivity", HONG);
        assertNotNull(dialog().findViewById(R.id.tv_dialog_certification_double_caution_content));
        pressInDialog(R.id.btn_cancel);
        assertEquals(certification, settleBack(run));

        press(certification, R.id.btn_ipin_certification);
        // An all-empty i-PIN answer returns to the certification screen without storing anything.
        page(run.follow(), "closeActivityIpin", "", "", "", "", "");
        assertEquals(certification, settleBack(run));

        press(certification, R.id.btn_mobile_certification);
        // A page error's message is shown inside the guide dialog.
        page(run.follow(), "CertificationError", "본인확인 실패");
        assertTrue(dialogText(R.id.tv_guide_msg).contains("본인확인 실패"));
        pressInDialog(R.id.btn_ok);
        assertEquals(certification, settleBack(run));

        assertTrue(certification instanceof UserCertificationActivity);
        // After all three refusals the certification screen is still open and no user row was
        // written.
        assertFalse(certification.isFinishing());
        assertEquals(List.of(), userNames());
    }

    // ------------------------------------------------------------------ my account, family accounts, withdrawal

    @Test
    public void familyMemberIsAddedShownAndDeleted() throws Exception {
        AppRun run = new AppRun().launchToMain();
        addUser("홍길동", "19800515", "01012345678", "M", 1);
        sideMenu(run, "user_account");
        press(run.follow(), R.id.btn_account_family_management);
        Activity family = run.follow();
        press(family, R.id.layout_btn_family_account_add);
        press(run.follow(), R.id.layout_btn_family_selection_14_over);
        Activity agreement = run.follow();
        press(agreement, R.id.btn_family_agreement_tos);
        press(agreement, R.id.btn_family_agreement_privacy);
        press(agreement, R.id.btn_family_agreement_mobile_certification);
        // Gender "0" here, against "1" in HONG, and the answer carries its own DI, CI and phone.
        page(run.follow(), "closeActivity", "김영희", "19820303", "0", "DI-KIM", "CI-KIM", "01033334444");
        pressInDialog(R.id.btn_ok);
        AppRun.settle(1500);

        assertEquals(family, settleBack(run));
        AppRun.settle(600);
        // The app must count itself as in the foreground once the flow has unwound.
        assertTrue(isForeground());
        assertEquals(List.of("홍길동/1", "김영희/0"), userNames());
        String kimKey = StandInServer.uniqueKey("김영희", "19820303", "01033334444");
        assertEquals("0", serverAccount(kimKey).get("isMainAccount"));
        ListView list = family.findViewById(R.id.lv_family_account);
        // The list shows family members only: two users are stored, but the main account is not
        // listed.
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Activity detail = run.follow();
        assertEquals("010-3333-4444", ((TextView) detail.findViewById(R.id.tv_family_account_info_phone_number)).getText().toString());
        press(detail, R.id.layout_btn_family_account_delete);
        pressInDialog(R.id.btn_ok);
        AppRun.settle(300);

        assertEquals(family, settleBack(run));
        assertEquals(List.of("홍길동/1"), userNames());
        // Deleting a family member calls DELETE on /service/api/accounts, while the main account's
        // withdrawal below uses /wallet/api/accounts.
        assertTrue(requested("DELETE", "/service/api/accounts", kimKey));
        // With no family left the screen switches to its unregistered layout.
        assertEquals(View.VISIBLE, family.findViewById(R.id.layout_family_account_unregistered).getVisibility());
    }

    /** A family member who is already stored is refused (i-PIN, under 14: the parent types their phone); the under-14 screen shows the family guide. */
    @Test
    public void sameFamilyMemberTwiceIsRefused() throws Exception {
        AppRun run = new AppRun().launchToMain();
        addUser("홍길동", "19800515", "01012345678", "M", 1);
        addUser("홍아름", "20150704", "01099998888", "F", 0);
        sideMenu(run, "user_account");
        press(run.follow(), R.id.btn_account_family_management);
        press(run.follow(), R.id.layout_btn_family_account_add);
        Activity selection = run.follow();
        press(selection, R.id.layout_btn_family_selection_14_under);
        Activity agreement = run.follow();
        press(agreement, R.id.btn_family_agreement_ipin_certification);
        // The i-PIN button does nothing until both the terms and privacy agreements are pressed.
        assertEquals(agreement, run.top());
        press(agreement, R.id.btn_family_agreement_tos);
        press(agreement, R.id.btn_family_agreement_privacy);
        press(agreement, R.id.btn_family_agreement_ipin_certification);
        page(run.follow(), "closeActivityIpin", "홍길동", "19800515", "1", "HWDI0001HONGGILDONG", "HWCI0001HONGGILDONG");

        Activity child = run.follow();
        assertEquals(child.getString(R.string.caption_user_account_family_14_under_guide_01),
                ((TextView) child.findViewById(R.id.tv_account_under_14_guide_01)).getText().toString());
        ((EditText) child.findViewById(R.id.ed_account_under_14_parent_phone_number)).setText("01012345678");
        ((EditText) child.findViewById(R.id.ed_account_under_14_user_name)).setText("홍아름");
        ((EditText) child.findViewById(R.id.ed_account_under_14_birth_date)).setText("20150704");
        ((EditText) child.findViewById(R.id.ed_account_under_14_phone_number)).setText("01099998888");
        press(child, R.id.btn_account_under_14_add);
        pressInDialog(R.id.btn_ok);
        settleBack(run);
        // The child is already stored as a family member, so the refusal appears once the screens
        // have unwound.
        assertEquals(child.getString(R.string.dialog_account_under_14_exist_message), dialogText(R.id.tv_guide_msg));
        pressInDialog(R.id.btn_ok);

        assertEquals(agreement, settleBack(run));
        assertEquals(List.of("홍길동/1", "홍아름/0"), userNames());
        // Nothing reached the server: the refusal happens before any registration.
        assertTrue(StandInServer.accounts().isEmpty());
    }

    @Test
    public void myAccountShowsTheMainUserAndWithdrawalDropsIt() throws Exception {
        AppRun run = new AppRun().launchToMain();
        addUser("홍길동", "19800515", "01012345678", "M", 1);
        sideMenu(run, "user_account");
        Activity account = run.follow();
        assertEquals("홍길동", ((TextView) account.findViewById(R.id.tv_account_info_name)).getText().toString());
        assertEquals("010-1234-5678", ((TextView) account.findViewById(R.id.tv_account_info_phone_number)).getText().toString());
        assertTrue(isForeground());

        press(account, R.id.layout_btn_account_info_delete);
        Activity dropOut = run.follow();
        press(dropOut, R.id.btn_dropout);
        pressInDialog(R.id.btn_ok);
        AppRun.settle(300);
        pressInDialog(R.id.btn_ok);

        assertTrue(settleBack(run) instanceof MainActivity);
        assertEquals(List.of(), userNames());
        assertTrue(requested("DELETE", "/wallet/api/accounts", HONG_KEY));
        // The default passed here is "false", so reading "true" proves withdrawal wrote the row
        // back.
        assertEquals("true", AppRun.hospitalDb().getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false")));
        // With no account left the main screen shows its no-account layout.
        assertEquals(View.VISIBLE, run.top().findViewById(R.id.layout_main_my_info_none).getVisibility());
    }

    // ------------------------------------------------------------------ the lock code

    /** Set in settings; the next launch asks for it and refuses a wrong code. */
    @Test
    public void lockCodeSetInSettingsGuardsTheNextLaunch() {
        AppRun run = new AppRun().launchToMain();
        sideMenu(run, "설정");
        Activity settings = run.follow();
        press(settings, R.id.toggle_setpassword);
        numpad(run.follow(), "1234");
        // The code is typed twice: once on the set screen, once on the confirm screen that follows
        // it.
        numpad(run.follow(), "1234");

        assertEquals(settings, settleBack(run));
        assertEquals("1", setting("UseLock"));
        assertEquals("1234", setting("LockPassword"));

        // A second launch; the callback runs for each screen as it appears, and the returned list
        // holds them in order.
        List<Activity> screens = new AppRun().launch(screen -> {
            if (screen instanceof MainInputPasswordActivity) {
                numpad(screen, "9999");
                // A wrong code keeps the lock screen open behind an alert; after it is dismissed
                // the right code finishes the screen.
                assertFalse(screen.isFinishing());
                pressInDialog(R.id.btn_ok);
                numpad(screen, "1234");
                assertTrue(screen.isFinishing());
            }
        });
        // The lock screen is the second screen of the launch and the main screen the last.
        assertTrue(screens.get(1) instanceof MainInputPasswordActivity);
        assertTrue(screens.get(screens.size() - 1) instanceof MainActivity);
    }

    @Test
    public void lockCodeChangedThenRemovedInSettings() {
        AppRun run = new AppRun().launchToMain();
        AppRun.hospitalDb().SetSettingsValue("UseLock", true);
        AppRun.hospitalDb().SetSettingsTextValue("LockPassword", "1234");
        sideMenu(run, "설정");
        Activity settings = run.follow();

        press(settings, R.id.tv_changepassword);
        // The current code must be entered before a new one can be set.
        numpad(run.follow(), "1234");
        Activity set = run.follow();
        assertTrue(set instanceof SetPasswordActivity);
        numpad(set, "5678");
        Activity confirm = run.follow();
        assertTrue(confirm instanceof ConfirmPasswordActivity);
        // A mismatch on the confirm screen shows an alert; both the OK button and the back key
        // dismiss it, and the third try matches.
        numpad(confirm, "5670");
        pressInDialog(R.id.btn_ok);
        numpad(confirm, "5671");
        dialog().onBackPressed(); // the back key closes the alert too and clears the entry
        AppRun.settle(200);
        numpad(confirm, "5678");
        assertEquals(settings, settleBack(run));
        // Only the confirmed code is stored.
        assertEquals("5678", setting("LockPassword"));

        press(settings, R.id.toggle_setpassword);
        Activity input = run.follow();
        assertTrue(input instanceof InputPasswordActivity);
        numpad(input, "1234");
        // The old code is refused after the change, and the lock stays on.
        pressInDialog(R.id.btn_ok);
        assertEquals("1", setting("UseLock"));
        numpad(input, "5678");
        assertEquals(settings, settleBack(run));
        // The current code turns the lock off and unchecks the toggle.
        assertEquals("0", setting("UseLock"));
        assertFalse(((ToggleButton) settings.findViewById(R.id.toggle_setpassword)).isChecked());
    }

    // ------------------------------------------------------------------ the questionnaire's account choice

    @Test
    public void questionnaireAsksWhichAccountWhenThereAreSeveral() {
        AppRun run = new AppRun().launchToMain();
        Activity main = run.top();
        press(main, R.id.layout_main_btn_munjin);
        // With no users yet the questionnaire asks for certification first, and its OK starts the
        // account selection screen.
        pressInDialog(R.id.btn_ok);
        Intent certification = shadowOf(main).getNextStartedActivity();
        assertEquals(UserAccountSelectionActivity.class.getName(), certification.getComponent().getClassName());

        addUser("홍길동", "19800515", "01012345678", "M", 1);
        addUser("홍아름", "20150704", "01099998888", "F", 0);
        press(main, R.id.layout_main_btn_munjin);
        ListView accounts = dialog().findViewById(R.id.lv_account_select);
        // With two stored users a dialog lists both; position 1 is the second user.
        assertEquals(2, accounts.getAdapter().getCount());
        shadowOf(accounts).performItemClick(1);

        Intent munjin = shadowOf(main).getNextStartedActivity();
        assertNotNull(munjin);
        assertEquals(MunjinActivity.class.getName(), munjin.getComponent().getClassName());
        // The chosen user's id travels as the selectedUserId extra; the -1 default makes a missing
        // extra fail the comparison.
        assertEquals((int) AppRun.hospitalDb().getUserIdByName("홍아름", 0), munjin.getIntExtra("selectedUserId", -1));
    }
}
