package app.player.ui;

import android.view.View;

public class ShuffleClickListener implements View.OnClickListener {
	public final SpeedDialogFragment playerControls;

	public ShuffleClickListener(SpeedDialogFragment controller) {
		this.playerControls = controller;
	}

	/**
	 * Each click enters the digit 9 into the speed dialog's entry.
	 */
	@Override
	public void onClick(View v) {
		SpeedDialogFragment.appendDigit(this.playerControls, 9);
	}
}
