/*
 * Adapter that shows a shared list of ListItem rows, each with a progress bar, title, icon,
 * checkbox, playlist and star badges, and an optional drag handle. Click, long-click and checkbox
 * events become list positions by walking up from the view to its row and asking the RecyclerView
 * for that row's position. They are then passed, together with the items list, to optional
 * listeners. Reordering runs through the ItemTouchHelper built in the constructor, which moves
 * entries within the items list and calls the ReorderListener when the gesture ends.
 */
package app.player.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Custom adapter for the file list view
 */
public class FileListAdapter extends RecyclerView.Adapter
        implements CompoundButton.OnCheckedChangeListener,View.OnClickListener,View.OnLongClickListener
{
    /**
     * Called after the adapter has already written the new state into the item's enabled field.
     */
    public interface ItemCheckListener {
        void onCheckedChanged(int position, boolean isChecked, List<ListItem> items);
    }
    public interface ItemClickListener {
        void onClick(View row, int position, List<ListItem> items);
    }
    public interface ItemLongClickListener {
        void onLongClick(View row, int position, List<ListItem> items);
    }
    public interface ReorderListener {
        void onReordered(List<ListItem> items);
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public FileViewHolder(View v) {
            super(v);
            itemView = v;
        }
    }

    /**
     * Held by reference, so checks, moves and removals change the caller's own list.
     */
    public List<ListItem> items;

    /**
     * When true, a row's checkbox can be clicked only if the item's visible flag is set. When
     * false, every checkbox can be clicked.
     */
    public boolean selectionMode;
    /**
     * Read only in onCreateViewHolder, so a change affects only rows inflated after it.
     */
    public boolean dragEnabled;

    public ItemCheckListener checkListener;
    public ItemClickListener clickListener;
    public ItemLongClickListener longClickListener;
    public ReorderListener reorderListener;

    /**
     * Background colour of the row while it is dragged. It is reset to transparent when the
     * gesture ends.
     */
    public int dragColor;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filelist, parent, false);
        FileViewHolder holder = new FileViewHolder(v);
        // The null check lets the row layout lack a handle, in which case drag settings are
        // ignored.
        View handle = v.findViewById(R.id.layout_handle);
        if (handle != null) {
            if (dragEnabled) {
                handle.setVisibility(View.VISIBLE);
                // only one of the two handle images stays visible
                handle.findViewById(AppSettings.instance.getInt("theme", 0) == 0 ? R.id.drag_handle_white : R.id.drag_handle_black)
                        .setVisibility(View.GONE);
                // The listener gets this adapter and holder, through which it can reach the public
                // touchHelper. Long-press dragging is turned off in the callback.
                handle.setOnTouchListener(new PressTouchListener(this, holder));
            } else {
                handle.setVisibility(View.GONE);
            }
        }
        return holder;
    }


    /**
     * Matching uses contains and removeAll, so every equal entry goes. Each removal is notified at
     * its index after the earlier removals. When nothing matches, pos stays -1 and nothing further
     * is called.
     */
    public void removeItems(List<ListItem> removed)
    {
        List<ListItem> itemsRemove = new ArrayList<>();
        int pos = -1;
        for(int i = 0; i < this.items.size(); i++){
            ListItem item = this.items.get(i);
            if(removed.contains(item)){
                if(pos < 0) {
                    pos = i;
                }
                itemsRemove.add(item);
                // Each index is shifted back by the removals already counted. Removing B and D
                // from A,B,C,D notifies 1 for B (i=1, size 1), then 2 for D (i=3, size 2), which
                // is D's index once B is gone.
                notifyItemRemoved(i - itemsRemove.size() + 1);
            }
        }
        // The list itself changes only after all removals have been notified.
        this.items.removeAll(itemsRemove);
        if(pos >= 0) {
            int count = getItemCount();
            // count is the size after removal, so taking two of four items from position 1 rebinds
            // from 1 with count 2.
            notifyItemRangeChanged(pos, count);
        }
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View row = ((FileViewHolder) holder).itemView;
        ListItem item = items.get(position);
        String filepath = item.path;

        ProgressBar prog = row.findViewById(R.id.file_progress);
        // width and height are used here as done and total for a percentage. For example, width 30
        // and height 120 gives 25. The height check also keeps the division from running on zero.
        if(item.height > 0) {
            prog.setVisibility(View.VISIBLE);
            prog.setMax(100);
            prog.setProgress(item.width * 100/item.height);
        }
        else {
            prog.setVisibility(View.INVISIBLE);
        }

        if (dragEnabled)
        {
            row.findViewById(R.id.layout_handle);
        }
        // The row's tag holds the item's path, so code with only the row view can recover the
        // item.
        row.setTag(filepath);


        TextView tv = row.findViewById(R.id.file_text);

        // The title's line limit comes from the "filename_max_lines" setting, with 2 as the
        // default.
        tv.setMaxLines( AppSettings.instance.getInt("filename_max_lines", 2));
        tv.setText(item.title);
        ImageView icon = row.findViewById(R.id.file_icon);
        icon.setBackground(item.icon);
        icon.setImageDrawable(item.badge);

        CheckBox checkBox = row.findViewById(R.id.checkBox2);
        // The listener is removed before setChecked, so restoring state on a recycled row does not
        // fire onCheckedChanged and overwrite an item.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.enabled);
        checkBox.setClickable(!selectionMode || item.visible);
        checkBox.setFocusable(false);
        checkBox.setOnCheckedChangeListener(this);

        // If the layout has no layout_text, the title view itself takes the clicks.
        View viewRoot = row.findViewById(R.id.layout_text);
        if(viewRoot == null) {
            viewRoot = tv;
        }
        // Listeners are attached only if set at bind time, so listeners assigned later reach only
        // rows bound afterwards.
        if (clickListener != null) {
            viewRoot.setOnClickListener(this);
        }
        if(longClickListener != null) {
            viewRoot.setOnLongClickListener(this);
        }

        View badge=row.findViewById(R.id.imageView_badge_playlist);
        int visibility = View.GONE;
        // selected shows the playlist badge and focused shows the star badge. GONE is used so a
        // hidden badge takes no space.
        if(item.selected){
            visibility = View.VISIBLE;
        }
        badge.setVisibility(visibility);

        badge=row.findViewById(R.id.imageView_badge_star);
        int starVisibility = View.GONE;
        if(item.focused){
            starVisibility = View.VISIBLE;
        }
        badge.setVisibility(starVisibility);
    }




    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Here the checkbox is two levels below the row, while click targets in onClick and
        // onLongClick are one level below it.
        View row = (View) buttonView.getParent().getParent();
        int position = ((RecyclerView)row.getParent()).getChildAdapterPosition(row);

        // The state is stored in the item even when no checkListener is set.
        items.get(position).enabled = isChecked;
        if (checkListener == null) {
            return;
        }
        checkListener.onCheckedChanged(position, isChecked, items);
    }

    @Override
    public void onClick(View v) {
        if (clickListener == null) {
            return;
        }
        View row = (View) v.getParent();
        int position = ((RecyclerView)row.getParent()).getChildAdapterPosition(row);
        clickListener.onClick(row, position, items);
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener == null) {
            return false;
        }
        View row = (View) v.getParent();
        int position = ((RecyclerView)row.getParent()).getChildAdapterPosition(row);
        longClickListener.onLongClick(row, position, items);
        // Returning true consumes the long click, so no ordinary click follows it.
        return true;
    }

    public ItemTouchHelper touchHelper;
    public FileListAdapter(List<ListItem> items,RecyclerView source, int dragColor) {
        this.items = items;
        this.dragColor = dragColor;
        // A new adapter starts in selection mode with dragging off.
        this.selectionMode = true;
        this.dragEnabled = false;
        this.touchHelper = new ItemTouchHelper(
                new ItemTouchHelper.Callback() {
                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // Swipe right while idle, drag up and down.
                        return makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.RIGHT)
                                | makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                    }

                    @Override
                    public boolean isLongPressDragEnabled() {
                        // Long presses never start a drag, so dragging has to be started through
                        // touchHelper directly.
                        return false;
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        int fromPosition = viewHolder.getAdapterPosition();
                        int toPosition = target.getAdapterPosition();
                        List<ListItem> list = FileListAdapter.this.items;
                        // Removing and then inserting moves the entry. From 0 to 2 in A,B,C,
                        // removing A gives B,C, and inserting at 2 gives B,C,A.
                        list.add(toPosition, list.remove(fromPosition));
                        FileListAdapter.this.notifyItemMoved(fromPosition,toPosition);
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        FileListAdapter.this.notifyItemRemoved(viewHolder.getAdapterPosition());
                    }

                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                        // Only the drag state tints the row. Swipes keep the normal background.
                        if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                            ((FileViewHolder) viewHolder).itemView.setBackgroundColor(FileListAdapter.this.dragColor);
                        }
                    }

                    @Override
                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // clearView runs at the end of a drag or swipe, so the whole list is
                        // rebound and the listener is told even when nothing moved.
                        super.clearView(recyclerView,viewHolder);
                        ((FileViewHolder)viewHolder).itemView.setBackgroundColor(Color.TRANSPARENT);
                        FileListAdapter.this.notifyDataSetChanged();
                        if(FileListAdapter.this.reorderListener != null) {
                            FileListAdapter.this.reorderListener.onReordered(FileListAdapter.this.items);
                        }
                    }
                }
        );
        // The helper is bound to the given RecyclerView at construction.
        this.touchHelper.attachToRecyclerView(source);
    }


}
