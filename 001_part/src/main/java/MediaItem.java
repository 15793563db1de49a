/*
 * Wraps one media locator and turns the player's string events into numeric codes sent through
 * PipeEventRegistry to its target. It tracks whether a network stream is open, so each
 * NetworkActivity opened call is matched by at most one closed call. It also tracks whether
 * recording is active, which decides whether a stop is reported.
 */
import javax.microedition.media.Player;

public final class MediaItem extends MediaPlayback
{
    public String locator = null;
    private boolean streaming = false;
    /**
     * Makes a run of recordStopped events dispatch only once until recordStarted clears it.
     */
    private boolean recordStopNotified = false;
    private boolean recording = false;

    public MediaItem(String item, TypedValue target)
    {
        this.locator = item;
        codec = 1;
        streaming = false;
        this.target = target;
    }

    /**
     * Gives the locator only once isFinished reports true, and null before that.
     */
    public final Object createValue()
    {
        if (isFinished()) return locator;
        return null;
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        int nativeEvent = -1;

        if (event.equals("started"))
        {
            if (locator.startsWith("rtsp://") || locator.startsWith("http://"))
            {
                if (!streaming)
                {
                    NetworkActivity.getInstance().opened();
                    streaming = true;
                }
            }
            nativeEvent = 5;
        }
        else if (event.equals("stopped"))
        {
            if (streaming)
            {
                if (locator.startsWith("rtsp://") || locator.startsWith("http://"))
                {
                    NetworkActivity.getInstance().closed();
                }
                streaming = false;
            }
            // A stop during recording, or one flagged by the inherited stoppedByUser, sends no
            // event.
            if (!this.recording && !stoppedByUser) nativeEvent = 6;
        }
        else if (event.equals("endOfMedia"))
        {
            if (streaming)
            {
                NetworkActivity.getInstance().closed();
                streaming = false;
            }
            nativeEvent = 8;
        }
        else if (event.equals("error"))
        {
            nativeEvent = 7;
        }
        else if (event.equals("closed"))
        {
            if (streaming)
            {
                if (locator.startsWith("rtsp://") || locator.startsWith("http://"))
                {
                    NetworkActivity.getInstance().closed();
                }
                streaming = false;
            }

            nativeEvent = 0;
            // Clearing the flag on close lets stops of the next playback be reported unless the
            // user stops it again.
            stoppedByUser = false;
        }
        else if (event.equals("stoppedAtTime"))
        {
            if (streaming)
            {
               if (locator.startsWith("rtsp://") || locator.startsWith("http://"))
               {
                   NetworkActivity.getInstance().closed();
               }
               streaming = false;
            }
            nativeEvent = 104;
        }
        else if (event.equals("recordStarted"))
        {
            recording = true;
            recordStopNotified = false;
            nativeEvent = 4;
        }
        else if (event.equals("recordStopped"))
        {
            recording = false;
            if (!recordStopNotified) {
                nativeEvent = 5;
                recordStopNotified = true;
            }
        }
        else if (event.equals("bufferingStarted"))
        {
            nativeEvent = 96;
        }
        else if (event.equals("bufferingStopped"))
        {
            nativeEvent = 97;
        }
        else if (event.equals("deviceAvailable"))
        {
            nativeEvent = 98;
        }
        else if (event.equals("deviceUnavailable"))
        {
            nativeEvent = 99;
        }
        else if (event.equals("durationUpdated"))
        {
            nativeEvent = 100;
        }
        else if (event.equals("recordError"))
        {
            nativeEvent = 7;
        }
        else if (event.equals("recordStarted"))
        {
            nativeEvent = 101;
        }
        else if (event.equals("recordStopped"))
        {
            nativeEvent = 102;
        }
        else if (event.equals("sizeChanged"))
        {
            nativeEvent = 103;
        }
        else if (event.equals("stoppedAtTime"))
        {
            nativeEvent = 104;
        }
        else if (event.equals("volumeChanged"))
        {
            nativeEvent = 105;
        }

        if (nativeEvent != -1)
        {
            // End of media sends event 0, the same code closed uses, before sending 8.
            if (nativeEvent == 8)
            {
                PipeEventRegistry.getInstance().dispatch((byte)0, target);
            }

            // Unrecognised events keep -1 and dispatch nothing; every code used here, up to 105,
            // fits in the byte cast.
            PipeEventRegistry.getInstance().dispatch((byte)nativeEvent, target);
        }
    }
}
