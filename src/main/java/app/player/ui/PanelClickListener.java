package app.player.ui;

import android.view.View;

/**
 * Panel button that calls addDigit with 2.
 */
public class PanelClickListener implements View.OnClickListener {
    public final AutoSkipDialogFragment panel;

    public PanelClickListener(AutoSkipDialogFragment panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        AutoSkipDialogFragment.addDigit(panel, 2);
    }
}
