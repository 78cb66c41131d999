package app.player.ui;

import android.content.DialogInterface;
import android.content.Intent;

public final class DocumentTreeClickListener implements DialogInterface.OnClickListener {
    public final DocumentPickerFragment owner;

    public DocumentTreeClickListener(DocumentPickerFragment deleteFragment) {
        this.owner = deleteFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DocumentPickerFragment deleteFragment = this.owner;
        deleteFragment.logStep();
        if (deleteFragment.getContext() != null) {
            deleteFragment.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 12347);
        }
    }
}
