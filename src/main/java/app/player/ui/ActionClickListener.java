package app.player.ui;

import android.view.View;

public class ActionClickListener implements android.view.View.OnClickListener {
	public final SpeedDialogFragment owner;
	public ActionClickListener(SpeedDialogFragment owner) {
		this.owner = owner;
	}
	public void onClick(View v) {
		// Every click passes the fixed value 2 for owner.
		SpeedDialogFragment.appendDigit(owner, 2);
	}
}
