package prirenia.amulya_mica;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import prirenia.amulya_mica.Activity.QrCodeScannerActivity;
import prirenia.amulya_mica.Activity.SplashActivity;

/**
 * Not a test: starts the app under Robolectric (its host here) from its launcher activity and lets a
 * person use it from the console. Run by scripts/start.sh (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    private final List<ActivityController<?>> stack = new ArrayList<>();
    private int toasts;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app); // what the manifest's init provider does on a device
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "console-device");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        stack.add(Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
        System.out.println("Commands: type <id> <text> | click <id or text> | scan <code> | back | wait <s> | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        settle(6000);
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] word = line.trim().split(" ", 3);
            Activity top = stack.get(stack.size() - 1).get();
            try {
                if (word[0].equals("type") && word.length == 3) ((EditText) find(word[1])).setText(word[2]);
                else if (word[0].equals("click") && word.length > 1) find(line.trim().substring(6)).performClick();
                else if (word[0].equals("back")) top.onBackPressed();
                else if (word[0].equals("scan") && word.length > 1) scan((QrCodeScannerActivity) top, word[1]);
                else if (!word[0].equals("wait")) System.out.println("?");
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(word[0].equals("wait") && word.length > 1 ? 1000 * Integer.parseInt(word[1]) : 1500);
        }
    }

    /** Runs the main looper a while, follows started and finished activities, then shows the screen. */
    private void settle(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                Class<? extends Activity> type = activityClass(next);
                if (type == null) {
                    System.out.println("(opens outside the app: " + next + ")");
                    continue;
                }
                stack.get(stack.size() - 1).pause().stop();
                stack.add(Robolectric.buildActivity(type, next).setup());
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<?> gone = stack.remove(i);
                    if (i == stack.size() && !stack.isEmpty()) stack.get(i - 1).restart().resume();
                    gone.pause().stop().destroy();
                }
            }
            if (stack.isEmpty()) {
                System.out.println("(the app has closed)");
                System.exit(0);
            }
        }
        show();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            return null;
        }
    }

    private void show() {
        Activity top = stack.get(stack.size() - 1).get();
        System.out.println("== " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && (((TextView) view).length() > 0 || view instanceof EditText)) {
            System.out.println(indent + "[" + name(view) + "] " + ((TextView) view).getText());
        } else if (view.hasOnClickListeners() && view.getId() != View.NO_ID) {
            System.out.println(indent + "[" + name(view) + "] (button)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private static String name(View view) {
        return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
    }

    /** The view whose id name or text is given, in the showing dialog first, then on the screen. */
    private View find(String key) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> roots = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(stack.get(stack.size() - 1).get().getWindow().getDecorView());
        for (View root : roots) {
            View found = find(root, key);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private static View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if ((view.getId() != View.NO_ID && name(view).equals(key))
                || (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(key))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Shows the code to the scanner's camera: one preview frame holding it as a QR code. */
    private static void scan(QrCodeScannerActivity scanner, String code) throws Exception {
        shadowOf(scanner.scannerController.q.camera).invokePreviewCallback(ScanAndPushTest.frame(code));
    }
}
