/*
 * Runs one JSR 234 still capture on its own thread, using the camera's SnapshotControl and the
 * file prefix "tag".
 */
package camera;

import app.util.Log;
import javax.microedition.amms.control.camera.SnapshotControl;

/**
 * Prend une photo et l'enregistre dans un fichier (API JSR 234)
 */
final class SavePictureThread extends Thread {

    private final CameraPlayer camera;

    SavePictureThread(CameraPlayer camera, int quality) {
        this.camera = camera;
    }

    public final void run() {
        SnapshotControl control = CameraPlayer.getSnapshotControl(camera);
        try {
            control.setFilePrefix("tag");
            // Asks for a single picture; a refused permission is only logged, and the thread then
            // ends.
            control.start(1);
        } catch (SecurityException e) {
            Log.log(new StringBuffer().append("SavePicture: ").append(e.getMessage()).toString(), 2);
        }
    }
}
