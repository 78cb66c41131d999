/*
 * Keypad button of the sleep dialog: each click appends digit 1 through the dialog's appendDigit.
 */
package app.player.ui;

import android.view.View;

public final class SleepDigitOneClickListener implements View.OnClickListener {
	public final SleepCustomDialog dialog;

	@Override
	public final void onClick(View v) {
		this.dialog.appendDigit(1);
	}

	public SleepDigitOneClickListener(SleepCustomDialog dialog) {
		this.dialog = dialog;
	}
}
