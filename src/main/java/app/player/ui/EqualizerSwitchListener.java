/*
 * Responds to the equalizer switch by saving EFFECT_EQ_ENABLE to the settings and then sending a
 * command intent so RadioPlayerService applies the new state.
 */
package app.player.ui;

import android.content.Intent;
import android.widget.CompoundButton;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class EqualizerSwitchListener
	implements CompoundButton.OnCheckedChangeListener
{
	public final EqualizerFragment owner;

	public EqualizerSwitchListener(EqualizerFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		AppSettings.instance.putBoolean("EFFECT_EQ_ENABLE", isChecked, isChecked);
		AppSettings.instance.save();
		// The command name and the new state travel as extras, and the service is started through
		// startServiceCompat from the owner's activity.
		Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
		intent.putExtra("command", "effect_eq_enable");
		intent.putExtra("enable", isChecked);
		RadioPlayerService.startServiceCompat(owner.activity, intent);
	}
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
