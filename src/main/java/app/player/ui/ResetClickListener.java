package app.player.ui;

import android.view.View;

public final class ResetClickListener implements View.OnClickListener {
    public final SleepCustomDialog owner;

    public ResetClickListener(SleepCustomDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Resets the value to 0 and leaves new-input mode before redrawing.
        owner.newInput = false;
        owner.value = 0;
        owner.updateDisplay();
    }
}
