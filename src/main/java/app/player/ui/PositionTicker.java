/*
 * Background loop that wakes at each whole-second boundary of the VideoActivity's estimated
 * position and sends that boundary in milliseconds to the activity's tickHandler, as arg1 of
 * message 0, until the thread is interrupted.
 */
package app.player.ui;

import android.os.Message;

import jp.gr.java_conf.dbit.cndplayer.VideoActivity;

public class PositionTicker implements Runnable
{
	public final VideoActivity activity;

	public PositionTicker(VideoActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		try
		{
			while (!Thread.currentThread().isInterrupted())
			{
				// Finds the next boundary after the current position: 2350 ms gives 2350/1000 + 1
				// = 3, which becomes 3000.
				int boundary = (int) activity.estimatePosition() / 1000 + 1;
				boundary *= 1000;
				while (!Thread.currentThread().isInterrupted())
				{
					int delta = boundary - (int) activity.estimatePosition();
					if (delta < 0)
						break;
					// Sleeps half the remaining gap while far away, then in 50 and 10 ms steps, so
					// the tick lands just after the boundary without busy waiting.
					if (delta > 100)
						Thread.sleep(delta / 2);
					else if (delta > 60)
						Thread.sleep(50);
					else
						Thread.sleep(10);
				}
				if (Thread.currentThread().isInterrupted())
					break;
				Message msg = Message.obtain(activity.tickHandler, 0, boundary, 0);
				activity.tickHandler.sendMessage(msg);
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so whoever owns the thread can see why it stopped.
			Thread.currentThread().interrupt();
		}
	}
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
