/*
 * Numeric-keypad dialog for an auto-skip time whose type picks the form: 0 is a packed
 * hours-minutes-seconds number, 1 a count of minutes, 2 a count of seconds. Arguments preload the
 * type, a time in seconds and two flags. Buttons, the radio group and hardware keys edit the
 * shared fields number, type and reset through separate listener classes, and each edit redraws
 * through updateNumberText. Confirming or cancelling converts number back to seconds and sends it
 * with the flags.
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
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.gr.java_conf.dbit.cndplayer.R;

public class AutoSkipDialogFragment extends androidx.fragment.app.DialogFragment {
	public View dialogView;
	/**
	 * number holds the digits as typed; with type 0 they read as HHHMMSS, so 1234 means 0 h 12 min
	 * 34 s.
	 */
	public int number = 0, type = 0;
	/**
	 * reset makes the next digit replace number instead of appending to it; onCreateDialog sets it
	 * so typing overwrites the preloaded value.
	 */
	public boolean enable = true, reset = false, soundEffect = false;

	/**
	 * Shifts number one decimal place left and drops the oldest digit, keeping seven digits for
	 * types 0 and 2 and five for type 1; e.g. 1234567 then 8 gives 12345670 % 10000000 + 8 =
	 * 2345678.
	 */
	public static void addDigit(AutoSkipDialogFragment dialog, int digit) {
		int shifted;
		if(dialog.reset) {
			shifted = 0;
			dialog.reset = false;
		} else {
			shifted = dialog.number * 10;
		}
		switch(dialog.type) {
			case 0:
				shifted %= 10000000;
				break;
			case 1:
				shifted %= 100000;
				break;
			case 2:
				shifted %= 10000000;
				break;
		}
		dialog.number = shifted + digit;
		dialog.updateNumberText();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		reset = true;
		type = 0;
		Bundle args = getArguments();
		if(args != null) {
			type = args.getInt("type");
			// type must be read first, since setFromSeconds converts according to it.
			setFromSeconds(args.getInt("num"));
			enable = args.getBoolean("enable");
			soundEffect = args.getBoolean("sound_effect");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		dialogView = View.inflate(getActivity(), R.layout.dialog_auto_skip, null);
		updateNumberText();

		dialogView.findViewById(R.id.button_num_reset).setOnClickListener(new AutoSkipClearClickListener(this));
		dialogView.findViewById(R.id.button_00).setOnClickListener(new AutoSkipDoubleZeroClickListener(this));
		dialogView.findViewById(R.id.button_0).setOnClickListener(new AutoSkipDigitZeroClickListener(this));
		dialogView.findViewById(R.id.button_1).setOnClickListener(new AutoSkipDigitOneClickListener(this));
		dialogView.findViewById(R.id.button_2).setOnClickListener(new AutoSkipDigitTwoClickListener(this));
		dialogView.findViewById(R.id.button_3).setOnClickListener(new AutoSkipDigitThreeClickListener(this));
		dialogView.findViewById(R.id.button_4).setOnClickListener(new AutoSkipDigitFourClickListener(this));
		dialogView.findViewById(R.id.button_5).setOnClickListener(new AutoSkipDigitFiveClickListener(this));
		dialogView.findViewById(R.id.button_6).setOnClickListener(new AutoSkipDigitSixClickListener(this));
		dialogView.findViewById(R.id.button_7).setOnClickListener(new AutoSkipDigitSevenClickListener(this));
		dialogView.findViewById(R.id.button_8).setOnClickListener(new AutoSkipDigitEightClickListener(this));
		dialogView.findViewById(R.id.button_9).setOnClickListener(new AutoSkipDigitNineClickListener(this));
		dialogView.findViewById(R.id.button_del).setOnClickListener(new AutoSkipDeleteClickListener(this));
		int[] radioIds = { R.id.radioButton1, R.id.radioButton2, R.id.radioButton3 };
		RadioGroup radioGroup = dialogView.findViewById(R.id.radiogroup);
		// type indexes radioIds, so it must be 0 to 2.
		radioGroup.check(radioIds[type]);
		radioGroup.setOnCheckedChangeListener(new AutoSkipTypeCheckedListener(this, radioIds));

		((CheckBox)dialogView.findViewById(R.id.checkBox_enable)).setChecked(enable);
		((CheckBox)dialogView.findViewById(R.id.checkBox_sound_effect)).setChecked(soundEffect);

		// Lets the view take focus in touch mode so AutoSkipKeyListener receives hardware keys.
		dialogView.setFocusableInTouchMode(true);
		dialogView.setOnKeyListener(new AutoSkipKeyListener(this));
		builder.setView(dialogView);
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendResult(Activity.RESULT_CANCELED);
			}
		}).setPositiveButton(getString(R.string.dialog_regist), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the confirm path reads the checkboxes back; cancel sends enable and
				// soundEffect as they were held.
				enable = ((CheckBox)dialogView.findViewById(R.id.checkBox_enable)).isChecked();
				soundEffect = ((CheckBox)dialogView.findViewById(R.id.checkBox_sound_effect)).isChecked();
				sendResult(Activity.RESULT_OK);
			}
		});
		return builder.create();
	}

	/**
	 * Send result.
	 *
	 * @param resultCode Activity#RESULT_OK or Activity#RESULT_CANCELED
	 */
	public void sendResult(int resultCode) {
		Intent data = new Intent();
		data.putExtra("num", getTotalSeconds());
		data.putExtra("type", type);
		data.putExtra("enable", enable);
		data.putExtra("sound_effect", soundEffect);
		// With a target fragment its onActivityResult is called directly; otherwise a one-shot
		// pending result on the activity carries the data, and a cancelled PendingIntent is only
		// logged.
		if(getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
		} else {
			PendingIntent pendingResult = getActivity().createPendingResult(getTargetRequestCode(), data, PendingIntent.FLAG_ONE_SHOT);
			try {
				pendingResult.send(resultCode);
			} catch(PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	public final void updateNumberText() {
		StringBuilder sb = new StringBuilder();
		// Type 0 prints seven digits as HHH:MM:SS by dividing by 1000000 down to 1, e.g. 1234
		// shows 000:12:34; a negative number gets a leading minus. Other types print the plain
		// number.
		if(type == 0) {
			int n = number;
			int div = 1000000;
			if(number < 0) {
				n *= -1;
				sb = new StringBuilder("-");
			}

			for(int i = 0; i < 3; i++) {
				sb.append(n / div);
				n %= div;
				div /= 10;
			}
			sb.append(":");
			for(int i = 0; i < 2; i++) {
				sb.append(n / div);
				n %= div;
				div /= 10;
			}
			sb.append(":");
			for(int i = 0; i < 2; i++) {
				sb.append(n / div);
				n %= div;
				div /= 10;
			}
		} else {
			sb = new StringBuilder().append(number);
		}
		TextView tv = dialogView.findViewById(R.id.textView_num);
		tv.setText(sb.toString());
	}

	public final int getTotalSeconds() {
		int seconds = 0;
		if(type == 0) {
			int h = number / 10000;
			int m = number % 10000 / 100;
			int s = number % 100;
			// Hours are clamped to 999, and minutes and seconds to 59, so number 99 counts as 59
			// seconds, and 1234 gives 12 * 60 + 34 = 754.
			seconds = ((h > 999 ? 999 : h) * 60 * 60) + ((m > 59 ? 59 : m) * 60) + (s > 59 ? 59 : s);
		}else if(type == 1) {
			seconds = number * 60;
		}else if(type == 2) {
			seconds = number;
		}
		return seconds;
	}

	public final void setFromSeconds(int seconds) {
		if(type == 0) {
			int h = seconds / 3600;
			int rest = seconds % 3600;
			// E.g. 3725 s gives h = 1, rest 125, number 10205, shown as 001:02:05. Type 1
			// truncates to whole minutes, so 90 s becomes 1.
			number = h * 10000 + (rest / 60) * 100 + (rest % 60);
		}else if(type == 1) {
			number = seconds / 60;
		}else if(type == 2) {
			number = seconds;
		}
	}
}
