package rensavik.mobile.hospital.library;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.SplashScreenActivity;
import stubs.server.StandInServer;

/**
 * The start: runs the app from its launcher under Robolectric against the stand-in server, follows each screen that
 * the app opens until it settles on MainActivity, and prints each screen's class and texts (PNGs in target/screens/).
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR-w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        try {
            AppRun run = new AppRun();
            Activity screen = run.start(SplashScreenActivity.class);
            for (int step = 1; screen != null && step <= 30; step++) {
                AppRun.settle(5000);
                System.out.println(AppRun.describe(screen));
                AppRun.screenshot(screen, String.format("%02d-%s", step, screen.getClass().getSimpleName()));
                if (screen instanceof MainActivity) {
                    break;
                }
                actAsUser(screen);
                screen = run.follow();
            }
        } finally {
            StandInServer.stop();
        }
    }

    /** What a user does on a new install: agrees to the terms, chooses "do it next" for the account, closes the guide. */
    private static void actAsUser(Activity screen) {
        switch (screen.getClass().getSimpleName()) {
            case "MainAgreementActivity":
                screen.findViewById(R.id.tv_agreement_tos).performClick();
                screen.findViewById(R.id.tv_agreement_privacy).performClick();
                screen.findViewById(R.id.btn_next).performClick();
                break;
            case "UserAccountSelectionActivity":
                screen.onBackPressed();
                screen.onBackPressed();
                break;
            case "NoticeUpdateActivity":
                screen.onBackPressed();
                break;
            default:
                break;
        }
    }
}
