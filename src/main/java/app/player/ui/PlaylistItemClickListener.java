/*
 * Handles a tap on a playlist row. While any row is checked, the tap toggles that row's enabled
 * flag and checkbox. Otherwise it stores the row's position as playlist_index, saves it and
 * notifies the owner with code 5.
 */
package app.player.ui;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.gr.java_conf.dbit.cndplayer.R;

public class PlaylistItemClickListener implements View.OnClickListener {
	public final PlaylistAdapter adapter;

	public PlaylistItemClickListener(PlaylistAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		// Without a click listener the tap does nothing, since the listener is also the only route
		// to the owner.
		if(adapter.clickListener == null) return;
		View row = (View)v.getParent();
		RecyclerView list = (RecyclerView)row.getParent();
		int pos = list.getChildAdapterPosition(row);
		PlaylistFragment.ItemClickListener listener = (PlaylistFragment.ItemClickListener)adapter.clickListener;
		List<ListItem> items = listener.owner.adapter.items;
		if(PlaylistFragment.checkedCount > 0) {
			ListItem file = items.get(pos);
			CheckBox checkBox = row.findViewById(R.id.checkBox2);
			file.enabled = !file.enabled;
			checkBox.setChecked(file.enabled);
		} else {
			AppSettings prefs = AppSettings.instance;
			// The index is saved before notifyCallback(5) runs.
			prefs.putInt("playlist_index", pos);
			prefs.save();
			listener.owner.notifyCallback(5);
		}
	}
}
