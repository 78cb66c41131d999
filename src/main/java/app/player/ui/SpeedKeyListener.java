/*
 * Maps hardware key releases on the speed dialog to the same edits as its keypad. Digits and
 * numpad digits append, delete and back remove a character, clear resets the entry to 0, and comma
 * and period keys add the decimal point. Enter confirms and escape cancels, and both dismiss the
 * dialog. Keys it handles are consumed; all other keys return false.
 */
package app.player.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

public class SpeedKeyListener
        implements View.OnKeyListener {

    public final SpeedDialogFragment dialog;

    @Override
    public boolean onKey(
            View v,
            int keyCode,
            KeyEvent event) {
        // Only ACTION_UP is handled, so each press acts once and key-down events pass through.
        if (event.getAction() != KeyEvent.ACTION_UP) return false;

        if (keyCode >= KeyEvent.KEYCODE_0
                && keyCode <= KeyEvent.KEYCODE_9) {
            // The key codes for 0–9 are consecutive, so subtracting KEYCODE_0 gives the digit's
            // value.
            SpeedDialogFragment.appendDigit(this.dialog, keyCode - KeyEvent.KEYCODE_0);
            return true;

        } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0
                && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            SpeedDialogFragment.appendDigit(this.dialog, keyCode - KeyEvent.KEYCODE_NUMPAD_0);
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK) {
            // Back deletes a character rather than closing the dialog; Escape is the key that
            // cancels.
            SpeedDialogFragment.deleteDigit(this.dialog);
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_CLEAR) {
            this.dialog.inputReset = false;
            this.dialog.numText = "0";
            this.dialog.updateDisplay();
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_COMMA || keyCode == KeyEvent.KEYCODE_NUMPAD_COMMA
                || keyCode == KeyEvent.KEYCODE_PERIOD || keyCode == KeyEvent.KEYCODE_NUMPAD_DOT) {
            SpeedDialogFragment.appendDecimal(this.dialog);
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            this.dialog.returnResult(Activity.RESULT_OK);
            this.dialog.dismiss();
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            this.dialog.returnResult(Activity.RESULT_CANCELED);
            this.dialog.dismiss();
            return true;
        }
        return false;
    }

    public SpeedKeyListener(SpeedDialogFragment dialog) {
        this.dialog = dialog;
    }
}
