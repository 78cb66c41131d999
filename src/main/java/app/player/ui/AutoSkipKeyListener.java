/*
 * Maps hardware key releases in the auto-skip dialog to its entry actions: digit keys append a
 * digit, Enter confirms and closes, Clear zeroes the number, Delete or Back drops the last digit,
 * and Escape cancels and closes.
 */
package app.player.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

public class AutoSkipKeyListener implements View.OnKeyListener {
	public final AutoSkipDialogFragment dialog;

	public AutoSkipKeyListener(AutoSkipDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Down events return false, so each key acts once, on release.
		if(event.getAction() != KeyEvent.ACTION_UP) return false;
		if((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			|| (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)) {
			// The digit is the offset from the matching row's zero key, e.g. NUMPAD_7 minus
			// NUMPAD_0 gives 7.
			AutoSkipDialogFragment.addDigit(dialog, keyCode - (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 ? KeyEvent.KEYCODE_NUMPAD_0 : KeyEvent.KEYCODE_0));
			return true;
		}
		switch(keyCode) {
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
			case KeyEvent.KEYCODE_ENTER:
				dialog.sendResult(Activity.RESULT_OK);
				dialog.dismiss();
				return true;
			case KeyEvent.KEYCODE_CLEAR:
				dialog.reset = false;
				dialog.number = 0;
				dialog.updateNumberText();
				return true;
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_BACK:
				dialog.reset = false;
				dialog.number /= 10;
				dialog.updateNumberText();
				return true;
			case KeyEvent.KEYCODE_ESCAPE:
				dialog.sendResult(Activity.RESULT_CANCELED);
				dialog.dismiss();
				return true;
			default:
				return false;
		}
	}
}
