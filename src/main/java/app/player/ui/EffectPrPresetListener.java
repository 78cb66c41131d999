/*
 * Spinner selection listener that stores the chosen preset name under EFFECT_PR_PRESET in
 * AppSettings and saves it. It then sends the selected index to RadioPlayerService as an
 * effect_pr_preset_set command.
 */
package app.player.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class EffectPrPresetListener implements AdapterView.OnItemSelectedListener {
    public final EqualizerFragment owner;
    public final String[] presets;

    public EffectPrPresetListener(EqualizerFragment owner, String[] presets) {
        this.owner = owner;
        this.presets = presets;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position must be a valid index into presets. The settings keep the preset name, while
        // the service receives the numeric index.
        AppSettings.instance.putString("EFFECT_PR_PRESET", presets[position]);
        AppSettings.instance.save();

        // The command is sent only after the setting is saved, so the service and the stored
        // preset refer to the same choice.
        Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
        intent.putExtra("command", "effect_pr_preset_set");
        intent.putExtra("preset", position);
        // owner.activity must be non-null when a selection arrives.
        RadioPlayerService.startServiceCompat(owner.activity, intent);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
