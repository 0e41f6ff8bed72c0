/*
 * Shows the product gallery as an expandable list with one always-open group per year and that
 * year's entries beneath it. When online, onCreate and the toolbar refresh icon post the cid to
 * the gallery service. A response whose process_status is "yes" replaces the local gallery table,
 * and loadGallery then rebuilds the list from the database. Offline, the list is built straight
 * from the stored rows. loadGallery runs after every save attempt and shows the empty view
 * whenever it builds no year group.
 */
package prirenia.amulya_mica.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import prirenia.amulya_mica.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.gallery.AppUtils;
import app.gallery.GalleryDatabase;
import app.gallery.GalleryGroup;
import app.gallery.GalleryImage;
import app.gallery.GalleryItem;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;
import app.ui.ExpandableGroupAdapter;

public class GalleryActivity extends LocalizedActivity {

    public static final int INITIAL_INDEX = 0;
    /**
     * Set in onCreate before any other method runs; showProgress, fetchGallery and loadGallery all
     * read it.
     */
    public Activity activity;
    public GalleryDatabase database;
    /**
     * Holds at most one dialog: showProgress replaces it and the request callbacks dismiss it.
     */
    public ProgressDialog progressDialog;

    /**
     * Rebuilt by loadGallery on each call; its size decides whether the empty view is shown.
     */
    public List<GalleryGroup> groups = new ArrayList();

    public ExpandableListView listView;
    public ImageView emptyImage;
    public TextView emptyText, gotoHomeText;
    public View emptyView;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        try {
            activity = GalleryActivity.this;
            database = new GalleryDatabase(activity);

            ((TextView) findViewById(R.id.tvCaption)).setText(getResources().getString(R.string.Product_Gallery));

            findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            try {
                emptyView = findViewById(R.id.empty_view);
                gotoHomeText = emptyView.findViewById(R.id.tvEmptyGotoHome);
                emptyText = emptyView.findViewById(R.id.tvEmptyCustom);
                emptyImage = emptyView.findViewById(R.id.ivEmptyCustom);

                emptyImage.setImageResource(R.drawable.default_);
                emptyImage.setColorFilter(ContextCompat.getColor(activity, R.color.colorHeaderView));
                emptyText.setText (" not available");

                gotoHomeText.setPaintFlags(gotoHomeText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                gotoHomeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

                // listView has to be assigned before the load or fetch below, because both end up
                // setting its adapter.
                listView = findViewById(R.id.lvExp);

                // Offline, the stored rows are shown; with none, loadGallery shows the empty view.
                if (!NetworkUtils.isConnected(activity)) {
                    loadGallery();
                } else {
                    fetchGallery();
                }

                // Adding refresh icon on the toolbar
                RelativeLayout forward = findViewById(R.id.rlForward);
                forward.setVisibility(View.VISIBLE);
                ImageView img = new ImageView(activity);
                img.setImageResource(R.drawable.refresh);
                img.setPadding(17, 17, 17, 17);
                forward.addView(img);

                // Refresh reuses fetchGallery, so it does nothing while offline and the list keeps
                // its current rows.
                forward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fetchGallery();
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses any dialog still showing before opening a new one, so repeated refreshes leave a
     * single spinner. The dialog cannot be cancelled, so it stays until the request succeeds or
     * fails.
     */
    public void showProgress()
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public final void fetchGallery()
    {
        try {
            // Offline, no request is made and no message is shown.
            if(NetworkUtils.isConnected(activity)){

                showProgress();

                RequestParams params = new RequestParams();
                params.put("cid", AppUtils.getCid(activity));

                AsyncHttpClient client = new AsyncHttpClient();
                client.post("https://api.example/ws/gallery_details.php", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The body is decoded with the platform default charset.
                        String response = new String(responseBody);
                        try {
                            saveGalleryJson(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Dismissed only after saveGalleryJson returns, which includes rebuilding
                        // the list.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // On failure the stored rows and the list are left as they were.
                        progressDialog.dismiss();
                    }
                });

            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Expects an object with process_status and gallery_details. gallery_details is itself a
     * string holding an object, and each of its values is a string holding an array of image
     * objects.
     */
    public void saveGalleryJson(String json)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try
            {
                jsonObject = new JSONObject(json);
                // Only a case-insensitive "yes" replaces stored data; any other status leaves the
                // table untouched, though the list is still reloaded.
                if (jsonObject.has("process_status") && jsonObject.getString("process_status").equalsIgnoreCase("yes"))
                {
                    try
                    {
                        // The whole table is cleared before gallery_details is parsed, so a parse
                        // error after this point leaves it empty or only partly filled.
                        SQLiteDatabase sdb = database.getWritableDatabase();
                        sdb.delete ("gallery",null, new String[0]);
                        sdb.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    String galleryDetails = jsonObject.getString("gallery_details");
                    JSONObject jsonObject1 = new JSONObject(galleryDetails);
                    Iterator iterator = jsonObject1.keys();
                    while(iterator.hasNext()){
                        String current = "" + iterator.next();
                        // The key itself is not stored; only the objects in its array are.
                        jsonArray = new JSONArray(jsonObject1.getString(current));

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject object = jsonArray.getJSONObject(i);
                            // Each object must carry all five fields. A missing one throws
                            // JSONException, which ends the whole import and keeps the rows
                            // inserted so far.
                            database.insertImage(object.getString("album_name"), object.getString("album_id"),
                                    object.getString("gallery_image_link"), object.getString("image_id"),
                                    object.getString("gallery_year"));
                        }

                    }
                }

            } catch (JSONException je) {
                je.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } finally {
            // Runs on every path, including JSON and SQL errors and a status other than "yes", so
            // the list is rebuilt from whatever the table now holds.
            loadGallery();
        }
    }


    /**
     * Builds one group per row from getYears, named and keyed from that row. Each album row for
     * that year's name becomes an entry carrying its name, id and link.
     */
    public final void loadGallery() {
        ArrayList<GalleryItem> years, albums;
        ArrayList<GalleryImage> images;
        GalleryItem item;
        GalleryGroup group;
        try {
            // Reset first, so if the database read throws, groups stays empty and the finally
            // block shows the empty view.
            groups = new ArrayList();
            years = (ArrayList<GalleryItem>) database.getYears();

            for (int i = 0; i < years.size(); i++)
            {
                item = years.get(i);
                group = new GalleryGroup(item.name,item.id);
                albums = (ArrayList<GalleryItem>) database.getAlbums(item.name);
                images = new ArrayList();

                for (int j = 0; j < albums.size(); j++)
                {
                    item = albums.get(j);
                    images.add(new GalleryImage(item.name, item.id,item.link));
                }
                group.items = images;
                groups.add(group);
            }
            listView.setAdapter(new ExpandableGroupAdapter(groups,activity));
            // Every group is expanded, and the listener below returns true to consume group
            // clicks, so groups cannot be collapsed.
            for (int i = 0; i < listView.getExpandableListAdapter().getGroupCount(); i++) {
                listView.expandGroup(i);
            }
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so a partial read still shows the groups built before
            // it failed.
            if (groups.size() > 0)
                emptyView.setVisibility(View.GONE);
            else
                emptyView.setVisibility(View.VISIBLE);
        }
    }

}
