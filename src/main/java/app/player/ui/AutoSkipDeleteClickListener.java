/*
 * Delete key of the auto-skip dialog: each click clears its reset flag, divides its number by ten
 * and redraws the number text.
 */
package app.player.ui;

import android.view.View;

public class AutoSkipDeleteClickListener implements View.OnClickListener {
    public final AutoSkipDialogFragment dialog;

    public AutoSkipDeleteClickListener(AutoSkipDialogFragment dialog) { this.dialog = dialog; }

    @Override
    public void onClick(View v) {
        dialog.reset = false;
        dialog.number = dialog.number / 10;
        dialog.updateNumberText();
    }
}
