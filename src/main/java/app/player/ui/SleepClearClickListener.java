/*
 * Clear key of the sleep dialog: each click sets its value to 0, sets newInput to false and
 * redraws the display.
 */
package app.player.ui;

import android.view.View;

public final class SleepClearClickListener implements View.OnClickListener {
    public final SleepCustomDialog dialog;

    public SleepClearClickListener(SleepCustomDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.newInput = false;
        dialog.value = 0;
        dialog.updateDisplay();
    }
}
