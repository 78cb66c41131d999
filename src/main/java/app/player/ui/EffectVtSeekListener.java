/*
 * Saves a seek bar's final position as the "EFFECT_VT_VALUE" setting and then sends the player
 * service the "effect_vt_level_set" command. Only the release of the touch does anything, so
 * moving the thumb changes nothing until the finger is lifted.
 */
package app.player.ui;

import android.content.Intent;
import android.widget.SeekBar;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class EffectVtSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final EqualizerFragment owner;
    public EffectVtSeekListener(EqualizerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int newValue=seekBar.getProgress();
        AppSettings.instance.putInt("EFFECT_VT_VALUE",newValue);
        AppSettings.instance.save();
        //Tell service.
        Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
        intent.putExtra("command", "effect_vt_level_set");
        RadioPlayerService.startServiceCompat(owner.activity, intent);
    }

}
