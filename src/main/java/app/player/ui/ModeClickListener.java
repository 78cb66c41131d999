package app.player.ui;

import android.view.View;

public class ModeClickListener implements View.OnClickListener {
    public final SpeedDialogFragment owner;

    public ModeClickListener(SpeedDialogFragment owner) { this.owner = owner; }

    @Override
    public void onClick(View v) { SpeedDialogFragment.appendDigit(owner, 7); }
}
