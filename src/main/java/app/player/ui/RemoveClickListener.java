package app.player.ui;

import android.view.View;

public class RemoveClickListener implements View.OnClickListener {

  public final AutoSkipDialogFragment owner;

  public RemoveClickListener(AutoSkipDialogFragment q) {
    owner = q;
  }

  @Override
  public void onClick(View v) {
    // One click hands the digit 5 to the owner's static addDigit.
    AutoSkipDialogFragment.addDigit(owner, 5);
  }
}
