/*
 * Lists the images of one album in a three-column grid, reading only from the local gallery
 * database. The album to show and the toolbar title come from NetworkUtils.selectedAlbum and
 * selectedAlbumTitle, which must be set before this screen starts. onCreate prepares the grid,
 * then loadAlbums builds the entries and installs the adapter.
 */
package prirenia.amulya_mica.Activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import prirenia.amulya_mica.R;

import java.util.ArrayList;

import app.gallery.Caption;
import app.gallery.GalleryDatabase;
import app.gallery.GalleryItem;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;
import app.gallery.TextBox;
import app.ui.AlbumAdapter;

public class GalleryAlbumActivity extends LocalizedActivity {

    public Context context;
    public Activity activity;
    public GalleryDatabase database;

    public RecyclerView recyclerView;
    public AlbumAdapter adapter;

    public ArrayList<TextBox> albums = new ArrayList<>();

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);

        try {

            context = GalleryAlbumActivity.this;
            activity = GalleryAlbumActivity.this;
            database = new GalleryDatabase(activity);

            ((TextView) findViewById(R.id.tvCaption)).setText(NetworkUtils.selectedAlbumTitle);

            findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            recyclerView = findViewById(R.id.recycler_view);
            albums = new ArrayList<>();
            GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
            recyclerView.setLayoutManager(layoutManager);
            // adapter is still null at this point; the grid gets its real adapter at the end of
            // loadAlbums.
            recyclerView.setAdapter(adapter);

            loadAlbums();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns each image row into a TextBox and a Caption that both hold the row's name, so the two
     * lists passed to AlbumAdapter match in order and length. Rows are appended to albums, so
     * calling this again without clearing it repeats every entry. Any failure is only logged and
     * leaves the grid as it was.
     */
    public void loadAlbums(){
        ArrayList<GalleryItem> images;
        GalleryItem galleryItem;
        TextBox textBox;
        Caption caption;
        ArrayList<Caption> captions;
        try {
            images = (ArrayList<GalleryItem>) database.getImages(NetworkUtils.selectedAlbum);
            captions = new ArrayList<>();
            for (int j = 0; j < images.size(); j++) {
                galleryItem = images.get(j);
                textBox = new TextBox();
                textBox.text = galleryItem.name;
                caption = new Caption(galleryItem.name);
                captions.add(caption);
                albums.add(textBox);
            }
            adapter = new AlbumAdapter(context,albums,captions);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
