/*
 * Background thread that resumes a camera canvas by clearing its suspended and restarting flags,
 * creating the player if there is none, then starting it unless the canvas is already running.
 */
package camera;

import app.util.Log;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/***
 * demarre la camera dans un thread separe
 */
final class CameraStarter extends Thread {

    private final CameraCanvas canvas;

    CameraStarter(CameraCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        CameraCanvas cam = this.canvas;
        /* resume process */
        cam.suspended = false;
        cam.restarting = false;
        /**
        * Once again if the camera object isn't present
        */
        if (cam.player == null) {
            cam.initPlayer();
        }
        if (!cam.running) {
            try {
                if (cam.player != null) {
                    // Skips the start when the player is already STARTED, so the video is not
                    // shown again.
                    if (cam.player.getState() != Player.STARTED) {
                        cam.videoControl.setVisible(true);
                        cam.player.start();
                    }
                }
            } catch (MediaException e) {
                // The canvas is told of the failure before the error is logged.
                cam.onSnapshotError();
                Log.log(new StringBuffer().append("CameraCanvas_() start(): ").append(e).toString(), 2);
            } catch (SecurityException e) {
                Log.logException("CameraCanvas() start(): ", e);
            }
            // Set even when the start failed or no player exists, so any later run only logs that
            // the camera is already started.
            cam.running = true;
        } else {
            Log.log("camera déjà démarré !!", 2);
        }
    }
}
