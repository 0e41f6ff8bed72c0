/*
 * Shows a list of captioned images full screen, one swipeable page per item, starting at the index
 * passed in the intent. onCreate copies the intent's Caption list into the static storeImages and
 * attaches ImagePagerAdapter to the static pager. The adapter gives each page only its index; each
 * ImageFragment reads its item from storeImages, loads its value with Glide and adds rotate
 * buttons. The counter text is written through the static imageCountView, so the activity and both
 * nested static classes share state through these static fields.
 */
package prirenia.amulya_mica.Activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import prirenia.amulya_mica.R;

import java.util.ArrayList;

import app.gallery.Caption;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ShowStoreImage extends LocalizedActivity
{
    /**
     * Static so that the static ImageFragment can register its page listener on it; it is assigned
     * in onCreate before any page is built.
     */
    public static ViewPager pager;

    /**
     * Each fragment's onViewCreated reassigns this to its own counter view, so it points at the
     * counter of the most recently created page.
     */
    public static TextView imageCountView;
    @SuppressWarnings("FieldCanBeLocal")
    public ImagePagerAdapter pagerAdapter;

    /**
     * Replaced by the intent's list in onCreate; getCount and every fragment read it, so it must
     * be filled before the pager builds pages.
     */
    public static ArrayList<Caption> storeImages = new ArrayList<>();

    public int startPosition;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_store_image);
        try
        {
            // Missing extras make getExtras() return null, and the resulting exception is caught
            // below, leaving the pager without an adapter; a missing image_position falls back to
            // 0.
            startPosition = getIntent().getExtras().getInt("image_position", 0);
            //noinspection unchecked
            storeImages = (ArrayList<Caption>) getIntent().getSerializableExtra("storeImage");

            pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());

            pager = findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            // Set after the adapter is attached so that the start index is checked against
            // storeImages.size().
            pager.setCurrentItem(startPosition);

            // notify the adapter's observers that the data set changed
            pagerAdapter.notifyDataSetChanged();

            TextView tv = findViewById(R.id.tvCaption);
            tv.setText(NetworkUtils.selectedAlbumTitle);

            ImageView back = findViewById(R.id.ivBack);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }

            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * Supplies pages on demand; FragmentStatePagerAdapter drops pages that scroll away and
     * rebuilds them through getItem, so each page must be rebuildable from its index alone.
     */
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter
    {

        public ImagePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return storeImages.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Only the index is passed, so the fragment reads its Caption from the static list
            // when its view is created.
            ImageFragment fragment = new ImageFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            fragment.setArguments(arguments);
            return fragment;
        }

    }

    public static class ImageFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.swipe_fragment, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            try
            {
                ImageView imageView = view.findViewById(R.id.imageView);
                imageCountView = view.findViewById(R.id.tvGalleryImageCount);
                ImageView ivRotateL = view.findViewById(R.id.ivRotateL);
                ImageView ivRotateR = view.findViewById(R.id.ivRotateR);

                // The left icon adds 90 degrees and the right one subtracts 90. The angle is never
                // wrapped, so four left taps leave 360, and only the displayed view turns, not the
                // image data.
                ivRotateL.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            float rotation = imageView.getRotation();
                            rotation = rotation + 90;
                            imageView.setRotation(rotation);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                ivRotateR.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            float rotation = imageView.getRotation();
                            rotation = rotation - 90;
                            imageView.setRotation(rotation);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                // The counter is one-based: the page at index 2 of five items shows "3/5".
                imageCountView.setText((getCurrentPosition() + 1) + "/" +storeImages.size());
                // onPageScrolled fires again and again during a swipe, and each page's listener
                // writes its own index into the shared counter, so the text ends up showing the
                // index of whichever listener runs last.
                ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageScrolled(int i, float v, int i1)
                    {
                        imageCountView.setText((getCurrentPosition() + 1) + "/" + storeImages.size());
                    }

                    @Override
                    public void onPageSelected(int i)
                    {

                    }

                    @Override
                    public void onPageScrollStateChanged(int i)
                    {

                    }
                };
                // register the page change listener on the pager
                pager.addOnPageChangeListener(pageChangeListener);

                // OutOfMemoryError is not an Exception, so it needs its own catch here; the
                // placeholder and error image are both the default drawable.
                try
                {
                    // Loading needs an attached host activity. Before attach or after destroy Glide
                    // throws, and the outer Exception catch handles it.
                    Glide.with(getActivity()).load(storeImages.get(getCurrentPosition()).value)
                            .placeholder(R.drawable.default_)
                            .error(R.drawable.default_).diskCacheStrategy(DiskCacheStrategy.DATA).into(imageView);
                }
                catch (OutOfMemoryError oo)
                {
                    oo.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public int getCurrentPosition()
        {
            // The index comes from the arguments set in getItem and defaults to 0 when the key is
            // absent.
            return getArguments().getInt("position", 0);
        }
    }
}
