/*
 * The home screen of a points-based app. It builds a side drawer of menu entries, an image slider
 * with page dots, and a panel showing the user's current points and value. On creation it fills
 * the drawer and slider, then, if the device is online, calls checkAppVersion. That success
 * handler may force a logout or offer an update, and its finally block then calls
 * fetchCurrentPoints; a failed version request only shows a toast. Pull-to-refresh runs the same
 * version-then-points chain, while onResume fetches points only when the shared
 * NetworkUtils.needsRefresh flag is set. Camera permission for the QR scanner is requested under
 * request code 2021 and handled in onRequestPermissionsResult.
 */
package prirenia.amulya_mica.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.activity.handlers.ExitAppClickListener;
import app.activity.handlers.HomeCancelListener;
import app.activity.handlers.HomeDismissListener;
import app.activity.handlers.LogoutClickListener;
import app.gallery.AlbumEntry;
import app.gallery.AppUtils;
import app.gallery.CameraPermission;
import app.gallery.LanguageUtils;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;
import app.ui.SideMenuAdapter;
import app.ui.SliderAdapter;

import prirenia.amulya_mica.Class.ScrollableListView;
import prirenia.amulya_mica.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so the layout found in onCreate can call
 * onRefresh when the user pulls down.
 */
public class HomeActivity extends LocalizedActivity implements SwipeRefreshLayout.OnRefreshListener {

    // Variable declaration
    public Activity activity;
    /**
     * Used by start_scanning and onRequestPermissionsResult to test whether the camera permission
     * is granted before opening the scanner.
     */
    public CameraPermission permissionChecker;
    public DrawerLayout drawerLayout;
    public LinearLayout optionLayout;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Filled only by fetchCurrentPoints when the server reports success; until then they keep
     * whatever the layout defines.
     */
    public TextView currentPointView, currentValueView;
    /**
     * Drawer entries in display order; onCreate replaces this list before adding the items.
     */
    public ArrayList<AlbumEntry> menuItems = new ArrayList<>();

