/*
 * Shows a JSR 135 camera viewfinder inside a Form and captures still snapshots: one photo in mode
 * 0, or repeated frames while recording in mode 1. The constructor picks the capture locator from
 * the configuration or from the platform name, then initPlayer creates and realizes the Player and
 * appends its VideoControl as a GUI item. startCapture runs run() on a new thread, which calls
 * takeSnapshot between before/after hooks; stopCapture clears the recording flag and stops the
 * player. The player, snapshot and recording fields are shared between the caller's thread and the
 * capture thread. Errors and device events go to empty hook methods that a subclass can override.
 */
package camera;

import app.action.Action;
import app.config.Localization;
import app.ui.AppImage;
import app.util.Log;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.GUIControl;
import javax.microedition.media.control.VideoControl;

/**
 * Picture et Vidéo <br>
 * API JSR 135
 */
public class CameraCanvas extends Form implements Runnable, PlayerListener {
    /**
     * 0 takes one photo and 1 loops over frames; run() does nothing for any other value.
     */
    protected byte mode = 0;
    protected Player player = null;
    protected VideoControl videoControl = null;
    protected boolean running = false;
    private int originX = 0;
    private int originY = 0;
    private int displayWidth;
    private int displayHeight;
    private Action listener = null;
    /**
     * format passe a getSnapshot()
     */
    private static String snapshotFormat = Localization.getStringAt(Localization.camEncodingIndex);
    /**
     * Raw bytes of the latest getSnapshot() result; in video mode each frame overwrites the
     * previous one, and getPicture() decodes it.
     */
    public byte[] snapshot = null;
    private boolean recording = false;
    /**
     * While true, a DEVICE_UNAVAILABLE event no longer calls onDeviceUnavailable().
     */
    public boolean suspended = false;
    public boolean restarting = false;
    /**
     * Milliseconds slept before each video frame; it stays 0 until setFrameDelay() is called.
     */
    private int frameDelay;
    private boolean paused = false;
    private boolean playing = false;

    public CameraCanvas(String title) {
        super(title);
        displayWidth = getWidth();
        displayHeight = getHeight();
        /*
         * Detection du type de camera
         */
        String playerType = null;
        String platform = null;
        playerType = Localization.getStringAt(Localization.camPlayerIndex);

        // No locator is configured, so one is chosen from the platform name.
        if (playerType == null) {
            /* detectera le type de camera */
            platform = System.getProperty("microedition.platform");
            Log.log("device Name:" + platform, 2);
            if (platform != null) {
                if (platform.startsWith("SonyEricsson")
                        || platform.startsWith("j2me")) {
                    playerType = "capture://video";
                } else if (platform.startsWith("Nokia")) {
                    playerType = "capture://image";
                }
            }
            if (playerType != null) {
                Localization.setOverride("L_CAM_CREATE_PLAYER", playerType);
            }
        } else {
            Localization.setOverride("L_CAM_CREATE_PLAYER", playerType);
        }

        // Runs before initPlayer(), so the log shows the locator and encoding that will be used.
        logEnvironment();
        initPlayer();
    }

