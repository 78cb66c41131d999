/*
 * Saves the new state of a compound button under EFFECT_PR_ENABLE and sends RadioPlayerService an
 * effect_pr_enable command through startServiceCompat with the owner's activity.
 */
package app.player.ui;

import android.content.Intent;
import android.widget.CompoundButton;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class EffectPrEnableListener implements CompoundButton.OnCheckedChangeListener {
    public final EqualizerFragment owner;

    public EffectPrEnableListener(EqualizerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The setting is saved first, and then the service is told to switch the effect to match.
        AppSettings.instance.putBoolean("EFFECT_PR_ENABLE", isChecked, isChecked);
        AppSettings.instance.save();

        // The new state travels in the intent as the "enable" extra as well as in the saved
        // setting, so both carry the same flag.
        Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
        intent.putExtra("command", "effect_pr_enable");
        intent.putExtra("enable", isChecked);
        RadioPlayerService.startServiceCompat(owner.activity, intent);
    }
}
