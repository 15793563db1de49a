/*
 * Frees a sound player once its media ends, stopping and deallocating it. A MediaException from
 * either call is logged instead of thrown.
 */
package ralsavia;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import app.util.Log;

final class SoundEndListener
  implements PlayerListener
{
  public final void playerUpdate(Player player, String event, Object eventData)
  {
    if (event.equals("endOfMedia"))
    {
      try {
        player.stop();
        player.deallocate();
      }
      catch (MediaException e)
      {
        Log.log("SoundListener :" + e, 2);
      }
      // Logged even when stopping failed.
      Log.log("fin du media sound..", 2);
    }
  }
}
