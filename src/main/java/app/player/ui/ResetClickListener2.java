package app.player.ui;

import android.view.View;

public class ResetClickListener2 implements View.OnClickListener {
	public final AutoSkipDialogFragment dialog;

	public ResetClickListener2(AutoSkipDialogFragment c) {
		dialog = c;
	}

	@Override
	public void onClick(View v) {
		// Clears the entry; with reset off, later digits append to zero.
		dialog.number = 0;
		dialog.reset = false;
		dialog.updateNumberText();
	}
}
