package app.player.ui;

import android.view.View;

public class SpeedDigitThreeClickListener implements View.OnClickListener {

    public final SpeedDialogFragment dialog;

    public SpeedDigitThreeClickListener(SpeedDialogFragment dialog) {
        this.dialog = dialog;
    }

    /**
     * Each click appends the digit 3 to the speed dialog's entry.
     */
    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(dialog, 3);
    }
}
