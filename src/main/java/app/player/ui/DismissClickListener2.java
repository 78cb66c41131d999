package app.player.ui;

import android.content.DialogInterface;

/**
 * Calls deleteNextFile whichever dialog button was pressed.
 */
public final class DismissClickListener2
        implements DialogInterface.OnClickListener {

    public final DocumentPickerFragment fragment;

    @Override
    public final void onClick(
            DialogInterface dialog,
            int which) {
        this.fragment.deleteNextFile();
    }

    public DismissClickListener2(DocumentPickerFragment fragment) {
        this.fragment = fragment;
    }
}
