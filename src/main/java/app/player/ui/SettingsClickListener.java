package app.player.ui;

import android.view.View;

/**
 * Panel button that calls addDigit with 4.
 */
public class SettingsClickListener implements View.OnClickListener {
    public final AutoSkipDialogFragment panel;

    public SettingsClickListener(AutoSkipDialogFragment panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        AutoSkipDialogFragment.addDigit(panel, 4);
    }
}
