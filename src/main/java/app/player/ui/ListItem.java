/*
 * Holds the display state of one row in a file list: its title, icon, optional badge, path, size
 * and selection flags. The setters update a group of fields together and report whether anything
 * visible changed, so a caller can skip a redraw when they return false.
 */
package app.player.ui;

import android.graphics.drawable.Drawable;

public class ListItem
{
    public Drawable badge;
    public String title;
    public Drawable icon;
    public FileEntry source;
    public boolean active;
    public boolean selected;
    public boolean focused;
    public String path;
    public int width;
    public int height;
    public boolean visible;
    public boolean enabled;
    public boolean pinned;

    /**
     * Starts an item with every state flag off, including active.
     */
    public ListItem(final String title, final Drawable icon, final Drawable badge, final String path, final int width, final int height, final boolean visible, final boolean enabled) {
        this.title = title;
        this.icon = icon;
        this.badge = badge;
        this.path = path;
        this.width = width;
        this.height = height;
        this.visible = visible;
        this.enabled = enabled;
        this.active = false;
        this.selected = false;
        this.focused = false;
        this.pinned = false;
    }

    /**
     * Same as the other constructor, except active comes from the caller.
     */
    public ListItem(final String title, final Drawable icon, final Drawable badge, final String path, final int width, final int height, final boolean visible, final boolean enabled, final boolean active) {
        this.title = title;
        this.icon = icon;
        this.badge = badge;
        this.path = path;
        this.width = width;
        this.height = height;
        this.visible = visible;
        this.enabled = enabled;
        this.active = active;
        this.selected = false;
        this.focused = false;
        this.pinned = false;
    }

    /**
     * The non-short-circuit | checks both flags. Example: selected true→true and focused
     * false→true returns true.
     */
    public boolean setFlags(final boolean selected, final boolean focused) {
        final boolean changed = this.selected != selected | this.focused != focused;
        this.selected = selected;
        this.focused = focused;
        return changed;
    }

    /**
     * When active, the given badge is stored. When inactive, a different non-null old badge is
     * kept, and otherwise the badge is cleared. Example: inactive with old A and given A clears to
     * null and returns true. Inactive with old A and given B keeps A and returns true only if
     * active changed.
     */
    public boolean setBadge(final boolean active, final Drawable badge) {
        final Drawable oldBadge = this.badge;
        final boolean otherBadge = oldBadge != null && oldBadge != badge;
        final boolean changed = this.active != active || (active && oldBadge != badge) || (!otherBadge && !active && oldBadge != null);
        if (active) {
            this.badge = badge;
        }
        if (!(otherBadge | active)) {
            this.badge = null;
        }
        this.active = active;
        return changed;
    }

    /**
     * A newHeight of -1 keeps the current height. Example: 100x50 with setSize(200, -1) becomes
     * 200x50 and returns true.
     */
    public boolean setSize(final int newWidth, final int newHeight) {
        int height;
        if (newHeight == -1) {
            height = this.height;
        }
        else {
            height = newHeight;
        }
        final boolean changed = this.width != newWidth | this.height != height;
        this.width = newWidth;
        this.height = height;
        return changed;
    }
}
