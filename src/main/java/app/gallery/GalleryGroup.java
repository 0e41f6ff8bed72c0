/*
 * Serializable titled group of GalleryImage items, starting with an empty mutable list.
 */
package app.gallery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GalleryGroup implements Serializable {
    public String title;
    public List<GalleryImage> items = new ArrayList<>();

    public GalleryGroup(String year, String title) {
        this.title = title;
    }
}
