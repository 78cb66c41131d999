/*
 * Dialog click listener that, whatever button id it receives, asks the owning
 * DocumentPickerFragment to show its starred warning.
 */
package app.player.ui;

import android.content.DialogInterface;

public class ConfirmClickListener implements DialogInterface.OnClickListener {
  public final DocumentPickerFragment owner;

  public ConfirmClickListener(DocumentPickerFragment owner) {
    this.owner = owner;
    }

  @Override
  public void onClick(DialogInterface dialog, int id) {
    // The dialog and button id are ignored, so every button wired to this listener has the same
    // effect.
    owner.showStarredWarning();
    }
  }
