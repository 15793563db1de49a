/*
 * Bridges an MMAPI Player to the application's event pipe. playerUpdate turns each known player
 * event name into a byte code and hands it, with the target value, to PipeEventRegistry. The
 * public fields hold playback settings and state that other code reads and fills; only the
 * finished flag is private and reached through synchronized methods. The stoppedByUser flag
 * silences "stopped" reports until the player sends "closed", which clears it.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class MediaPlayback implements PlayerListener {
    public TypedValue target = null;
    public byte codec = 0;
    private boolean finished = false;
    public Object player = null;
    public Object videoControl = null;
    public int[] displayBounds = {0, 0, 0, 0};
    public int orientation = 0;
    public boolean ready = false;
    public long startTime = -1;
    public boolean audioOnly;
    /** While set, a "stopped" notification from the player is not forwarded. */
    public boolean stoppedByUser = false;
    public byte visibilityState = 2;
    public boolean loop = false;
    public int[] sourceSize = null;
    public boolean enabled = true;

    public abstract Object createValue();

    /**
     * Synchronized with isFinished so the flag set here is seen by other threads; no method in
     * this class clears it again.
     */
    public synchronized void finish() {
        this.finished = true;
    }

    public final synchronized boolean isFinished() {
        return this.finished;
    }

    /**
     * Sends an arbitrary code through the same registry path that playerUpdate uses, with the same
     * target.
     */
    public final void sendEvent(int code) {
        PipeEventRegistry.getInstance().dispatch((byte) code, this.target);
    }

    @Override // javax.microedition.media.PlayerListener
    public void playerUpdate(Player player, String str, Object eventData) {
        // Stays -1 for unrecognized event names, in which case nothing is dispatched.
        int code = -1;
        if (str.equals("started")) {
            code = 5;
        } else if (str.equals("stopped")) {
            if (!this.stoppedByUser) {
                code = 6;
            }
        } else if (str.equals("endOfMedia")) {
            code = 8;
        } else if (str.equals("error")) {
            code = 7;
        } else if (str.equals("closed")) {
            code = 0;
            // Closing resets the user-stop flag, so a later "stopped" is reported again.
            this.stoppedByUser = false;
        } else if (str.equals("bufferingStarted")) {
            code = 96;
        } else if (str.equals("bufferingStopped")) {
            code = 97;
        } else if (str.equals("deviceAvailable")) {
            code = 98;
        } else if (str.equals("deviceUnavailable")) {
            code = 99;
        } else if (str.equals("durationUpdated")) {
            code = 100;
        } else if (str.equals("recordError")) {
            // Record errors reuse code 7, so listeners get the same code as for a playback
            // "error".
            code = 7;
        } else if (str.equals("recordStarted")) {
            code = 101;
        } else if (str.equals("recordStopped")) {
            code = 102;
        } else if (str.equals("sizeChanged")) {
            code = 103;
        } else if (str.equals("stoppedAtTime")) {
            code = 104;
        } else if (str.equals("volumeChanged")) {
            code = 105;
        }
        if (code != -1) {
            // end of media is preceded by an event with code 0
            if (code == 8) {
                PipeEventRegistry.getInstance().dispatch((byte) 0, this.target);
            }
            // For "endOfMedia" this sends two events, 0 and then 8; every other recognized name
            // sends exactly one.
            PipeEventRegistry.getInstance().dispatch((byte) code, this.target);
        }
    }
}
