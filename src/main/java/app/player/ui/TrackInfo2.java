package app.player.ui;

public class TrackInfo2 {
    public String title;
    public String artist;
    public long duration;
    public String genre;

    public TrackInfo2() {
        title = "";
        artist = "";
        duration = 0;
        genre = "";
    }

    /**
     * Returns an empty string whatever title holds; isFavorite is always false.
     */
    public String getTitle() {
        return "";
    }

    public Boolean isFavorite() {
        return false;
    }

}
