/*
 * Speed dialog keypad key for 7: each click calls the static appendDigit with the held dialog and
 * 7.
 */
package app.player.ui;

import android.view.View;

public class SpeedDigitSevenClickListener implements View.OnClickListener {
    public final SpeedDialogFragment dialog;

    public SpeedDigitSevenClickListener(SpeedDialogFragment dialog) { this.dialog = dialog; }

    @Override
    public void onClick(View v) { SpeedDialogFragment.appendDigit(dialog, 7); }
}
