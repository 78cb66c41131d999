/*
 * Handles the keypad 6 button: each click hands digit 6 and the dialog given at construction to
 * the static AutoSkipDialogFragment.addDigit.
 */
package app.player.ui;

import android.view.View;

public class AutoSkipDigitSixClickListener implements View.OnClickListener {
  public final AutoSkipDialogFragment dialog;

  public AutoSkipDigitSixClickListener(AutoSkipDialogFragment dialog) {
    this.dialog = dialog;
    }

  @Override
  public void onClick(View v) {
    // Appends digit 6 to the dialog's input.
    AutoSkipDialogFragment.addDigit(dialog,6);
    }
  }
