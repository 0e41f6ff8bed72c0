/*
 * Background thread that waits out the splash screen and then routes the user. After sleeping
 * delaySeconds seconds it reads the login flag from the default shared preferences, opens the home
 * screen if it is set and the login screen otherwise, then finishes the splash activity so it
 * leaves the back stack. An interrupt during the sleep is printed and no screen opens.
 */
package app.activity.handlers;

import android.content.Intent;
import android.preference.PreferenceManager;

import prirenia.amulya_mica.Activity.HomeActivity;
import prirenia.amulya_mica.Activity.LoginActivity;
import prirenia.amulya_mica.Activity.SplashActivity;

public class SplashDelayThread extends Thread {

    public final SplashActivity splashActivity;
    public final int delaySeconds;

    public SplashDelayThread(SplashActivity splashActivity, int delaySeconds) {
        this.splashActivity = splashActivity;
        this.delaySeconds = delaySeconds;
    }

    @Override
    public void run() {
        try {
            sleep(delaySeconds * 1000);
            Intent intent;
            // A missing flag reads as false, so a fresh install goes to login.
            if (PreferenceManager.getDefaultSharedPreferences(splashActivity.activity).getBoolean("KEY_SET_login_status", false)) {
                intent = new Intent(splashActivity, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                splashActivity.startActivity(intent);
            } else {
                intent = new Intent(splashActivity, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                splashActivity.startActivity(intent);
            }
            splashActivity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
