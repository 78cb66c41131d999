package app.player.ui;

/**
 * Holds one AdLoadFailListener, fixed at construction.
 */
public final class DriveServiceHolder {

    public final AdLoadFailListener service;

    public DriveServiceHolder(AdLoadFailListener service) {
        this.service = service;
    }
}
