/*
 * Mutable title, key and image holder that starts empty and zero.
 */
package app.gallery;

public class AlbumEntry {
    public String title;
    public String key;
    public int image;

    public AlbumEntry() {
        this.title = "";
        this.key = "";
        this.image = 0;
    }
}
