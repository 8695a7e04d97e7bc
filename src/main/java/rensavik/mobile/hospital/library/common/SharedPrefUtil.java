/*
 * Static helpers that read and write string, int and boolean values in the application's default
 * SharedPreferences. The preferences are reached through ApplicationContextProvider's context, so
 * callers need no Context of their own. Every setter saves with apply().
 */
package rensavik.mobile.hospital.library.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefUtil {

    public static String getString(String key) {
        // Missing keys read as an empty string; the two-argument form is private, so callers
        // cannot choose another default.
        return getString(key, "");
    }

    private static String getString(String key, String defaultString) {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getAppContext()).getString(key, defaultString);
    }

    public static void setString(String key, String data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getAppContext()).edit();
        editor.putString(key, data);
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after already sees the new value.
        editor.apply();
    }

    public static int getInt(String key) {
        // Missing keys read as 0, just as getBoolean's one-argument form gives false.
        return getInt(key, 0);
    }

    public static int getInt(String key, int defaultData) {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getAppContext()).getInt(key, defaultData);
    }

    public static void setInt(String key, int data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getAppContext()).edit();
        editor.putInt(key, data);
        editor.apply();
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultData) {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getAppContext()).getBoolean(key, defaultData);
    }

    public static void setBoolean(String key, boolean data) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getAppContext()).edit();
        editor.putBoolean(key, data);
        editor.apply();
    }

}
