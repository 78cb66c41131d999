/*
 * Settings screen for six speed preset buttons, eight skip buttons and six command buttons. Each
 * click stores the button's index in a pending field and opens a dialog fragment. onActivityResult
 * then applies the returned extras by request code: 2001 for skip, 2002 for command and 2003 for
 * speed. Skip and command choices are written to AppSettings at once. Speed presets stay in
 * speedValues and speedEnabled until finishWithSave, which both the back key and the toolbar home
 * reach; it saves and returns NEED_RESTART to the caller.
 */
package jp.gr.java_conf.dbit.cndplayer;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import app.player.ui.AppSettings;
import app.player.ui.MediaTypes;
import app.player.ui.ButtonCommandDialogFragment;
import app.player.ui.SkipTimeDialog;
import app.player.ui.SpeedDialogFragment;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivitySettingButton extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Set only after a skip change, and returned to the caller as the NEED_RESTART extra.
	 */
	public boolean needRestart = false;
	/**
	 * The speed key, label, enable-key and default arrays share one index, 0 to 5, with
	 * speedButtonIds, speedValues and speedEnabled.
	 */
	public static final String[] speedPresetKeys = {
			"speed_preset_1", "speed_preset_2", "speed_preset_3",
			"speed_preset_4", "speed_preset_5", "speed_preset_6"};
	public static final int[] speedPresetLabels = {
			R.string.speed_preset_1, R.string.speed_preset_2, R.string.speed_preset_3,
			R.string.speed_preset_4, R.string.speed_preset_5, R.string.speed_preset_6};
	public static final String[] speedEnableKeys = {
			"speed_enable_1", "speed_enable_2", "speed_enable_3",
			"speed_enable_4", "speed_enable_5", "speed_enable_6"};
	public static final boolean[] speedEnableDefaults = {
			true, true, true, true, false, false};
	public AppSettings settings;
	/**
	 * Fallback command for each entry of buttonKeys when none is saved.
	 */
	public static final Map<String, String> defaultCommands = new LinkedHashMap<String, String>(){{
		put("ctrl_rewind", "prev_top");
		put("ctrl_forward", "next_next");
		put("button_prev", "prev_m1m");
		put("button_next", "next_p5m");
		put("button_rewind", "prev_top");
		put("button_forward", "next_next");
	}};
	/**
	 * buttonKeys, buttonDirections and this array share one index, 0 to 5.
	 */
	public int[] commandButtonIds = new int[]{
			R.id.button_ctrl_prev, R.id.button_ctrl_next,
			R.id.button_remote_prev, R.id.button_remote_next, R.id.button_remote_rewind, R.id.button_remote_forward
	};

	public String[] speedValues;
	public boolean[] speedEnabled;

	public final String[] buttonKeys = {
			"ctrl_rewind", "ctrl_forward",
			"button_prev", "button_next", "button_rewind", "button_forward" };

	/**
	 * Passed to the command dialog as "dir": 0 for the previous and rewind buttons, 1 for next and
	 * forward.
	 */
	public final int[] buttonDirections = {0, 1, 0, 1, 0, 1 };
	/**
	 * Each pending index is set just before its dialog opens and is read when that dialog's result
	 * arrives.
	 */
	public int pendingButtonIndex = 0;
	public int pendingSpeedIndex = 0;

	public int[] speedButtonIds = new int[]{
			R.id.button_speed_preset_1, R.id.button_speed_preset_2, R.id.button_speed_preset_3,
			R.id.button_speed_preset_4, R.id.button_speed_preset_5, R.id.button_speed_preset_6
	};

	public int pendingSkipIndex = 0;

	// Timed commands look like "prev_m1m" or "next_p5m": a 6-character prefix, the amount, then the unit
	public String getCommandLabel(String command) {
		Resources r = getResources();
		String s;

		if (command.equals("prev_cue")) {
			s = r.getString(R.string.setting_btn_act_prev_cue);
		} else if (command.equals("next_cue")) {
			s = r.getString(R.string.setting_btn_act_next_cue);
		} else if (command.equals("prev_top")) {
			s = r.getString(R.string.setting_btn_act_top);
		} else if (command.equals("next_next")) {
			s = r.getString(R.string.setting_btn_act_next);
		} else if (command.equals("next_ffw")) {
			s = r.getString(R.string.setting_btn_act_ffw);
		} else if (command.equals("prev_track")) {
			s = r.getString(R.string.setting_btn_act_prevtrack);
		} else {
			// Anything not starting with prev_m gets the forward text. For "next_p5m" the label is
			// the forward text, then "5", then the minute text. "prev_m30s" gives the rewind text,
			// "30" and the second text, since any unit other than m counts as seconds.
			if (command.indexOf("prev_m") == 0) {
				s = r.getString(R.string.setting_btn_act_rewind);
			} else {
				s = r.getString(R.string.setting_btn_act_forward);
			}
			try {
				String num = command.substring(6, command.length()-1);
				String type = command.substring(command.length()-1);
				s += num;
				if (type.equals("m")) {
					s += r.getString(R.string.setting_btn_act_min);
				} else {
					s += r.getString(R.string.setting_btn_act_sec);
				}
			} catch (Exception e) {
				// A command shorter than seven characters makes substring throw, so it gets this
				// fixed suffix instead; an empty command shows the forward text with it.
				s += "1分";
			}
		}
		return s;
	}

	public final void finishWithSave() {
		// Speed edits live only in the arrays until this point; they are copied into settings
		// before save so the save includes them.
		for (int i = 0; i < speedButtonIds.length; i++) {
			settings.putString(speedPresetKeys[i], speedValues[i]);
			settings.putBoolean(speedEnableKeys[i], speedEnabled[i], speedEnabled[i]);
		}
		settings.save();
		Intent intent = new Intent();
		intent.putExtra("NEED_RESTART", needRestart);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == 2001) {
			// Missing extras default to 0 for num, 2 for type and true for enable.
			int num = data.getIntExtra("num", 0);
			int type = data.getIntExtra("type", 2);
			boolean enable = data.getBooleanExtra("enable", true);
			AppSettings settings = AppSettings.instance;
			// pendingSkipIndex was set in onClick just before the skip dialog opened.
			String k = MediaTypes.skipPrefKeys[pendingSkipIndex];
			// These are the same key suffixes that onClick reads back when the dialog opens again.
			settings.putInt(k + "_TYPE", type);
			settings.putInt(k + "_NUM", num);
			settings.putBoolean(k + "_ENABLE", enable, enable);

			if (AppSettings.instance != null) {
				for (int i = 0; i < 8; i++) {
					FragmentController.setupSkipButton(this, i);
				}
			}

			needRestart = true;
		}
		if (requestCode == 2003) {
			String num = data.getStringExtra("num");
			// A missing value becomes "1.00", and a missing enable flag falls back to that
			// preset's default; nothing is saved until finishWithSave.
			if (num == null) { num = "1.00"; }
			speedValues[pendingSpeedIndex] = num;
			speedEnabled[pendingSpeedIndex] = data.getBooleanExtra("enable", speedEnableDefaults[pendingSpeedIndex]);
			refreshSpeedButton(pendingSpeedIndex);
		}
		if (requestCode == 2002) {
			String command = data.getStringExtra("command");
			// A missing command is stored as the empty string, which getCommandLabel shows as the
			// forward text with its fallback suffix.
			if (command == null) { command = ""; }
			settings.putString(buttonKeys[pendingButtonIndex], command);
			Button btn = findViewById(commandButtonIds[pendingButtonIndex]);
			btn.setText(getCommandLabel(command));
		}
	}

	/**
	 * Enabled presets show their value on the button_skip background; disabled ones show the
	 * disable text on button_skip_hide.
	 */
	public final void refreshSpeedButton(int i) {
		Button b = findViewById(speedButtonIds[i]);
		int iconRes;
		if (speedEnabled[i]) {
			b.setText(speedValues[i]);
			iconRes = R.drawable.button_skip;
		} else {
			b.setText(getResources().getText(R.string.skip_button_disable));
			iconRes = R.drawable.button_skip_hide;
		}
		b.setBackgroundResource(iconRes);
	}

	@Override
    public void onClick(View v) {
		int id = v.getId();
		// Only the eight skip buttons are handled here, because speed and command buttons have
		// their own listeners. The dialog is seeded with the saved type, number and enable flag,
		// or with the MediaTypes defaults.
		for (int i = 0; i < 8; i++) {
			int button_id = MediaTypes.skipButtonIds[i];
			if (button_id == id) {
				pendingSkipIndex = i;
				AppSettings settings = AppSettings.instance;
				String prefix = MediaTypes.skipPrefKeys[i];
				int unitType = settings.getInt(prefix + "_TYPE", MediaTypes.skipUnits[i]);
				int seconds = settings.getInt(prefix + "_NUM", MediaTypes.skipSeconds[i]);
				boolean enable = settings.getBoolean(prefix + "_ENABLE", MediaTypes.skipDefaultEnabled[i]);

				SkipTimeDialog dialog = new SkipTimeDialog();
				dialog.setTargetFragment(null, 2001);

                Bundle args = new Bundle();
                args.putInt("num", seconds);
                args.putInt("type", unitType);
                args.putBoolean("enable", enable);
                dialog.setArguments(args);

                dialog.show(getSupportFragmentManager(), "edit skip");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_button);

		setTitle(getResources().getText(R.string.action_settings));

		Toolbar tb = findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		androidx.appcompat.app.ActionBar ab = getSupportActionBar();
		// Without an action bar the method returns here, so no button gets its listener and
		// settings stays null.
		if (ab == null) { return; }
		ab.setDisplayHomeAsUpEnabled(true);

		settings = AppSettings.instance;
		speedValues = new String[speedButtonIds.length];
		speedEnabled = new boolean[speedButtonIds.length];
		for (int i = 0; i < speedButtonIds.length; i++) {
			// The preset's label text doubles as its default value. The index tag is read back by
			// the click listener to set pendingSpeedIndex.
			String def_value = getResources().getText(speedPresetLabels[i]).toString();
			speedValues[i] = settings.getString(speedPresetKeys[i], def_value);
			speedEnabled[i] = settings.getBoolean(speedEnableKeys[i], speedEnableDefaults[i]);
			Button b = findViewById(speedButtonIds[i]);
			b.setTag(i);
			refreshSpeedButton(i);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingSpeedIndex = (int) v.getTag();
					SpeedDialogFragment dialog = new SpeedDialogFragment();
					dialog.setTargetFragment(null, 2003);

					Bundle args = new Bundle();
					args.putString("num", speedValues[pendingSpeedIndex]);
					args.putBoolean("enable", speedEnabled[pendingSpeedIndex]);
					dialog.setArguments(args);

					dialog.show(getSupportFragmentManager(), "edit speed");
				}
			});
		}
		for (int i = 0; i < 8; i++) {
			// setupSkipButton returns the button, and its clicks are routed to this activity's
			// onClick.
			FragmentController.setupSkipButton(this, i).setOnClickListener(this);
		}
		if (AppSettings.instance != null) {
			for (int i = 0; i < 8; i++) {
				FragmentController.setupSkipButton(this, i);
			}
		}
		for (int i = 0; i < commandButtonIds.length; i++) {
			// Falls back to the default command when none is saved.
			String command = settings.getString(buttonKeys[i], defaultCommands.get(buttonKeys[i]));
			Button b = findViewById(commandButtonIds[i]);
			b.setTag(i);
			b.setText(getCommandLabel(command));
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (int)v.getTag();
					pendingButtonIndex = index;
					ButtonCommandDialogFragment dialog = new ButtonCommandDialogFragment();
					dialog.setTargetFragment(null, 2002);

					// The command is read again at click time, so a command chosen earlier in this
					// session, already written by the 2002 result, is shown in the dialog.
					String command = settings.getString(buttonKeys[index], defaultCommands.get(buttonKeys[index]));

					Bundle args = new Bundle();
					args.putInt("dir", buttonDirections[index]);
					args.putString("command", command);
					dialog.setArguments(args);

					dialog.show(getSupportFragmentManager(), "edit button");
				}
			});
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is taken on key down and consumed, so leaving by the back key always goes through
		// finishWithSave and the speed edits are saved.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			finishWithSave();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The toolbar's up arrow saves the same way as the back key.
		if (id == android.R.id.home) {
			finishWithSave();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		settings = null;
	}
}
