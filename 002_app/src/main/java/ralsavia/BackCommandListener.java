/*
 * Handles screen commands: only a command of type 2 (Command.BACK in MIDP) runs action 6 with
 * "@back_screen", and every other command is ignored.
 */
package ralsavia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import app.action.Action;

final class BackCommandListener
  implements CommandListener
{
  BackCommandListener(MainActionHandler commandExecutor)
  {
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (c.getCommandType() == 2)
    {
      Action demarreApplication = new Action(6, "@back_screen");
      demarreApplication.execute();
    }
  }
}
