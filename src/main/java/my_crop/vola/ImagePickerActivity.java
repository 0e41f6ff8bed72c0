/*
 * onCreate fixes the working folder and the camera's target file, then sends one request to the
 * camera or a gallery app. onActivityResult reads the chosen picture in two decoding passes,
 * optionally crops and scales it, writes a new JPEG and finishes. Both methods read their settings
 * from the launching intent's extras.
 */
package my_crop.vola;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Takes a picture with the camera (option 0) or picks one from the gallery (option 1), crops it to
 * the aspect ratio when locked, caps its size when asked and saves it as a JPEG in app storage. The
 * saved file's Uri comes back in the "path" extra.
 */
public class ImagePickerActivity extends Activity {
    public File cameraFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = new File(getFilesDir(), "images");
        dir.mkdirs();
        cameraFile = new File(dir, "camera.jpg");
        // After a recreation the first request is already out, and starting another here would
        // open a second camera or gallery.
        if (savedInstanceState != null)
            return;
        Intent intent;
        if (getIntent().getIntExtra("image_picker_option", 0) == 0) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes straight into cameraFile through this FileProvider Uri, and
            // the grant flags give it access.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "prirenia.amulya_mica.provider", cameraFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled is set first, so a cancel or any exception below still reports RESULT_CANCELED
        // to the caller.
        setResult(RESULT_CANCELED);
        if (resultCode == RESULT_OK) {
            try {
                Intent extras = getIntent();
                Uri source = extras.getIntExtra("image_picker_option", 0) == 0 ? Uri.fromFile(cameraFile) : data.getData();
                boolean capSize = extras.getBooleanExtra("set_bitmap_max_width_height", false);
                int maxWidth = extras.getIntExtra("max_width", 1000), maxHeight = extras.getIntExtra("max_height", 1000);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                decode(source, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // Doubles the sample size while both halved sides stay at or above their caps. For
                // 4000x3000 with caps 1000x1000 it stops at 2, because 3000/4 is 750, so the
                // decode gives 2000x1500 and the exact resize comes later.
                while (capSize && options.outWidth / (options.inSampleSize * 2) >= maxWidth && options.outHeight / (options.inSampleSize * 2) >= maxHeight)
                    options.inSampleSize *= 2;
                Bitmap bitmap = decode(source, options);

                if (extras.getBooleanExtra("lock_aspect_ratio", false)) {
                    int ratioX = extras.getIntExtra("aspect_ratio_x", 1), ratioY = extras.getIntExtra("aspect_ratio_Y", 1);
                    int width = bitmap.getWidth(), height = bitmap.getHeight();
                    // Takes the largest centred region of the ratio: 2000x1500 at 1:1 gives
                    // 1500x1500 starting at x 250, y 0, and integer division rounds the sides
                    // down.
                    int cropWidth = Math.min(width, height * ratioX / ratioY), cropHeight = Math.min(height, width * ratioY / ratioX);
                    bitmap = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
                }
                if (capSize && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
                    // The smaller factor keeps both sides within their caps: 1500x1500 under
                    // 1000x1000 scales by 0.667 to 1000x1000, and no side can round to zero.
                    float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                }

                File file = new File(cameraFile.getParentFile(), "IMG_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                // The camera's temporary file is removed once its picture is saved; after a
                // gallery pick there may be nothing to delete.
                cameraFile.delete();
                setResult(RESULT_OK, new Intent().putExtra("path", Uri.fromFile(file)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * Each call opens a new stream, since the bounds pass has already consumed the previous one;
     * finally closes it even when decoding throws.
     */
    public Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
