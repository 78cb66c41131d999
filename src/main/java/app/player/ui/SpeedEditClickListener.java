package app.player.ui;

import android.os.Bundle;
import android.view.View;

public class SpeedEditClickListener implements View.OnClickListener {
    public final OriginalSettingFragment panel;

    public SpeedEditClickListener(OriginalSettingFragment panel) { this.panel = panel; }

    @Override
    public void onClick(View view) {
        SilentSearchDialog dialog = new SilentSearchDialog();
        dialog.z0(panel, 2004);
        Bundle args = new Bundle();
        // The dialog starts from the panel's current silence threshold and duration.
        args.putFloat("threshold", panel.silentThreshold);
        args.putFloat("duration", panel.silentDuration);
        dialog.u0(args);
        dialog.G0(panel.fragmentManager, "edit speed");
    }
}
