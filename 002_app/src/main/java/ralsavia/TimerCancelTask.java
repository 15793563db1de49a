/*
 * Timer task that marks a pending restart on TagScanScreen, then cancels the owning screen's timer
 * if it exists.
 */
package ralsavia;

import java.util.TimerTask;

final class TimerCancelTask extends TimerTask
{
	private final TagScanScreen owner;

	TimerCancelTask(TagScanScreen ecran)
	{
		this.owner = ecran;
	}

	public final void run()
	{
		// Set before cancelling; the flag is static, so it belongs to the class, not this owner.
		TagScanScreen.restartPending = true;

		if (this.owner.timer != null) this.owner.timer.cancel();
	}
}
