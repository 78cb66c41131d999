package app.player.ui;

import android.view.View;

public final class ControlClickListener2 implements View.OnClickListener {
    public final SleepCustomDialog panel;

    public ControlClickListener2(final SleepCustomDialog panel) {
        super();
        this.panel = panel;
    }

    @Override
    public final void onClick(final View view) {
        // Each click passes the digit 3 to appendDigit on the shared panel.
        this.panel.appendDigit(3);
    }
}
