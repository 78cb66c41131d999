package app.player.ui;

import android.view.View;

/**
 * Keypad button that adds digit 4 to the auto-skip dialog's input.
 */
public class AutoSkipDigitFourClickListener implements View.OnClickListener {
    public final AutoSkipDialogFragment dialog;

    public AutoSkipDigitFourClickListener(AutoSkipDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AutoSkipDialogFragment.addDigit(dialog, 4);
    }
}
