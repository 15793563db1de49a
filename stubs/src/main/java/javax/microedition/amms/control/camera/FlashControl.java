/* Stand-in for JSR-234 (AMMS) camera controls, absent from MicroEmulator 2.0.4; the stand-in camera player
   (capture://) of javax.microedition.media.Manager implements it with plain working state. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;

/** The camera has no flash setting that the program uses. */
public interface FlashControl extends Control {
}
