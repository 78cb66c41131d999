package app.player.ui;

public class BrowseEntry {
    public String title;
    public String mimeType;
    public long id;
    public String artist;

    public BrowseEntry() {
        title = "";
        mimeType = "";
        id = 0;
        artist = "";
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
