package app.player.ui;

/**
 * Carries a BrowserFragment to MediaScanListener, which hands it to RefreshRunnable.
 */
public final class ContainerHolder {
	public final BrowserFragment holder;

	public ContainerHolder(BrowserFragment holder) {
		this.holder = holder;
	}
}
