/*
 * Shows a dialog with a folder label and an editable file name, both filled from the fragment's
 * arguments. Either button sends a result through finishWithResult: RESULT_OK for the register
 * button and RESULT_CANCELED for cancel. The result goes to the target fragment if there is one,
 * otherwise to the hosting activity.
 */
package app.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.gr.java_conf.dbit.cndplayer.R;

public class FilenameDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Kept after onCreateDialog so that finishWithResult can read the edited file name from it
     * later.
     */
    public View dialogView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        dialogView = View.inflate(getActivity(), R.layout.dialog_filename, null);
        final TextView textView = dialogView.findViewById(R.id.textView_folder);
        // The text fields start from the "folder" and "filename" entries of getArguments().
        textView.setText(getArguments().getString("folder"));
        EditText editText = dialogView.findViewById(R.id.editText_filename);
        editText.setText(getArguments().getString("filename"));
        builder.setView(dialogView);
        builder
            .setNegativeButton(
                getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FilenameDialog.this.finishWithResult(Activity.RESULT_CANCELED);
                    }
                }
            )
            .setPositiveButton(
                getString(R.string.dialog_regist),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FilenameDialog.this.finishWithResult(Activity.RESULT_OK);
                    }
                }
            );
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * All entries of getArguments() are copied into the result first, then "filename" is overwritten with the
     * edited text. dialogView must already have been inflated by onCreateDialog.
     */
    public void finishWithResult(int resultCode) {
        Intent out = new Intent();
        out.putExtras(getArguments());
        out.putExtra("filename", ((EditText)dialogView.findViewById(R.id.editText_filename)).getText().toString());
        // With a target fragment set, its onActivityResult is called directly, on the same thread.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, out);
        }
        else {
            // Without a target, a one-shot PendingIntent delivers the result and the target
            // request code to the activity's onActivityResult.
            PendingIntent pi = getActivity().createPendingResult(getTargetRequestCode(), out, PendingIntent.FLAG_ONE_SHOT);
            try {
                pi.send(resultCode);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

}
