package app.player.ui;

import android.view.View;

/**
 * Panel button that calls addDigit with 3.
 */
public class PanelModeClickListener implements View.OnClickListener {
    public final AutoSkipDialogFragment panel;

    public PanelModeClickListener(AutoSkipDialogFragment panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        AutoSkipDialogFragment.addDigit(panel, 3);
    }
}
