/*
 * Handles a long press on a view inside a playlist row. It finds the row's adapter position
 * through the RecyclerView, stores that item as the owning fragment's context item, and shows the
 * playlist context menu. If the adapter has no long-click listener, it returns false so the press
 * is not consumed.
 */
package app.player.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import jp.gr.java_conf.dbit.cndplayer.R;

public class PlaylistLongClickListener
        implements View.OnLongClickListener {

    public final PlaylistAdapter adapter;

    @Override
    public boolean onLongClick(
            View v) {
        if (this.adapter.longClickListener == null) {
            return false;
        }

        // The pressed view's parent is the row, and the row's parent is the RecyclerView; the
        // casts depend on this layout.
        View parent = (View) v.getParent();
        RecyclerView recyclerView = (RecyclerView) parent.getParent();
        int position = recyclerView.getChildAdapterPosition(parent);
        PlaylistFragment.ItemLongClickListener listener =
                (PlaylistFragment.ItemLongClickListener) this.adapter.longClickListener;
        listener.owner.contextItem = this.adapter.items.get(position);

        listener.owner.showPopupMenu(parent, R.menu.menu_playlist_context);

        return true;
    }

    public PlaylistLongClickListener(PlaylistAdapter adapter) {
        this.adapter = adapter;
    }
}
