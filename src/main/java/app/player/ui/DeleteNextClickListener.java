/*
 * Bridges a dialog click to the DocumentPickerFragment given at construction; neither the dialog
 * nor the which argument is read.
 */
package app.player.ui;

import android.content.DialogInterface;

/**
 * Calls deleteNextFile whichever dialog button was pressed.
 */
public final class DeleteNextClickListener
        implements DialogInterface.OnClickListener {

    /**
     * Final, so every click reaches the same fragment.
     */
    public final DocumentPickerFragment fragment;

    @Override
    public final void onClick(
            DialogInterface dialog,
            int which) {
        this.fragment.deleteNextFile();
    }

    public DeleteNextClickListener(DocumentPickerFragment fragment) {
        this.fragment = fragment;
    }
}
