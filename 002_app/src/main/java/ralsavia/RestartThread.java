/*
 * Restart sequence run on its own thread: it sets "back_screen" to "camera", shows the localized
 * restart text, waits the localized delay, then sends code 1.
 */
package ralsavia;

import app.action.Registry;
import app.config.Localization;
import app.util.Log;

final class RestartThread extends Thread
{
  RestartThread(MainActionHandler commandExecutor)
  {
  }

  public final void run()
  {
    Log.log("cmdRestart...", 2);
    Registry.setText("back_screen", "camera");

    MessageScreen.showMessage(MessageScreen.blankScreen, Localization.getStringAt(TagDecodeMidlet.restartTextIndex));

    Log.sleep(Localization.getIntAt(TagDecodeMidlet.restartDelayIndex));
    MainActionHandler.sendCode(1);
  }
}
