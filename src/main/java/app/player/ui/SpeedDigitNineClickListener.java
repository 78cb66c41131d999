/*
 * Keypad button of the speed dialog: each click appends digit 9 through the static
 * SpeedDialogFragment.appendDigit.
 */
package app.player.ui;

import android.view.View;

public class SpeedDigitNineClickListener implements View.OnClickListener {
	public final SpeedDialogFragment dialog;

	public SpeedDigitNineClickListener(SpeedDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		SpeedDialogFragment.appendDigit(this.dialog, 9);
	}
}
