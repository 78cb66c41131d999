/*
 * Dialog button handler that calls owner.logStep(). If the fragment still has a context, it opens
 * the system directory-tree picker, whose result returns to the fragment under request code 12347.
 */
package app.player.ui;

import android.content.DialogInterface;
import android.content.Intent;

public final class DocumentTreeClickListener implements DialogInterface.OnClickListener {
    public final DocumentPickerFragment owner;

    public DocumentTreeClickListener(DocumentPickerFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        owner.logStep();
        if (owner.getContext() != null) {
            owner.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 12347);
        }
    }
}
