/* Stand-in for JSR-256 javax.microedition.sensor (absent from MicroEmulator 2.0.4): the phone's battery and network
   signal sensors; see org.microemu.cldc.sensor.Connection. */
package javax.microedition.sensor;

public final class SensorManager {

	private SensorManager() {
	}

	/** The phone has two sensors: "battery_charge" and "network_field_intensity" (both in percent). */
	public static SensorInfo[] findSensors(final String quantity, String contextType) {
		if (!"battery_charge".equals(quantity) && !"network_field_intensity".equals(quantity)) {
			return new SensorInfo[0];
		}
		return new SensorInfo[] { new SensorInfo() {
			public String getUrl() {
				return "sensor:" + quantity;
			}
		} };
	}
}
