/*
 * Tests the path from launch to a signed-in Home. The splash screen records the screen size and a
 * data folder, then picks Login or Home from the stored login flag. Login validates the mobile
 * number and requests an OTP, and the OTP screen gathers four digits, verifies them and stores the
 * returned profile. Network calls go to the stubbed server, and helpers poll the main looper for
 * toasts and started activities.
 */
package prirenia.amulya_mica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.gallery.NetworkUtils;
import prirenia.amulya_mica.Activity.HomeActivity;
import prirenia.amulya_mica.Activity.LoginActivity;
import prirenia.amulya_mica.Activity.OtpActivity;
import prirenia.amulya_mica.Activity.SplashActivity;

/** Launch, login, OTP. */
@RunWith(RobolectricTestRunner.class)
public class LaunchLoginOtpTest extends ScreenTestBase {
    static final String SEND = "/ws/ws_generate_otp_for_carpenter_login.php", VERIFY = "/ws/ws_carpenter_login_with_otp.php";
    /**
     * Application whose shadow reports started activities and whose resolver holds the device id
     * setting.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Text of the latest toast, or null if none has been shown since the last reset.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Polls every 25 ms, idling the main looper each round, for up to seconds * 40 rounds (8 gives
     * 320 rounds, about 8 s). It returns null if nothing starts, and each check takes the started
     * intent off the queue.
     */
    Intent awaitStarted(int seconds) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < seconds * 40 && (next = shadowOf(app).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return next;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void splashRecordsScreenAndFolderThenOpensLoginOrHome() throws Exception {
        FirebaseApp.initializeApp(app); // Robolectric does not run the manifest's FirebaseInitProvider
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(360, NetworkUtils.screenWidth);
        assertEquals(640, NetworkUtils.screenHeight);
        String folder = prefs.getString("KEY_SET__direcory_path", "");
        // The data folder sits under the app's files directory and must actually be created.
        assertEquals(app.getFilesDir().getAbsolutePath() + "/ExampleDB/", folder);
        assertTrue(new File(folder).isDirectory());
        assertNull(shadowOf(app).getNextStartedActivity()); // waits 5 s first
        assertEquals(LoginActivity.class.getName(), awaitStarted(8).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // With the login flag set, a second splash goes to Home instead of Login.
        prefs.edit().putBoolean("KEY_SET_login_status", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(HomeActivity.class.getName(), awaitStarted(8).getComponent().getClassName());
    }

    @Test
    public void loginSendsTenDigitNumberAndOpensOtpOnYes() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Nine digits, letters, and this ten-digit number are all rejected with the same toast.
        for (String bad : new String[]{"987654321", "98765abcde", "1234567890"}) {
            login.mobileInput.setText(bad);
            login.login(null);
            assertEquals("Please enter a 10-digit mobile number", toast());
        }
        login.mobileInput.setText("9876543210");
        login.login(null); // no reply: HTTP 500
        // A failed request shows the no-network toast, yet the number still reached the server.
        TestServer.until(() -> NO_NET.equals(toast()));
        assertEquals("9876543210", server.param(SEND, "mobile"));
        // A NO reply shows its process_message, closes the progress dialog and starts nothing.
        server.replies.put(SEND, "{\"process_status\":\"NO\",\"process_message\":\"Not registered\"}");
        login.login(null);
        TestServer.until(() -> "Not registered".equals(toast()));
        assertFalse(login.progressDialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A YES reply opens the OTP screen and passes the number along as the mobile extra.
        server.replies.put(SEND, "{\"process_status\":\"YES\",\"process_message\":\"OTP sent\"}");
        login.login(null);
        Intent otp = awaitStarted(5);
        assertEquals(OtpActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals("9876543210", otp.getStringExtra("mobile"));
    }

    OtpActivity otpScreen() {
        // Built with the mobile extra that Login passes, so no Login screen is needed.
        Intent intent = new Intent(app, OtpActivity.class).putExtra("mobile", "9876543210");
        return Robolectric.buildActivity(OtpActivity.class, intent).setup().get();
    }

    @Test
    public void otpBoxesAdvanceAndYesStoresTheProfileAndOpensHome() throws Exception {
        // The device id and the stored push token are set so they can be checked among the verify
        // parameters.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        prefs.edit().putString("KEY_SET_firebase_token", "tok-1").commit();
        OtpActivity otp = otpScreen();
        // Empty boxes are rejected before any request is made.
        otp.veryfy_otp(null);
        assertEquals("Please enter the 4-digit OTP", toast());

        server.replies.put(VERIFY, "{\"process_status\":\"NO\",\"process_message\":\"Wrong OTP\"}");
        // Each digit moves focus to the next box, shown from box 1 to 2 and from box 3 to 4.
        otp.otpBox1.requestFocus();
        otp.otpBox1.setText("1");
        assertTrue(otp.otpBox2.hasFocus());
        otp.otpBox2.setText("2");
        otp.otpBox3.setText("3");
        assertTrue(otp.otpBox4.hasFocus());
        otp.otpBox4.setText("4"); // the last digit sends by itself
        TestServer.until(() -> "Wrong OTP".equals(toast()));
        assertEquals("9876543210", server.param(VERIFY, "mobile"));
        // The four boxes are joined in order into a single otp parameter.
        assertEquals("1234", server.param(VERIFY, "otp"));
        assertEquals("dev-1", server.param(VERIFY, "device_id"));
        assertEquals("tok-1", server.param(VERIFY, "registration_id"));
        assertEquals("https", server.schemes.get(VERIFY));
        // A NO reply leaves the login flag unset and opens nothing.
        assertFalse(prefs.getBoolean("KEY_SET_login_status", false));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A YES reply stores the login flag, cid, name and points, opens Home and finishes the OTP
        // screen.
        server.replies.put(VERIFY, "{\"process_status\":\"YES\",\"cid\":\"C9\",\"c_name\":\"Asha\",\"e_points\":\"250\"}");
        otp.veryfy_otp(null);
        assertEquals(HomeActivity.class.getName(), awaitStarted(5).getComponent().getClassName());
        assertTrue(prefs.getBoolean("KEY_SET_login_status", false));
        assertEquals("C9", prefs.getString("KEY_SET_E_id", ""));
        assertEquals("Asha", prefs.getString("KEY_SET_E_name", ""));
        assertEquals("250", prefs.getString("KEY_SET_carpenter_e_points", ""));
        assertTrue(otp.isFinishing());
    }

    @Test
    public void resendOtpAtMostTwice() throws Exception {
        // The reply has no process_status, yet its message is still toasted on each resend.
        server.replies.put(SEND, "{\"process_message\":\"OTP sent again\"}");
        OtpActivity otp = otpScreen();
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            server.requests.clear();
            otp.resendOTP(null);
            TestServer.until(() -> "OTP sent again".equals(toast()));
            assertEquals("9876543210", server.param(SEND, "mobile"));
        }
        server.requests.clear();
        // The third resend is refused with a toast. The sleep and idle give any stray request time
        // to arrive before asserting that none was sent.
        otp.resendOTP(null);
        assertEquals("You have used up the allowed number of attempts", toast());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests.isEmpty());
    }
}
