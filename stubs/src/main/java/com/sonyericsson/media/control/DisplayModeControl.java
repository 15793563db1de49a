/* Stand-in for the Sony Ericsson MMAPI extension com.sonyericsson.media.control.DisplayModeControl (absent from
   MicroEmulator 2.0.4), answered by the stand-in video players of javax.microedition.media.Manager. */
package com.sonyericsson.media.control;

import javax.microedition.media.Control;

public interface DisplayModeControl extends Control {

	/** 0: normal; other values (80, 96) are the phone's full-screen and rotated modes. */
	void setDisplayMode(int mode);
}
