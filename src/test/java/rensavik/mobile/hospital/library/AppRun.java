package rensavik.mobile.hospital.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import rensavik.mobile.hospital.library.activity.MainActivity;
import rensavik.mobile.hospital.library.activity.SplashScreenActivity;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import stubs.server.StandInServer;

/** Runs the app the way a phone would: starts activities, lets their loopers and background tasks run, follows the screens they start. */
public class AppRun {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** What each test's run needs around it: the stand-in server, Firebase's default app, a fresh FileProvider. */
    public static class Host extends ExternalResource {
        @Override
        protected void before() throws Exception {
            StandInServer.start();
            // On a phone Firebase sets up its default app from the app's Google services values before any screen runs;
            // the run plays Play services' part here with made-up values (offline no token is fetched, so getToken() answers null).
            FirebaseApp.clearInstancesForTest();
            FirebaseInstanceId.clearInstancesForTest(); // its token store is static: drop the one of an earlier test's app
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                    .setApplicationId("1:100000000000:android:0000000000000000").setProjectId("stand-in")
                    .setApiKey("AIzaSyStandInStandInStandInStandIn00000").setGcmSenderId("100000000000").build());
            // each test has its own storage folders; FileProvider keeps the first test's roots in a static cache
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        }

        @Override
        protected void after() {
            StandInServer.stop();
        }
    }

    /** The active hospital's database. */
    public static DBManager hospitalDb() {
        Application app = RuntimeEnvironment.getApplication();
        return DBManager.open(app, DBCommonManager.open(app, "HWCommon.db").getActiveHospitalDBName());
    }

    /** Stores the stand-in's seed patient 홍길동 as the main account, as the certification does; returns the hospital's database. */
    public static DBManager signUp() {
        DBManager db = hospitalDb();
        db.insertInfoUser("홍길동", "19800515", "01012345678", "1", "HWCI0001HONGGILDONG", "HWDI0001HONGGILDONG", 1, 1, 1, "");
        db.setSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "false"));
        return db;
    }

    /** Lets the main looper, its delayed messages and the background tasks run for about the given (fake) time. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity of the intent and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Hands finished activities' results back to the ones under them, and starts the next activity that the app asked for.
     * Returns the new top activity, or null when nothing changed.
     */
    public Activity follow() {
        boolean changed = false;
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause().stop().destroy();
            changed = true;
            if (!stack.isEmpty()) {
                Activity under = top();
                int code = shadowOf(done.get()).getResultCode();
                shadowOf(under).receiveResult(done.getIntent(), code, shadowOf(done.get()).getResultIntent());
                stack.get(stack.size() - 1).resume();
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        for (int i = stack.size() - 1; next == null && i >= 0; i--) {
            next = shadowOf(stack.get(i).get()).getNextStartedActivity();
        }
        if (next != null && next.getComponent() != null) {
            if (!stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).pause();
            }
            start(next);
            settle(500);
            return top();
        }
        return changed ? top() : null;
    }

    /**
     * Launches the app from its launcher and follows the screens it opens, playing a new user's part on the way
     * (agrees to the terms, chooses "do it next" for the account, closes the guide), until it settles on MainActivity.
     * Each screen reached is handed to eachScreen; returns the screens in order.
     */
    public List<Activity> launch(Consumer<Activity> eachScreen) {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        return followToMain(eachScreen);
    }

    /** Launches the app (as launch does) and checks that it settled on MainActivity; returns this run. */
    public AppRun launchToMain() {
        launch(s -> { });
        assertTrue(describe(top()) + StandInServer.requests(), top() instanceof MainActivity);
        return this;
    }

    /** Follows the screens from the top one as launch does, until it settles on MainActivity. */
    public List<Activity> followToMain(Consumer<Activity> eachScreen) {
        List<Activity> screens = new ArrayList<>();
        Activity screen = top();
        for (int step = 1; screen != null && step <= 30; step++) {
            settle(5000);
            screens.add(screen);
            eachScreen.accept(screen);
            if (screen instanceof MainActivity) {
                break;
            }
            actAsNewUser(screen);
            // a slow reply (a loaded machine) keeps a screen up longer: wait for it, a few seconds at most
            screen = follow();
            for (int wait = 0; screen == null && wait < 60; wait++) {
                settle(1000);
                screen = follow();
            }
        }
        return screens;
    }

    private static void actAsNewUser(Activity screen) {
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
                screen.findViewById(R.id.layout_btn_close_guide).performClick();
                break;
            default:
                break;
        }
    }

    /** The class and the visible texts of a screen (and of a dialog shown over it). */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // only a dialog of this screen: one made on its context
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        if (owner == activity && dialog.isShowing()) {
            out.append("  [dialog]\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append("  ").append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Writes a PNG of the screen to target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            System.out.println("no screenshot of " + name + ": " + e);
        }
    }
}
