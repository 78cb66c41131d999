/*
 * Keypad button of the auto-skip dialog: each click passes digit 8 to the static
 * AutoSkipDialogFragment.addDigit with this listener's dialog.
 */
package app.player.ui;

import android.view.View;

public class AutoSkipDigitEightClickListener implements View.OnClickListener {
    public final AutoSkipDialogFragment dialog;

    public AutoSkipDigitEightClickListener(AutoSkipDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AutoSkipDialogFragment.addDigit(dialog, 8);
    }
}
