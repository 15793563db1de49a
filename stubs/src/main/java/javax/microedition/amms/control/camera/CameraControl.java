/* Stand-in for JSR-234 (AMMS) camera controls, absent from MicroEmulator 2.0.4; the stand-in camera player
   (capture://) of javax.microedition.media.Manager implements it with plain working state. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Lacks getCameraRotation and the ROTATE constants of JSR-234.
 */
public interface CameraControl extends Control {

	void enableShutterFeedback(boolean enable) throws MediaException;

	boolean isShutterFeedbackEnabled();

	String[] getSupportedExposureModes();

	void setExposureMode(String mode);

	String getExposureMode();

	/** Width, height pairs. */
	int[] getSupportedVideoResolutions();

	int[] getSupportedStillResolutions();

	/** Index of a pair of getSupportedVideoResolutions. */
	void setVideoResolution(int index);

	void setStillResolution(int index);

	/** The index set, -1 before. */
	int getVideoResolution();

	int getStillResolution();
}
