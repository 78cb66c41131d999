/*
 * Handles a dialog button by reporting Activity.RESULT_CANCELED through the owning
 * SleepCustomDialog.
 */
package app.player.ui;

import android.app.Activity;
import android.content.DialogInterface;

public final class SleepCancelListener
	implements android.content.DialogInterface.OnClickListener
{
	public final SleepCustomDialog owner;

	public SleepCancelListener(SleepCustomDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface aDialogInterface, int aId)
	{
		owner.sendResult(Activity.RESULT_CANCELED);
	}
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
