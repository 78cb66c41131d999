/*
 * Handles a pick in the equalizer preset list. The choice is saved to AppSettings under
 * EFFECT_EQ_PRESET. If the radio service is running, the preset is sent to it as a command intent;
 * otherwise it is applied directly through the VLC player or the built-in player, and the
 * fragment's band display is refreshed.
 */
package app.player.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class EqPresetListener implements AdapterView.OnItemSelectedListener {
    public final EqualizerFragment owner;
    public final String[] presets;

    public EqPresetListener(EqualizerFragment owner, String[] presets) {
        this.owner = owner;
        this.presets = presets;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The last item, at presetCount - 1, clears the stored preset and applies nothing.
        // Every other position stores presets[pos] and is applied by index, so presets must line
        // up with the list items.
        if (owner.presetCount - 1 == pos) {
            AppSettings.instance.putString("EFFECT_EQ_PRESET", "");
            AppSettings.instance.save();
        } else {

            AppSettings.instance.putString("EFFECT_EQ_PRESET", presets[pos]);
            AppSettings.instance.save();

            // The service gets the list position as its preset extra, not the preset name. Only
            // the local branch calls updateEqualizerBands afterwards.
            if (owner.isRadioRunning()) {
                Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
                intent.putExtra("command", "effect_eq_preset_set");
                intent.putExtra("preset", pos);
                RadioPlayerService.startServiceCompat(owner.activity, intent);
            } else {
                if (PlayerBase.isVlcLibrary()) {
                    VlcPlayer.saveEqualizerPreset(pos);
                } else {
                    AudioPlayer.applyEqualizerPreset(pos);
                }
                owner.updateEqualizerBands();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
