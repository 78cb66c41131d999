package app.player.ui;

import android.view.View;

public final class ModeZeroClickListener implements View.OnClickListener {
  public ModeZeroClickListener(SleepCustomDialog dialog) {
    owner = dialog;
  }

  @Override
  public final void onClick(View v) {
    // One click appends two zeros, so a single tap adds "00".
    owner.appendDigit(0);
    owner.appendDigit(0);
  }

  public final SleepCustomDialog owner;
}
