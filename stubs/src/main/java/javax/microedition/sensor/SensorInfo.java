/* Stand-in for JSR-256 javax.microedition.sensor (absent from MicroEmulator 2.0.4): the phone's battery and network
   signal sensors; see org.microemu.cldc.sensor.Connection. */
package javax.microedition.sensor;

public interface SensorInfo {

	/** The URL to open with Connector.open: "sensor:" and the quantity. */
	String getUrl();
}
