package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.imageview.ShapeableImageView;

import prirenia.amulya_mica.R;

import java.util.ArrayList;
import java.util.Objects;

import p1.k_2;

import app.gallery.AlbumEntry;

/**
 * Pages of home-slider images, one per AlbumEntry.
 */
public class SliderAdapter extends h1.a_2 {

    public Activity activity;
    public ArrayList<AlbumEntry> slides;

    public SliderAdapter(Activity activity, ArrayList<AlbumEntry> slides) {
        this.activity = activity;
        this.slides = slides;

    }

    @Override
    public Object d(ViewGroup container, int position) {

        View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_home_slider, container, false);

        try {
            ShapeableImageView sliderImage = view.findViewById(R.id.iv_redeem_p);
            Activity activity = this.activity;
            // Fails fast on a null Activity with a readable message. The catch below logs the
            // resulting exception instead of crashing.
            Objects.requireNonNull(activity,
                    "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
            // The entry's position field is the image source loaded into the page.
            j1.b_2.b(activity).g.b(activity).m(slides.get(position).position).d(k_2.c).n(true).i(R.drawable.default_).e(R.drawable.default_).u(sliderImage);
            container.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int c() {
        return slides.size();
    }

    @Override
    public boolean e(View view, Object object) {
        return view == object;
    }
}
