package prirenia.amulya_mica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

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
        // FileProvider keeps its roots, built from the first test's data folder, for the JVM's life
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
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

    /** A finger's stroke across the view (left, right or down), sent to its window over 100 ms as on a device. */
    static void swipe(View view, String direction) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float w = view.getWidth(), h = view.getHeight(), x = at[0] + w / 2, y = at[1] + h / 2, dx = 0, dy = 0;
        if (direction.equals("left")) {
            x = at[0] + w * 0.8f;
            dx = -w * 0.6f;
        } else if (direction.equals("right")) {
            x = at[0] + w * 0.2f;
            dx = w * 0.6f;
        } else if (direction.equals("down")) {
            y = at[1] + h * 0.2f;
            dy = h * 0.6f;
        } else {
            throw new IllegalArgumentException(direction);
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * i / 10, y + dy * i / 10, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets a reply that changes nothing on screen arrive. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
