/*
 * Key listener that lets a hardware keyboard drive SleepCustomDialog. Digits go to appendDigit,
 * Delete or Back drops the last digit, and Clear zeroes the value. Enter and Escape send RESULT_OK
 * or RESULT_CANCELED and then dismiss the dialog.
 */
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
    // Only key-up events count. KEYCODE_0 to 9 and KEYCODE_NUMPAD_0 to 9 run in digit order, so
    // subtracting the first code gives the digit.
    if (event.getAction() != KeyEvent.ACTION_UP) {
      return false;
      }
    if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
      dialog.appendDigit(keyCode - KeyEvent.KEYCODE_0);
      return true;
      }
    if (KeyEvent.KEYCODE_NUMPAD_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
      dialog.appendDigit(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
      return true;
      }
    if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
      dialog.newInput = false;
      // Integer division removes the last digit, and clearing newInput keeps later digits
      // appended.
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
      // The result is sent before dismiss(), while the dialog still has its activity and target
      // fragment.
      dialog.sendResult(Activity.RESULT_OK);
      dialog.dismiss();
      return true;
      }
    if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
      dialog.sendResult(Activity.RESULT_CANCELED);
      dialog.dismiss();
      return true;
      }
    // Unhandled keys return false so they pass on to the dialog.
    return false;
    }
  }
