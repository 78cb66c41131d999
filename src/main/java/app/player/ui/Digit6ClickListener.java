package app.player.ui;

import android.view.View;

public class Digit6ClickListener implements View.OnClickListener {
  public final AutoSkipDialogFragment owner;

  public Digit6ClickListener(AutoSkipDialogFragment owner) {
    this.owner = owner;
    }

  @Override
  public void onClick(View v) {
    // Appends digit 6 to the owner's input.
    AutoSkipDialogFragment.addDigit(owner,6);
    }
  }
