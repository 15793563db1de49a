public final class NamedValue {
   public String name;
   public int kind;
   public String value;
   public long timestamp;

   public NamedValue(final String name, final String value, final int kind) {
      this.name = name;
      this.kind = kind;
      this.value = value;  
      this.timestamp = 0L;
   }
}
