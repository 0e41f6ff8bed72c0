/*
 * Reports whether the wrapped activity currently holds the CAMERA runtime permission by comparing
 * ContextCompat's check result with PERMISSION_GRANTED; it never requests the permission itself.
 */
package app.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class CameraPermission {

    public Activity activity;

    public CameraPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean hasCameraPermission() {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

}
