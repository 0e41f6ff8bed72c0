package prirenia.amulya_mica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import app.gallery.NetworkUtils;

/** Server, stored sign-in and view look-ups shared by the screen tests. */
abstract class ScreenTestBase {
    static final String NO_NET = "Please check your internet connection";
    TestServer server;
    SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = new TestServer().start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        NetworkUtils.needsRefresh = false;
    }

    @After
    public void stopServer() {
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    void signIn() {
        prefs.edit().putBoolean("KEY_SET_login_status", true).putString("KEY_SET_E_name", "Ravi")
                .putString("KEY_SET_E_id", "C7").commit();
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String target(Intent intent) {
        return intent.getComponent().getShortClassName();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button; the dialog runs its listener from the main looper. */
    static void press(Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String message(Dialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }

    /** Clicks the view showing this text, as a user would tap the button. */
    static void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Lets a reply that changes nothing on screen arrive. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
