/* Stand-in for JSR-256 javax.microedition.sensor (absent from MicroEmulator 2.0.4): the phone's battery and network
   signal sensors; see org.microemu.cldc.sensor.Connection. */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {

	/** Delivers the sensor's readings to the listener, bufferSize readings at a time, until the connection closes. */
	void setDataListener(DataListener listener, int bufferSize);
}
