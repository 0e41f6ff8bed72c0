/*
 * Drives the registration screen end to end: opened from login, two ID images chosen through the
 * image picker by gallery and by camera, field validation toasts, and a multipart upload to the
 * local test server. Robolectric starts no real activities, so pick plays each hand-off by hand:
 * slot tap, choice dialog, picker activity, a faked system camera or gallery result, and the
 * picker's result fed back to the form. Checks cover the saved file's format and size after
 * cropping, removal deleting the file, and the request body carrying every field and both images.
 */
package prirenia.amulya_mica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import my_crop.vola.ImagePickerActivity;
import prirenia.amulya_mica.Activity.LoginActivity;
import prirenia.amulya_mica.Activity.RegistrationActivity;

/** Registration form, image picker and upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest extends ScreenTestBase {
    /**
     * The server's reply is registered under this path, and the request body is read back under
     * the same path.
     */
    static final String REG = "/ws/ws_carpenter_reg_v3.php";
    final Application app = RuntimeEnvironment.getApplication();

    /** Taps the slot, picks Camera (0) or Gallery (1), lets the picker handle a w x h picture, returns the saved file. */
    File pick(RegistrationActivity reg, ImageView slot, int option, int w, int h) throws Exception {
        // Two picks within the same second would otherwise get the same file name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // picker files are named by time
        slot.performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The dialog position becomes the picker's image_picker_option extra, as checked just
        // below.
        items.performItemClick(null, option, option);
        ShadowActivity.IntentForResult request = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals(option, request.intent.getIntExtra("image_picker_option", -1));
        // The picker is built from the captured intent, then its own request to the system camera
        // or gallery is read back instead of launched.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request.intent).setup().get();
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        // For the camera the picker has already chosen the output file, so the picture is written
        // there and RESULT_OK comes back with no data. For the gallery the picture's file Uri is
        // returned as the data.
        File source = option == 0 ? picker.cameraFile : new File(app.getCacheDir(), "g.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (option == 0) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, system.getAction());
            shadowOf(picker).receiveResult(system, Activity.RESULT_OK, null);
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, system.getAction());
            assertEquals("image/*", system.getType());
            shadowOf(picker).receiveResult(system, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        }
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The picker's result carries the processed file as a Uri under path, which the form
        // stores and shows.
        shadowOf(reg).receiveResult(request.intent, Activity.RESULT_OK, result);
        return new File(((Uri) result.getParcelableExtra("path")).getPath());
    }

    @Test
    public void formPicksImagesValidatesAndUploads() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.goto_registration(null);
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), form.getComponent().getClassName());
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, form).setup().get();

        // 400x200 comes back 200x200: a square of the shorter side.
        File front = pick(reg, reg.photoIdImage, 1, 400, 200); // gallery: cropped to 1:1
        assertEquals(front, reg.voterFrontFile);
        assertEquals(200, reg.photoIdImage.getDrawable().getIntrinsicWidth());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(front)) {
            in.read(head);
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG handed to the picker was
        // re-encoded.
        assertEquals(0xffd8, ((head[0] & 0xff) << 8) | (head[1] & 0xff)); // JPEG
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the image dimensions without decoding pixels. The same options object is
        // reused later.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(front.getPath(), size);
        assertEquals(200, size.outWidth);
        assertEquals(200, size.outHeight);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // 2400x1200 first becomes a 1200 square, which is over the cap, so it is scaled down to
        // 1000x1000.
        File back = pick(reg, reg.photoIdBackImage, 0, 2400, 1200); // camera: cropped and capped at 1000
        BitmapFactory.decodeFile(back.getPath(), size);
        assertEquals(1000, size.outWidth);
        assertEquals(1000, size.outHeight);
        assertEquals(back, reg.voterBackFile);

        // Validation stops at the first problem, and the name comes first.
        reg.registration(null);
        assertEquals("Please enter Name", ShadowToast.getTextOfLatestToast());
        reg.nameInput.setText("Ravi Kumar");
        reg.mobileInput.setText("9876543210");
        reg.addressInput.setText("12 Main Road");
        reg.cityInput.setText("Pune");
        // This value has six digits but is refused, so the check covers more than length; 411001
        // passes.
        reg.pinCodeInput.setText("041101");
        reg.spNameInput.setText("Mohan");
        reg.registration(null);
        assertEquals("Please enter a 6-digit PIN code", ShadowToast.getTextOfLatestToast());
        reg.pinCodeInput.setText("411001");

        // Removing an image deletes its file, after which the form refuses to upload without both
        // sides.
        reg.remove_image(reg.photoIdBackImage);
        assertFalse(back.exists());
        reg.registration(null);
        assertEquals("Please upload both sides of your Aadhaar card or your voter ID", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());

        back = pick(reg, reg.photoIdBackImage, 1, 300, 300);
        server.replies.put(REG, "{\"process_status\":\"YES\",\"process_message\":\"Registered\"}");
        reg.registration(null);
        // The upload runs off the main thread, so the test waits for the server's message to
        // appear as a toast.
        TestServer.until(() -> "Registered".equals(ShadowToast.getTextOfLatestToast()));
        String body = server.requests.get(REG);
        // Multipart field names, their values and the JPEG content type of the two file parts must
        // all be in the body.
        for (String part : new String[]{"name=\"name\"", "Ravi Kumar", "name=\"mobile\"", "9876543210", "12 Main Road",
                "Pune", "411001", "name=\"sales_person_name\"", "Mohan", "name=\"voter_card_front_side\"",
                "name=\"voter_card_back_side\"", "image/jpeg"}) {
            assertTrue(part, body.contains(part));
        }
        assertFalse(front.exists()); // sent files are deleted
        assertFalse(back.exists());
        // A successful registration closes the form.
        assertTrue(reg.isFinishing());

        // Built without an intent, the form still opens, and going back to login closes it.
        RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        again.goto_login(null);
        assertTrue(again.isFinishing());
    }
}
