/*
 * Forwards a dialog cancel, such as a back press, to the picker fragment's onDeleteCancelled so
 * that it handles the cancelled delete.
 */
package app.player.ui;

import android.content.DialogInterface;

public class DismissCancelListener implements DialogInterface.OnCancelListener {

    public final DocumentPickerFragment fragment;

    public DismissCancelListener(DocumentPickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.onDeleteCancelled();
    }
}
