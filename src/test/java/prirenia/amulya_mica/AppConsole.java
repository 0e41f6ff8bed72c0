/*
 * Keeps its own list of activity controllers as the back stack and drives every screen through it.
 * Each console command acts on the top activity, then settle advances the main looper in step with
 * real time, turns newly started intents into controllers or outside-app handling, pops finishing
 * activities while handing their results down, and prints the visible views. pickRequest and
 * pickCaller carry a camera or gallery request from outside() until pick answers it.
 */
package prirenia.amulya_mica;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import prirenia.amulya_mica.Activity.QrCodeScannerActivity;
import prirenia.amulya_mica.Activity.SplashActivity;
import prirenia.amulya_mica.notifications.MyFirebaseMessagingService;
import shadows.ShadowPdfRenderer;

/**
 * Not a test: starts the app under Robolectric (its host here) from its launcher activity and lets a
 * person use it from the console, standing in for the device, the camera and gallery apps and Firebase's
 * message delivery; the host's PDF renderer is the stand-in in stubs/robolectric. Run by scripts/start.sh (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class AppConsole {
    // Ordered bottom to top; the last controller is the screen that commands act on.
    private final List<ActivityController<?>> stack = new ArrayList<>();
    // Remembers the start request behind each opened controller, so its result goes back with the
    // original request intent when it finishes.
    private final Map<ActivityController<?>, IntentForResult> startedBy = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private IntentForResult pickRequest; // the camera or gallery request that `pick` answers
    // The activity that asked for the picture, kept so the result reaches it even when it is no
    // longer on top.
    private Activity pickCaller;
    private MyFirebaseMessagingService messaging;
    // The time the main looper has been advanced to; settle moves it on by the real time elapsed
    // since then.
    private long clock = System.currentTimeMillis();
    // Counts the toasts already printed, so each one is reported once.
    private int toasts;

    @Test
    public void run() throws Exception {
        ShadowView.setUseRealDrawTraversals(true); // windows draw each frame, as on a device
        FirebaseApp.initializeApp(app); // what the manifest's init provider does on a device
        // A fixed ANDROID_ID, so AppUtils.getDeviceId returns a set value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "console-device");
        // Camera permission checks pass without any permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        stack.add(Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
        System.out.println("Commands: type <id> <text> | click <id or text>[#n] | swipe <id> left|right|down | back"
                + " | scan <code> | pick <image file> | open <Activity> [name=value ...] | push <json>"
                + " | notifications [n] | wait <s> | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Gives the launcher screen six seconds of looper time before the first command is read.
        settle(6000);
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // The split yields at most three parts, so `type` keeps the spaces in its text. rest
            // is everything after the command word, for arguments that may hold spaces: `click
            // Sign in` gives rest "Sign in".
            String[] word = line.trim().split(" ", 3);
            String rest = line.trim().substring(word[0].length()).trim();
            try {
                if (word[0].equals("type") && word.length == 3) ((EditText) find(word[1])).setText(word[2]);
                else if (word[0].equals("click") && word.length > 1) tap(find(rest));
                else if (word[0].equals("swipe") && word.length == 3) ScreenTestBase.swipe(find(word[1]), word[2]);
                else if (word[0].equals("back")) top().onBackPressed();
                else if (word[0].equals("scan") && word.length > 1) scan((QrCodeScannerActivity) top(), word[1]);
                else if (word[0].equals("pick") && word.length > 1) pick(new File(rest));
                else if (word[0].equals("open") && word.length > 1) open(rest.split(" +"));
                else if (word[0].equals("push") && word.length > 1) push(rest);
                else if (word[0].equals("notifications")) notifications(rest);
                else if (!word[0].equals("wait")) System.out.println("?");
            } catch (Exception e) {
                // A failed command is printed and the loop goes on to the next line.
                System.out.println("! " + e);
            }
            // `wait 10` lets ten seconds pass, and every other command is followed by one and a
            // half seconds.
            settle(word[0].equals("wait") && word.length > 1 ? 1000 * Integer.parseInt(word[1]) : 1500);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Lets time pass: the clock moves on with real time and the main looper runs what is due, windows drawing
     * their frames (scrolls and animations move on as they are drawn). Follows started and finished
     * activities, hands results back, then shows the screen.
     */
    private void settle(long millis) throws Exception {
        // Polls every 20 ms until the given real time has passed, so posted work, frames and
        // started screens are handled as they come due.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Takes the for-result record of the same start from the top activity, so the two
                // queues stay paired. It may be null, which the result step below allows for.
                IntentForResult request = shadowOf(top()).getNextStartedActivityForResult(); // the same start
                Class<? extends Activity> type = activityClass(next);
                // When no class can be loaded, the intent targets another app.
                if (type == null) {
                    outside(request);
                    continue;
                }
                // The covered screen is paused and stopped before the new one is created.
                stack.get(stack.size() - 1).pause().stop();
                ActivityController<?> opened = Robolectric.buildActivity(type, next).setup();
                startedBy.put(opened, request);
                stack.add(opened);
            }
            // Walking from the top down keeps the indices of unvisited entries valid while
            // finished ones are removed.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    ActivityController<?> gone = stack.remove(i);
                    IntentForResult request = startedBy.remove(gone);
                    // Only a finished top with something under it hands back a result and resumes
                    // the new top. With [Home, Picker] and Picker finishing, i is 1 and the size
                    // becomes 1, so Home gets Picker's result. Negative request codes mark starts
                    // that expect no result.
                    if (i == stack.size() && !stack.isEmpty()) {
                        if (request != null && request.requestCode >= 0) {
                            shadowOf(top()).receiveResult(request.intent, shadowOf(gone.get()).getResultCode(),
                                    shadowOf(gone.get()).getResultIntent());
                        }
                        stack.get(i - 1).restart().resume();
                    }
                    // The lifecycle ends only after the result has been read from the finished
                    // activity.
                    gone.pause().stop().destroy();
                }
            }
            if (stack.isEmpty()) {
                System.out.println("(the app has closed)");
                // With no screen left the app has closed, so the whole process exits.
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

    /** An intent for another app: a share chooser shows what it offers; a camera or gallery waits for `pick`. */
    private void outside(IntentForResult request) {
        Intent intent = request.intent;
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The chooser wraps the real share intent; its subject, text and stream are printed in
            // place of a chooser.
            System.out.println("(share: subject " + offered.getStringExtra(Intent.EXTRA_SUBJECT) + " | text "
                    + offered.getStringExtra(Intent.EXTRA_TEXT) + " | stream " + offered.getParcelableExtra(Intent.EXTRA_STREAM) + ")");
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            pickRequest = request;
            pickCaller = top();
            // A capture intent has no type while the gallery request sets one, which tells the two
            // apart in the message.
            System.out.println("(" + (intent.getType() == null ? "camera" : "gallery") + " opens: pick <image file>)");
        } else {
            System.out.println("(opens outside the app: " + intent + ")");
        }
    }

    /** What the camera app (writes the picture where EXTRA_OUTPUT points) or the gallery (returns its Uri) does. */
    private void pick(File image) throws Exception {
        if (pickRequest == null) throw new IllegalStateException("no camera or gallery is open");
        Intent request = pickRequest.intent, result = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            // Copies the image file to the EXTRA_OUTPUT Uri through the caller's content resolver,
            // leaving the result intent null.
            try (OutputStream out = pickCaller.getContentResolver().openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                Files.copy(image.toPath(), out);
            }
        } else {
            result = new Intent().setData(Uri.fromFile(image.getAbsoluteFile()));
        }
        // Cleared before delivery, so a second pick without a new request throws.
        pickRequest = null;
        shadowOf(pickCaller).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** Starts a screen of the app by its class name, with string extras. */
    private void open(String[] word) throws Exception {
        // Matches a declared activity whose name ends with a dot and the given class name, so
        // `open WebViewActivity webview_url=x` needs no package; the first match wins.
        for (ActivityInfo screen : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (screen.name.endsWith("." + word[0])) {
                // An application context needs NEW_TASK to start an activity.
                Intent intent = new Intent().setClassName(app, screen.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for (int i = 1; i < word.length; i++) {
                    // Splits at the first '=', so values may contain '='. An argument without one
                    // makes substring throw, and run prints the error.
                    intent.putExtra(word[i].substring(0, word[i].indexOf('=')), word[i].substring(word[i].indexOf('=') + 1));
                }
                app.startActivity(intent);
                return;
            }
        }
        throw new IllegalArgumentException("no screen " + word[0]);
    }

    /** A data message whose "data" key carries the JSON, handed over on a worker thread as Firebase does. */
    private void push(String json) {
        // One service instance is set up on first use and reused for later pushes.
        if (messaging == null) messaging = Robolectric.setupService(MyFirebaseMessagingService.class);
        MyFirebaseMessagingService service = messaging;
        // ScanAndPushTest.push wraps the JSON as a message; anything the service posts to the main
        // looper runs in the next settle.
        new Thread(() -> service.onMessageReceived(ScanAndPushTest.push(json))).start();
    }

    /** Lists the posted notifications, oldest first, or taps the n-th. */
    private void notifications(String which) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = Arrays.stream(manager.getActiveNotifications()).sorted(Comparator.comparingLong(StatusBarNotification::getPostTime))
                .map(StatusBarNotification::getNotification).collect(Collectors.toList()); // in the order they were posted
        if (!which.isEmpty()) {
            // The number is 1-based; sending the content intent starts its screen, which settle
            // then picks up.
            posted.get(Integer.parseInt(which) - 1).contentIntent.send();
            return;
        }
        for (int i = 0; i < posted.size(); i++) {
            Notification n = posted.get(i);
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // The template holds a style class name such as
            // android.app.Notification$BigPictureStyle, and the text after the last '$' names the
            // style; an empty template prints as empty.
            String style = n.extras.getString(Notification.EXTRA_TEMPLATE, "");
            System.out.println("  " + (i + 1) + ". " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + (text != null ? text : n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))
                    + " (" + style.substring(style.lastIndexOf('$') + 1)
                    + (n.extras.get(Notification.EXTRA_PICTURE) != null || n.extras.get(Notification.EXTRA_PICTURE_ICON) != null ? ", picture" : "")
                    + ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName() + ")");
        }
    }

    /** The top screen with its dialog, drawn as a device shows them. */
    private Bitmap draw() {
        View decor = top().getWindow().getDecorView();
        // Both sides are at least one pixel, because createBitmap rejects a zero width or height
        // before layout.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View box = dialog.getWindow().getDecorView();
            // Dims the screen behind the dialog with half-transparent black, then centres the
            // dialog's window on it.
            canvas.drawColor(0x80000000);
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        return screen;
    }

    /** The dialog showing over the top screen, if any. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog's context may wrap its activity, so the wrappers are peeled off to compare it
        // with the top screen; dialogs of covered screens are left out.
        Context owner = dialog == null || !dialog.isShowing() ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        return owner == top() ? dialog : null;
    }

    private void show() throws Exception {
        Activity top = top();
        System.out.println("== " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  -- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        }
        // Overwritten on each settle with the current screen and dialog.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void print(View view, String indent) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Hidden views, and views lying wholly left or right of the window, are skipped together
        // with their children.
        if (view.getVisibility() != View.VISIBLE || at[0] >= view.getRootView().getWidth() || at[0] + Math.max(1, view.getWidth()) <= 0) return; // beside the screen (a pager's other pages)
        // Empty text views are left out, except inputs, which stay listed so they can be typed
        // into.
        if (view instanceof TextView && (((TextView) view).length() > 0 || view instanceof EditText)) {
            System.out.println(indent + "[" + name(view) + "] " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "[" + name(view) + "] (web page) " + shadowOf((WebView) view).getLastLoadedUrl());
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

    /** Taps the view as a finger would: its own listener, or else the row of the list that holds it. */
    private static void tap(View view) {
        // Walks from the view up through its parents until one handles the tap.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            // A list row has no listener of its own, so the list's item click is fired with the
            // row's position and id.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
    }

    /** The n-th (1 by default) view whose id name or text is given, in the showing dialog first, then on the screen. */
    private View find(String key) {
        int n = 1;
        // A trailing #n picks the n-th match: `OK#2` becomes key OK and n 2.
        if (key.matches(".+#\\d+")) {
            n = Integer.parseInt(key.substring(key.lastIndexOf('#') + 1));
            key = key.substring(0, key.lastIndexOf('#'));
        }
        List<View> found = new ArrayList<>();
        Dialog dialog = dialog();
        // Dialog views are collected first, so they take the lowest numbers.
        if (dialog != null) find(dialog.getWindow().getDecorView(), key, found);
        find(top().getWindow().getDecorView(), key, found);
        if (found.size() < n) throw new IllegalArgumentException("no view " + key);
        return found.get(n - 1);
    }

    private static void find(View view, String key, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Id names must match exactly, while texts match ignoring case.
        if ((view.getId() != View.NO_ID && name(view).equals(key))
                || (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(key))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), key, found);
        }
    }

    /** Shows the code to the scanner's camera: one preview frame holding it as a QR code. */
    private static void scan(QrCodeScannerActivity scanner, String code) throws Exception {
        // ScanAndPushTest.frame builds the frame, and the camera's preview callback receives it as
        // if the lens had seen the code.
        shadowOf(scanner.scannerController.helper.camera).invokePreviewCallback(ScanAndPushTest.frame(code));
    }
}
