/* Stand-in for a JSR-135 MMAPI control that MicroEmulator 2.0.4 lacks; the stand-in players of
   javax.microedition.media.Manager implement it. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	int USE_GUI_PRIMITIVE = 0;

	/** USE_GUI_PRIMITIVE: returns an lcdui Item showing the video. */
	Object initDisplayMode(int mode, Object arg);
}
