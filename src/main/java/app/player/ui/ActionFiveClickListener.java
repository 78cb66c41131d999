package app.player.ui;

import android.view.View;

/**
 * Keypad button that passes digit 5 to the player controller's input.
 */
public class ActionFiveClickListener implements View.OnClickListener {
    public final SpeedDialogFragment owner;

    public ActionFiveClickListener(SpeedDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(owner, 5);
    }
}
