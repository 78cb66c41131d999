package app.player.ui;

import android.view.View;

public class ShuffleOffClickListener implements View.OnClickListener {
	public final SpeedDialogFragment playerControls;

	public ShuffleOffClickListener(SpeedDialogFragment playerControls) {
		this.playerControls = playerControls;
	}

	/**
	 * Each click deletes a digit from the speed dialog's entry.
	 */
	@Override
	public void onClick(View v) {
		SpeedDialogFragment.deleteDigit(playerControls);
	}
}
