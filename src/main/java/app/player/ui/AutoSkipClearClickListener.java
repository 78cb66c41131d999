/*
 * Clears the auto-skip dialog's number to zero and redraws it; reset is turned off so the
 * following digits append to zero.
 */
package app.player.ui;

import android.view.View;

public class AutoSkipClearClickListener implements View.OnClickListener {
	public final AutoSkipDialogFragment dialog;

	public AutoSkipClearClickListener(AutoSkipDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.number = 0;
		dialog.reset = false;
		dialog.updateNumberText();
	}
}
