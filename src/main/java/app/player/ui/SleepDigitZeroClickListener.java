/*
 * Sleep dialog keypad key for 0: it keeps the dialog it was built with and forwards each click to
 * that dialog's appendDigit.
 */
package app.player.ui;

import android.view.View;

public final class SleepDigitZeroClickListener implements View.OnClickListener {

    public final SleepCustomDialog dialog;
    public SleepDigitZeroClickListener(SleepCustomDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Appends 0 whichever view was clicked.
        this.dialog.appendDigit(0);
    }

}
