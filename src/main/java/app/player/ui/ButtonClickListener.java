package app.player.ui;

import android.view.View;

public class ButtonClickListener implements View.OnClickListener {

    public final PlayerController host;

    public ButtonClickListener(PlayerController host) {
        this.host = host;
    }

    /**
     * Passes the fixed value 3 for whichever view was clicked.
     */
    @Override
    public void onClick(View v) {
        PlayerController.appendDigit(host, 3);
    }
}
