/*
 * Double-zero key of the sleep dialog: one click appends two zeros, the same as pressing 0 twice.
 */
package app.player.ui;

import android.view.View;

public final class SleepDoubleZeroClickListener implements View.OnClickListener {
  public SleepDoubleZeroClickListener(SleepCustomDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    dialog.appendDigit(0);
    dialog.appendDigit(0);
  }

  public final SleepCustomDialog dialog;
}
