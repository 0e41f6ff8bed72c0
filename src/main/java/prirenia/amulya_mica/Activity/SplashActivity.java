package prirenia.amulya_mica.Activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import prirenia.amulya_mica.R;

import j3.h_2;
import j3.i_2;

import java.io.File;

import app.activity.handlers.SplashDelayThread;

import app.gallery.AppUtils;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;

import x2.l_2;

import y4.f_2;

/**
 * Launch screen that records the screen size, starts the delay thread and makes sure an FCM token
 * is stored.
 */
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
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            // Kept in shared static fields so other screens can read the screen size.
            NetworkUtils.screenHeight = height;
            NetworkUtils.screenWidth = width;

            try
            {
                SplashDelayThread splashDelayThread = new SplashDelayThread(this, 5);
                splashDelayThread.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Placed in finally so the token fetch runs even if the delay thread fails to
                // start.
                fetchFirebaseToken();
            }

            NetworkUtils.sessionText = "";
            String folderPath = activity.getFilesDir().getAbsolutePath() + "/ExampleDB/";
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("KEY_SET__direcory_path", folderPath);
            editor.apply();

            // mkdir creates only the last path segment and returns false if the parent is missing.
            File file = new File(AppUtils.getDirectoryPath(activity));
            if (!file.exists())
                new File(AppUtils.getDirectoryPath(activity)).mkdir();

            // Appending "" turns a null token into the text "null", which is why both an empty
            // value and "null" count as missing.
            String token = AppUtils.getFirebaseToken(activity) + "";
            if (token.trim().matches("") || token.trim().equalsIgnoreCase("null"))
            {
                try
                {
                    // request the FCM registration token
                    FirebaseMessaging messaging;
                    synchronized (FirebaseMessaging.class)
                    {
                        messaging = FirebaseMessaging.getInstance(com.google.firebase.a_2.b());
                    }
                    z4.a_2 instanceIdInternal = messaging.b;
                    h_2 tokenTask;
                    if (instanceIdInternal != null)
                    {
                        tokenTask = instanceIdInternal.b();
                    }
                    else
                    {
                        i_2 taskSource = new i_2<>();
                        messaging.h_3.execute(new l_2(messaging, taskSource));
                        tokenTask = taskSource.a;
                    }

                    tokenTask.b(new j3.c_2<String>()
                            {
                                @Override
                                public void a(h_2<String> task)
                                {
                                    // On a failed task no token is stored, and because the check
                                    // above runs on every launch, the request is made again next
                                    // time.
                                    if (!task.o())
                                    {
                                        task.j().toString();
                                        return;
                                    }

                                    // Get new FCM registration token
                                    AppUtils.setFirebaseToken(activity, task.k());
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
     * Fetches a token through FirebaseInstanceId and stores it whenever it arrives, even if one is
     * already saved. Only SecurityException is caught here, so other errors reach onCreate's outer
     * catch.
     */
    public void fetchFirebaseToken()
    {
        try
        {
            // request the instance id result and store its token
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance(com.google.firebase.a_2.b());
            FirebaseInstanceId.c(instanceId.b);
            instanceId.e(com.google.firebase.iid.a_2.b(instanceId.b), "*")
                    .e(new j3.e_2()
                    {
                        @Override
                        public void f(Object result)
                        {
                            // A null token becomes the text "null", which onCreate treats as
                            // missing.
                            String newToken = ((f_2) result).a() + "";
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
