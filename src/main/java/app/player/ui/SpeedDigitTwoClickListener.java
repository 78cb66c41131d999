package app.player.ui;

import android.view.View;

public class SpeedDigitTwoClickListener implements android.view.View.OnClickListener {
	public final SpeedDialogFragment dialog;
	public SpeedDigitTwoClickListener(SpeedDialogFragment dialog) {
		this.dialog = dialog;
	}
	public void onClick(View v) {
		// Every click appends the digit 2 to the speed dialog's entry.
		SpeedDialogFragment.appendDigit(dialog, 2);
	}
}
