/*
 * Shows a web page in a WebView and adds a share icon to the header, which sends a link through
 * the system chooser. The caption, page address and share link come from the intent's
 * webview_caption, webview_url and webview_share_url extras. A non-cancelable progress dialog
 * covers page loads, and the pageReady and redirected flags coordinate the WebViewClient
 * callbacks. Those flags make sure a finish ending an overridden load does not close the dialog.
 * download_share reads tvCaption and shareURL, both of which are set in onCreate.
 */
package prirenia.amulya_mica.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.gallery.LocalizedActivity;

import prirenia.amulya_mica.R;

public class WebViewActivityShare extends LocalizedActivity {
    public boolean pageReady = true;
    public boolean redirected = false;

    public ProgressDialog progressDialog;
    public Activity hostActivity;
    public TextView tvCaption;
    public String shareURL = "";

    /**
     * Builds an ACTION_SEND plain-text message whose subject is the header caption and whose body
     * is "PDF link - " followed by shareURL. For example, a missing share url extra gives the body
     * "PDF link - null". The View argument is not read, so the click listener below passes null.
     */
    public void download_share(View sender) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setData(Uri.parse("mailto:"));

            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, tvCaption.getText().toString());
            intent.putExtra(Intent.EXTRA_TEXT, "PDF link - " + shareURL);
            // The chooser lets the user pick the receiving app each time; a failure to start it is
            // caught and only logged.
            startActivity(Intent.createChooser(intent, "Sharing"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        try {
            hostActivity = this;
            tvCaption = findViewById(R.id.tvCaption);
            ImageView back_icon = findViewById(R.id.ivBack);
            back_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            String caption = getIntent().getStringExtra("webview_caption");
            String pageUrl = getIntent().getStringExtra("webview_url");
            // Replaces the empty default; a missing extra leaves null here.
            shareURL = getIntent().getStringExtra("webview_share_url");
            tvCaption.setText(caption);
            WebView webView = findViewById(R.id.wv_FAQ);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.loadUrl("" + pageUrl);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if(!redirected)
                        pageReady = true;

                    // A finish that arrives while redirected is set only clears the flag, keeping
                    // the dialog up for the load that follows.
                    if (pageReady && !redirected) {//redirect condition//
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        redirected = false;
                    }
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageReady = false;
                    // A dialog still showing is kept for this load instead of being replaced, so a
                    // chain of redirects shows one dialog throughout.
                    if (progressDialog != null && progressDialog.isShowing())
                        return;
                    progressDialog = new ProgressDialog(hostActivity);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getResources().getString(R.string.Please_Wait));
                    progressDialog.show();
                }

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // An override that arrives while pageReady is false happens during a load and
                    // is marked as a redirect. Either way, the new load starts as not ready.
                    if (pageReady == false) {
                        redirected = true;
                    }
                    pageReady = false;
                    view.loadUrl(url);
                    return true;
                }

            });

            // The forward area is made visible with its padding cleared. It then gets a share icon
            // 50 pixels wide, as tall as the area and padded 15 pixels on its right. A click
            // anywhere in the area starts the share.
            RelativeLayout rlForward = findViewById(R.id.rlForward);
            rlForward.setVisibility(View.VISIBLE);
            rlForward.setPadding(0, 0, 0, 0);

            ImageView ivForward = new ImageView(hostActivity);
            ivForward.setImageResource(R.drawable.share);
            ivForward.setPadding(0, 0, 15, 0);
            ivForward.setLayoutParams(new RelativeLayout.LayoutParams(50, ViewGroup.LayoutParams.MATCH_PARENT));
            rlForward.addView(ivForward);
            rlForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    download_share(null);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
