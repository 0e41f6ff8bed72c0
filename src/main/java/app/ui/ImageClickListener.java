/*
 * Opens ShowStoreImage on tap, passing the adapter's whole images list and the tapped position as
 * intent extras.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import prirenia.amulya_mica.Activity.ShowStoreImage;

import java.io.Serializable;

public class ImageClickListener implements View.OnClickListener {

    public final AlbumAdapter adapter;
    public final int position;

    public ImageClickListener(AlbumAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(adapter.context, ShowStoreImage.class);
        // The cast needs the list object to be Serializable at run time, or the click throws
        // ClassCastException.
        intent.putExtra("storeImage", (Serializable) adapter.images);
        // This is the adapter row captured when the tile was bound.
        intent.putExtra("image_position", position);
        adapter.context.startActivity(intent);
    }
}