    /**
     * l'objet 'Player' est relie a la manette VideoControl
     */
    public final void initPlayer() {
        // Removes any earlier viewfinder item, so calling initPlayer again does not stack a second
        // display.
        deleteAll();

        try {
            player = Manager.createPlayer(Localization.getStringAt(Localization.camPlayerIndex));

            // The listener is registered before realize(), so state changes during realize and
            // prefetch reach playerUpdate().
            player.addPlayerListener(this);
            player.realize();

            if (Localization.getBooleanAt(Localization.camPrefetchIndex)) {
                player.prefetch();
            }

            /* initialize the video control */
            videoControl = (VideoControl) ((Controllable) player).getControl("VideoControl");

            // Without a VideoControl nothing can be shown or captured, so the player is closed and
            // the form is left empty.
            if (videoControl == null) {
                releasePlayer();
                onPlayerError();
                return;
            }

            // In GUI-primitive mode with a null argument the control returns an LCDUI Item, which
            // is appended to the form. Its location is set before its size.
            append((Item) videoControl.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE, null));
            videoControl.setDisplayLocation(originX, originY);
            videoControl.setDisplaySize(displayWidth, displayHeight);
        } catch (Exception e) {
            // Any failure, including a failed cast, leaves player null, so startCapture() and
            // takeSnapshot() then do nothing.
            releasePlayer();
            onPlayerError();
            Log.log(e.getMessage(), 2);
        }
    }

    /**
     * Active only when L_DEV_DEBUG is set; the null argument asks Manager for content types and
     * protocols across all protocols.
     */
    private static void logEnvironment() {
        if (Localization.getBoolean("L_DEV_DEBUG")) {
            Log.log("enconding in use:" + Localization.getStringAt(Localization.camEncodingIndex), 2);
            Log.log(Localization.getStringAt(Localization.camPlayerIndex), 2);
            String[] media_types = Manager.getSupportedContentTypes(null);
            StringBuffer sb = new StringBuffer();
            sb.append("Supported Content type: ");
            for (int i = 0; i < media_types.length; i++) {
                sb.append(media_types[i]).append(", ");
            }
            Log.log(sb.toString(), 2);
            // Empties the buffer so it can be reused for the protocol list.
            sb.setLength(0);
            media_types = Manager.getSupportedProtocols(null);
            sb.append("Supported protocol: ");
            for (int i = 0; i < media_types.length; i++) {
                sb.append(media_types[i]).append(", ");
            }
            Log.log(sb.toString(), 2);
        }
    }

    /** Shows the form again (after the settings changed): a Form draws itself. */
    public void refresh() {
    }

    /**
     * Debute la session video dans un thread.
     */
    public final void startCapture() {
        /* debut session */
        if (player != null) {
            // The flag is set before the thread starts, so the loop in run() sees it on its first
            // check.
            if (mode == 1) {
                recording = true;
            }
            Thread t = new Thread(this);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }

    /**
     * stop la session video
     */
    public final void stopCapture() {
        // Clearing the flag lets run() finish its current pass and leave the loop; stopPlayer()
        // then stops the preview.
        if (mode == 1) {
            recording = false;
        }
        stopPlayer();
    }

    public final void pauseCapture() {
        // Only skips takeSnapshot() in the video loop; the frame hooks keep running. Each video
        // run resets it to false.
        paused = true;
    }

    public final synchronized void startPlayer() {
        (new CameraStarter(this)).start();
    }

    public void showCanvas() {
        Log.getDisplay().setCurrent(this);
    }

    private synchronized void stopPlayer() {
        // Stops only if a player exists, running is set and the camOff option is on; otherwise it
        // just logs that the camera is already stopped.
        if (player != null && running && Localization.getBooleanAt(Localization.camOffIndex)) {
            try {
                if (player.getState() == Player.STARTED) {
                    videoControl.setVisible(false);
                    player.stop();
                    playing = false;
                    // With forceGc set, the player is deallocated and dropped, so initPlayer()
                    // must be called again before the next capture.
                    if (Localization.getBooleanAt(Localization.forceGcCamIndex)) {
                        player.deallocate();
                        player = null;
                        Log.collectGarbage();
                    }
                }
            } catch (MediaException e) {
                Log.logException("CameraCanvas() stop(): ", e);
            }
            // Cleared even when stop() throws, so a second call only logs.
            running = false;
            return;
        }
        Log.log("camera déjà stoppé !!", 2);
    }

    /**
     * Releases the player resources.
     */
    private void releasePlayer() {
        // close() frees the device; clearing the reference makes later calls see that no player
        // exists.
        if (player != null) {
            player.close();
            player = null;
        }
        Log.collectGarbage();
    }

    /*
     * snapshot en general
     */
    private void takeSnapshot() {
        /**
         * 'player' et non 'running' est utilise parce que plusieurs passages ont
         * lieu lorsqu'il fait l'une des deux operations<br>
         * Si le player a disparu, c'est que ca ne fonctionne pas
         */
        if (player != null) {
            try {
                // Uses the configured encoding. In photo mode the preview stops once a snapshot
                // succeeds; in video mode it keeps running for the next frame.
                snapshot = videoControl.getSnapshot(snapshotFormat);
                if (mode == 0) {
                    stopPlayer();
                }

            } catch (Exception e) {
                final String message = e.getMessage();
                /* verifie le type de message emis lors de l'erreur */
                Log.log(new StringBuffer().append("Snap:").append(message).toString(), 1);
                // A message containing "Permission", "denied" or "not authorized" is treated as a
                // refusal, for example "Permission denied", while "IO error" gives
                // onSnapshotError(). A null message also goes to onSnapshotDenied().
                if (message != null
                        && -1 == message.indexOf("Permission") && -1 == message.indexOf("denied") && -1 == message.indexOf("not authorized")) {
                    onSnapshotError();
                } else {
                    onSnapshotDenied();
                }
            }
        }
    }

    /**
     * obtention de l'image
     * 
     * @return 'Image' si elle existe, sinon 'null'
     */
    public final AppImage getPicture() {
        AppImage picture = null;
        // Returns null both when no snapshot exists and when decoding throws.
        if (snapshot != null) {
            try {
                picture = AppImage.fromBytes(snapshot, 0, snapshot.length);
            } catch (Exception e) {
                Log.log(new StringBuffer().append("getPicture(): ").append(e.getMessage()).toString(), 2);
            }
            return picture;
        }
        return null;
    }

    /**
     * Prise de vue selon le mode : une photo, ou des images en boucle tant que la video tourne.
     */
    public void run() {
        switch (mode) {
            case 0:
                Log.log("cam_running_mode_photo", 2);
                beforePhoto();
                takeSnapshot();
                afterPhoto();
                break;
            case 1:
                Log.log("cam_running_mode_video", 2);
                paused = false;
                // The flag is checked only at the top of each pass, so a stop takes effect after
                // the current sleep, hooks and snapshot.
                while (recording) {
                    Log.sleep(this.frameDelay);
                    beforeFrame();
                    if (!paused) {
                        takeSnapshot();
                    }
                    afterFrame();
                }
                break;
            default:
        }
    }

    /**
     * Retourne le mode de la camera
     * 
     * @return mode
     */
    public final byte getMode() {
        return mode;
    }

    /**
     * Definit le mode de la camera
     * <LI>0: photo
     * <LI>1: video
     * 
     * @param newMode
     */
    public final void setMode(byte newMode) {
        this.mode = newMode;
    }

    public final void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    public void onDeviceUnavailable() {
    }

    public void onSnapshotError() {
    }

    public void onSnapshotDenied() {
    }

    public void onPlayerError() {
    }

    /**
     * The player parameter hides the field, so the state read is that of the player raising the
     * event.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (player == null) {
            return;
        }
        switch (player.getState()) {
            case Player.UNREALIZED:
                Log.log("CAM UNREALIZED", 2);
                break;
            case Player.CLOSED:
                Log.log("CAM CLOSED", 2);
                break;
            case Player.REALIZED:
                Log.log("CAM REALIZED", 2);
                break;
            case Player.PREFETCHED:
                Log.log("CAM PREFETCHED", 2);
                break;
            case Player.STARTED:
                Log.log("CAM STARTED", 2);
                // Set on STARTED and cleared by stopPlayer().
                playing = true;
                break;
        }

        Log.log(new StringBuffer().append("Camera event : ").append(event).toString(), 2);

        // Event names are compared as strings, with compareTo equal to zero meaning a match.
        if (event.compareTo(PlayerListener.DEVICE_UNAVAILABLE) == 0 && !suspended) {
            onDeviceUnavailable();
        }
    }

    public final boolean isRecording() {
        return this.recording;
    }

    public void beforePhoto() {
    }

    public void afterPhoto() {
    }

    public void beforeFrame() {
    }

    public void afterFrame() {
    }
}
