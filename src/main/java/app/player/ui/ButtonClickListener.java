package app.player.ui;

import android.view.View;

public class ButtonClickListener implements View.OnClickListener {

    public final SpeedDialogFragment host;

    public ButtonClickListener(SpeedDialogFragment host) {
        this.host = host;
    }

    /**
     * Passes the fixed value 3 for whichever view was clicked.
     */
    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(host, 3);
    }
}
