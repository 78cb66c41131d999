/*
 * This keypad button handler appends the digit 1 to the auto-skip dialog's entry through the
 * dialog's static addDigit helper.
 */
package app.player.ui;

import android.view.View;

public class AutoSkipDigitOneClickListener
        implements View.OnClickListener {

    public final AutoSkipDialogFragment dialog;

    @Override
    public void onClick(
            View v) {
        AutoSkipDialogFragment.addDigit(this.dialog, 1);
    }

    public AutoSkipDigitOneClickListener(AutoSkipDialogFragment dialog) {
        this.dialog = dialog;
    }
}
