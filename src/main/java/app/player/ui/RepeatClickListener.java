package app.player.ui;

import android.view.View;

public class RepeatClickListener implements View.OnClickListener {
	public final SpeedDialogFragment playerControls;

	public RepeatClickListener(SpeedDialogFragment controller) {
		this.playerControls = controller;
	}

	@Override
	public void onClick(View v) {
		SpeedDialogFragment.appendDecimal(this.playerControls);
	}
}
