/* Stand-in for JSR-256 javax.microedition.sensor (absent from MicroEmulator 2.0.4): the phone's battery and network
   signal sensors; see org.microemu.cldc.sensor.Connection. */
package javax.microedition.sensor;

public interface DataListener {

	void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
