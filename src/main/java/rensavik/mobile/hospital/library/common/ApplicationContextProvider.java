package rensavik.mobile.hospital.library.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The application class (manifest android:name). Gives the application context to code that has
 * no context of its own, and tracks whether the app is in the foreground from the explicit
 * onActivityResumed/onActivityPaused calls every activity makes.
 */
public class ApplicationContextProvider extends Application {

    /**
     * 앱이 백그라운드로 갔다가 돌아왔는지 여부. Set when the app goes to the background; screens
     * that leave the app on purpose (for example to an external PDF viewer) clear it.
     */
    public static boolean wasInBackground = false;

    private static Context sContext;

    /**
     * A pause is treated as going to the background only when no resume follows within this time,
     * so moving from one screen to the next does not count.
     */
    private static final long BACKGROUND_CHECK_DELAY = 500;

    private boolean mIsForeground = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mBackgroundCheck = new Runnable() {
        @Override
        public void run() {
            mIsForeground = false;
            wasInBackground = true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }

    public boolean IsForeground() {
        return mIsForeground;
    }

    /**
     * Called from each activity's onResume. Calls are not always paired with onActivityPaused, so
     * this only sets the state and cancels a pending background check.
     */
    public void onActivityResumed() {
        mHandler.removeCallbacks(mBackgroundCheck);
        mIsForeground = true;
    }

    /**
     * Called from each activity's onPause.
     */
    public void onActivityPaused() {
        mHandler.removeCallbacks(mBackgroundCheck);
        mHandler.postDelayed(mBackgroundCheck, BACKGROUND_CHECK_DELAY);
    }
}
