package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import prirenia.amulya_mica.Activity.WebViewActivity;
import prirenia.amulya_mica.R;

/**
 * Connectivity check, the redeem page, and values shared between screens.
 */
public class NetworkUtils {

    public static int screenWidth, screenHeight;
    public static String sessionText = "";
    public static String dbPrefix = "gallery";
    // Album id and name of the last tapped gallery album.
    public static String selectedAlbum = "", selectedAlbumTitle = "";
    // Set when the scanner closes, so Home refetches the points.
    public static boolean needsRefresh = false;

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void openRedeem(Activity activity) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("webview_caption", "" + activity.getResources().getString(R.string.Redeem));
        String redeemUrl = "https://portal.example/weblink/redeem_weblink.php?cid=" + AppUtils.getCid(activity);
        intent.putExtra("webview_url", "" + redeemUrl);
        activity.startActivity(intent);
    }
}
