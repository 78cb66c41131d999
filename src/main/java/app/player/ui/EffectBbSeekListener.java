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
		final AppSettings p = AppSettings.instance;
		// Saved only when the drag ends. The intent carries no level, so the service has only the
		// saved setting to read it from.
		p.putInt("EFFECT_BB_VALUE", seekBar.getProgress());
		p.save();
		
		// サービスにEffectBb値本設定変更を通知
		Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
		intent.putExtra("command", "effect_bb_level_set");
		RadioPlayerService.startServiceCompat(owner.activity, intent);
	}

	public EffectBbSeekListener(EqualizerFragment f) {
		owner = f;
	}
	public final EqualizerFragment owner;
}
