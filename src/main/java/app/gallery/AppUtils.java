/*
 * Each value lives in the default shared preferences under its own fixed key. Setters write with
 * apply(), which returns before the write reaches disk, and getters fall back to an empty string
 * when nothing is stored. getDeviceId reads the platform's ANDROID_ID instead, and getStoragePath
 * works on files rather than preferences.
 */
package app.gallery;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;

/**
 * Stored values of the signed-in user, kept in the default shared preferences.
 */
public class AppUtils {

    public static void setLoginStatus(Context context, boolean status) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_SET_login_status", status).apply();
    }

    public static void setCarpenterName(Context context, String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("KEY_SET_E_name", name).apply();
    }

    public static String getCid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_SET_E_id", "");
    }

    public static void setPoints(Context context, String points) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("KEY_SET_carpenter_e_points", points).apply();
    }

    public static void setFirebaseToken(Context context, String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("KEY_SET_firebase_token", token).apply();
    }

    public static String getRegistrationId(Context context) {
        // Reads the key that setFirebaseToken writes, so it returns the stored token, or an empty
        // string before one is saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_SET_firebase_token", "");
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDirectoryPath(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_SET__direcory_path", "");
    }

    /**
     * The app's own folder for PDFs (files/pdf/), made if missing; callers append a file name.
     */
    public static String getStoragePath(Context context) {
        File folder = new File(context.getFilesDir(), "pdf");
        // The result of mkdirs is ignored: it is false when the folder already exists, and the
        // path is returned either way.
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }
}
