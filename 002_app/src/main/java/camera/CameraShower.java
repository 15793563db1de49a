/*
 * Thread that makes the view's video visible, starts its player, then sets the view's started
 * flag.
 */
package camera;

import app.util.Log;
import javax.microedition.media.MediaException;

final class CameraShower extends Thread {

    private final CameraPlayer view;

    CameraShower(CameraPlayer view) {
        this.view = view;
    }

    public final void run() {
        try {
            Log.log("videoControl.setVisible(true)", 2);
            view.videoControl.setVisible(true);
            view.player.start();
            // si j'arrive a ce point, la camera fonctionne
            view.started = true;

        } catch (MediaException e) {
            // On MediaException the error is only logged and started stays unchanged.
            Log.log(new StringBuffer().append("showCamera()").append(e).toString(), 0);
        }
    }
}
