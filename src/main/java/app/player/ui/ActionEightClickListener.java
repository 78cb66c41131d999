package app.player.ui;

import android.view.View;

/**
 * Keypad button that adds digit 8 to the auto-skip dialog's input.
 */
public class ActionEightClickListener implements View.OnClickListener {
    public final AutoSkipDialogFragment owner;

    public ActionEightClickListener(AutoSkipDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        AutoSkipDialogFragment.addDigit(owner, 8);
    }
}
