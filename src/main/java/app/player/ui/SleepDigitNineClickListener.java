/*
 * Digit key for the custom sleep dialog: each click appends the digit 9 through the dialog's
 * appendDigit method.
 */
package app.player.ui;

import android.view.View;

public final class SleepDigitNineClickListener implements View.OnClickListener {
    public final SleepCustomDialog dialog;
    
    @Override
    public final void onClick(View view) {
        dialog.appendDigit(9);
    }

    public SleepDigitNineClickListener(SleepCustomDialog dialog) {
        this.dialog = dialog;
    }
}
