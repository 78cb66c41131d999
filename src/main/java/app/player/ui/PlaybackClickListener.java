package app.player.ui;

import android.view.View;

public final class PlaybackClickListener implements View.OnClickListener {
	public final SleepCustomDialog controller;

	/**
	 * Each click enters the digit 1 into the SleepCustomDialog entry.
	 */
	@Override
	public final void onClick(View v) {
		this.controller.appendDigit(1);
	}

	public PlaybackClickListener(SleepCustomDialog controller) {
		this.controller = controller;
	}
}
