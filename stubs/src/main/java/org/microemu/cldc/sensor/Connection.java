/* Stand-in for the phone's JSR-256 sensors (MicroEmulator 2.0.4 has none): the "sensor:" protocol of Connector.open.
   A reading is the level in percent: the system property sensor.<quantity> (e.g. -Dsensor.battery_charge=40,
   -Dsensor.network_field_intensity=75) if set, else for the battery the host's own charge
   (/sys/class/power_supply/NAME/capacity) and 100 for a mains-powered host, and 100 for the network signal. */
package org.microemu.cldc.sensor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements SensorConnection, ClosedConnection, Runnable {

	private String quantity;
	private DataListener listener;
	private int bufferSize;
	private volatile boolean open = true;

	public javax.microedition.io.Connection open(String name) throws IOException {
		quantity = name.substring(name.indexOf(':') + 1);
		int end = quantity.indexOf(';');
		quantity = end < 0 ? quantity : quantity.substring(0, end);
		if (!quantity.equals("battery_charge") && !quantity.equals("network_field_intensity")) {
			throw new IOException("no sensor " + quantity);
		}
		return this;
	}

	public void setDataListener(DataListener listener, int bufferSize) {
		this.listener = listener;
		this.bufferSize = Math.max(1, bufferSize);
		Thread reader = new Thread(this, "sensor " + quantity);
		reader.setDaemon(true);
		reader.start();
	}

	/** Reads the level once a second and hands bufferSize readings at a time to the listener. */
	public void run() {
		try {
			while (open) {
				Data[] data = new Data[bufferSize];
				for (int i = 0; i < bufferSize; i++) {
					final int level = level();
					data[i] = new Data() {
						public int[] getIntValues() {
							return new int[] { level };
						}
					};
					Thread.sleep(i + 1 < bufferSize ? 1000 : 0);
				}
				if (open && listener != null) {
					listener.dataReceived(this, data, false);
				}
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			open = false;
		}
	}

	private int level() {
		String set = System.getProperty("sensor." + quantity);
		if (set != null) {
			return Integer.parseInt(set.trim());
		}
		File[] supplies = new File("/sys/class/power_supply").listFiles();
		for (int i = 0; quantity.equals("battery_charge") && supplies != null && i < supplies.length; i++) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(new File(supplies[i], "capacity")));
				try {
					return Integer.parseInt(in.readLine().trim());
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// not a battery
			}
		}
		return 100;
	}

	public void close() throws IOException {
		open = false;
	}
}
