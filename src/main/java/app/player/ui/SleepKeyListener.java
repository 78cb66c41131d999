package app.player.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

public class SleepKeyListener implements View.OnKeyListener {
  public final SleepCustomDialog dialog;

  public SleepKeyListener(SleepCustomDialog dialog) {
    this.dialog = dialog;
    }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Only key-up events count. Codes 7 to 16 are KEYCODE_0 to 9 and 144 to 153 are
    // KEYCODE_NUMPAD_0 to 9, so subtracting the first code gives the digit.
    if (event.getAction() != KeyEvent.ACTION_UP) {
      return false;
      }
    if (7 <= keyCode && keyCode <= 16) {
      dialog.appendDigit(keyCode - 7);
      return true;
      }
    if (144 <= keyCode && keyCode <= 153) {
      dialog.appendDigit(keyCode - 144);
      return true;
      }
    // Back deletes a digit, like Delete, and does not close the dialog.
    if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
      dialog.newInput = false;
      dialog.value /= 10;
      dialog.updateDisplay();
      return true;
      }
    if (keyCode == KeyEvent.KEYCODE_CLEAR) {
      dialog.newInput = false;
      dialog.value = 0;
      dialog.updateDisplay();
      return true;
      }
    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      dialog.sendResult(Activity.RESULT_OK);
      dialog.dismiss();
      return true;
      }
    if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
      dialog.sendResult(Activity.RESULT_CANCELED);
      dialog.dismiss();
      return true;
      }
    return false;
    }
  }
