/*
 * Zero key of the speed keypad: the listener only holds its dialog, and the static appendDigit
 * decides how a 0 joins the entry.
 */
package app.player.ui;

import android.view.View;

/**
 * Speed dialog button that calls appendDigit with 0.
 */
public class SpeedDigitZeroClickListener implements View.OnClickListener {
    public final SpeedDialogFragment dialog;

    public SpeedDigitZeroClickListener(SpeedDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(dialog, 0);
    }
}
