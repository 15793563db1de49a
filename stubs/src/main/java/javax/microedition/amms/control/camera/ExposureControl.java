/* Stand-in for JSR-234 (AMMS) camera controls, absent from MicroEmulator 2.0.4; the stand-in camera player
   (capture://) of javax.microedition.media.Manager implements it with plain working state. */
package javax.microedition.amms.control.camera;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Lacks setExposureTime, its minimum and maximum, and getExposureValue.
 */
public interface ExposureControl extends Control {

	/** Apertures in hundredths (280 = f/2.8). */
	int[] getSupportedFStops();

	int getFStop();

	void setFStop(int aperture) throws MediaException;

	/** Microseconds. */
	int getExposureTime();

	int[] getSupportedISOs();

	int getISO();

	void setISO(int iso) throws MediaException;

	/** In hundredths of an EV. */
	int[] getSupportedExposureCompensations();

	int getExposureCompensation();

	void setExposureCompensation(int ec) throws MediaException;

	String[] getSupportedLightMeterings();

	void setLightMetering(String metering);

	String getLightMetering();
}
