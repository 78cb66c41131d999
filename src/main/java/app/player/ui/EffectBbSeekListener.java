/*
 * Saves the EffectBb level and notifies RadioPlayerService only when the user releases the seek
 * bar. Changes during a drag are ignored, so each release gives one save and one command.
 */
package app.player.ui;

import android.content.Intent;
import android.widget.SeekBar;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class EffectBbSeekListener implements SeekBar.OnSeekBarChangeListener {
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// EffectBb値を保存する
		final AppSettings settings = AppSettings.instance;
		settings.putInt("EFFECT_BB_VALUE", seekBar.getProgress());
		settings.save();
		
		// サービスにEffectBb値本設定変更を通知
		Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
		// The intent carries no level; the value exists only in the saved EFFECT_BB_VALUE setting.
		intent.putExtra("command", "effect_bb_level_set");
		RadioPlayerService.startServiceCompat(owner.activity, intent);
	}

	public EffectBbSeekListener(EqualizerFragment owner) {
		this.owner = owner;
	}
	public final EqualizerFragment owner;
}
