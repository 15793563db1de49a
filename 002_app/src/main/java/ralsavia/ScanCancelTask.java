/*
 * Timer task that runs action 4 on CodeParser.payload, then cancels the owner form's first timer.
 */
package ralsavia;

import java.util.TimerTask;

import app.action.Action;
import app.util.Log;

final class ScanCancelTask extends TimerTask
{
  private final SplashForm owner;

  ScanCancelTask(SplashForm owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    Action demarreApplication = new Action(4, CodeParser.payload);
    demarreApplication.execute();

    // The check skips the cancel when no first timer exists.
    if (SplashForm.getFirstTimer(this.owner) != null) {
      SplashForm.getFirstTimer(this.owner).cancel();
    }
    Log.log("TimerTask_1", 2);
  }
}
