/*
 * A double-zero keypad press calls addDigit with 0 twice, so the entry changes exactly as it would
 * after two separate zero presses.
 */
package app.player.ui;

import android.view.View;

public class AutoSkipDoubleZeroClickListener
        implements View.OnClickListener {

    public final AutoSkipDialogFragment dialog;

    @Override
    public void onClick(
            View v) {
        AutoSkipDialogFragment.addDigit(this.dialog, 0);
        AutoSkipDialogFragment.addDigit(this.dialog, 0);
    }

    public AutoSkipDoubleZeroClickListener(AutoSkipDialogFragment dialog) {
        this.dialog = dialog;
    }
}
