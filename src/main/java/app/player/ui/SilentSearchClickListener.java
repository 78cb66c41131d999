/*
 * Each click opens a silence-search dialog seeded with the panel's current silence threshold and
 * duration. The panel is set as the dialog's target fragment with request code 2004.
 */
package app.player.ui;

import android.os.Bundle;
import android.view.View;

public class SilentSearchClickListener implements View.OnClickListener {
    public final OriginalSettingFragment panel;

    public SilentSearchClickListener(OriginalSettingFragment panel) { this.panel = panel; }

    @Override
    public void onClick(View view) {
        SilentSearchDialog dialog = new SilentSearchDialog();
        // The panel is the target fragment and 2004 is the request code, so the dialog can report
        // back to the panel.
        dialog.setTargetFragment(panel, 2004);
        Bundle args = new Bundle();
        // The dialog starts from the panel's current silence threshold and duration.
        args.putFloat("threshold", panel.silent_threshold);
        args.putFloat("duration", panel.silent_duration);
        dialog.setArguments(args);
        dialog.show(panel.getFragmentManager(), "edit speed");
    }
}
