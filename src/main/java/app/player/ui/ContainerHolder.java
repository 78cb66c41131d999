/*
 * Wraps one BrowserFragment reference so listeners can carry it.
 */
package app.player.ui;

public final class ContainerHolder {
	public final BrowserFragment fragment;

	public ContainerHolder(BrowserFragment fragment) {
		this.fragment = fragment;
	}
}
