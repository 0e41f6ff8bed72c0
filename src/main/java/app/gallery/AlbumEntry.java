package app.gallery;

public class AlbumEntry {
    public String title;
    public String path;
    public int position;

    /**
     * Fields start empty or zero, so none is null initially.
     */
    public AlbumEntry() {
        this.title = "";
        this.path = "";
        this.position = 0;
    }
}
