package app.player.ui;

import android.view.View;

public final class CloseClickListener implements View.OnClickListener {
    public final SleepCustomDialog owner;

    public CloseClickListener(SleepCustomDialog owner) { this.owner = owner; }

    @Override
    public final void onClick(View view) { this.owner.appendDigit(4); }
}
