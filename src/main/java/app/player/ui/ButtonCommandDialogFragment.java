/*
 * Shows a dialog for choosing which command a previous or next button runs. It offers four
 * commands for the button's own direction, or for the opposite one when the reverse box is ticked,
 * and the last entry takes a skip time. onCreateDialog parses the incoming command string into the
 * fields listKind, selectedIndex, unit and number, and stores the skip time in the arguments
 * before calling super.restoreArguments(). The radio listener and the reverse box change those
 * fields, and populateCommandList redraws the list from them. sendResult turns the choice back
 * into a command string and delivers it.
 */
package app.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.gr.java_conf.dbit.cndplayer.R;

public class ButtonCommandDialogFragment extends SkipTimeDialog {
	public int direction;
	/**
	 * prevCommands and nextCommands pair by index with prevLabelIds and nextLabelIds, and both
	 * lists hold four entries. The last entry of each is the one that takes a time suffix.
	 */
	public String[] commands, prevCommands = {"prev_cue", "prev_track", "prev_top", "prev_m", };
	public String[] nextCommands = {"next_cue", "next_next", "next_ffw", "next_p", };
	public int[] prevLabelIds = {R.string.setting_btn_act_prev_cue, R.string.setting_btn_act_prevtrack, R.string.setting_btn_act_top, R.string.setting_btn_act_rewind, };
	public int[] nextLabelIds = {R.string.setting_btn_act_next_cue, R.string.setting_btn_act_next, R.string.setting_btn_act_ffw, R.string.setting_btn_act_forward, };
	public int selectedIndex, listKind;
	public int unit; // 1: minutes, 2: seconds
	public int number; // skip amount
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String command;
		Bundle args = getArguments();
		direction = args.getInt("dir");
		commands = (direction == 0 ? prevCommands : nextCommands);
		command = args.getString("command", null);
		if(command == null) {
			command = "";
		}
		if(command.indexOf("prev_sec_") == 0) {
			// map legacy seconds command
			command = "prev_m1m";
		}
		if(command.indexOf("next_sec_") == 0) {
			// map legacy seconds command
			command = "next_p1m";
		}
		listKind = -1;
		selectedIndex = -1;
		// Each stored command is matched by prefix against both lists, and the first match wins.
		// For example "next_p90s" starts with "next_p", so listKind becomes 1 and selectedIndex 3.
		for(int i = 0; i < prevCommands.length; i++) {
			if(command.indexOf(prevCommands[i]) == 0) {
				listKind = 0;
				selectedIndex = i;
				break;
			}
		}
		if(listKind < 0) {
			for(int i = 0; i < nextCommands.length; i++) {
				if(command.indexOf(nextCommands[i]) == 0) {
					listKind = 1;
					selectedIndex = i;
					break;
				}
			}
		}
		// An empty or unknown command falls back to the first entry of the button's own list,
		// while selectedIndex stays -1, so no radio button starts checked.
		if(listKind < 0) {
			listKind = direction;
			command = commands[0];
		}
		unit = 1;
		number = 0;
		// A bare prefix such as "prev_m" makes substring(6, 5) throw, so the catch sets number to
		// 60.
		if(command.indexOf("prev_m") == 0 || command.indexOf("next_p") == 0) {
			// parse option
			try {
				String numString, unitString;
				int seconds;
				// Strips the six-character prefix and the one-letter unit. "prev_m90s" gives "90"
				// and "s", so unit is 2 and number is 90. "prev_m2m" gives number 120 with unit 1,
				// so number is always stored in seconds.
				numString = command.substring(6, command.length() - 1);
				unitString = command.substring(command.length() - 1);
				seconds = Integer.valueOf(numString);
				if(unitString.equals("m")) {
					// minutes
					seconds *= 60;
				} else {
					// seconds
					unit = 2;
				}
				number = seconds;
			} catch(Exception e) {
				number = 60;
			}
		}
		commands = (listKind == 0 ? prevCommands : nextCommands);
		args.putBoolean("enable", true);
		// num is the skip in seconds and type is 1 for minutes or 2 for seconds.
		args.putInt("num", number);
		args.putInt("type", unit);
		super.restoreArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		dialogView = View.inflate(getActivity(), R.layout.dialog_button, null);
		// リスト項目選択
		RadioGroup commandGroup = dialogView.findViewById(R.id.radioGroup_command_list);
		commandGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton btn = group.findViewById(checkedId);
				// Skips callbacks that carry no checked button, as when clearCheck() in
				// populateCommandList fires.
				if(btn == null || !btn.isChecked()) {
					return;
				}
				// Radio ids equal list indexes because populateCommandList sets each id to its
				// position.
				selectedIndex = checkedId;
				// The buttons in buttonIds are enabled only while the last, time-taking entry is
				// selected.
				boolean isLast = (checkedId == commands.length - 1);
				for(int id : buttonIds) {
					dialogView.findViewById(id).setEnabled(isLast);
				}
			}
		});
		CheckBox checkReverse = dialogView.findViewById(R.id.checkBox_reverse);
		// The box starts ticked when the stored command came from the opposite direction's list.
		checkReverse.setChecked(listKind != direction);
		checkReverse.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean atLast;
				if(((CheckBox)v).isChecked()) {
					listKind = 1 - direction;
				} else {
					listKind = direction;
				}
				// atLast is read before the lists are swapped, so a selected time entry stays the
				// time entry. For example, index 3 "prev_m" becomes "next_p".
				atLast = (selectedIndex == commands.length - 1);
				commands = (listKind == 0 ? prevCommands : nextCommands);
				if(selectedIndex >= commands.length) {
					selectedIndex = commands.length - 1;
				}
				if(atLast) {
					selectedIndex = commands.length - 1;
				}
				populateCommandList();
			}
		});
		populateCommandList();
		setupButtons();
		// 実際には関係ないが有効チェックを非表示に
		CheckBox checkEnable = dialogView.findViewById(R.id.checkBox_enable);
		checkEnable.setVisibility(View.INVISIBLE);
		builder.setView(dialogView);
		builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendResult(Activity.RESULT_CANCELED);
			}
		}).setPositiveButton(getString(R.string.dialog_regist), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				CheckBox enableBox = dialogView.findViewById(R.id.checkBox_enable);
				enabled = enableBox.isChecked();
				sendResult(Activity.RESULT_OK);
			}
		});
		return builder.create();
	}
	@Override
	public void sendResult(int result) {
		Intent resIntent = new Intent();
		// With no entry chosen, the first command of the list shown is taken.
		String command = commands[Math.max(selectedIndex, 0)];
		if(command.indexOf("prev_m") == 0 || command.indexOf("next_p") == 0) {
			// Produces the format onCreateDialog parses, e.g. value 90 with timeType 2 gives "next_p90s".
			command += value + (timeType == 1 ? "m" : "s");
		}
		resIntent.putExtra("command", command);
		// With no getTargetFragment(), a one-shot pending result with getTargetRequestCode() is sent
		// through getActivity().
		if(getTargetFragment() != null) {
			// send via fragment
			getTargetFragment().onActivityResult(getTargetRequestCode(), result, resIntent);
		} else {
			PendingIntent pendingResult = getActivity().createPendingResult(getTargetRequestCode(), resIntent, PendingIntent.FLAG_ONE_SHOT);
			try {
				pendingResult.send(result);
			} catch(PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void restoreArguments() {
		super.restoreArguments();
	}
	/**
	 * Rebuilds the radio buttons from the label list chosen by listKind and checks the one at
	 * selectedIndex. The old check is cleared before the views are removed.
	 */
	public final void populateCommandList() {
		RadioGroup commandGroup = dialogView.findViewById(R.id.radioGroup_command_list);
		commandGroup.clearCheck();
		commandGroup.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		RadioButton btn;
		int[] labels = (listKind == 0 ? prevLabelIds : nextLabelIds);
		for(int i = 0; i < labels.length; i ++) {
			btn = (RadioButton)inflater.inflate(R.layout.radio_button, null);
			commandGroup.addView(btn, i);
			btn.setId(i);
			btn.setText(getResources().getString(labels[i]));
			btn.setChecked(selectedIndex == i);
		}
	}
}
