package camera;

import app.config.Localization;
import app.ui.AppImage;
import app.util.Log;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Picture et Vidéo sur un Canvas (vidéo directe) <br>
 * API JSR 135
 */
public class CameraCanvas2 extends Canvas implements Runnable, PlayerListener {
    protected Player player = null;
    protected VideoControl videoControl = null;
    protected int displayX;
    protected int displayY;
    protected int displayWidth;
    protected int displayHeight;
    /** une erreur de la camera est affichee a la place de la vue */
    protected boolean ignoreDeviceErrors = false;
    protected boolean paused = false;
    /** le player est demarre */
    protected boolean started = false;
    /** la prise d'images en boucle tourne (mode 1) */
    protected boolean running = false;
    /** pas de photo au prochain passage de la boucle */
    protected boolean captureSuppressed = false;
    protected boolean startPending = false;
    /**
     * <LI>0: photo
     * <LI>1: video (images en boucle)
     */
    protected byte runningMode = 0;
    /** attente entre deux images du mode 1 (ms) */
    protected int frameDelay;
    /**
     * format passe a getSnapshot()
     */
    private static String snapshotType = null;
    public byte[] snapshot = null;

    public CameraCanvas2(int x, int y, int width, int height, String mediaType) {
        displayX = x;
        displayY = y;
        displayWidth = width;
        displayHeight = height;
        placeVideo();
    }

    public static void setSnapshotType(String type) {
        snapshotType = type;
    }

    public final void setDisplayX(int x) {
        displayX = x;
        placeVideo();
    }

    public final void setDisplayY(int y) {
        displayY = y;
        placeVideo();
    }

    public final void setDisplayWidth(int width) {
        displayWidth = width;
        placeVideo();
    }

    public final void setDisplayHeight(int height) {
        displayHeight = height;
        placeVideo();
    }

    /** la vue de la camera suit la zone d'affichage */
    private void placeVideo() {
        if (videoControl != null) {
            try {
                videoControl.setDisplayLocation(displayX, displayY);
                videoControl.setDisplaySize(displayWidth, displayHeight);
            } catch (MediaException e) {
                Log.logException("CameraCanvas2 display: ", e);
            }
        }
    }

    public final void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    public final void setState(byte state) {
        runningMode = state;
    }

    public final byte getState() {
        return runningMode;
    }

    /** plein ecran (la vue de la camera occupe tout l'ecran) */
    public final void setMode(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }

    /** Draws the screen again (after the settings changed). */
    public void refreshScreen() {
        repaint();
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * Debute la prise de vue dans un thread.
     */
    public final void startCapture() {
        if (player != null) {
            if (runningMode == 1) {
                running = true;
            }
            Thread t = new Thread(this);
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }

    /**
     * stop la prise de vue
     */
    public final void stopPlaying() {
        if (runningMode == 1) {
            running = false;
        }
        stopPlayer();
    }

    public final void skipNextSnapshot() {
        captureSuppressed = true;
    }

    public final synchronized void stopPlayer() {
        if (player != null && started && Localization.getBooleanAt(Localization.camOffIndex)) {
            try {
                if (player.getState() == Player.STARTED) {
                    videoControl.setVisible(false);
                    player.stop();
                    if (Localization.getBooleanAt(Localization.forceGcCamIndex)) {
                        releasePlayer();
                    }
                }
            } catch (MediaException e) {
                Log.logException("CameraCanvas2() stop(): ", e);
            }
            started = false;
            return;
        }
        Log.log("camera déjà stoppé !!", 2);
    }

    /**
     * Libere le player; il sera recree au prochain demarrage.
     */
    public final void releasePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
        started = false;
        Log.collectGarbage();
    }

    public void restart() {
        startPending = false;
    }

    public void logSupportedTypes() {
        if (Localization.getBoolean("L_DEV_DEBUG")) {
            Log.log("enconding in use:" + snapshotType, 2);
            String[] types = Manager.getSupportedContentTypes(null);
            StringBuffer sb = new StringBuffer("Supported Content type: ");
            for (int i = 0; i < types.length; i++) {
                sb.append(types[i]).append(", ");
            }
            Log.log(sb.toString(), 2);
        }
    }

    /*
     * snapshot en general
     */
    public void takeSnapshot(int quality) {
        // Si le player a disparu, c'est que ca ne fonctionne pas
        if (player == null) {
            onSnapshotFailed();
            return;
        }
        try {
            snapshot = videoControl.getSnapshot(snapshotType);
            if (runningMode == 0) {
                stopPlayer();
            }
        } catch (Exception e) {
            final String message = e.getMessage();
            /* verifie le type de message emis lors de l'erreur */
            Log.log(new StringBuffer().append("Snap:").append(message).toString(), 1);
            if (message != null
                    && -1 == message.indexOf("Permission") && -1 == message.indexOf("denied") && -1 == message.indexOf("not authorized")) {
                onSnapshotError(message);
            } else {
                onPermissionDenied();
            }
        }
    }

    /**
     * obtention de l'image
     * 
     * @return 'Image' si elle existe, sinon 'null'
     */
    public AppImage getPicture() {
        if (snapshot != null) {
            try {
                return AppImage.fromBytes(snapshot, 0, snapshot.length);
            } catch (Exception e) {
                Log.log(new StringBuffer().append("getPicture(): ").append(e.getMessage()).toString(), 2);
            }
        }
        return null;
    }

    /** Prise de vue; CameraPlayer la fait selon le mode. */
    public void run() {
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        Log.log(new StringBuffer().append("Camera event : ").append(event).toString(), 2);
        if (event.compareTo(PlayerListener.DEVICE_UNAVAILABLE) == 0) {
            onDeviceUnavailable(event);
        }
    }

    public void onInitFailed() {
    }

    public void onDeviceUnavailable(String event) {
    }

    public void onSnapshotError(String message) {
    }

    public void onSnapshotFailed() {
    }

    public void onPermissionDenied() {
    }

    public void beforeCapture() {
    }

    public void afterCapture() {
    }

    public void onFrame() {
    }

    public void afterFrame() {
    }
}
