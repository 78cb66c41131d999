package app.player.ui;

import android.view.View;

/**
 * Keypad button that adds digit 9 to the auto-skip dialog's input.
 */
public class ActionNineClickListener implements View.OnClickListener {
    public final AutoSkipDialogFragment owner;

    public ActionNineClickListener(AutoSkipDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        AutoSkipDialogFragment.addDigit(owner, 9);
    }
}
