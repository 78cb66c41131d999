/*
 * Cancel listener that reports a cancelled dialog to the owning DocumentPickerFragment by calling
 * its onDeleteCancelled method.
 */
package app.player.ui;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {
  public final DocumentPickerFragment owner;

  public DialogCancelListener(DocumentPickerFragment owner) {
    this.owner = owner;
    }

  @Override
  public void onCancel(DialogInterface dialog) {
    owner.onDeleteCancelled();
    }
  }
