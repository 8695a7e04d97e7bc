package rensavik.mobile.hospital.library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StandInServer;

/**
 * The start: runs the app from its launcher under Robolectric against the stand-in server, follows each screen that
 * the app opens until it settles on MainActivity, and prints each screen's class and texts (PNGs in target/screens/);
 * then launches it once more, as a later launch of the same install.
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
            int[] step = {0};
            // a new install (each run starts with empty app data), then a later launch of the same install
            for (String launch : new String[] {"first run", "later launch"}) {
                System.out.println("-- " + launch);
                new AppRun().launch(screen -> {
                    System.out.println(AppRun.describe(screen));
                    AppRun.screenshot(screen, String.format("%02d-%s", ++step[0], screen.getClass().getSimpleName()));
                });
            }
        } finally {
            StandInServer.stop();
        }
    }
}
