/*
 * Keeps a playlist row's enabled flag and the shared PlaylistFragment.checkedCount in step with
 * the row's checkbox. The row is the checkbox's grandparent and its adapter position indexes
 * adapter.items. Without a drag listener only the flag changes. When the count rises to 1 or falls
 * to 0, the owning fragment refreshes its buttons.
 */
package app.player.ui;

import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

public class PlaylistCheckedListener implements CompoundButton.OnCheckedChangeListener {
	public final PlaylistAdapter adapter;

	public PlaylistCheckedListener(PlaylistAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		View row = (View)buttonView.getParent().getParent();
		int pos = ((RecyclerView)row.getParent()).getChildAdapterPosition(row);
		ListItem entry = adapter.items.get(pos);
		entry.enabled = isChecked;
		PlaylistAdapter.DragListener dragListener = adapter.dragListener;
		if(dragListener == null) {
			return;
		}
		PlaylistFragment.ItemDragListener listener = (PlaylistFragment.ItemDragListener)dragListener;
		if(isChecked ? ++PlaylistFragment.checkedCount == 1 : --PlaylistFragment.checkedCount == 0) {
			listener.owner.updateButtons();
		}
	}
}
