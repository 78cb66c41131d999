/*
 * Handles the keypad 5 button: each click hands digit 5 and the dialog given at construction to
 * the static AutoSkipDialogFragment.addDigit.
 */
package app.player.ui;

import android.view.View;

public class AutoSkipDigitFiveClickListener implements View.OnClickListener {

  public final AutoSkipDialogFragment dialog;

  public AutoSkipDigitFiveClickListener(AutoSkipDialogFragment dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    // Appends digit 5 to the dialog's input.
    AutoSkipDialogFragment.addDigit(dialog, 5);
  }
}
