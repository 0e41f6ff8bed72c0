/*
 * Turns incoming Firebase data messages into system notifications that open SplashActivity with
 * the message text as an extra, and stores each new messaging token through AppUtils.
 * onMessageReceived parses the payload and picks a random notification_id. showNotification uses
 * that field as the PendingIntent request code, and both show methods pass it to notify as the
 * notification id. showNotification downloads the optional picture and large icon, then uses a
 * big-picture layout when a picture was decoded and an inbox text layout otherwise. Both layouts
 * create the notification channel on API 26 and up when it is missing.
 */
package prirenia.amulya_mica.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.gallery.AppUtils;

import prirenia.amulya_mica.Activity.SplashActivity;
import prirenia.amulya_mica.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Set to the service itself on each message; the notification helpers use it for resources,
     * system services and intents.
     */
    public Context appContext;

    public int notification_id = 1;
    /**
     * Launcher icon used as the small icon and as the fallback large icon.
     */
    public int icondraw = R.mipmap.ic_launcher_round;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            appContext = this;
            Random generator = new Random();
            // nextInt(998) + 1 yields 1 to 998, so separate messages usually post separate
            // notifications; two messages that draw the same id replace one another.
            notification_id = generator.nextInt(998) + 1;

            if (remoteMessage.getData().size() > 0) {
                // getData() is a string map whose toString reads like {key=value}. Android's
                // lenient JSON tokenizer accepts = as a separator. So a map with data mapped to
                // the text {"title":"Hi"} becomes {data={"title":"Hi"}}, which parses with data as
                // a nested object.
                String rawData = remoteMessage.getData().toString();
                try {
                    JSONObject dataJSON = new JSONObject(rawData);

                    handleDataPayload(dataJSON);

                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onNewToken(String token) {

        try {
            // Appending an empty string stores a null token as the text "null".
            AppUtils.setFirebaseToken(this, token + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches an image over HTTP and decodes it, blocking the calling thread;
     * FirebaseMessagingService delivers messages off the main thread. Returns null on an I/O
     * error, and BitmapFactory also yields null for bytes it cannot decode. The stream is closed
     * before the connection is disconnected.
     */
    public Bitmap downloadBitmap(String stUrl) {
        try {
            URL url = new URL(stUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void showNotification(String title, String message, String timestamp, Intent intent, String imageUrl, String large_icon_url) {
        try {

            // These flags are added to the NEW_TASK and CLEAR_TASK flags that handleDataPayload
            // already set.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Each notification's id is its request code, so FLAG_CANCEL_CURRENT replaces only a
            // PendingIntent of the same id, with one carrying this intent's extras.
            final PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(appContext,
                            notification_id,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );

            // This builder is used as is only below API 26; on newer versions the show methods
            // replace it with one built for the channel.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, "101101010");
            // Points at a raw resource named notification in this app's package, used as the
            // notification sound.
            final Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + appContext.getPackageName() + "/raw/notification");

            Bitmap large_icon_bitmap = null;
            Bitmap imagebitmap = null;
            // Addresses of four characters or fewer skip the download, including the empty strings
            // the payload parser yields for missing keys.
            if (large_icon_url != null && large_icon_url.length() > 4) {
                large_icon_bitmap = downloadBitmap(large_icon_url);
            }

            if (imageUrl != null && imageUrl.length() > 4) {
                imagebitmap = downloadBitmap(imageUrl);

            }

            if (large_icon_bitmap == null) {
                // no large icon available, fall back to the app icon
                large_icon_bitmap = BitmapFactory.decodeResource(appContext.getResources(), icondraw);
            }


            // A decoded picture selects the big-picture layout; a missing or undecodable picture
            // falls back to the text layout.
            if (imagebitmap != null) {
                showImageNotification(imagebitmap, notificationBuilder, large_icon_bitmap, title, message, timestamp, resultPendingIntent, alarmSound);
            } else {
                showTextNotification(notificationBuilder, large_icon_bitmap, title, message, timestamp, resultPendingIntent, alarmSound);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss in the device's default time zone and returns epoch milliseconds.
     * An unparsable value, such as the empty string a missing timestamp key produces, returns 0.
     */
    public long parseTimestamp(String timestring) {
        final String dateFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        long createdTimestamp = 0;
        try {
            Date date = sdf.parse(timestring);
            createdTimestamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();


        }
        return createdTimestamp;

    }

    /**
     * Posts a notification whose expanded form shows imageBitmap with the title, the HTML-rendered
     * message as the summary, and the large icon.
     */
    public final void showImageNotification(Bitmap imageBitmap, NotificationCompat.Builder notificationBuilder
            , Bitmap large_icon_bitmap, String title, String message, String timeStamp,
                                       PendingIntent resultPendingIntent, Uri alarmSound) {
        try {


            /* Big Picture Style */
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

            bigPictureStyle.setBigContentTitle(title);
            bigPictureStyle.setSummaryText(Html.fromHtml(message));
            bigPictureStyle.bigPicture(imageBitmap);
            bigPictureStyle.bigLargeIcon(large_icon_bitmap);

            final NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
            // On API 26 and up, the passed builder is discarded for a new one bound to the
            // channel; below that, the passed builder gets the same settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "101101010";
                // The channel is created only if absent. Once it exists, the system keeps its
                // importance and vibration pattern, so changing these values does not alter a
                // channel already created on a device.
                if (null == notificationManager.getNotificationChannel(channelId)) {
                    NotificationChannel notificationChannel = null;

                    String channelName = appContext.getResources().getString(R.string.app_name);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    notificationChannel = new NotificationChannel(channelId, channelName, importance);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                notificationBuilder = new NotificationCompat.Builder(appContext, channelId);
                // With auto-cancel off, tapping opens SplashActivity but leaves the notification
                // in place.
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentIntent(resultPendingIntent);
                notificationBuilder.setSound(alarmSound);
                notificationBuilder.setStyle(bigPictureStyle);


                // The shown time comes from the payload timestamp, or 0 if it fails to parse.
                long timeStampInLong = parseTimestamp(timeStamp);
                notificationBuilder.setWhen(timeStampInLong);
                notificationBuilder.setSmallIcon(icondraw);


                Notification n = notificationBuilder.build();
                notificationManager.notify(notification_id, n);

            } else {
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentIntent(resultPendingIntent);
                notificationBuilder.setSound(alarmSound);
                notificationBuilder.setStyle(bigPictureStyle);


                long timeStampInLong = parseTimestamp(timeStamp);
                notificationBuilder.setWhen(timeStampInLong);
                notificationBuilder.setSmallIcon(icondraw);


                Notification n = notificationBuilder.build();
                notificationManager.notify(notification_id, n);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Posts a text notification with the large icon and the raw message as the collapsed content
     * text. The expanded inbox layout shows the HTML-rendered message as its single line.
     */
    public final void showTextNotification(NotificationCompat.Builder notificationBuilder, Bitmap large_icon_bitmap,
                                      String title, String message,
                                      String timeStamp, PendingIntent resultPendingIntent,
                                      Uri alarmSound) {

        try {

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            Spanned spnText = Html.fromHtml(message);
            if (spnText != null) {

                inboxStyle.addLine(
                        spnText);
            }


            final NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "101101010";
                if (null == notificationManager.getNotificationChannel(channelId)) {
                    NotificationChannel notificationChannel = null;

                    String channelName = appContext.getResources().getString(R.string.app_name);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    notificationChannel = new NotificationChannel(channelId, channelName, importance);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                    notificationManager.createNotificationChannel(notificationChannel);
                }

                notificationBuilder = new NotificationCompat.Builder(appContext, channelId);
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentIntent(resultPendingIntent);
                notificationBuilder.setSound(alarmSound);
                notificationBuilder.setStyle(inboxStyle);


                long timeStampInLong = parseTimestamp(timeStamp);
                notificationBuilder.setWhen(timeStampInLong);
                notificationBuilder.setSmallIcon(icondraw);


                notificationBuilder.setLargeIcon(large_icon_bitmap);
                notificationBuilder.setContentText(message);

                Notification n = notificationBuilder.build();
                notificationManager.notify(notification_id, n);

            } else {
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentIntent(resultPendingIntent);
                notificationBuilder.setSound(alarmSound);
                notificationBuilder.setStyle(inboxStyle);


                long timeStampInLong = parseTimestamp(timeStamp);
                notificationBuilder.setWhen(timeStampInLong);
                notificationBuilder.setSmallIcon(icondraw);


                notificationBuilder.setLargeIcon(large_icon_bitmap);
                notificationBuilder.setContentText(message);

                Notification n = notificationBuilder.build();
                notificationManager.notify(notification_id, n);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Missing string keys come back as empty strings. If data is absent or not an object,
     * optJSONObject returns null and the dereference that follows is caught, so no notification is
     * posted.
     */
    public final void handleDataPayload(JSONObject dataJSON) {
        try {
            JSONObject dataobject = dataJSON.optJSONObject("data");

            String title = dataobject.optString("title");
            String message = dataobject.optString("message");
            String imageUrl = dataobject.optString("image");
            String icon = dataobject.optString("icon");
            String timestamp = dataobject.optString("timestamp");

            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // NEW_TASK is needed to start an activity from this service's context, and CLEAR_TASK
            // starts SplashActivity in a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("message", message);

            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = "";
            }

            // The payload's icon field is passed as the large-icon address.
            showNotification(title, message, timestamp, intent, imageUrl, icon);
        } catch (Exception e) {
        }
    }
}
