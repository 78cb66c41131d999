package app.player.ui;

import android.view.View;

/**
 * Keypad button that passes digit 6 to the player controller's input.
 */
public class ActionSixClickListener implements View.OnClickListener {
    public final PlayerController owner;

    public ActionSixClickListener(PlayerController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        PlayerController.appendDigit(owner, 6);
    }
}
