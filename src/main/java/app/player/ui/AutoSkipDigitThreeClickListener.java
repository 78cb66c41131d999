package app.player.ui;

import android.view.View;

/**
 * Keypad button that adds digit 3 to the auto-skip dialog's input.
 */
public class AutoSkipDigitThreeClickListener implements View.OnClickListener {
    public final AutoSkipDialogFragment dialog;

    public AutoSkipDigitThreeClickListener(AutoSkipDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AutoSkipDialogFragment.addDigit(dialog, 3);
    }
}
