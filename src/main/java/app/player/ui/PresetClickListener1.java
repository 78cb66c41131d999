package app.player.ui;

import android.view.View;

/**
 * Speed dialog button that calls appendDigit with 1.
 */
public class PresetClickListener1 implements View.OnClickListener {
    public final SpeedDialogFragment player;

    public PresetClickListener1(SpeedDialogFragment player) {
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        SpeedDialogFragment.appendDigit(player, 1);
    }
}
