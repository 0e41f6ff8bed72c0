/*
 * Fetches a list of documents from a server endpoint, using the cid from AppUtils, and shows their
 * titles in a ListView through PdfNameAdapter. onCreate calls get_all_pdf, whose handler rebuilds
 * pdfItems from the JSON reply, passes the list to the adapter and closes the progress dialog.
 * Tapping a row reads the link stored as the tag of that row's tv_pdf_name view and opens it in
 * WebViewActivityShare. Links that end in .pdf are routed through an online document viewer.
 */
package prirenia.amulya_mica.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.gallery.AppUtils;
import app.gallery.GalleryItem;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;
import app.ui.PdfNameAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import prirenia.amulya_mica.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfListActivity extends LocalizedActivity {
    public Activity activity;
    public ListView listView;
    /**
     * The list is rebuilt on each response: it is cleared, refilled from the reply, and handed to
     * the adapter.
     */
    public ArrayList<GalleryItem> pdfItems = new ArrayList<>();
    public PdfNameAdapter adapter;
    public ProgressDialog progressDialog;
    /**
     * Its text is set in onCreate and reused in showPdf as the caption passed to the next screen.
     */
    public TextView captionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_list);

        try {
            activity = this;
            listView = findViewById(R.id.lv_side_menu);
            adapter = new PdfNameAdapter(activity);
            listView.setAdapter(adapter);
            captionView = findViewById(R.id.tvCaption);
            captionView.setText(getResources().getString(R.string.Product_Gallery));

            ImageView ivBack = findViewById(R.id.ivBack);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView tvPdfName = view.findViewById(R.id.tv_pdf_name);
                    // The link is read from the view's tag rather than its visible text, so this
                    // listener depends on PdfNameAdapter setting that tag on tv_pdf_name.
                    showPdf(tvPdfName.getTag().toString());
                }
            });

            get_all_pdf(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The view argument is not read, so onCreate can pass null. No connectivity check is made
     * here; a failed request ends in onFailure, which closes the dialog and shows the connection
     * toast.
     */
    public void get_all_pdf(View view) {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.Please_Wait));
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("cid", AppUtils.getCid(activity));

        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://app.example/ws/gallery_details_pdf.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String _result = new String(responseBody);
                try {
                    JSONObject jObject = new JSONObject(_result);
                    GalleryItem item;

                    pdfItems.clear();
                    // Only a process_status of "YES", in any letter case, fills the list; any
                    // other value leaves it empty after the clear above.
                    String process_status = jObject.optString("process_status");
                    String arrayData = "";

                    if (process_status.equalsIgnoreCase("YES")) {
                        // gallery_details is read with optString and parsed separately, so this
                        // works whether the server sends a JSON array or an array encoded as a
                        // string.
                        arrayData = jObject.optString("gallery_details");
                        JSONArray jsonArray = new JSONArray(arrayData);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            item = new GalleryItem();
                            // The title goes into id and pdf_link into link; optString does not
                            // throw when a key is missing.
                            item.id = jsonObject.optString("title");
                            item.link = jsonObject.optString("pdf_link");

                            pdfItems.add(item);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This runs even when parsing throws, so the adapter gets whatever items were
                    // added before the error, possibly none. The dialog also closes after every
                    // successful reply.
                    adapter.setItems(pdfItems);
                    hideProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                hideProgressDialog();
                Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void showPdf(final String link) {
        try {
            if (NetworkUtils.isConnected(activity)) {

                Intent intent = new Intent(activity, WebViewActivityShare.class);
                // Example: a link ending in ".PDF" is lowercased only for the test, matches, and
                // gets the viewer address prefixed in front of the original link; a link ending in
                // ".html" passes through unchanged.
                final String pdfUrl = link.toLowerCase().endsWith(".pdf") ? "http://docs.google.com/gview?embedded=true&url=" + link : link;
                // The share extra keeps the raw link, while webview_url may carry the
                // viewer-wrapped one.
                intent.putExtra("webview_share_url", link);
                intent.putExtra("webview_url", pdfUrl);
                // The caption is this screen's title with a trailing space appended.
                intent.putExtra("webview_caption", captionView.getText().toString() + " ");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to the superclass; this screen does no permission handling of its own.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
