/*
 * Shared row holder whose fields each query fills differently; link starts null.
 */
package app.gallery;

public class GalleryItem {
    public String name;
    public String link;
    public String id;

    public GalleryItem() {
        this.name = "";
        this.id = "";
    }
}
