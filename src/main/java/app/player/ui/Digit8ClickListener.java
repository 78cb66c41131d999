package app.player.ui;

import android.view.View;

public final class Digit8ClickListener implements View.OnClickListener {
  public final SleepCustomDialog owner;

  public Digit8ClickListener(SleepCustomDialog owner) {
    this.owner = owner;
    }

  @Override
  public final void onClick(View v) {
    // Appends digit 8 to the owner's input.
    owner.appendDigit(8);
    }
  }
