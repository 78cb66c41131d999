/*
 * Treats any button this listener is attached to as cancelling: the button index is ignored and
 * the picker fragment's onDeleteCancelled runs.
 */
package app.player.ui;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public final DocumentPickerFragment fragment;

    public DismissClickListener(DocumentPickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onDeleteCancelled();
    }
}
