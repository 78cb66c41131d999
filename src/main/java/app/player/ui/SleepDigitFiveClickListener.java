/*
 * Appends the digit 5 to the owning SleepCustomDialog each time its view is clicked.
 */
package app.player.ui;

import android.view.View;

public final class SleepDigitFiveClickListener
	implements android.view.View.OnClickListener
{
	public final SleepCustomDialog dialog;

	public SleepDigitFiveClickListener(SleepCustomDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View aView)
	{
		dialog.appendDigit(5);
	}
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
