package app.player.ui;

import android.view.View;

/**
 * Each click appends the digit 4 to the speed dialog's entry.
 */
public class SpeedDigitFourClickListener implements View.OnClickListener {

    public final SpeedDialogFragment dialog;

    public SpeedDigitFourClickListener(SpeedDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(this.dialog, 4);
    }
}
