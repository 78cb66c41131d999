package app.player.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

public class SleepKeyListener implements View.OnKeyListener {
  public final SleepCustomDialog owner;

  public SleepKeyListener(SleepCustomDialog owner) {
    this.owner = owner;
    }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Only key-up events count. Codes 7 to 16 are KEYCODE_0 to 9 and 144 to 153 are
    // KEYCODE_NUMPAD_0 to 9, so subtracting the first code gives the digit.
    if (event.getAction() != KeyEvent.ACTION_UP) {
      return false;
      }
    if (7 <= keyCode && keyCode <= 16) {
      owner.appendDigit(keyCode - 7);
      return true;
      }
    if (144 <= keyCode && keyCode <= 153) {
      owner.appendDigit(keyCode - 144);
      return true;
      }
    // Back deletes a digit, like Delete, and does not close the dialog.
    if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
      owner.newInput = false;
      owner.value /= 10;
      owner.updateDisplay();
      return true;
      }
    if (keyCode == KeyEvent.KEYCODE_CLEAR) {
      owner.newInput = false;
      owner.value = 0;
      owner.updateDisplay();
      return true;
      }
    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      owner.sendResult(Activity.RESULT_OK);
      owner.dismiss();
      return true;
      }
    if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
      owner.sendResult(Activity.RESULT_CANCELED);
      owner.dismiss();
      return true;
      }
    return false;
    }
  }
