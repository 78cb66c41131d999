package app.player.ui;

import android.view.View;

public final class ModeSevenClickListener implements View.OnClickListener {
  public ModeSevenClickListener(SleepCustomDialog dialog) {
    owner = dialog;
  }

  @Override
  public final void onClick(View v) {
    // One click appends one digit, 7, to the owner's input.
    owner.appendDigit(7);
  }

  public final SleepCustomDialog owner;
}
