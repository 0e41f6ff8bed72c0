package app.gallery;

import java.io.Serializable;

public class GalleryImage implements Serializable {
    public String name;
    public String hiddenValue;
    public String imageUrl;

    /**
     * hiddenValue holds the album id and imageUrl the album's picture link.
     */
    public GalleryImage(String name, String id, String link) {
        this.name = name;
        this.hiddenValue = id;
        this.imageUrl = link;
    }
}
