/*
 * Logs the user out when a dialog button is clicked: it clears the login flag, wipes the default
 * shared preferences, opens the login screen and finishes the home activity.
 */
package app.activity.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import prirenia.amulya_mica.Activity.HomeActivity;
import prirenia.amulya_mica.Activity.LoginActivity;

import app.gallery.AppUtils;

public class LogoutClickListener implements DialogInterface.OnClickListener {

    public final HomeActivity homeActivity;

    public LogoutClickListener(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        AppUtils.setLoginStatus(homeActivity.activity, false);
        // Clearing every default preference also drops the session data the OTP handler stored
        // there, such as the saved login JSON and id.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(homeActivity.activity).edit();
        editor.clear();
        editor.apply();

        Intent intent = new Intent(homeActivity.activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeActivity.startActivity(intent);
        // Finishing the home activity keeps Back from returning to it from the login screen.
        homeActivity.finish();
    }

}
