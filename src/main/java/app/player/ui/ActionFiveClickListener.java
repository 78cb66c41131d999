package app.player.ui;

import android.view.View;

/**
 * Keypad button that passes digit 5 to the player controller's input.
 */
public class ActionFiveClickListener implements View.OnClickListener {
    public final PlayerController owner;

    public ActionFiveClickListener(PlayerController owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        PlayerController.appendDigit(owner, 5);
    }
}
