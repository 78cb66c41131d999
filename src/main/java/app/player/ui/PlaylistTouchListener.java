package app.player.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class PlaylistTouchListener implements View.OnTouchListener {
	public final FileListAdapter2 adapter;
	public final FileListAdapter2.FileViewHolder item;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			adapter.touchHelper.startDrag(item);
		}
		// Returning true consumes every touch, so the view's own click handling never sees these
		// events; only ACTION_DOWN reaches touchHelper.
		return true;
	}

	public PlaylistTouchListener(FileListAdapter2 adapter, FileListAdapter2.FileViewHolder item) {
		this.adapter = adapter;
		this.item = item;
	}
}
