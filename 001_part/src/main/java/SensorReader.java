/*
 * Connects to the first sensor matching a name through the Java ME sensor API and keeps the latest
 * batch of Data delivered to its listener. The constructor resolves the URL and starts a thread
 * only if a sensor is found, and run opens the connection and registers this object as listener.
 * The sensor callback writes latestData, while getIntValue reads it and close clears it, all under
 * one lock. Until data arrives, or after close, getIntValue returns -1.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class SensorReader implements Runnable, DataListener {
   private String sensorUrl = null;
   private SensorConnection connection = null;
   /**
    * Guards latestData, which the sensor callback writes while other threads read or clear it.
    */
   private Object lock = new Object();
   private Data[] latestData = null;
   private int interval = 1;

   public SensorReader(final String sensorId, final int interval) {
      String sensorName = sensorId;
      this.interval = interval;

      // Override the battery charger sensor ID
      if(sensorId.equals("BATTERY_CHARGER")) {
         sensorName = "battery_charge";
      }

      // Fetch the sensor URL
      final SensorInfo[] sensors = SensorManager.findSensors(sensorName, null);

      // When no sensor matches, sensorUrl stays null and no thread starts, so getIntValue keeps
      // returning -1.
      if(sensors.length > 0) {
         this.sensorUrl = sensors[0].getUrl();
   
         // Start sensor value fetching thread
         new Thread(this).start();
      }
   }

   public final void run() {
      try {
         // If opening fails, connection stays null; close then skips the connection and only
         // clears the data.
         this.connection = (SensorConnection)Connector.open(this.sensorUrl);

         // Register for sensor data
         this.connection.setDataListener(this, this.interval);
      } catch(final Exception e) {
         // Failed to connect
      }
   }

   public final void dataReceived(final SensorConnection connection, final Data[] newData, final boolean isValueChanged) {
      // Store as latest data
      synchronized(this.lock) {
         this.latestData = newData;
      }
   }

   public final int getIntValue(final int groupIndex, final int valueIndex) 
   {
      synchronized(this.lock)
      {
         // Only the upper end of groupIndex is checked, so a negative groupIndex throws.
         // valueIndex must also lie within the group's int values.
         if (this.latestData != null && groupIndex < this.latestData.length)
         {
            Data dataGroup = this.latestData[groupIndex];
            int[] values = dataGroup.getIntValues();
            
            return values[valueIndex];
         }
      }
   	
      // Reached when no batch has arrived yet, after close, or when groupIndex is past the last
      // group.
      return -1;      
   }

   public final void close() {
      try {
         if (this.connection != null) {
            this.connection.close();
         }
      } catch(final IOException ioe) {
      }
      
      // Clearing the batch makes later reads return -1 even if a callback was already in progress.
      synchronized(this.lock) {
         this.latestData = null;
      }
   }
}
