/*
 * Handles a tap on a gallery card by storing the album's hiddenValue and name in static
 * NetworkUtils fields, then starting GalleryAlbumActivity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import prirenia.amulya_mica.Activity.GalleryAlbumActivity;

import app.gallery.GalleryImage;
import app.gallery.NetworkUtils;

public class GalleryClickListener implements View.OnClickListener {

    public final GalleryAdapter adapter;
    public final GalleryImage album;

    public GalleryClickListener(GalleryAdapter adapter, GalleryImage album) {
        this.adapter = adapter;
        this.album = album;
    }

    @Override
    public void onClick(View view) {

        // The intent carries no extras, so these static fields are the only place this click
        // leaves the selection, and they are set before the start.
        NetworkUtils.selectedAlbum = album.hiddenValue;
        NetworkUtils.selectedAlbumTitle = album.name;

        Intent intent = new Intent(adapter.context, GalleryAlbumActivity.class);
        adapter.context.startActivity(intent);
    }
}
