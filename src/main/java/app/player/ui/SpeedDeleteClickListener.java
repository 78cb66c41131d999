/*
 * Delete key of the speed dialog: each click passes this listener's dialog to the static
 * SpeedDialogFragment.deleteDigit.
 */
package app.player.ui;

import android.view.View;

public class SpeedDeleteClickListener implements View.OnClickListener {
	public final SpeedDialogFragment dialog;

	public SpeedDeleteClickListener(SpeedDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		SpeedDialogFragment.deleteDigit(dialog);
	}
}
