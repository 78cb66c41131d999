/*
 * Handles the on/off switch for the VT effect on the equalizer screen. Each change is saved to
 * settings and then sent to the player service as an "effect_vt_enable" command that carries the
 * new state.
 */
package app.player.ui;

import android.content.Intent;
import android.widget.CompoundButton;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class VtEffectToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final EqualizerFragment owner;

	public VtEffectToggleListener(EqualizerFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean newValue) {
		// Saved before the service is told, so the setting is already written when the command is
		// sent.
		AppSettings.instance.putBoolean("EFFECT_VT_ENABLE", newValue, newValue);
		AppSettings.instance.save();
		final Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
		intent.putExtra("command", "effect_vt_enable");
		intent.putExtra("enable", newValue);
		RadioPlayerService.startServiceCompat(owner.activity, intent);
	}
}
