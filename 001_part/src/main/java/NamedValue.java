/**
 * Mutable record holding a target, a format string and an interval, with lastUpdate set to 0 on
 * construction.
 */
public final class NamedValue {
   public String target;
   public int interval;
   public String format;
   public long lastUpdate;

   public NamedValue(final String target, final String format, final int interval) {
      this.target = target;
      this.interval = interval;
      this.format = format;  
      this.lastUpdate = 0L;
   }
}
