package app.player.ui;

import android.content.DialogInterface;
import android.content.Intent;

public final class DocumentTreeClickListener implements DialogInterface.OnClickListener {
    public final DeleteFragment owner;

    public DocumentTreeClickListener(DeleteFragment deleteFragment) {
        this.owner = deleteFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DeleteFragment deleteFragment = this.owner;
        deleteFragment.g1();
        if (deleteFragment.m() != null) {
            deleteFragment.C0(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 12347);
        }
    }
}
