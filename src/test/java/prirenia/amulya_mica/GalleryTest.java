/*
 * Robolectric tests drive the gallery screens end to end against a stubbed server, and check the
 * local gallery table directly. The first test feeds a reply grouped by year, then walks from the
 * year list to an album grid, the album's image list and the swipeable image viewer. It then
 * checks that a NO reply, a failed request and an offline start all fall back to what the table
 * already holds. The second test fills the table by hand and checks how its queries order and
 * group rows.
 */
package prirenia.amulya_mica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.gallery.GalleryDatabase;
import app.gallery.GalleryItem;
import app.gallery.NetworkUtils;
import prirenia.amulya_mica.Activity.BlankActivity;
import prirenia.amulya_mica.Activity.GalleryActivity;
import prirenia.amulya_mica.Activity.GalleryAlbumActivity;
import prirenia.amulya_mica.Activity.ShowStoreImage;

/** Gallery, album, image pager; and the gallery table's rules. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends ScreenTestBase {
    /**
     * Path under which the stub server's reply is registered and the request's parameters are
     * recorded.
     */
    static final String GALLERY = "/ws/gallery_details.php";

    @Test
    public void galleryShowsYearsAndAlbumsThenAnAlbumsImagesInAPager() throws Exception {
        // Sign in before launching so the gallery request carries a cid; C7 is asserted below.
        signIn();
        // The reply lists 2023 before 2024. It has one image in 2023 and three images in 2024 that
        // all belong to album A2, so the screen should put 2024 first and collapse those three
        // into one album card.
        server.replies.put(GALLERY, "{\"process_status\":\"YES\",\"gallery_details\":{\"2023\":[" + image("Expo", "A1", 1, "2023")
                + "],\"2024\":[" + image("Launch", "A2", 2, "2024") + "," + image("Launch", "A2", 3, "2024") + ","
                + image("Launch", "A2", 4, "2024") + "]}}");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The fetch completes asynchronously, so poll until both year groups are parsed before
        // reading the list.
        TestServer.until(() -> gallery.groups.size() == 2);
        assertEquals("C7", server.param(GALLERY, "cid"));
        assertEquals(View.GONE, gallery.emptyView.getVisibility());
        ExpandableListView list = gallery.listView;
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // Group 0 is 2024 even though the reply listed 2023 first: years show newest first.
        assertEquals("2024", text(groups.getGroupView(0, true, null, list).findViewById(R.id.lblListHeader)));
        RecyclerView albums = groups.getChildView(0, 0, true, null, list).findViewById(R.id.recycler_view);
        // The three 2024 images share album A2, so the grid for that year holds a single card.
        assertEquals(1, albums.getAdapter().getItemCount());
        View card = bind(albums, 0);
        assertEquals("Launch", text(card.findViewById(R.id.tv_Food_Name)));
        // the row handed back for the 2023 group shows that group's album
        RecyclerView reused = groups.getChildView(1, 0, true, groups.getChildView(0, 0, true, null, list), list).findViewById(R.id.recycler_view);
        assertEquals("Expo", text(bind(reused, 0).findViewById(R.id.tv_Food_Name)));
        // Tapping the card's image must both start the album screen and leave A2 in
        // NetworkUtils.selectedAlbum.
        card.findViewById(R.id.iv_Cat_Image).performClick();
        Intent open = next();
        assertEquals(".Activity.GalleryAlbumActivity", target(open));
        assertEquals("A2", NetworkUtils.selectedAlbum);

        // The album screen is built from the intent the tap produced; it shows the album name and
        // A2's three images.
        GalleryAlbumActivity album = Robolectric.buildActivity(GalleryAlbumActivity.class, open).setup().get();
        assertEquals("Launch", text(album.findViewById(R.id.tvCaption)));
        assertEquals(3, album.recyclerView.getAdapter().getItemCount());
        // Tapping position 1 opens the pager; idling the main looper lets it settle on that page
        // before its index is read.
        bind(album.recyclerView, 1).findViewById(R.id.iv_Cat_Image).performClick();
        ShowStoreImage show = Robolectric.buildActivity(ShowStoreImage.class, next()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShowStoreImage.pager.getCurrentItem());
        assertEquals("Launch", text(show.findViewById(R.id.tvCaption)));
        View page = null;
        // The pager can hold several page fragments at once, so the page is picked by its reported
        // position, not by taking the first fragment.
        for (Fragment f : show.getSupportFragmentManager().getFragments())
            if (f instanceof ShowStoreImage.ImageFragment && ((ShowStoreImage.ImageFragment) f).getCurrentPosition() == 1)
                page = f.getView();
        // The counter shows position plus one over the total: index 1 of 3 gives 2/3.
        assertEquals("2/3", text(page.findViewById(R.id.tvGalleryImageCount)));
        ImageView picture = page.findViewById(R.id.imageView);
        // Rotation accumulates in 90 degree steps: left once gives +90, then right twice gives 90
        // - 90 - 90 = -90.
        page.findViewById(R.id.ivRotateL).performClick();
        assertEquals(90f, picture.getRotation(), 0f);
        page.findViewById(R.id.ivRotateR).performClick();
        page.findViewById(R.id.ivRotateR).performClick();
        assertEquals(-90f, picture.getRotation(), 0f);

        // a NO reply and a failed request both keep the stored albums
        for (String reply : new String[]{"{\"process_status\":\"NO\"}", null}) {
            // A null entry removes the registered reply, so the stub answers with a failed
            // request.
            if (reply == null) server.replies.remove(GALLERY); else server.replies.put(GALLERY, reply);
            // rlForward triggers a refetch; wait for its progress dialog to close before checking
            // that both year groups remain.
            gallery.findViewById(R.id.rlForward).performClick();
            TestServer.until(() -> !gallery.progressDialog.isShowing());
            assertEquals(2, gallery.groups.size());
        }

        // offline, the stored albums show; a stored image with no year makes a group with no grid
        gallery.database.insertImage("Loose", "A9", "https://api.example/img/9.jpg", "9", null);
        // With no active network the new screen builds its groups from the table alone.
        shadowOf(gallery.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        GalleryActivity offline = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The two years plus the group for the null year; that third group, at index 2, comes out
        // expanded.
        assertEquals(3, offline.groups.size());
        assertEquals(View.GONE, offline.emptyView.getVisibility());
        assertTrue(offline.listView.isGroupExpanded(2));
    }

    @Test
    public void galleryTableListsYearsNewestFirstOneRowPerAlbumAndTheImagesOfOneAlbum() {
        // The table is exercised on its own, with a plain activity as its context and nobody
        // signed in.
        GalleryDatabase db = new GalleryDatabase(Robolectric.buildActivity(BlankActivity.class).setup().get());
        // Five rows: 2024 has albums A2 (two images) and A3, and 2022 and 2023 have one album
        // each.
        db.insertImage("Expo", "A1", "e1", "1", "2022");
        db.insertImage("Launch", "A2", "l1", "2", "2024");
        db.insertImage("Launch", "A2", "l2", "3", "2024");
        db.insertImage("Fair", "A3", "f1", "4", "2024");
        db.insertImage("Meet", "A4", "m1", "5", "2023");
        // Years come back distinct and in descending order although they were inserted in mixed
        // order.
        assertEquals(Arrays.asList("2024", "2023", "2022"), names(db.getYears()));
        List<String> albums = names(db.getAlbums("2024"));
        // Sorted first because the order of albums within a year is not asserted; A2 appears once
        // despite its two rows.
        Collections.sort(albums);
        assertEquals(Arrays.asList("Fair", "Launch"), albums);
        // Names here are the image links, in insertion order; an unknown album yields an empty
        // list rather than null.
        assertEquals(Arrays.asList("l1", "l2"), names(db.getImages("A2")));
        assertEquals(0, db.getImages("A9").size());
    }

    /**
     * Builds one gallery_details entry; the image id fills both image_id and the link's file name,
     * so 3 gives .../img/3.jpg.
     */
    static String image(String album, String albumId, int imageId, String year) {
        return "{\"album_name\":\"" + album + "\",\"album_id\":\"" + albumId + "\",\"gallery_image_link\":\"https://api.example/img/"
                + imageId + ".jpg\",\"image_id\":\"" + imageId + "\",\"gallery_year\":\"" + year + "\"}";
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static View bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Keeps each item's name in query order so whole results can be compared as lists.
     */
    static List<String> names(List<GalleryItem> items) {
        List<String> names = new ArrayList<>();
        for (GalleryItem item : items) names.add(item.name);
        return names;
    }
}
