package app.player.ui;

import android.view.View;

public final class SleepDigitTwoClickListener implements View.OnClickListener {
  public SleepDigitTwoClickListener(SleepCustomDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    // One click appends the digit 2 to the dialog's input.
    dialog.appendDigit(2);
  }

  public final SleepCustomDialog dialog;
}
