/*
 * Binds a list of ListItem rows to a RecyclerView and keeps the in-memory list, the stored
 * playlist and the saved active index in the same order when rows are dragged. The constructor
 * attaches an ItemTouchHelper whose callback repeats each move step on both lists under a shared
 * lock. onCreateViewHolder wires a row's handle to a PlaylistTouchListener, and onBindViewHolder
 * fills the row and attaches checkbox, click and long-click listeners that hold this adapter.
 * dragListener has to be set before a drag ends, because clearView calls it without a check.
 */
package app.player.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Playlist adapter whose row order must stay in step with the stored playlist. Drag and swipe are
 * handled by the attached ItemTouchHelper.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, shared with the caller by reference; onMove reorders it in place, so it must
     * be mutable.
     */
    public List<ListItem> items;

    /**
     * Colour shown on a row while it is dragged; clearView resets it to transparent.
     */
    public int backgroundColor;
    /**
     * Created and attached to listView in the constructor.
     */
    public ItemTouchHelper touchHelper;

    public PlaylistAdapter(List<ListItem> items, final RecyclerView listView, int backgroundColor) {
        super();
        this.items = items;
        this.backgroundColor = backgroundColor;
        ItemTouchHelper.Callback callback =
                new ItemTouchHelper.Callback() {
                    // Every row gets the same flags, so any row can be dragged or swiped.
                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // ドラッグ時は上下、アイドル時は右
                        return makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.RIGHT)
                                | makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                    }

                    @Override
                    public boolean onMove(final RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                        // Both positions are read before either list changes, and both moves below
                        // use them.
                        final int fromPos = source.getAdapterPosition();
                        final int toPos = target.getAdapterPosition();
                        List<ListItem> list = PlaylistAdapter.this.items;
                        // Remove-then-insert: moving from 1 to 3 turns [a,b,c,d] into [a,c,d,b].
                        // The stored list below repeats the same move so both orders match.
                        list.add(toPos, list.remove(fromPos));
                        // Tells the RecyclerView about the single move, so only that row is
                        // animated rather than all being rebound.
                        PlaylistAdapter.this.notifyItemMoved(fromPos, toPos);
                        FileViewHolder holder = (FileViewHolder) source;
                        // Reading, moving and saving the stored playlist all happen under
                        // playlistLock, so other writers cannot interleave.
                        synchronized(PlaylistFragment.playlistLock) {
                            AppSettings settings = AppSettings.instance;
                            List<String> playlist = PlaylistFragment.loadPlaylistData(settings);
                            playlist.add(toPos, playlist.remove(fromPos));
                            PlaylistFragment.savePlaylistData(settings, playlist);
                            settings.save();
                        }
                        // Set after the lock is released, on each move step.
                        PlaylistFragment.playlistChanged = true;
                        View parent = (View) holder.itemView.getParent();
                        // The adapter is found again by looking up listView_playlist from the
                        // dragged row's parent view, and its items are scanned for the active row.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) ((RecyclerView)parent.findViewById(R.id.listView_playlist)).getAdapter();
                        // After the move, the active row may have a new index. It is stored as
                        // playlist_index, or -1 if no row is active.
                        int activeIndex = -1;
                        // Example: with [a, b*, c] and b active, moving 0 to 2 gives [b*, c, a],
                        // so playlist_index becomes 0.
                        for(int i=0;i<playlistAdapter.items.size();i++) {
                            if(playlistAdapter.items.get(i).active) { activeIndex = i; break; }
                        }
                        // Saved a second time, outside the lock, after the playlist itself.
                        AppSettings settings = AppSettings.instance;
                        settings.putInt("playlist_index", activeIndex);
                        settings.save();
                        // Returning true accepts the step, so onMove runs again for each row the
                        // drag passes over.
                        return true;
                    }

                    @Override
                    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {
                        // Only notifies the RecyclerView of a removal at the swiped position;
                        // neither items nor the stored playlist is changed in this callback.
                        PlaylistAdapter.this.notifyItemRemoved(viewHolder.getAdapterPosition());
                    }

                    // Long press never starts a drag, so a drag has to be started explicitly
                    // through touchHelper.
                    @Override
                    public boolean isLongPressDragEnabled() { return false; }

                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                        // Only the drag state colours the row; a swipe leaves its background as it
                        // is.
                        if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                            ((FileViewHolder) viewHolder).itemView.setBackgroundColor(PlaylistAdapter.this.backgroundColor);
                        }
                    }

                    @Override
                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Restores the transparent background set during drag and redraws the
                        // list.
                        super.clearView(recyclerView, viewHolder);
                        ((FileViewHolder) viewHolder).itemView.setBackgroundColor(Color.TRANSPARENT);
                        // clearView runs when a drag or swipe ends, so onStopDrag receives the
                        // row's final adapter position.
                        PlaylistAdapter.this.dragListener.onStopDrag(viewHolder.getAdapterPosition());
                        // A full refresh rebinds every row after the drop.
                        PlaylistAdapter.this.notifyDataSetChanged();
                    }
                };
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(listView);
    }

    public DragListener dragListener;
    public ClickListener clickListener;
    public LongClickListener longClickListener;

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        /**
         * The inflated row, the same view that is passed to super.
         */
        public View itemView;

        public FileViewHolder(View view) {
            super(view);
            itemView = view;
        }
    }

    /**
     * Receives the bound item and its position; the boolean result is the listener's to define.
     */
    public interface LongClickListener { boolean onLongClick(ListItem item, int position); }

    public interface ClickListener { boolean onClick(int position); }

    /**
     * Of these three callbacks, only onStopDrag is called from this adapter's own code.
     */
    public interface DragListener { void onStartDrag(int dragPosition); void onContinueDrag(int dragPosition, int dropPosition); void onStopDrag(int dragPosition); }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.filelist, parent, false);
        final FileViewHolder holder = new FileViewHolder(rootView);
        View handle = rootView.findViewById(R.id.layout_handle);
        // Rows whose layout has no layout_handle skip the handle setup entirely.
        if(handle != null) {
            // The handle setting is read when a holder is created, so recycled holders keep their
            // old visibility.
            boolean useHandle = AppSettings.instance.getBoolean("use_playlist_sort", false);
            if(useHandle) {
                handle.setVisibility(View.VISIBLE);
                boolean dark = AppSettings.instance.getInt("theme", 0) == 0;
                // Theme 0 hides the white handle and other themes hide the black one, leaving one
                // visible.
                handle.findViewById(dark ? R.id.drag_handle_white : R.id.drag_handle_black).setVisibility(View.GONE);
                handle.setOnTouchListener(new PlaylistTouchListener(this, holder));
            } else {
                handle.setVisibility(View.GONE);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Runs for new and recycled rows alike, so every view state is set again here.
        View rootView = ((FileViewHolder) holder).itemView;
        ListItem item = items.get(pos);
        String path = item.path;
        ProgressBar progressBar = rootView.findViewById(R.id.file_progress);
        // Progress is a percentage: width 30 of height 120 gives 25. A height of 0 hides the bar
        // and avoids dividing by zero.
        if(item.height > 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            progressBar.setProgress(item.width * 100 / item.height);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
        // The row is tagged with the item's path so its handlers can identify it from the view.
        rootView.setTag(path);
        // filename_max_lines is read on each bind, defaulting to 2.
        int maxLines = AppSettings.instance.getInt("filename_max_lines", 2);
        TextView filename = rootView.findViewById(R.id.file_text);
        filename.setMaxLines(maxLines);
        filename.setText(item.title);
        ImageView iconView = rootView.findViewById(R.id.file_icon);
        iconView.setBackground(item.icon);
        iconView.setImageDrawable(item.badge);
        View badgeStarView = rootView.findViewById(R.id.imageView_badge_star);
        badgeStarView.setVisibility(item.focused ? View.VISIBLE : View.GONE);
        CheckBox checkBox = rootView.findViewById(R.id.checkBox2);
        // The old listener is cleared before setChecked so rebinding a recycled row does not fire
        // a change.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.enabled);
        checkBox.setClickable(true);
        checkBox.setFocusable(false);
        // A new listener is made on every bind and holds only the adapter.
        checkBox.setOnCheckedChangeListener(new PlaylistCheckedListener(this));
        View textLayout = rootView.findViewById(R.id.layout_text);
        // Click handlers are attached only if the listener fields are set before binding; rows
        // bound earlier keep what they had.
        if(clickListener != null)
            textLayout.setOnClickListener(new PlaylistItemClickListener(this));
        if(longClickListener != null)
            textLayout.setOnLongClickListener(new PlaylistLongClickListener(this));
        // pinned is overwritten with enabled on every bind.
        item.pinned = item.enabled;
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Only notifies the view; items must already hold the change.
     */
    public void refreshItem(int position) { notifyItemChanged(position); }

    /**
     * Only notifies the view; the caller removes the item from items.
     */
    public void removeItem(int position) { notifyItemRemoved(position); }
}
