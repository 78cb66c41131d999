/*
 * Sleep dialog keypad key: each click hands the digit 8 to the dialog's appendDigit, which holds
 * all the input state.
 */
package app.player.ui;

import android.view.View;

public final class SleepDigitEightClickListener implements View.OnClickListener {
  public final SleepCustomDialog dialog;

  public SleepDigitEightClickListener(SleepCustomDialog dialog) {
    this.dialog = dialog;
    }

  @Override
  public final void onClick(View v) {
    // Appends digit 8 to the dialog's input.
    dialog.appendDigit(8);
    }
  }
