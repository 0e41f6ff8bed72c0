/*
 * Shows a RecyclerView of square image tiles, one per entry of albums, each loaded by Glide from
 * the entry's text field. Tile size comes from the shared static NetworkUtils.screenWidth, so that
 * value must be set before binding. Tapping a tile hands the separate images list and the tapped
 * position to ImageClickListener, which opens the full-image screen.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import prirenia.amulya_mica.R;

import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.gallery.Caption;
import app.gallery.NetworkUtils;
import app.gallery.TextBox;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Glide requests and the click listener both use this context, and the listener starts its
     * activity from it.
     */
    public Context context;

    public List<TextBox> albums;
    /**
     * Not drawn in the tiles; it is only forwarded whole to the image viewer on tap.
     */
    public List<Caption> images;

    public AlbumAdapter(Context context, List<TextBox> albums, List<Caption> images) {
        this.context = context;
        this.albums = albums;
        this.images = images;
    }

    @Override
    public int getItemCount() {
        // Row count follows albums only, not images.
        return this.albums.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_album, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;

        try {
            TextBox album = this.albums.get(position);
            // Each card is a square a third of the screen wide, e.g. screenWidth 1080 gives 360 by
            // 360; integer division drops any remainder.
            albumViewHolder.cardView.getLayoutParams().height = NetworkUtils.screenWidth / 3;
            albumViewHolder.cardView.getLayoutParams().width = NetworkUtils.screenWidth / 3;
            try {
                // Placeholder and error both show the default drawable, and DATA caching keeps the
                // fetched source bytes on disk rather than the resized result.
                Glide.with(context).load(album.text).placeholder(R.drawable.default_).error(R.drawable.default_).diskCacheStrategy(DiskCacheStrategy.DATA).into(albumViewHolder.image);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // A new listener per bind captures this row's position, so a recycled holder reports
            // the position it was last bound to.
            albumViewHolder.image.setOnClickListener(new ImageClickListener(this, position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public CardView cardView;

        public AlbumViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cvGallery);
            image = view.findViewById(R.id.iv_Cat_Image);
        }
    }
}
