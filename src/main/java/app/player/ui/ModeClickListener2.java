package app.player.ui;

import android.view.View;

public class ModeClickListener2 implements View.OnClickListener {
    public final SpeedDialogFragment owner;

    public ModeClickListener2(SpeedDialogFragment owner) { this.owner = owner; }

    @Override
    public void onClick(View v) { SpeedDialogFragment.appendDigit(owner, 8); }
}