    // For slider image
    public ViewPager viewPager;
    public LinearLayout dotsLayout;
    /**
     * Rebuilt from scratch on every updateDots call, with one view per entry in sliderItems.
     */
    public TextView[] dots;
    /**
     * Page whose dot is highlighted when the slider images are first loaded.
     */
    public static final int INITIAL_PAGE = 0;
    /**
     * Slider pages; loadSliderImages replaces this list, and updateDots sizes the dot row from it.
     * Both must refer to the same list for the dots to match the pages.
     */
    public ArrayList<AlbumEntry> sliderItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_home);
        // Any exception in the setup below is caught at the end and only printed, so a failure
        // partway leaves the rest of the screen unconfigured.
        try{
            // Initialization
            activity = this;
            permissionChecker = new CameraPermission(HomeActivity.this);
            swipeRefreshLayout = findViewById(R.id.chartListSwipeRefreshLayout);
            // Registers this activity so a pull gesture calls onRefresh.
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimaryDark, R.color.white, R.color.colorPrimaryDark, R.color.white);

            // Display User Name
            TextView userNameView = findViewById(R.id.tv_user_name);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // Shows an empty string when no name is stored under this key, for example after a
            // forced logout has cleared the preferences.
            userNameView.setText(preferences.getString("KEY_SET_E_name", ""));

            // Display Current Point
            currentPointView = findViewById(R.id.tv_current_point);
            currentValueView = findViewById(R.id.tv_e_value);
            optionLayout = findViewById(R.id.option_layout);
            drawerLayout = findViewById(R.id.drawer_layout);

            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
            ImageView optionButton = findViewById(R.id.ivBack);
            // The button in the custom header acts as a drawer toggle, replacing the hidden action
            // bar.
            optionButton.setImageResource(R.drawable.option_menu);
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // Closes the drawer if it is open at the start edge, otherwise slides open the
                // option panel with animation.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawers();
                else drawerLayout.openDrawer(optionLayout, true);

                }
            });

            // Set up Side Menu
            ScrollableListView menuListView = findViewById(R.id.lvSideMenu);

            // Set Menu Items List
            menuItems = new ArrayList<>();

            // About Us
            AlbumEntry aboutUsItem = new AlbumEntry();
            // Each key equals one of the tag strings tested in the item click handler below, so a
            // renamed key must be renamed there too.
            aboutUsItem.key = "About_Amulya_Bandhan";
            aboutUsItem.title = getResources().getString(R.string.About_Amulya_Bandhan);
            aboutUsItem.image = R.drawable.info;
            menuItems.add(aboutUsItem);

            // My Loyalty Point
            AlbumEntry loyaltyPointItem = new AlbumEntry();
            loyaltyPointItem.key = "My_Loyalty_Points";
            loyaltyPointItem.title = getResources().getString(R.string.My_Loyalty_Points);
            loyaltyPointItem.image = R.drawable.star;
            menuItems.add(loyaltyPointItem);

            // Notifications
            AlbumEntry notificationsItem = new AlbumEntry();
            notificationsItem.key = "Notifications";
            notificationsItem.title = getResources().getString(R.string.Notifications);
            notificationsItem.image = R.drawable.bell;
            menuItems.add(notificationsItem);

            // Product Gallery
            AlbumEntry pdfItem = new AlbumEntry();
            pdfItem.key = "Product_Gallery";
            pdfItem.title = getResources().getString(R.string.Product_Gallery);
            pdfItem.image = R.drawable.gallery;
            menuItems.add(pdfItem);

            // Privacy Policy
            AlbumEntry privacyPolicyItem = new AlbumEntry();
            privacyPolicyItem.key = "Privacy_Policy";
            privacyPolicyItem.title = getResources().getString(R.string.Privacy_Policy);
            privacyPolicyItem.image = R.drawable.tick;
            menuItems.add(privacyPolicyItem);

            // Shipping Policy
            AlbumEntry shippingPolicyItem = new AlbumEntry();
            shippingPolicyItem.key = "Shipping_Policy";
            shippingPolicyItem.title = getResources().getString(R.string.Shipping_Policy);
            shippingPolicyItem.image = R.drawable.tick;
            menuItems.add(shippingPolicyItem);

            // Terms and Conditions
            AlbumEntry termsItem = new AlbumEntry();
            termsItem.key = "Terms_And_Conditions";
            termsItem.title = getResources().getString(R.string.Terms_And_Conditions);
            termsItem.image = R.drawable.tick;
            menuItems.add(termsItem);

            // Cancellation And Refund
            AlbumEntry cancellationItem = new AlbumEntry();
            cancellationItem.key = "Cancellation_And_Refund";
            cancellationItem.title = getResources().getString(R.string.Cancellation_And_Refund);
            cancellationItem.image = R.drawable.tick;
            menuItems.add(cancellationItem);

            // Contact Us
            AlbumEntry contactUsItem = new AlbumEntry();
            contactUsItem.key = "Contact_Us";
            contactUsItem.title = getResources().getString(R.string.Contact_Us);
            contactUsItem.image = R.drawable.email;
            menuItems.add(contactUsItem);

            // Logout
            AlbumEntry logoutItem = new AlbumEntry();
            logoutItem.key = "Logout";
            logoutItem.title = getResources().getString(R.string.Logout);
            logoutItem.image = R.drawable.logout;
            menuItems.add(logoutItem);

            // Set adapter
            SideMenuAdapter sideMenuAdapter = new SideMenuAdapter(this, menuItems);
            menuListView.setAdapter(sideMenuAdapter);

            // List on Click Event Handler
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    TextView textView = view.findViewById(R.id.tv_Menu_item);
                    // The tag read from the row's text view decides the action, and the visible
                    // text becomes the web page caption.
                    String sideMenuTag = ""+textView.getTag().toString();
                    String caption = ""+textView.getText().toString();
                    Intent intent;
                    // The web-page branches each open WebViewActivity with a caption and a URL. A
                    // saved language of "hi" (any case) selects the Hindi page, and every other
                    // language gets the English page.
                    if(sideMenuTag.equalsIgnoreCase("Terms_And_Conditions")){

                        intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("webview_caption", ""+caption);
                        String termsUrl;
                        if(LanguageUtils.getSavedLanguage(activity).equalsIgnoreCase("hi")){
                            termsUrl = "http://portal.example/weblink/terms_hin.html";
                        }else{
                            termsUrl = "http://portal.example/weblink/terms_eng.html";
                        }
                        intent.putExtra("webview_url", ""+termsUrl);
                        startActivity(intent);
                    } else if(sideMenuTag.equalsIgnoreCase("Privacy_Policy")){

                        intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("webview_caption", ""+caption);
                        String privacyUrl;
                        if(LanguageUtils.getSavedLanguage(activity).equalsIgnoreCase("hi")){
                            privacyUrl = "http://portal.example/weblink/privacy_policy_hin.html";
                        }else{
                            privacyUrl = "http://portal.example/weblink/privacy_policy_eng.html";
                        }
                        intent.putExtra("webview_url", ""+privacyUrl);
                        startActivity(intent);
                    }else if(sideMenuTag.equalsIgnoreCase("Shipping_Policy")){

                        intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("webview_caption", ""+caption);
                        String shippingUrl;
                        if(LanguageUtils.getSavedLanguage(activity).equalsIgnoreCase("hi")){
                            shippingUrl = "http://portal.example/weblink/shipping_policy_hin.html";
                        }else{
                            shippingUrl = "http://portal.example/weblink/shipping_policy_eng.html";
                        }
                        intent.putExtra("webview_url", shippingUrl);
                        startActivity(intent);
                    } else if(sideMenuTag.equalsIgnoreCase("Cancellation_And_Refund")){
                        intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("webview_caption", ""+caption);
                        String cancellationUrl;
                        if(LanguageUtils.getSavedLanguage(activity).equalsIgnoreCase("hi")){
                            cancellationUrl = "http://portal.example/weblink/canclation_hin.html";
                        }else{
                            cancellationUrl = "http://portal.example/weblink/canclation_eng.html";
                        }
                        intent.putExtra("webview_url", ""+cancellationUrl);
                        startActivity(intent);
                    }else if(sideMenuTag.equalsIgnoreCase("Contact_Us")){
                        intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("webview_caption", ""+caption);
                        String contactusUrl;
                        if(LanguageUtils.getSavedLanguage(activity).equalsIgnoreCase("hi")){
                            contactusUrl = "http://portal.example/weblink/contact_hindi.html";
                        }else{
                            contactusUrl = "http://portal.example/weblink/contact_english.html";
                        }
                        intent.putExtra("webview_url", ""+contactusUrl);
                        startActivity(intent);
                    }else if(sideMenuTag.equalsIgnoreCase("About_Amulya_Bandhan")){
                        intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("webview_caption", ""+caption);
                        String abouusUrl;
                        if(LanguageUtils.getSavedLanguage(activity).equalsIgnoreCase("hi")){
                            abouusUrl = "http://portal.example/weblink/about_hindi.html";
                        }else{
                            abouusUrl = "http://portal.example/weblink/about_english.html";
                        }
                        intent.putExtra("webview_url", ""+abouusUrl);
                        startActivity(intent);
                    }else if(sideMenuTag.equalsIgnoreCase("My_Loyalty_Points")){
                        intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("webview_caption", ""+caption);
                        String loyaltyUrl;
                        // Unlike the other pages, this URL does not depend on language; it carries
                        // the customer id from AppUtils as a query parameter.
                        loyaltyUrl = "https://portal.example/weblink/transaction_log_weblink.php?cid="+AppUtils.getCid(activity);

                        intent.putExtra("webview_url", ""+loyaltyUrl);
                        startActivity(intent);
                    }else if(sideMenuTag.equalsIgnoreCase("Product_Gallery")){
                        Intent pdfintent = new Intent(activity, PdfListActivity.class);
                        startActivity(pdfintent);
                    }else if(sideMenuTag.equalsIgnoreCase("Notifications")){
                        // The argument is null because open_home_noti never reads its View
                        // parameter.
                        open_home_noti(null);
                    }else if(sideMenuTag.equalsIgnoreCase("logout")){
                        try{
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    activity, R.style.MyDialog);
                            String message = getResources().getString(R.string.Do_you_want_to_logout);
                            alertDialogBuilder.setMessage(message);
                            // The No button and the Yes button get separate listeners that receive
                            // this activity; the logout itself happens in LogoutClickListener.
                            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.No), new HomeCancelListener(HomeActivity.this));

                            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Yes), new LogoutClickListener(HomeActivity.this));

                            final Dialog alertDialog = alertDialogBuilder.create();
                            // The title feature must be requested before show, or the window
                            // feature call throws.
                            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            alertDialog.setCancelable(true);
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog.show();

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Close Side Menu drawer
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawers();
                }
            });

            // Image Slider
            setupSlider();

            // Points are fetched only as the last step of checkAppVersion, so an offline start
            // shows no points until a refresh or a resume with the refresh flag set.
            if(NetworkUtils.isConnected(activity)){
                checkAppVersion();
            }

            // Set AppVersion
            TextView appVersionView = findViewById(R.id.tv_app_version);
            // This label and the comparison in checkAppVersion use the same version text, and both
            // need to change together.
            appVersionView.setText(getResources().getString(R.string.App_Version) + "2.70");

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Public with a View parameter so a layout click attribute can call it; the view is ignored,
     * which lets the drawer pass null.
     */
    public void open_home_noti(View v){
    try{
        if(NetworkUtils.isConnected(activity)){

            Intent intent = new Intent(activity, BlankActivity.class);
            intent.putExtra("_caption", getResources().getString(R.string.Notifications));
            startActivity(intent);
        } else {
            Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
        }

    }catch (Exception e){
        e.printStackTrace();
    }
    }

    /**
     * Sends the customer id, device id, registration id and a fixed platform tag. The response may
     * force a logout or prompt for an update, and then triggers the points fetch.
     */
    public void checkAppVersion(){

        RequestParams params = new RequestParams();
        params.put("cid", AppUtils.getCid(activity));
        params.put("device_id", AppUtils.getDeviceId(activity));
        params.put("registration_id", AppUtils.getRegistrationId(activity));
        params.put("device_type", "ANDROID");

        AsyncHttpClient client = new AsyncHttpClient();

        client.post("https://portal.example/ws/ws_check_app_version_for_carpenter.php", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {

                        // Decodes the body with the platform default charset before parsing it as
                        // JSON.
                        String response = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // A force_logout value of "YES" in any case clears the login flag and
                            // every default shared preference, including the stored name and point
                            // value, before showing a dialog that cannot be dismissed.
                            if(jsonObject.optString("force_logout").equalsIgnoreCase("YES")){
                                AppUtils.setLoginStatus(activity, false);
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                editor.clear();
                                editor.apply();
                                showForceLogoutDialog(""+jsonObject.optString("logout_message"));
                            }else{
                                // optDouble gives NaN for a missing or non-numeric field, and NaN
                                // compared with > is false, so no dialog appears. For example, a
                                // server value of 2.71 prompts for an update, while 2.7 or 2.70
                                // does not.
                                if(jsonObject.optDouble("android_app_version") > Double.parseDouble("2.70")){
                                    showUpdateDialog();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally {
                            // The finally block makes the points request run even when the JSON
                            // fails to parse or the force-logout branch was taken.
                            fetchCurrentPoints();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                        // On failure only a toast is shown, so the points request is not made on
                        // this path.
                        Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
                    }

                });

    }

    public void showUpdateDialog(){

        try{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    activity, R.style.MyDialog);
            String message = getResources().getString(R.string.A_new_version_available);
            alertDialogBuilder.setMessage(message);
            // The Not Now listener does nothing; the dialog closes on its own when the button is
            // pressed.
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.Not_Now), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }

            });

            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Update), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try{
                        // Opens the store listing for this app's own package id through
                        // ACTION_VIEW. A missing handler throws, which is caught and printed.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(intent);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            final Dialog alertDialog = alertDialogBuilder.create();
            // As with the other dialogs, the no-title feature has to be requested before show.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void showForceLogoutDialog(String message){

        try{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    activity, R.style.MyDialog);
            // Concatenating with an empty string turns a null message into the text "null" instead
            // of passing null to the builder.
            message = ""+message;
            alertDialogBuilder.setMessage(message);


            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent =new Intent(activity, LoginActivity.class);
                    // CLEAR_TOP plus finish removes this home screen, so pressing back from the
                    // login screen cannot return to it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            });

            final Dialog alertDialog = alertDialogBuilder.create();
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Neither back nor an outside touch closes this dialog, so the user can only leave
            // through the OK button.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onBackPressed() {

        // Back first closes an open drawer; only with the drawer closed does it ask whether to
        // exit.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            try{
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        activity, R.style.MyDialog);
                String message = getResources().getString(R.string.Do_you_want_to_exit);
                alertDialogBuilder.setMessage(message);
                // The No and Yes actions are delegated to listeners that receive this activity;
                // exiting happens in ExitAppClickListener.
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.No), new HomeDismissListener(HomeActivity.this));

                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.Yes), new ExitAppClickListener(this));

                final Dialog alertDialog = alertDialogBuilder.create();
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera request issued with code 2021 by start_scanning or by this method is
        // handled; other codes are ignored.
        if(requestCode == 2021){
            try{

                // When the permission is granted, the scanner opens immediately after the system
                // dialog.
                if(permissionChecker.hasCameraPermission()){
                    Intent intent = new Intent(activity, QrCodeScannerActivity.class);
                    startActivity(intent);
                }
                else if(ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, Manifest.permission.CAMERA)){

                    ActivityCompat
                            .requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CAMERA}, 2021);
                }
                else {

                    // Otherwise the system will not show the prompt again, so the app's details
                    // page in system settings opens for a manual grant. No result for code 100 is
                    // handled in this activity.
                    Intent intent = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivityForResult(intent, 100);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void start_scanning(View v){
        try{

            // Without the permission this only requests it; the scanner then opens from
            // onRequestPermissionsResult if the user grants it.
            if(!permissionChecker.hasCameraPermission()){
                ActivityCompat
                        .requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CAMERA}, 2021);
            }else{
                Intent intent = new Intent(activity, QrCodeScannerActivity.class);
                startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the customer id and, on a successful reply, shows and stores the current points and
     * value. It runs after checkAppVersion and from onResume.
     */
    public void fetchCurrentPoints(){

        RequestParams params = new RequestParams();
        params.put("cid", AppUtils.getCid(activity));

        AsyncHttpClient client = new AsyncHttpClient();

        client.post("https://portal.example/ws/ws_show_my_current_point.php", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {

                        String response = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // Views and stored values change only when process_status is "YES" in
                            // any case; any other reply leaves the previous numbers on screen.
                            if(jsonObject.optString("process_status").equalsIgnoreCase("YES")){
                                currentPointView.setText(jsonObject.optString("current_point"));
                                currentValueView.setText(jsonObject.optString("current_value"));
                                // The points go through AppUtils, and the value goes into default
                                // shared preferences under its own key, so other screens can read
                                // both without a new request.
                                AppUtils.setPoints(activity, jsonObject.optString("current_point"));
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                editor.putString("KEY_SET_carpenter_e__value", jsonObject.optString("current_value"));
                                editor.apply();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                        // A failure only shows a toast and leaves the last displayed numbers in
                        // place.
                        Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
                    }

                });

    }

    public void change_lang(View view){
        // Called from the layout; language choice and storage are handled by LanguageUtils.
        LanguageUtils.showLanguageDialog(activity);
    }

    public void generate_booking_code(View view){
    }

    public void open_home_redeem(View view){

        try{
            // The redeem screen opens only when a connection is available; otherwise a toast is
            // shown.
            if(NetworkUtils.isConnected(activity)){

                NetworkUtils.openRedeem(activity);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            // needsRefresh is a static flag shared through NetworkUtils, so other screens can ask
            // this one to reload points on its next resume.
            if (NetworkUtils.needsRefresh) {
                if (NetworkUtils.isConnected(activity)) {
                    // The flag is cleared before the request starts, so a request that later fails
                    // is not retried on the next resume. When offline, the flag stays set and the
                    // next resume tries again.
                    NetworkUtils.needsRefresh = false;
                    fetchCurrentPoints();


                } else {
                    Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {

        try{
            // The spinner stops at once, so the request below runs without a visible refresh
            // indicator.
            swipeRefreshLayout.setRefreshing(false);
            // The Handler is created on the main thread and runs the check about 10 ms later on
            // that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(NetworkUtils.isConnected(activity)){
                        checkAppVersion();
                    }else{
                        Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
                    }

                }
            }, 10);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    // Image Slider
    public final void setupSlider() {
        try{
            // The first adapter wraps an empty list; loadSliderImages replaces both the list and
            // the adapter right after the page listener is attached.
            viewPager = findViewById(R.id.vp_slider);
            dotsLayout = findViewById(R.id.ll_dots);
            sliderItems = new ArrayList<>();
            SliderAdapter sliderAdapter = new SliderAdapter(activity, sliderItems);

            viewPager.setAdapter(sliderAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Each page change redraws the whole dot row with the new page highlighted.
                    updateDots(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            loadSliderImages();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Display Image Slider
    public void loadSliderImages(){

        try{
            // A new list is assigned so that updateDots, which reads the field, counts these pages
            // rather than the empty list from setupSlider.
            sliderItems = new ArrayList<>();
            int[] sliderImage = {R.drawable.slider_1, R.drawable.slider_2, R.drawable.slider_3};

            int i;
            // The loop bound of 3 matches the three drawables in the array; adding an image
            // requires changing both.
            for (i = 0; i < 3; i++) {
                AlbumEntry albumEntry = new AlbumEntry();
                albumEntry.image = sliderImage[i];
                sliderItems.add(albumEntry);
            }
            // The dots are drawn before the adapter is set, and they rely only on sliderItems
            // already holding the three pages.
            updateDots(INITIAL_PAGE);
            SliderAdapter sliderAdapter = new SliderAdapter(activity, sliderItems);
            viewPager.setAdapter(sliderAdapter);

            // The placeholder background appears only when there are no pages; otherwise the
            // background is cleared so it does not show behind the images.
            if(sliderItems.size()>0){
                viewPager.setBackgroundResource(0);
            }else{
                viewPager.setBackgroundResource(R.drawable.default_);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void updateDots(int pageNo) {

        try{
            // Every call drops the old dot views and creates new ones, so the row always matches
            // the current page count.
            dots = new TextView[sliderItems.size()];
            dotsLayout.removeAllViews();

            for (int i = 0; i < dots.length; i++) {
                dots[i] = new TextView(this);
                dots[i].setGravity(Gravity.CENTER);
                // Unselected dots get a white fill with a 2-pixel black outline, because "solid"
                // selects the nonzero stroke in styleDot.
                styleDot(dots[i], getResources().getColor(R.color.white), Color.BLACK, "solid");

                // Margins
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                        (16, 16);
                params.setMargins(2, 0, 2, 0);
                dots[i].setLayoutParams(params);

                dotsLayout.addView(dots[i]);
            }

            // With no pages, dots is empty and indexing it would throw, so the highlight is
            // skipped. For example, with pageNo 1 and three pages, dots 0 and 2 stay 16 px
            // outlined white, and dot 1 becomes 20 px in the primary color with no outline.
            if (dots.length > 0) {
                styleDot(dots[pageNo], getResources().getColor(R.color.colorPrimary), Color.BLACK, "non_solid");

                // Margins
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                        (20, 20);

                params.setMargins(2, 0, 2, 0);
                dots[pageNo].setLayoutParams(params);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void styleDot(TextView dot, int fillColor, int strokeColor, String solid){

        try{
            int strokeWidth = 0;
            // The literal "solid" in any case gives a 2-pixel stroke; any other string, such as
            // "non_solid", gives width 0 and so no visible outline.
            if(solid.equalsIgnoreCase("solid")){
                strokeWidth = 2;
            }
            // Both gradient stops use the same color, so the oval has a flat fill.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    fillColor, fillColor});
            gradientDrawable.setShape(GradientDrawable.OVAL);

            gradientDrawable.setStroke(strokeWidth, strokeColor);
            dot.setBackground(gradientDrawable);

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
