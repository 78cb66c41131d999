/*
 * Dialog button listener that reports cancellation by calling onDeleteCancelled on the owning
 * picker fragment, whichever button was pressed.
 */
package app.player.ui;

import android.content.DialogInterface;

public class NegativeDialogListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    owner.onDeleteCancelled();
  }

  public NegativeDialogListener(DocumentPickerFragment f) {
    owner = f;
  }
  public final DocumentPickerFragment owner;
}
