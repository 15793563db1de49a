/* Stand-in for JSR-234 (AMMS) camera controls, absent from MicroEmulator 2.0.4; the stand-in camera player
   (capture://) of javax.microedition.media.Manager implements it with plain working state. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

/**
 * Lacks setDirectory, stop, unfreeze and the event constants.
 */
public interface SnapshotControl extends Control {

	void setFilePrefix(String prefix);

	/**
	 * Takes maxShots pictures (at least one) into the phone's photo folder (fileconn.dir.photos, else file:///c/photos/),
	 * named prefix + number + ".png"; the player's listeners get "SHOOTING_STOPPED" with the last file's URL, or
	 * "STORAGE_ERROR".
	 */
	void start(int maxShots) throws SecurityException;
}
