/*
 * Caches gallery images in a local SQLite table with one row per image, carrying its album name
 * and id, link, image id and year. insertImage writes rows. getYears lists the distinct years,
 * getAlbums(year) collapses that year's rows to one entry per album, and getImages(albumId)
 * returns that album's links. Each method opens the database and closes it before returning, so no
 * connection is kept between calls. Results come back as GalleryItem lists, and each query fills
 * that item's fields differently.
 */
package app.gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class GalleryDatabase extends SQLiteOpenHelper {


    public GalleryDatabase(Activity activity) {
        // The file name is built from NetworkUtils.dbPrefix, so each prefix gets its own database
        // file; with version 1, onUpgrade only runs once this number is raised.
        super(activity, NetworkUtils.dbPrefix + "_appdata.db", null, 1);


    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Every column is untyped VARCHAR text with no key or uniqueness constraint, so inserting
        // the same image twice stores two rows.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS  gallery (album_name VARCHAR, album_id VARCHAR,image_link VARCHAR,image_id VARCHAR, gallery_year VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // An upgrade discards all cached rows instead of migrating them, then recreates the same
        // schema.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS gallery");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS  gallery (album_name VARCHAR, album_id VARCHAR,image_link VARCHAR,image_id VARCHAR, gallery_year VARCHAR)");
    }


    public void insertImage(String albumTitle, String albumId, String link, String id, String galleryYear) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("album_name", albumTitle);
            contentValues.put("album_id", albumId);
            contentValues.put("image_link", link);
            contentValues.put("image_id", id);
            contentValues.put("gallery_year", galleryYear);
            // insert reports failure through its return value, which is not checked; exceptions
            // are caught below and only printed, so the caller cannot tell whether the row was
            // stored.
            db.insert("gallery", null, contentValues);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public List<GalleryItem> getAlbums(String year) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<GalleryItem> galleryItemList = new ArrayList<>();
        // GROUP BY album_id yields one row per album, and SQLite takes album_name and image_link
        // from one row of each group; for example, three images in album 7 give one item carrying
        // one of their links.
        Cursor cursor = db.rawQuery("select DISTINCT album_name, album_id, image_link FROM  gallery WHERE gallery_year = ? GROUP BY album_id", new String[]{String.valueOf(year)});
        if (cursor.moveToFirst()) {
            do {
                GalleryItem item = new GalleryItem();
                item.name = cursor.getString(0);
                item.id = cursor.getString(1);
                item.link = cursor.getString(2);
                galleryItemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return galleryItemList;

    }

    /**
     * Unlike getAlbums, the link goes into item.name, leaving link null and id empty; the finally
     * block closes the cursor and the database even when the query throws, and an error returns
     * whatever was collected so far.
     */
    public List<GalleryItem> getImages(String id) {
        List<GalleryItem> galleryItemList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select image_link FROM  gallery WHERE album_id = ?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                do {
                    GalleryItem item = new GalleryItem();
                    item.name = cursor.getString(0);
                    galleryItemList.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();  // Always close the database
        }
        return galleryItemList;
    }

    public List<GalleryItem> getYears() {
        SQLiteDatabase db = this.getWritableDatabase();
        List<GalleryItem> galleryItemList = new ArrayList<>();
        // No bind arguments are needed, so null is passed. DESC ordering is textual because the
        // column is VARCHAR, which matches numeric order only for years of equal length.
        Cursor cursor = db.rawQuery("select DISTINCT gallery_year FROM  gallery order by gallery_year desc", null);
        if (cursor.moveToFirst()) {
            do {
                GalleryItem item = new GalleryItem();
                item.name = cursor.getString(0);
                // The year fills both name and id, so either field can serve as the year value.
                item.id = cursor.getString(0);
                galleryItemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return galleryItemList;

    }


}
