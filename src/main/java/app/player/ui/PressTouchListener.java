/*
 * Touch listener for a file row: pressing down starts a drag of that row through the adapter's
 * touchHelper, and lifting calls performClick.
 */
package app.player.ui;

import android.view.MotionEvent;
import android.view.View;

public class PressTouchListener implements View.OnTouchListener {
  public PressTouchListener(FileListAdapter adapter, FileListAdapter.FileViewHolder holder) {
    owner = adapter;
    this.holder = holder;
  }

  @Override
  public boolean onTouch(View v, MotionEvent ev) {
    switch(ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        owner.touchHelper.startDrag(holder);
        break;
      case MotionEvent.ACTION_UP:
        v.performClick();
        break;
    }
    // Returning true consumes every event, so the performClick on lift is what still triggers the
    // row's click handling.
    return true;
  }

  public final FileListAdapter.FileViewHolder holder;
  public final FileListAdapter owner;
}
