/*
 * Shows one web page inside a WebView with JavaScript on, taking its caption and address from the
 * launching intent's webview_caption and webview_url extras. A non-cancelable progress dialog
 * covers each page load. The flags pageReady and redirected, shared by the three WebViewClient
 * callbacks, decide which onPageFinished closes that dialog. A finish that follows a navigation
 * overridden mid-load only clears redirected, so the dialog stays up for the next finish.
 */
package prirenia.amulya_mica.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import app.gallery.LocalizedActivity;

import prirenia.amulya_mica.R;

public class WebViewActivity extends LocalizedActivity {
    public boolean pageReady = true;
    /**
     * Set when shouldOverrideUrlLoading fires while pageReady is false, that is during a load; the
     * next onPageFinished consumes it.
     */
    public boolean redirected = false;

    public ProgressDialog progressDialog;
    public Activity hostActivity;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        try {
            hostActivity = this;
            TextView tvCaption = findViewById(R.id.tvCaption);
            ImageView back_icon = findViewById(R.id.ivBack);
            back_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            String caption = getIntent().getStringExtra("webview_caption");
            String pageUrl = getIntent().getStringExtra("webview_url");
            tvCaption.setText(caption);
            WebView webView = findViewById(R.id.wv_FAQ);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            // History and the cache, disk files included, are cleared first, so the page is
            // fetched afresh and back navigation starts empty.
            webView.clearHistory();
            webView.clearCache(true);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // Concatenating with an empty string turns a missing url extra into the text "null"
            // rather than passing null.
            webView.loadUrl("" + pageUrl);
            webView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    if(!redirected)
                        pageReady = true;

                    // Example: a link tapped on a loaded page finds pageReady true, so redirected
                    // stays false and this finish closes the dialog. If the load was overridden
                    // mid-way, redirected is true here and is only reset.
                    if (pageReady && !redirected) {//redirect condition//
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        redirected = false;
                    }
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageReady = false;
                    // The previous dialog is closed before a new one replaces it, so a start that
                    // arrives before the prior finish still leaves a single dialog on screen.
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    progressDialog = new ProgressDialog(hostActivity);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getResources().getString(R.string.Please_Wait));
                    progressDialog.show();
                }

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (pageReady == false) {
                        redirected = true;
                    }
                    pageReady = false;
                    view.loadUrl(url);
                    // Loading the URL here and returning true keeps every navigation inside this
                    // WebView.
                    return true;
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
