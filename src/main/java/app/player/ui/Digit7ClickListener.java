package app.player.ui;

import android.view.View;

public class Digit7ClickListener implements View.OnClickListener {
  public final AutoSkipDialogFragment owner;

  public Digit7ClickListener(AutoSkipDialogFragment owner) {
    this.owner = owner;
    }

  @Override
  public void onClick(View v) {
    // Appends digit 7 to the owner's input.
    AutoSkipDialogFragment.addDigit(owner,7);
    }
  }
