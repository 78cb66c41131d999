package app.player.ui;

import android.view.View;

public final class SleepDigitThreeClickListener implements View.OnClickListener {
    public final SleepCustomDialog dialog;

    public SleepDigitThreeClickListener(final SleepCustomDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        // Each click appends the digit 3 to the dialog's input.
        this.dialog.appendDigit(3);
    }
}
