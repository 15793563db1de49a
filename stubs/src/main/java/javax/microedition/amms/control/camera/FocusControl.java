/* Stand-in for JSR-234 (AMMS) camera controls, absent from MicroEmulator 2.0.4; the stand-in camera player
   (capture://) of javax.microedition.media.Manager implements it with plain working state. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Lacks getFocusSteps and the NEXT, PREVIOUS and AUTO_LOCK constants.
 */
public interface FocusControl extends Control {

	/** setFocus/getFocus: auto focus. Other setFocus values: -1001 next, -1002 previous, -1005 lock the auto focus. */
	int AUTO = -1000;

	/** Distance in millimetres (Integer.MAX_VALUE: infinity) or a constant; returns the distance set. */
	int setFocus(int distance) throws MediaException;

	int getFocus();

	int getMinFocus();

	boolean isManualFocusSupported();

	boolean isAutoFocusSupported();

	boolean isMacroSupported();

	void setMacro(boolean enable) throws MediaException;

	boolean getMacro();
}
