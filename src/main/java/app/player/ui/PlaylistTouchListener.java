/*
 * Starts dragging the row through the adapter's touch helper when a finger goes down, and returns
 * true for every event so the view's own touch handling never runs.
 */
package app.player.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class PlaylistTouchListener implements View.OnTouchListener {
	public final PlaylistAdapter adapter;
	public final PlaylistAdapter.FileViewHolder item;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			adapter.touchHelper.startDrag(item);
		}
		return true;
	}

	public PlaylistTouchListener(PlaylistAdapter adapter, PlaylistAdapter.FileViewHolder item) {
		this.adapter = adapter;
		this.item = item;
	}
}
