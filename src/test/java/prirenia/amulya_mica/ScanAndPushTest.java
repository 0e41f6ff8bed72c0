/*
 * Covers scanning a QR code from the home screen through server verification, and push messages
 * turning into notifications. The scan test walks the camera permission flow: ask, ask again while
 * a rationale may be shown, then the app's settings page. It then feeds synthetic NV21 preview
 * frames into the shadow camera, so decoding, the verify request and the result dialog all run. A
 * refused code leaves the points alone and resumes scanning; an accepted one stores the new point
 * and value figures and closes the scanner. The push test calls the messaging service directly
 * with a text message and with an image message, the image being a tiny BMP served by the test
 * server. It also checks that a new token is stored.
 */
package prirenia.amulya_mica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import app.gallery.AppUtils;
import app.gallery.NetworkUtils;
import prirenia.amulya_mica.Activity.HomeActivity;
import prirenia.amulya_mica.Activity.QrCodeScannerActivity;
import prirenia.amulya_mica.Activity.SplashActivity;
import prirenia.amulya_mica.notifications.MyFirebaseMessagingService;

/** QR scan and push messages. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndPushTest extends ScreenTestBase {
    /**
     * The path that verify replies are registered under and that request parameters are read back
     * from.
     */
    static final String VERIFY = "/ws/ws_verify_qrcode_by_carpenter.php";
    final Application app = RuntimeEnvironment.getApplication();

    /** A 640x480 NV21 preview frame (the shadow camera's size) showing a QR code of the text. */
    static byte[] frame(String text) throws Exception {
        // Only the first 640*480 bytes, the luma plane, are drawn into. The remaining half-size
        // block is the chroma that NV21 stores after it.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // A luma of 255 is white, so the code's dark modules stand out against a blank frame.
        java.util.Arrays.fill(nv21, (byte) 255);
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (code.get(x, y)) nv21[(y + 90) * 640 + x + 170] = 0;
        return nv21;
    }

    static AlertDialog awaitResultDialog(AlertDialog previous) throws InterruptedException {
        // Requiring a dialog other than previous keeps the first result, still tracked as the
        // latest, from passing for the second.
        TestServer.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeOpensScannerAndADecodedCodeIsVerified() throws Exception {
        // Starting at 100 points lets the test tell a refusal (unchanged) from an accepted scan
        // (replaced).
        prefs.edit().putBoolean("KEY_SET_login_status", true).putString("KEY_SET_E_id", "C7")
                .putString("KEY_SET_carpenter_e_points", "100").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Without the camera permission, starting a scan launches Android's permission request
        // instead of the scanner.
        home.start_scanning(null);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // denied: asked once more while Android still asks, then sent to the app's settings
        Intent denied = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The denial arrives as the permission activity's result, with extras naming the
        // permission and its outcome. While a rationale may still be shown, the screen asks again.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, denied);
        ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // Once Android would no longer show a rationale, a further denial sends the user to the
        // app's details page in settings.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, denied);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home.start_scanning(null);
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(QrCodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        // The device id sent as cid is read from ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        server.replies.put(VERIFY, "{\"process_status\":\"NO\",\"process_message\":\"Code already used\"}");
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class, scan).setup().get();
        // The frame goes through the camera's preview callback, the same path live frames take
        // into the decoder.
        shadowOf(scanner.scannerController.helper.camera).invokePreviewCallback(frame("QR-42"));
        AlertDialog result = awaitResultDialog(null);
        assertEquals("QR-42", server.param(VERIFY, "the_qrcode"));
        assertEquals("dev-1", server.param(VERIFY, "cid"));
        assertEquals("Code already used", ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        // A NO reply leaves the stored points as they were.
        assertEquals("100", prefs.getString("KEY_SET_carpenter_e_points", ""));
        assertFalse(scanner.scannerController.previewActive); // decoding paused
        assertEquals("Scan again", result.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        // Scan again resets the caption and restarts preview. idle runs the work the click posted
        // to the main looper.
        result.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scan QR code", scanner.captionView.getText().toString());
        assertTrue(scanner.scannerController.previewActive);

        // A YES reply carries the new totals, which the scanner stores in preferences.
        server.replies.put(VERIFY, "{\"process_status\":\"YES\",\"process_message\":\"50 points added\","
                + "\"current_point\":\"150\",\"current_value\":\"75\"}");
        shadowOf(scanner.scannerController.helper.camera).invokePreviewCallback(frame("QR-43"));
        result = awaitResultDialog(result);
        assertEquals("QR-43", server.param(VERIFY, "the_qrcode"));
        assertEquals("50 points added", ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        assertEquals("150", prefs.getString("KEY_SET_carpenter_e_points", ""));
        assertEquals("75", prefs.getString("KEY_SET_carpenter_e__value", ""));
        assertEquals("Ok", result.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        result.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Ok marks the home data as stale, a flag the base class clears before each test, and
        // closes the scanner.
        assertTrue(NetworkUtils.needsRefresh);
        assertTrue(scanner.isFinishing());
    }

    /**
     * Builds a message from a bundle, with the JSON text under the key data, as the service reads
     * it.
     */
    static RemoteMessage push(String data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "101");
        bundle.putString("data", data);
        return new RemoteMessage(bundle);
    }

    @Test
    public void dataMessagePostsANotificationOpeningSplashAndNewTokenIsStored() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A text message yields exactly one notification. Its tap intent opens SplashActivity and
        // passes the message along.
        service.onMessageReceived(push("{\"title\":\"Offer\",\"message\":\"Double points\",\"timestamp\":\"2024-01-02 10:00:00\"}"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification text = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Offer", text.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double points", text.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(text.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Double points", open.getStringExtra("message"));

        // A tiny 2x2 BMP: every byte is ASCII, so it survives the server's text replies.
        ByteBuffer bmp = ByteBuffer.allocate(70).order(ByteOrder.LITTLE_ENDIAN);
        // A standard BMP header: the 'BM' tag, file size 70, pixels at offset 54, a 40-byte info
        // header, 2x2 pixels, 1 plane, 24 bits, no compression, and 16 bytes of pixels (two rows
        // of 6 bytes padded to 8). 54 + 16 = 70, and the zero-filled pixels are black.
        bmp.put((byte) 'B').put((byte) 'M').putInt(70).putInt(0).putInt(54).putInt(40).putInt(2).putInt(2)
                .putShort((short) 1).putShort((short) 24).putInt(0).putInt(16);
        // ISO-8859-1 maps each byte to one char and back, so the bytes are served unchanged.
        server.replies.put("/img/offer.bmp", new String(bmp.array(), StandardCharsets.ISO_8859_1));
        // Moving to a new id keeps the image notification from replacing the text one, so both can
        // still be read afterwards. The result stays within 1 to 998; for example 998 wraps to 1.
        service.notification_id = service.notification_id % 998 + 1; // the next message's id, another one
        // The image URL's path matches the reply registered above.
        service.handleDataPayload(new JSONObject("{\"data\":{\"title\":\"Sale\",\"message\":\"See\",\"image\":\"http://app.example/img/offer.bmp\"}}"));
        Notification picture = shadowOf(manager).getNotification(service.notification_id);
        // The big-picture template shows the image was fetched and decoded into the notification.
        assertEquals("android.app.Notification$BigPictureStyle", picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(SplashActivity.class.getName(), shadowOf(picture.contentIntent).getSavedIntent().getComponent().getClassName());
        // Sending the first notification's PendingIntent still starts SplashActivity after a
        // second notification was posted.
        text.contentIntent.send(); // the older notification still opens the app
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A new token is kept where AppUtils reads the registration id.
        service.onNewToken("tok-9");
        assertEquals("tok-9", AppUtils.getRegistrationId(app));
    }
}
