/*
 * Dialog for editing silence-search settings. It shows two NumberStepper controls seeded with a
 * threshold and a duration from the fragment arguments, and on either button it packs their
 * current values into an Intent. The result goes to the target fragment through onActivityResult
 * or, when there is none, to the activity as a one-shot pending result.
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

import jp.gr.java_conf.dbit.cndplayer.R;

public class SilentSearchDialog extends androidx.fragment.app.DialogFragment {
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    dialogView = View.inflate(getActivity(), R.layout.dialog_silent_search, null);

    // The arguments must hold "threshold" and "duration"; a missing key reads as 0.0f, and null
    // arguments fail on the first getFloat call.
    final Bundle arg = getArguments();
    float threshold = arg.getFloat("threshold");
    float duration = arg.getFloat("duration");

    // Each stepper binds an edit text and four buttons inside dialogView, so the view is inflated
    // first, and the saved value is passed last.
    thresholdPicker = new NumberStepper(dialogView,
        R.id.editText_silent_threshold,
        R.id.button_threshold_m10,
        R.id.button_threshold_m01,
        R.id.button_threshold_p01,
        R.id.button_threshold_p10,
        0.0f, 50.0f, 0.1f, threshold);

    lengthPicker = new NumberStepper(dialogView,
        R.id.editText_silent_length,
        R.id.button_length_m10,
        R.id.button_length_m01,
        R.id.button_length_p01,
        R.id.button_length_p10,
      0.1f, 5.0f, 0.1f, duration);

    builder.setView(dialogView);

    // アラートダイアログのボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
    builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // Cancel still sends the current stepper values, only with RESULT_CANCELED, so the
        // receiver has to check the code.
        sendResult(Activity.RESULT_CANCELED);
      }
    }).setPositiveButton(getString(R.string.dialog_regist), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        sendResult(Activity.RESULT_OK);
      }
    });

    return builder.create();
  }

  /**
   * Sends the result of the dialog.
   *
   * @param resultCode The result code to return to the parent window.
   */
  public void sendResult(int resultCode) {
    // Reads the steppers' value fields, so this works only after onCreateDialog has created them.
    Intent in = new Intent();
    in.putExtra("threshold", thresholdPicker.value);
    in.putExtra("duration", lengthPicker.value);

    // Without getTargetFragment() the result goes to the activity as a one-shot pending result
    // carrying getTargetRequestCode().
    if (getTargetFragment() != null) {
      getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, in);
    } else {
      // ターゲットのFragmentが無い場合はActivityへ結果を返す
      PendingIntent pi = getActivity().createPendingResult(
          getTargetRequestCode(), in,
          PendingIntent.FLAG_ONE_SHOT);

      try {
        pi.send(resultCode);
      } catch (PendingIntent.CanceledException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Created in onCreateDialog and read back in sendResult.
   */
  public NumberStepper thresholdPicker;
  public NumberStepper lengthPicker;

  public View dialogView;
}
