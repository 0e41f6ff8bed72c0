/*
 * Runs the launch screen: it stores the screen size in NetworkUtils statics, starts a
 * SplashDelayThread with this activity and the value 5, and prepares the app's storage directory.
 * The Firebase token is stored through AppUtils.setFirebaseToken from two asynchronous sources:
 * the instance ID request, which is made on every launch, and the FCM token request, which is made
 * only when no registration id is stored yet. Whichever of the two callbacks runs later decides
 * the stored value.
 */
package prirenia.amulya_mica.Activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import prirenia.amulya_mica.R;

import java.io.File;

import app.activity.handlers.SplashDelayThread;

import app.gallery.AppUtils;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;

public class SplashActivity extends LocalizedActivity
{
    public Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        try
        {
            activity = this;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Screen height and width in pixels are kept in static fields so that other screens
            // can size their views without measuring again.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            NetworkUtils.screenHeight = displayMetrics.heightPixels;
            NetworkUtils.screenWidth = displayMetrics.widthPixels;

            try
            {
                // The thread starts before the rest of the setup, and the finally block makes the
                // instance ID request even if creating or starting the thread throws.
                SplashDelayThread splashDelayThread = new SplashDelayThread(this, 5);
                splashDelayThread.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                fetchFirebaseToken();
            }

            NetworkUtils.sessionText = "";
            // The path under internal storage is saved under the key KEY_SET__direcory_path;
            // apply() writes it asynchronously.
            String folderPath = activity.getFilesDir().getAbsolutePath() + "/ExampleDB/";
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("KEY_SET__direcory_path", folderPath);
            editor.apply();

            File file = new File(AppUtils.getDirectoryPath(activity));
            // mkdir creates only the last directory in the path, and its result is not checked.
            if (!file.exists())
                new File(AppUtils.getDirectoryPath(activity)).mkdir();

            // Appending "" turns a null id into the text "null", which is why the check matches
            // that word as well as an empty string.
            String token = AppUtils.getRegistrationId(activity) + "";
            if (token.trim().matches("") || token.trim().equalsIgnoreCase("null"))
            {
                try
                {
                    // request the FCM registration token
                    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                    Task<String> tokenTask = messaging.getToken();

                    tokenTask.addOnCompleteListener(new OnCompleteListener<String>()
                            {
                                @Override
                                public void onComplete(@NonNull Task<String> task)
                                {
                                    // A failed token task returns without storing anything, so the
                                    // stored id stays empty and the next launch requests it again.
                                    if (!task.isSuccessful())
                                    {
                                        task.getException().toString();
                                        return;
                                    }

                                    // Get new FCM registration token
                                    AppUtils.setFirebaseToken(activity, task.getResult());
                                }
                            });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requests the instance ID asynchronously and stores its token when the request succeeds; with
     * only a success listener, a failure stores nothing. Only SecurityException is caught here, so
     * any other exception passes to onCreate's outer catch and skips the setup that follows the
     * call.
     */
    public void fetchFirebaseToken()
    {
        try
        {
            // request the instance id result and store its token
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            instanceId.getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
                    {
                        @Override
                        public void onSuccess(InstanceIdResult result)
                        {
                            // Appending "" turns a null token into the text "null" rather than
                            // passing null on.
                            String newToken = result.getToken() + "";
                            AppUtils.setFirebaseToken(activity, newToken + "");
                        }
                    });
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
    }
}
