package app.player.ui;

import android.view.View;

/**
 * Keypad button that appends digit 5 to the speed dialog's entry.
 */
public class SpeedDigitFiveClickListener implements View.OnClickListener {
    public final SpeedDialogFragment dialog;

    public SpeedDigitFiveClickListener(SpeedDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(dialog, 5);
    }
}
