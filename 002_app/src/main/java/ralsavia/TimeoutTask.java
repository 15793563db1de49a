/*
 * Timer task bound to one splash form: when it fires it sends code 1, then cancels that form's
 * second timer if one exists.
 */
package ralsavia;

import java.util.TimerTask;

import app.util.Log;

final class TimeoutTask extends TimerTask {
	private final SplashForm form;

	TimeoutTask(SplashForm splashForm) {
		this.form = splashForm;
	}

	public final void run() {
		MainActionHandler.sendCode(1);
		if (SplashForm.getSecondTimer(this.form) != null) {
			SplashForm.getSecondTimer(this.form).cancel();
		}
		Log.log("TimerTask_2", 2);
	}
}
