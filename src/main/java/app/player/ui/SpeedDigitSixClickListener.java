package app.player.ui;

import android.view.View;

/**
 * Keypad button that appends digit 6 to the speed dialog's entry.
 */
public class SpeedDigitSixClickListener implements View.OnClickListener {
    public final SpeedDialogFragment dialog;

    public SpeedDigitSixClickListener(SpeedDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(dialog, 6);
    }
}
