/* Stand-in for a JSR-135 MMAPI control that MicroEmulator 2.0.4 lacks; the stand-in players of
   javax.microedition.media.Manager implement it. */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	/** Ends the recording and writes it to the record stream. */
	void commit() throws IOException;
}
