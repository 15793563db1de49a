/* Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl (absent from MicroEmulator 2.0.4): the emulated
   screen has no backlight, so a call is accepted and logged. */
package com.nokia.mid.ui;

public class DeviceControl {

	private DeviceControl() {
	}

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}
}
