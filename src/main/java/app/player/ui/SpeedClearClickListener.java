package app.player.ui;

import android.view.View;

/**
 * Speed dialog reset button: clears the input to "0" and updates the display.
 */
public class SpeedClearClickListener implements View.OnClickListener {
    public final SpeedDialogFragment dialog;

    public SpeedClearClickListener(SpeedDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.inputReset = false;
        dialog.numText = "0";
        dialog.updateDisplay();
    }
}
