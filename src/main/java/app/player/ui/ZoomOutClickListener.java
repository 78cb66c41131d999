package app.player.ui;

import android.view.View;

public final class ZoomOutClickListener implements View.OnClickListener {
    public final SleepCustomDialog owner;

    public ZoomOutClickListener(SleepCustomDialog owner) { this.owner = owner; }

    @Override
    public final void onClick(View view) {
        SleepCustomDialog dlg = this.owner;
        dlg.newInput = false;
        // Divides by ten to drop the last digit; with integers, 125 becomes 12.
        dlg.value = dlg.value / 10;
        dlg.updateDisplay();
    }
}
