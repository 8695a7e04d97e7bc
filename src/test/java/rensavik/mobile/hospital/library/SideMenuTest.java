/*
 * Opens the side menu of MainActivity, collects every shown, clickable row that has a String tag,
 * clicks each in turn and records the simple class name of the activity it starts, or "-" when no
 * activity other than main comes up. After each row, every activity above main is finished, so the
 * next click starts from main again. The recorded map is then compared with the expected tag and
 * class pairs.
 */
package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The side menu of MainActivity: each row starts its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class SideMenuTest {

    @Rule
    public final AppRun.Host host = new AppRun.Host();

    /**
     * Visits shown views depth-first and skips a hidden view's whole subtree. The "설정" text gets
     * the tag "settings" here, replacing any tag it had, so it is collected like the rows that
     * already carry a String tag; a view also needs a click listener to count.
     */
    private static void rows(View view, List<View> out) {
        if (!view.isShown()) {
            return;
        }
        boolean settings = view instanceof TextView && "설정".equals(((TextView) view).getText().toString());
        if (settings) {
            view.setTag("settings");
        }
        if (view.getTag() instanceof String && view.hasOnClickListeners()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void eachRowStartsItsScreen() {
        AppRun run = new AppRun();
        run.launch(screen -> { });
        Activity main = run.top();
        main.findViewById(R.id.layout_main_btn_menu).performClick();
        List<View> rows = new ArrayList<>();
        rows(main.findViewById(R.id.side_menu_layout), rows);

        Map<String, String> opened = new LinkedHashMap<>();
        for (View row : rows) {
            row.performClick();
            AppRun.settle(300);
            Activity next = run.follow();
            // The row's tag is the key, so two rows with the same tag would leave only the later
            // result.
            opened.put(row.getTag().toString(), next == null || next == main ? "-" : next.getClass().getSimpleName());
            // Finishes the top activity, one at a time, until main is on top again, so the next
            // row is clicked from main.
            while (run.top() != main) {
                run.top().finish();
                run.follow();
            }
        }
        Map<String, String> expected = new LinkedHashMap<>();
        String[] pairs = {"settings", "SiteMenuSettingsActivity", "certification", "UserAccountSelectionActivity",
                "home", "-", "out_clinic_result", "Menu02HealthRecordsDetailActivity", "health_wallet", "HealthWalletListActivity",
                "checkup_result", "Menu02HealthRecordsCheckupReportActivity", "munjin", "-",
                "visit_history", "Menu01VisitHistoryActivity", "smart_checkup", "Menu03SmartCheckUpActivity",
                "waiting_manager", "HospitalWaitingManagerActivity", "checkup_step_guide", "CheckupStepGuideActivity",
                "qr_report", "Menu02HealthRecordsQRReportActivity", "telomere", "Menu02HealthRecordsTelomereActivity",
                "glucose", "UserTestResultS01GlucoseActivity", "blood_pressure", "UserTestResultS02BloodPressureActivity",
                "glucose_send", "UserTestResultSendActivity", "blood_pressure_send", "UserTestResultSendActivity",
                "hospital_info", "HospitalDetailInformationActivity", "hospital_notice", "HospitalDetailInformationActivity",
                "reservation", "HospitalReserveActivity", "messenger", "DocTocListActivity", "notice", "SiteMenuNoticeActivity",
                "user_account", "UserAccountDetailActivity", "customer_center", "CustomerCenterActivity"};
        // The array alternates tag and class name, so it must have even length. Some tags share an
        // activity: both send rows, and both hospital rows.
        for (int i = 0; i < pairs.length; i += 2) {
            expected.put(pairs[i], pairs[i + 1]);
        }
        // home: already there; munjin: without an account MainActivity's guard shows the certification guide instead
        assertEquals(expected, opened);
    }
}
