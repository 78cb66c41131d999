/*
 * Sleep dialog keypad key: every click passes 4 to the owning dialog's appendDigit, whatever view
 * was clicked.
 */
package app.player.ui;

import android.view.View;

public final class SleepDigitFourClickListener implements View.OnClickListener {
    public final SleepCustomDialog dialog;

    public SleepDigitFourClickListener(SleepCustomDialog dialog) { this.dialog = dialog; }

    @Override
    public final void onClick(View view) { this.dialog.appendDigit(4); }
}
