/*
 * Handles the keypad 7 button: each click hands digit 7 and the dialog given at construction to
 * the static AutoSkipDialogFragment.addDigit.
 */
package app.player.ui;

import android.view.View;

public class AutoSkipDigitSevenClickListener implements View.OnClickListener {
  public final AutoSkipDialogFragment dialog;

  public AutoSkipDigitSevenClickListener(AutoSkipDialogFragment dialog) {
    this.dialog = dialog;
    }

  @Override
  public void onClick(View v) {
    // Appends digit 7 to the dialog's input.
    AutoSkipDialogFragment.addDigit(dialog,7);
    }
  }
