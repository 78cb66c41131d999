/*
 * Positive-button listener that makes the owning SleepCustomDialog send its current value with
 * RESULT_OK. The dialog and button arguments are ignored.
 */
package app.player.ui;

import android.app.Activity;
import android.content.DialogInterface;

public final class SleepConfirmListener implements DialogInterface.OnClickListener {
  public final SleepCustomDialog owner;

  public SleepConfirmListener(SleepCustomDialog owner) {
    this.owner = owner;
    }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    owner.sendResult(Activity.RESULT_OK);
    }
  }
