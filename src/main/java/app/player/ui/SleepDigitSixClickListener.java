/*
 * Digit key for the custom sleep dialog: each click appends the digit 6 through the dialog's
 * appendDigit method.
 */
package app.player.ui;

import android.view.View;

public final class SleepDigitSixClickListener implements View.OnClickListener {
    public final SleepCustomDialog dialog;
    
    @Override
    public final void onClick(View view) {
        dialog.appendDigit(6);
    }

    public SleepDigitSixClickListener(SleepCustomDialog dialog) {
        this.dialog = dialog;
    }
}
