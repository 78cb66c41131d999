package app.player.ui;

import android.view.View;

/**
 * Speed dialog reset button: clears the input to "0" and updates the display.
 */
public class ResetClickListener3 implements View.OnClickListener {
    public final SpeedDialogFragment player;

    public ResetClickListener3(SpeedDialogFragment player) {
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        player.inputReset = false;
        player.numText = "0";
        player.updateDisplay();
    }
}
