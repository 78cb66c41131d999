/*
 * Wires the speed dialog's 1 key: the listener keeps the dialog it is built with and passes it to
 * the static appendDigit on each click.
 */
package app.player.ui;

import android.view.View;

/**
 * Speed dialog button that calls appendDigit with 1.
 */
public class SpeedDigitOneClickListener implements View.OnClickListener {
    public final SpeedDialogFragment dialog;

    public SpeedDigitOneClickListener(SpeedDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(dialog, 1);
    }
}
