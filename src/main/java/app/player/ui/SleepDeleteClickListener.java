/*
 * Delete key of the sleep dialog: each click sets newInput to false, divides the value by ten and
 * redraws the display.
 */
package app.player.ui;

import android.view.View;

public final class SleepDeleteClickListener implements View.OnClickListener {
    public final SleepCustomDialog dialog;

    public SleepDeleteClickListener(SleepCustomDialog dialog) { this.dialog = dialog; }

    @Override
    public final void onClick(View view) {
        dialog.newInput = false;
        dialog.value = dialog.value / 10;
        dialog.updateDisplay();
    }
}
