/* Stand-in for JSR-234 (AMMS) camera controls, absent from MicroEmulator 2.0.4; the stand-in camera player
   (capture://) of javax.microedition.media.Manager implements it with plain working state. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

/**
 * No getMinFocalLength, NEXT or PREVIOUS here.
 */
public interface ZoomControl extends Control {

	/** Zoom in hundredths (100 = none), or -1001 for the next level, -1002 for the previous; returns the zoom set. */
	int setOpticalZoom(int level);

	int getOpticalZoom();

	int getMaxOpticalZoom();

	int getOpticalZoomLevels();

	int setDigitalZoom(int level);

	int getDigitalZoom();

	int getMaxDigitalZoom();

	int getDigitalZoomLevels();
}
