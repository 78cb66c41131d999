/*
 * Decimal key of the speed dialog: each click calls the static appendDecimal on the dialog given
 * at construction.
 */
package app.player.ui;

import android.view.View;

public class SpeedDecimalClickListener implements View.OnClickListener {
	public final SpeedDialogFragment dialog;

	public SpeedDecimalClickListener(SpeedDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		SpeedDialogFragment.appendDecimal(this.dialog);
	}
}
