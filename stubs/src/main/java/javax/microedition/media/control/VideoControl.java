/* Stand-in for a JSR-135 MMAPI control that MicroEmulator 2.0.4 lacks; the stand-in players of
   javax.microedition.media.Manager implement it. */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

	/** The video is drawn over the Canvas given as argument. */
	int USE_DIRECT_VIDEO = 1;

	void setDisplayLocation(int x, int y);

	int getDisplayX();

	int getDisplayY();

	void setVisible(boolean visible);

	void setDisplaySize(int width, int height) throws MediaException;

	int getSourceWidth();

	int getSourceHeight();

	int getDisplayWidth();

	int getDisplayHeight();

	/** The current picture, encoded as the type asks ("encoding=png&width=..&height=.."; null: PNG). */
	byte[] getSnapshot(String imageType) throws MediaException;
}
