public final class ThroughputMonitor {
   private static ThroughputMonitor instance = null;

   public static ThroughputMonitor getInstance() {
      if(instance == null) {
         instance = new ThroughputMonitor();
      }
      
      return instance;
   }

   // Synchronisation object
   private static Object lock = new Object();

   // Pending bytes that require throughput calculation
   private int pendingBytes = 0;   

   // The calculated throughput in KB/s
   private int throughputKbps = 0;

   public final void addBytes(final int numBytes) {
      synchronized(lock) {
         this.pendingBytes += numBytes;
      }
   }

   /** 
    * Calculates the current throughput and resets the queued amount of bytes.
    * @param duration Calculation duration in ms
    */
   public final void updateThroughput(final long duration) {
      this.throughputKbps = 0;

      // Fetch the number of current bytes
      synchronized(lock) {
         this.throughputKbps = this.pendingBytes;
         this.pendingBytes = 0;
      }

      // Convert to KBs and calculate throughput per second
      this.throughputKbps = this.throughputKbps / 1024;
      this.throughputKbps = (int)((this.throughputKbps * 1000) / duration);
   }

   /** Returns the throughput in KB/s */
   public final int getThroughputKbps() {
      return this.throughputKbps;
   }

   // Threshold calculation start flag
   private boolean armed = false;

   // Expected transfer rate in bytes per second
   private int expectedRate = 0;

   // Minimum threshold time in ms
   private long minInterval = 0L;

   // Threshold time
   private long slowThreshold = 2000L;

   /** Enables threshold tracking */
   public final void arm() {
      this.armed = true;
   }

   /** Sets the expected transfer rate */
   public final void setExpectedRate(final int rate) {
      this.expectedRate = rate;
   }

   public final void setMinInterval(final long interval) {
      this.minInterval = interval;
   }

   public final void updateThreshold(final int numBytes) {
      // The threshold is the expected time to transfer numBytes, but at least minInterval
      if(this.expectedRate != 0) {
         this.slowThreshold = Math.max((numBytes * 1000L) / this.expectedRate, this.minInterval);
      }
   }

   private long lastEventTime = 0L;
   private boolean slow = false;
   private boolean reported = false;

   public final void recordEvent(long eventTime) {      
      this.lastEventTime = eventTime;

      if(this.armed) {
         this.slow = true;
         this.reported = false;
      }
   }

   public final void clearSlow() {
      this.slow = false;
   }

   private static final String EVENT_NAME = "pipe.HTTP.lowNetworkPerformance";

   public final void checkPerformance(long currentTime) {
      if(this.slow && !this.reported && (currentTime - this.lastEventTime) >= this.slowThreshold) {
         PipeEventRegistry.getInstance().markPending(EVENT_NAME, "");

         this.reported = true;
      }
   }
}
