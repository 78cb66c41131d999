package app.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Dialog for choosing which of four categories to import. The counts come in through
 * getArguments(), and the choices go back as four boolean extras.
 */
public class ImportDialogFragment extends androidx.fragment.app.DialogFragment {
    public View dialogView;

    /**
     * Copies every extra of getArguments() into the result and adds the four "*_checked" flags, so
     * the receiver gets both the original counts and the choices. The result goes to
     * getTargetFragment() when that is non-null, otherwise to getActivity() as a one-shot pending
     * result under getTargetRequestCode(). If both are null, nothing is delivered.
     */
    public static void sendResult(ImportDialogFragment f, int resultCode) {
        Intent result = new Intent();
        if (f.getArguments() != null)
            result.putExtras(f.getArguments());
        // dialogView is assigned only in onCreateDialog, so calling this before onCreateDialog
        // throws a NullPointerException.
        result.putExtra("bookmark_checked", ((CheckBox) f.dialogView.findViewById(R.id.checkBox_bookmark)).isChecked());
        result.putExtra("history_checked", ((CheckBox) f.dialogView.findViewById(R.id.checkBox_playbackhistory)).isChecked());
        result.putExtra("setting_checked", ((CheckBox) f.dialogView.findViewById(R.id.checkBox_setting)).isChecked());
        result.putExtra("playlist_checked", ((CheckBox) f.dialogView.findViewById(R.id.checkBox_playlist)).isChecked());

        if (f.getTargetFragment() != null) {
            f.getTargetFragment().onActivityResult(f.getTargetRequestCode(), resultCode, result);
        } else {
            Activity activity = f.getActivity();
            if (activity != null) {
                PendingIntent pendingIntent = activity.createPendingResult(f.getTargetRequestCode(), result, PendingIntent.FLAG_ONE_SHOT);
                try {
                    // On cancellation the exception is only printed and the result is lost.
                    pendingIntent.send(resultCode);
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = View.inflate(getActivity(), R.layout.dialog_import, null);

        // A value of -1, or a missing key, means the category is absent and its box is disabled. A
        // count of 0 still enables and pre-checks the box.
        int bookmark = -1;
        int history = -1;
        int setting = -1;
        int playlist = -1;
        if (getArguments() != null) {
            bookmark = getArguments().getInt("bookmark", -1);
            history = getArguments().getInt("history", -1);
            setting = getArguments().getInt("setting", -1);
            playlist = getArguments().getInt("playlist", -1);
        }

        CheckBox checkBox;
        checkBox = dialogView.findViewById(R.id.checkBox_bookmark);
        if (bookmark < 0) {
            checkBox.setEnabled(false);
        } else {
            // Appends the count to the label, e.g. a count of 12 gives "label(12)".
            checkBox.setText(checkBox.getText().toString() + "(" + bookmark + ")");
            checkBox.setChecked(true);
        }
        checkBox = dialogView.findViewById(R.id.checkBox_playbackhistory);
        if (history < 0) {
            checkBox.setEnabled(false);
        } else {
            checkBox.setText(checkBox.getText().toString() + "(" + history + ")");
            checkBox.setChecked(true);
        }
        // Setting and playlist show no count; only their presence matters.
        checkBox = dialogView.findViewById(R.id.checkBox_setting);
        if (setting < 0) {
            checkBox.setEnabled(false);
        } else {
            checkBox.setChecked(true);
        }
        checkBox = dialogView.findViewById(R.id.checkBox_playlist);
        if (playlist < 0) {
            checkBox.setEnabled(false);
        } else {
            checkBox.setChecked(true);
        }

        // Both buttons go through sendResult, so the checkbox states arrive even on cancel.
        builder.setView(dialogView)
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendResult(ImportDialogFragment.this, Activity.RESULT_CANCELED);
                    }
                })
                .setPositiveButton(getString(R.string.dialog_regist), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendResult(ImportDialogFragment.this, Activity.RESULT_OK);
                    }
                });

        return builder.create();
    }

}
