/*
 * Speed dialog keypad key for 8: each click forwards to the static SpeedDialogFragment.appendDigit
 * with the held dialog.
 */
package app.player.ui;

import android.view.View;

public class SpeedDigitEightClickListener implements View.OnClickListener {
    public final SpeedDialogFragment dialog;

    public SpeedDigitEightClickListener(SpeedDialogFragment dialog) { this.dialog = dialog; }

    @Override
    public void onClick(View v) { SpeedDialogFragment.appendDigit(dialog, 8); }
}
