/*
 * Supplies ViewPager pages, one per AlbumEntry, each a ShapeableImageView filled by Glide. Pages
 * skip Glide's memory cache and rely on the DATA disk cache of fetched source bytes. Each page
 * view is its own key object: instantiateItem returns the view, isViewFromObject compares by
 * identity, and destroyItem removes that same view.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.imageview.ShapeableImageView;

import prirenia.amulya_mica.R;

import java.util.ArrayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.gallery.AlbumEntry;

public class SliderAdapter extends PagerAdapter {

    public Activity activity;
    public ArrayList<AlbumEntry> slides;

    public SliderAdapter(Activity activity, ArrayList<AlbumEntry> slides) {
        this.activity = activity;
        this.slides = slides;

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A fresh view is inflated per page, and false keeps it unattached so the addView below
        // attaches it once.
        View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_home_slider, container, false);

        try {
            ShapeableImageView sliderImage = view.findViewById(R.id.iv_redeem_p);
            // Glide fails fast on a null Activity with a readable message. The catch below logs
            // the resulting exception instead of crashing.
            // The entry's image field is the image source loaded into the page.
            Glide.with(activity).load(slides.get(position).image).diskCacheStrategy(DiskCacheStrategy.DATA).skipMemoryCache(true).placeholder(R.drawable.default_).error(R.drawable.default_).into(sliderImage);
            // The page joins the container only after the load call returns without throwing.
            container.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by instantiateItem, so removing it undoes the
        // addView.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The count is read from the list on each call; after the list changes,
        // notifyDataSetChanged lets the pager see it.
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
