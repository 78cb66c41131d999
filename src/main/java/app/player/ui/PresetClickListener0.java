package app.player.ui;

import android.view.View;

/**
 * Speed dialog button that calls appendDigit with 0.
 */
public class PresetClickListener0 implements View.OnClickListener {
    public final SpeedDialogFragment player;

    public PresetClickListener0(SpeedDialogFragment player) {
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(player, 0);
    }
}
