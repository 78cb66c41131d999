package app.player.ui;

import android.view.View;

/**
 * Keypad button that passes digit 6 to the player controller's input.
 */
public class ActionSixClickListener implements View.OnClickListener {
    public final SpeedDialogFragment owner;

    public ActionSixClickListener(SpeedDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(owner, 6);
    }
}
