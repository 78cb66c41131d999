package app.player.ui;

import android.view.View;

/**
 * Keypad button that adds digit 2 to the auto-skip dialog's input.
 */
public class AutoSkipDigitTwoClickListener implements View.OnClickListener {
    public final AutoSkipDialogFragment dialog;

    public AutoSkipDigitTwoClickListener(AutoSkipDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AutoSkipDialogFragment.addDigit(dialog, 2);
    }
}
