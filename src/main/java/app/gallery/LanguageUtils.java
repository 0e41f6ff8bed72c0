/*
 * Switches the app between English and Hindi by storing a language code in the default
 * SharedPreferences and applying it as the locale. showLanguageDialog offers the two choices.
 * setLanguage saves the chosen code, updates the locale and recreates the activity. On recreation,
 * wrapContext reads the saved code back so the new base context carries it. Until a choice is
 * made, the saved code defaults to "en".
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import prirenia.amulya_mica.R;

import java.util.Locale;

public class LanguageUtils {

    public static void showLanguageDialog(Activity activity) {
        // Any failure while building or showing the dialog is caught and printed, so the caller
        // sees no dialog rather than an exception.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialog);
            TextView tv = new TextView(activity);
            tv.setText(activity.getResources().getString(R.string.Change_your_language));
            tv.setBackgroundColor(Color.parseColor("#f3f3f3"));
            tv.setPadding(10, 15, 10, 15);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(14f);
            builder.setCustomTitle(tv);

            // The positive button selects English and the negative one Hindi; cancelling leaves
            // the current language unchanged.
            builder.setPositiveButton("English", (dialog, which) -> {

                setLanguage(activity, "en");


            });

            builder.setNegativeButton("हिंदी", (dialog, which) -> {
                setLanguage(activity, "hi");
            });

            builder.setCancelable(true);

            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void setLanguage(Activity activity, String languageCode) {
        // Save language in SharedPreferences
        PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putString("language_key", languageCode)
                .apply();

        // Update locale
        updateLocale(activity, languageCode);

        // Refresh activity
        activity.recreate();
    }

    public static String getSavedLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("language_key", "en");
    }

    public static Context wrapContext(Context context) {
        String lang = getSavedLanguage(context);
        return updateLocale(context, lang);
    }

    public static Context updateLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        // Locale.setDefault also changes the JVM-wide default, which affects formatting outside
        // this context.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);

        // The passed context keeps its own configuration; only the returned context carries the
        // new locale, so callers must use the return value, as wrapContext does.
        return context.createConfigurationContext(config);
    }

}
