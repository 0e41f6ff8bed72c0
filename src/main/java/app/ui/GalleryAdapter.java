/*
 * Binds GalleryImage entries to a RecyclerView of square cards, each with a Glide-loaded picture,
 * a name and a hiddenValue text. Cards are half the shared NetworkUtils.screenWidth wide, sized
 * for two per row. The list is held by reference, and ExpandableGroupAdapter compares it by
 * identity to decide whether to reuse this adapter. Tapping a picture gives the bound GalleryImage
 * to GalleryClickListener, which records it and opens the album screen.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import prirenia.amulya_mica.R;

import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.gallery.GalleryImage;
import app.gallery.NetworkUtils;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    /**
     * Held by reference, not copied; changes to the caller's list show up after
     * notifyDataSetChanged.
     */
    public List<GalleryImage> albums = null;

    public GalleryAdapter(Context context, List<GalleryImage> albums) {
        this.context = context;
        this.albums = albums;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gallery, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;

        try {
            GalleryImage album = albums.get(position);

            // The square side is half the screen width, e.g. 1080 gives 540; an odd width loses
            // its remainder.
            galleryViewHolder.cardView.getLayoutParams().height = NetworkUtils.screenWidth / 2;
            galleryViewHolder.cardView.getLayoutParams().width = NetworkUtils.screenWidth / 2;


            try {
                // Load failures show the error drawable; only an OutOfMemoryError thrown during
                // the call itself is caught here.
                Glide.with(context).load(album.imageUrl).placeholder(R.drawable.default_).error(R.drawable.default_).diskCacheStrategy(DiskCacheStrategy.DATA).into(galleryViewHolder.image);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            galleryViewHolder.name.setText(album.name);
            // The click listener reads hiddenValue from the entry, not from this view.
            galleryViewHolder.hiddenValue.setText(album.hiddenValue);
            // The listener holds the entry itself, so a tap acts on the item bound last without
            // any later list lookup.
            galleryViewHolder.image.setOnClickListener(new GalleryClickListener(this, album));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView name, hiddenValue;
        public CardView cardView;

        public GalleryViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cvGallery);
            image = view.findViewById(R.id.iv_Cat_Image);
            name = view.findViewById(R.id.tv_Food_Name);
            hiddenValue = view.findViewById(R.id.tvHiddeValue);
        }
    }
}
