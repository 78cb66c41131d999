/*
 * Stores the EffectBb switch state under EFFECT_BB_ENABLE in AppSettings and saves it. It then
 * sends an effect_bb_enable command carrying the new state to RadioPlayerService through
 * startServiceCompat, using the owning EqualizerFragment's activity as context.
 */
package app.player.ui;

import android.content.Intent;
import android.widget.CompoundButton;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class EffectBbEnableListener implements CompoundButton.OnCheckedChangeListener {
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AppSettings.instance.putBoolean("EFFECT_BB_ENABLE", isChecked, isChecked);
		AppSettings.instance.save();

		// サービスにEffectBb Enable変更を通知
		Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
		intent.putExtra("command", "effect_bb_enable");
		intent.putExtra("enable", isChecked);
		RadioPlayerService.startServiceCompat(owner.activity, intent);
	}

	public EffectBbEnableListener(EqualizerFragment owner) {
		this.owner = owner;
	}

	public final EqualizerFragment owner;
}
