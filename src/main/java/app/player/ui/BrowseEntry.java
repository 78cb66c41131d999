package app.player.ui;

public class BrowseEntry {
    public String title;
    public String artist;
    public long duration;
    public String genre;

    public BrowseEntry() {
        title = "";
        artist = "";
        duration = 0;
        genre = "";
    }

    /**
     * Returns an empty string whatever title holds; isFile is always false.
     */
    public String getPath() {
        return "";
    }

    public Boolean isFile() {
        return false;
    }

}
