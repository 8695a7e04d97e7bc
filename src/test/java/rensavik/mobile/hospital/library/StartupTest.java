/*
 * Launches the app through AppRun and StandInServer and checks the order of activities each launch
 * passes through. The first test covers the first run on empty app data. The other two launch a
 * second time within the same test, once with the server up and once after StandInServer.stop().
 * The first-run test also checks MainActivity's content and the reminder rows in HWCommon.db.
 */
package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StandInServer;

/** Start-up from the launcher through the stand-in server: the first run and a later launch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class StartupTest {

    @Rule
    public final AppRun.Host host = new AppRun.Host();

    private static List<String> names(List<Activity> screens) {
        List<String> names = new ArrayList<>();
        for (Activity screen : screens) {
            names.add(screen.getClass().getSimpleName());
        }
        return names;
    }

    @Test
    public void firstRunGoesThroughAgreementAndAccountChoiceToMain() {
        List<Activity> screens = new AppRun().launch(screen -> { });

        assertEquals(List.of("SplashScreenActivity", "MainAgreementActivity", "SplashScreenActivity",
                "UserAccountSelectionActivity", "SplashScreenActivity", "NoticeUpdateActivity", "MainActivity"), names(screens));
        // Index 5 is NoticeUpdateActivity, which must be finishing once MainActivity is up.
        assertTrue("the guide closes", screens.get(5).isFinishing());
        Activity main = screens.get(screens.size() - 1);
        assertTrue(((TextView) main.findViewById(R.id.tv_main_notice_title)).getText().toString().startsWith("건강검진 예약 안내"));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager_main_image)).getAdapter().getCount());
        assertTrue(AppRun.describe(main).contains("렌사빅병원"));
        // Opens the database read-only in try-with-resources, so the handle is closed even when
        // the count check fails.
        try (SQLiteDatabase common = SQLiteDatabase.openDatabase(main.getDatabasePath("HWCommon.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("the daily reminders are seeded once", 11, DatabaseUtils.queryNumEntries(common, "InfoAlarmManager"));
        }
    }

    @Test
    public void laterLaunchGoesStraightToMain() {
        // The first launch fills the app data, so the second, checked launch is a later launch.
        new AppRun().launch(screen -> { });

        List<Activity> screens = new AppRun().launch(screen -> { });

        assertEquals(List.of("SplashScreenActivity", "MainActivity"), names(screens));
    }

    /** The access call fails (the server is down): the splash still goes on to the main screen. */
    @Test
    public void laterLaunchWithTheServerDownStillReachesMain() {
        new AppRun().launch(screen -> { });
        // Stops the server between the two launches, so only the second launch meets a down
        // server.
        StandInServer.stop();

        List<Activity> screens = new AppRun().launch(screen -> { });

        assertEquals(List.of("SplashScreenActivity", "MainActivity"), names(screens));
    }
}
