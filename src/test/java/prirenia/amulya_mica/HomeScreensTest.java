/*
 * Robolectric tests for the signed-in Home screen and the language switch, run against the stubbed
 * server. They check that choosing a language stores its key and recreates the screen with
 * localized text. They check that Home shows the profile, the slider and the points fetched after
 * a version check, and how NO replies, failed requests, force logout and lost connectivity are
 * handled. Side menu rows are clicked one by one in each language and their page URLs compared,
 * and the redeem page is checked both online and offline.
 */
package prirenia.amulya_mica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.IntSupplier;

import app.gallery.NetworkUtils;
import prirenia.amulya_mica.Activity.BlankActivity;
import prirenia.amulya_mica.Activity.HomeActivity;
import prirenia.amulya_mica.Activity.LoginActivity;

/** Language, Home, side menu, redeem. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest extends ScreenTestBase {
    /**
     * Paths of the version check and the current points request, used to register replies and read
     * back parameters.
     */
    static final String VERSION = "/ws/ws_check_app_version_for_carpenter.php", POINTS = "/ws/ws_show_my_current_point.php";

    @Test
    public void languageDialogRecreatesLoginAndHomeInTheChosenLanguage() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity first = login.get();
        click(first, "Change your language");
        // The dialog's positive button is English; pressing negative picks Hindi, stores hi and
        // recreates the activity, so the controller then holds a new instance.
        AlertDialog choice = (AlertDialog) dialog();
        assertEquals("English", choice.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        press(choice, Dialog.BUTTON_NEGATIVE);
        assertEquals("hi", prefs.getString("language_key", ""));
        assertNotSame(first, login.get());
        assertEquals("लॉयल्टी", text(login.get().findViewById(R.id.tvCaption)));

        signIn();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Home, started after the choice, reads the stored hi key, so even its version label is in
        // Hindi.
        assertEquals("ऐप संस्करण: 2.70", text(home.get().findViewById(R.id.tv_app_version)));
        // Called directly as a click handler with no view.
        home.get().change_lang(null);
        // Positive picks English; the controller's current activity then shows the English label.
        press(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals("en", prefs.getString("language_key", ""));
        assertEquals("App version: 2.70", text(home.get().findViewById(R.id.tv_app_version)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeShowsProfileChecksVersionAndRefetchesPoints() throws Exception {
        signIn();
        // The server reports 2.80 while the app shows 2.70, so an update dialog is expected.
        server.replies.put(VERSION, "{\"force_logout\":\"NO\",\"android_app_version\":\"2.80\"}");
        server.replies.put(POINTS, "{\"process_status\":\"YES\",\"current_point\":\"120\",\"current_value\":\"60\"}");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertEquals("Ravi", text(home.findViewById(R.id.tv_user_name)));
        assertEquals("App version: 2.70", text(home.findViewById(R.id.tv_app_version)));
        // Three slides and one dot per slide.
        assertEquals(3, home.viewPager.getAdapter().getCount());
        assertEquals(3, home.dotsLayout.getChildCount());
        ImageView slide = home.viewPager.getChildAt(0).findViewById(R.id.iv_redeem_p);
        // Samples the middle pixel of the first slide's bitmap; it is polled because the slide
        // image arrives asynchronously.
        IntSupplier centre = () -> { Bitmap b = ((BitmapDrawable) slide.getDrawable()).getBitmap(); return b.getPixel(b.getWidth() / 2, b.getHeight() / 2); };
        TestServer.until(() -> centre.getAsInt() == 0xffe57373);
        assertEquals(0xffe57373, centre.getAsInt()); // slider_1's red, not the grey placeholder
        TestServer.until(() -> "120".equals(text(home.currentPointView)));
        assertEquals("60", text(home.findViewById(R.id.tv_e_value)));
        assertEquals("C7", server.param(VERSION, "cid"));
        assertEquals("C7", server.param(POINTS, "cid"));
        // Both requests must go over https.
        assertEquals("https", server.schemes.get(VERSION));
        assertEquals("https", server.schemes.get(POINTS));
        // The fetched points are also written to prefs, not only shown.
        assertEquals("120", prefs.getString("KEY_SET_carpenter_e_points", ""));
        AlertDialog update = (AlertDialog) dialog();
        assertEquals("A new version is available. Please update.", message(update));
        press(update, Dialog.BUTTON_POSITIVE);
        // The update button starts a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, next().getAction());

        // back from the scanner: a NO reply leaves the points, a failed request warns
        NetworkUtils.needsRefresh = true;
        server.replies.put(POINTS, "{\"process_status\":\"NO\",\"current_point\":\"999\"}");
        // Recorded requests are cleared so the wait below sees only the refetch.
        server.requests.clear();
        controller.pause().resume();
        assertFalse(NetworkUtils.needsRefresh);
        TestServer.until(() -> server.requests.containsKey(POINTS));
        // Let the NO reply be handled before asserting; its 999 is ignored and the shown points
        // stay 120.
        settle();
        assertEquals("120", text(home.currentPointView));
        NetworkUtils.needsRefresh = true;
        // Without a registered reply the request fails, and the failure warns with the no-network
        // toast.
        server.replies.remove(POINTS);
        controller.pause().resume();
        TestServer.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(NO_NET, ShadowToast.getTextOfLatestToast());

        // Back asks for confirmation, and the positive answer finishes Home.
        home.onBackPressed();
        AlertDialog exit = (AlertDialog) dialog();
        assertEquals("Do you want to exit?", message(exit));
        press(exit, Dialog.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void failedVersionCheckWarnsAndForceLogoutSignsOut() throws Exception {
        signIn();
        // No version reply is registered, so the check fails with a toast and points are never
        // requested.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestServer.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(NO_NET, ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.containsKey(POINTS));

        // A force logout reply carries the message that the dialog must show; onRefresh reruns the
        // check.
        server.replies.put(VERSION, "{\"force_logout\":\"YES\",\"logout_message\":\"Signed in elsewhere\"}");
        home.onRefresh();
        // Advance the main looper clock by 20 ms so delayed posts run before polling for the
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        TestServer.until(() -> dialog() != null);
        assertEquals("Signed in elsewhere", message(dialog()));
        // Sign-in state is already cleared while the dialog is up: the login flag is false and the
        // cid key is gone.
        assertFalse(prefs.getBoolean("KEY_SET_login_status", false));
        assertFalse(prefs.contains("KEY_SET_E_id"));
        press(dialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(".Activity.LoginActivity", target(next()));
        assertTrue(home.isFinishing());
    }

    @Test
    public void sideMenuOpensPagesInTheSavedLanguageAndLogsOut() {
        signIn();
        // One entry per menu row 0 to 8, holding the English and Hindi page. A null Hindi entry
        // means the English page serves both, and a null row opens no web page and is checked
        // separately below.
        String[][] pages = {{"about_english.html", "about_hindi.html"}, {"transaction_log_weblink.php?cid=C7", null},
                null, null, {"privacy_policy_eng.html", "privacy_policy_hin.html"},
                {"shipping_policy_eng.html", "shipping_policy_hin.html"}, {"terms_eng.html", "terms_hin.html"},
                {"canclation_eng.html", "canclation_hin.html"}, {"contact_english.html", "contact_hindi.html"}};
        HomeActivity home = null;
        // lang 0 is English and 1 is Hindi; a fresh Home per language builds its menu from the
        // saved key.
        for (int lang = 0; lang < 2; lang++) {
            prefs.edit().putString("language_key", lang == 0 ? "en" : "hi").commit();
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            ListView menu = home.findViewById(R.id.lvSideMenu);
            assertEquals(home.getString(R.string.About_Amulya_Bandhan),
                    text(menu.getAdapter().getView(0, null, menu).findViewById(R.id.tv_Menu_item)));
            for (int i = 0; i < pages.length; i++) {
                View row = menu.getAdapter().getView(i, null, menu);
                // Every click starts one activity, and next() takes it even for rows 2 and 3 so
                // the queue stays in step.
                menu.performItemClick(row, i, 0);
                Intent intent = next();
                if (pages[i] == null) continue;
                // For example row 1 in Hindi falls back to transaction_log_weblink.php?cid=C7.
                String url = pages[i][lang] == null ? pages[i][0] : pages[i][lang];
                assertEquals(".Activity.WebViewActivity", target(intent));
                // Only the transaction log page, row 1, uses https; every other row's page uses
                // http.
                assertEquals((i == 1 ? "https" : "http") + "://portal.example/weblink/" + url, intent.getStringExtra("webview_url"));
                // The page caption is the clicked row's own label.
                assertEquals(text(row.findViewById(R.id.tv_Menu_item)), intent.getStringExtra("webview_caption"));
            }
        }
        prefs.edit().putString("language_key", "en").commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView menu = home.findViewById(R.id.lvSideMenu);
        // Row 2 opens a blank screen captioned Notifications, and row 3 opens the PDF list.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 0);
        Intent notifications = next();
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, notifications).setup().get();
        assertEquals("Notifications", text(blank.findViewById(R.id.tvCaption)));
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 0);
        assertEquals(".Activity.PdfListActivity", target(next()));

        // Row 9, after the nine page rows, asks to log out; confirming clears the login flag,
        // opens Login and finishes Home.
        menu.performItemClick(menu.getAdapter().getView(9, null, menu), 9, 0);
        AlertDialog logout = (AlertDialog) dialog();
        assertEquals("Do you want to log out?", message(logout));
        press(logout, Dialog.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("KEY_SET_login_status", false));
        assertEquals(".Activity.LoginActivity", target(next()));
        assertTrue(home.isFinishing());
    }

    @Test
    public void redeemOpensThePortalPageWithCid() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Reset after the failed version check's toast so the offline toast below is not confused
        // with it.
        TestServer.until(() -> ShadowToast.getTextOfLatestToast() != null); // the version check fails
        ShadowToast.reset();
        click(home, "Redeem");
        Intent redeem = next();
        assertEquals(".Activity.WebViewActivity", target(redeem));
        assertEquals("Redeem", redeem.getStringExtra("webview_caption"));
        assertEquals("https://portal.example/weblink/redeem_weblink.php?cid=C7", redeem.getStringExtra("webview_url"));
        // With no active network, Redeem starts nothing and shows the no-network toast instead.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(home, "Redeem");
        assertNull(next());
        assertEquals(NO_NET, ShadowToast.getTextOfLatestToast());
    }
}
