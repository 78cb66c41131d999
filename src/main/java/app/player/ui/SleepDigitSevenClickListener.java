package app.player.ui;

import android.view.View;

public final class SleepDigitSevenClickListener implements View.OnClickListener {
  public SleepDigitSevenClickListener(SleepCustomDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    // One click appends one digit, 7, to the dialog's input.
    dialog.appendDigit(7);
  }

  public final SleepCustomDialog dialog;
}
