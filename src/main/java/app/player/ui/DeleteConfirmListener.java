/*
 * Handles a click on a delete confirmation by checking whether any of the owner's fileList entries
 * is in the saved playlist. If some are, it shows a second yes/no dialog that lists them, and its
 * yes, no and cancel go to listeners built on the same owner. Otherwise it goes on to the owner's
 * starred warning.
 */
package app.player.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import java.util.List;

import jp.gr.java_conf.dbit.cndplayer.R;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    // The playlist check is skipped when the owner is the playlist screen itself.
    if (!(owner instanceof PlaylistFragment)) {
      // プレイリストに登録されている項目の時は警告を表示する
      List<String> playList = PlaylistFragment.loadPlaylistData(AppSettings.instance);

      // 警告のメッセージを構築する
      StringBuilder message = new StringBuilder();
      for (FileEntry file: owner.fileList) {
        String currentPath = file.getPath();
        if (playList.contains(currentPath)) {
          // Matches compare getPath strings, and each hit adds its name and a newline after the
          // warning text.
          message.append(file.getName()).append("\n");
        }
      }

      if (message.length() != 0) {
        // プレイリストに登録されている項目があったら警告
        Resources resource = owner.activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
        builder.setTitle(resource.getString(R.string.delete_confirm_title));
        builder.setMessage(resource.getString(R.string.delete_warnning_playlist) + message.toString());
        builder.setPositiveButton(
          resource.getString(R.string.text_yes), new ConfirmClickListener(owner));
        builder.setNegativeButton(
          resource.getString(R.string.text_no), new DismissClickListener(owner));
        builder.setCancelable(true);
        builder.setOnCancelListener(new DismissCancelListener(owner));
        builder.create().show();

        return;
      }
    }

    owner.showStarredWarning();
  }

  public DeleteConfirmListener(DocumentPickerFragment f) {
    owner = f;
  }
  public final DocumentPickerFragment owner;
}
