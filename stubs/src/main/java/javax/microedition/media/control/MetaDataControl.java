/* Stand-in for a JSR-135 MMAPI control that MicroEmulator 2.0.4 lacks; the stand-in players of
   javax.microedition.media.Manager implement it. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {

	/** The value of a metadata key ("title", "author", "album", "duration"...), null if the media has none. */
	String getKeyValue(String key);
}
