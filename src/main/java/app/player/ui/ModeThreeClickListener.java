package app.player.ui;

import android.view.View;

public final class ModeThreeClickListener implements View.OnClickListener {
  public ModeThreeClickListener(SleepCustomDialog dialog) {
    owner = dialog;
  }

  @Override
  public final void onClick(View v) {
    // One click appends the digit 2 to the owner's input.
    owner.appendDigit(2);
  }

  public final SleepCustomDialog owner;
}
