/*
 * Posted work that makes the holder's fragment save and refresh when it runs.
 */
package app.player.ui;

public final class RefreshRunnable
        implements Runnable {

    public final ContainerHolder holder;

    @Override
    public final void run() {
        this.holder.fragment.saveAndRefresh();
    }

    public RefreshRunnable(ContainerHolder holder) {
        this.holder = holder;
    }
}
