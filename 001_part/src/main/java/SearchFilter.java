/*
 * Holds search criteria as a Hashtable from Integer operator codes to Object[] operands, plus a
 * type byte whose codes 0–3 mirror the categories typeOf returns (string, flag, numeric, date).
 * setValue and mergeWith fill the table. getStatus checks the criteria for contradictions (1
 * empty, 2 contradictory, 0 otherwise), and matches tests one value against every operand of a
 * code. The static tables map field names to indexes and indexes to categories.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class SearchFilter
{
  /**
   * The position in this array is the field id used by indexOfField, nameOf and the category
   * tables below.
   */
  public static final String[] fieldNames = { "PATH", "FULLNAME", "EXTENSION", "FULLPATH", "SHORTNAME", "ISDIRECTORY", 
    "ISFILE", "ISPROTECTED", "ISNOTPROTECTED", "ISHIDDEN", "ISNOTHIDDEN", "ISREADONLY", "ISNOTREADONLY", "CREATIONDATE", 
    "ACCESSDATE", "MODIFICATIONDATE", "SIZE", "FIRSTNAME", "LASTNAME", "SECONDNAME", "MAINPN", "MOBILEPN", 
    "WORKPN", "HOMEPN", "ISSIMENTRY", "ISPBKENTRY", "SUMMARY", "START" };
  
  /**
   * The four category tables split the ids 0–27 between them with no id in two tables, so typeOf
   * gives each name in fieldNames exactly one category.
   */
  private static int[] stringFieldIds = { 0, 1, 
    2, 3, 4, 
    17, 18, 19, 20, 
    21, 22, 23, 
    26 };
  private static int[] numericFieldIds = { 16 };
  
  private static int[] flagFieldIds = { 5, 6, 
    7, 8, 9, 
    10, 11, 12, 24, 
    25 };
  
  private static int[] dateFieldIds = { 13, 14, 15, 
    27 };
  private byte type = -1;
  /**
   * Maps an Integer operator code to its operands; setValue stores single-element arrays, while
   * mergeWith may store longer ones.
   */
  public Hashtable values = null;
  
  public SearchFilter(byte type)
  {
    this.type = type;
    values = new Hashtable();
  }
  
  /**
   * Each operand array is copied, so changing an array in one filter leaves the other intact, but
   * the operand objects themselves are shared.
   */
  public final SearchFilter copy()
  {
    SearchFilter result = new SearchFilter(type);
    for (Enumeration keys = values.keys(); keys.hasMoreElements();)
    {
      Integer key = (Integer)keys.nextElement();
      Object[] source = (Object[])values.get(key);
      Object[] target = new Object[source.length];
      System.arraycopy(source, 0, target, 0, source.length);
      result.values.put(key, target);
    }
    return result;
  }
  
  /**
   * Replaces any operands already stored for this code.
   */
  public final void setValue(int field, Object value)
  {
    Object[] entry = new Object[1];
    entry[0] = value;
    
    values.put(new Integer(field), entry);
  }
  
  /**
   * Each code is written on its own indented line as operator name, arrow and operands, in the
   * Hashtable's order.
   */
  public final String toString()
  {
    String text = "\n              ";
    for (Enumeration keys = values.keys(); keys.hasMoreElements();)
    {
      Integer key = (Integer)keys.nextElement();
      Object[] entries = (Object[])values.get(key);
      String line = text + StringOperators.operatorName(key.intValue()) + " --> ";
      for (int i = 0; i < entries.length; i++) {
        line = line + entries[i] + " ";
      }
      text = line + "\n              ";
    }
    return text;
  }
  
  /**
   * Merges the other filter's operands for each code listed in fields. Returns false for a
   * non-SearchFilter, a different type, or a compare result of 0; in that last case codes
   * processed earlier have already been changed.
   */
  public final boolean mergeWith(Object other, AbstractTable fields)
  {
    if ((other instanceof SearchFilter))
    {
      SearchFilter otherFilter = (SearchFilter)other;
      if (type != otherFilter.type) {
        return false;
      }
      for (int j = 0; j < fields.getSize(); j++)
      {
        int i = fields.getByIndex(j);
        Integer key = new Integer(i);
        
        Object[] ownEntries = (Object[])values.get(key);
        Object[] otherEntries = (Object[])otherFilter.values.get(key);
        
        boolean caseSensitive = StringOperators.isCaseSensitive(i);
        boolean positive = StringOperators.isPositiveOperator(i);
        int k = 0;
        String ownValue = null;
        String otherValue = null;
        // When only the other filter has operands, they are taken over.
        if ((ownEntries == null) || (otherEntries == null))
        {
          if ((ownEntries == null) && (otherEntries != null) && (otherEntries.length > 0)) {
            k = 1;
          }
        }
        else
        {
          if (!positive)
          {
            // Non-positive operators keep both sets of operands, own first.
            Object[] merged = new Object[ownEntries.length + otherEntries.length];
            System.arraycopy(ownEntries, 0, merged, 0, ownEntries.length);
            System.arraycopy(otherEntries, 0, merged, ownEntries.length, otherEntries.length);
            
            values.put(key, merged);
          }
          else if ((ownEntries.length > 0) && (otherEntries.length > 0))
          {
            if (caseSensitive) {
              ownValue = (String)ownEntries[0];
            } else {
              ownValue = ((String)ownEntries[0]).toLowerCase();
            }
            if (caseSensitive) {
              otherValue = (String)otherEntries[0];
            } else {
              otherValue = ((String)otherEntries[0]).toLowerCase();
            }
            // Compares the first operands, lowercased unless the code is case-sensitive: 0 rejects
            // the merge, 3 adopts the other's value, and any other result keeps this one.
            byte b = StringOperators.compare(i, ownValue, otherValue);
            switch (b)
            {
            case 0: 
              return false;
            case 3: 
              k = 1;
              break;
            default: 
              k = 0;
            }
          }
          else if (otherEntries.length > 0)
          {
            k = 1;
          }
        }
        // Takes over only the other's first operand, dropping any others.
        if (k != 0)
        {
          Object[] replacement = new Object[1];
          replacement[0] = otherEntries[0];
          values.put(key, replacement);
        }
      }
    }
    else
    {
      return false;
    }
    return true;
  }
  
  /**
   * Returns 1 for an empty filter, 2 for contradictory criteria or an unknown type, and 0
   * otherwise.
   */
  public final byte getStatus()
  {
    switch (type)
    {
    case 0: 
    {
      if (isEmpty()) {
        return 1;
      }
      Object[] extensions = (Object[])values.get(new Integer(2));
      Object[] paths = (Object[])values.get(new Integer(0));
      Object[] notHidden = (Object[])values.get(new Integer(10));
      Object[] notProtected = (Object[])values.get(new Integer(8));
      
      String extension = null;
      String path = null;
      String notHiddenValue = null;
      String notProtectedValue = null;
      if ((extensions != null) && (extensions.length > 0)) {
        extension = ((String)extensions[0]).toLowerCase();
      }
      if ((paths != null) && (paths.length > 0)) {
        path = ((String)paths[0]).toLowerCase();
      }
      // For type 0, the operands under codes 2 and 0 contradict when they differ, ignoring case.
      if ((extension != null) && (path != null) && 
        (extension.compareTo(path) != 0)) {
        return 2;
      }
      if ((notHidden != null) && (notHidden.length > 0)) {
        notHiddenValue = ((String)notHidden[0]).toLowerCase();
      }
      if ((notProtected != null) && (notProtected.length > 0)) {
        notProtectedValue = ((String)notProtected[0]).toLowerCase();
      }
      return 0;
    }
    case 1: 
    {
      if (isEmpty()) {
        return 1;
      }
      Object[] extensions = (Object[])values.get(new Integer(2));
      Object[] fullPaths = (Object[])values.get(new Integer(3));
      
      String extension = null;
      String fullPath = null;
      if ((extensions != null) && (extensions.length > 0)) {
        extension = (String)extensions[0];
      }
      if ((fullPaths != null) && (fullPaths.length > 0)) {
        fullPath = (String)fullPaths[0];
      }
      // For type 1, the operands under codes 2 and 3 contradict when they are exactly equal.
      if ((extension != null) && (fullPath != null) && 
        (extension.equals(fullPath))) {
        return 2;
      }
      return 0;
    }
    case 2: 
      return checkNumericRange();
    case 3: 
    {
      if (isEmpty()) {
        return 1;
      }
      // The operand under code 0 takes precedence over code 2 as the value being tested.
      Object[] valueEntries = (Object[])values.get(new Integer(2));
      if (values.get(new Integer(0)) != null) {
        valueEntries = (Object[])values.get(new Integer(0));
      }
      Object[] upperEntries = (Object[])values.get(new Integer(18));
      Object[] lowerEntries = (Object[])values.get(new Integer(19));
      String value = null;
      String upper = null;
      String lower = null;
      if ((valueEntries != null) && (valueEntries.length > 0)) {
        value = (String)valueEntries[0];
      }
      if ((upperEntries != null) && (upperEntries.length > 0)) {
        upper = (String)upperEntries[0];
      }
      if ((lowerEntries != null) && (lowerEntries.length > 0)) {
        lower = (String)lowerEntries[0];
      }
      // The value must lie strictly between the lower bound (19) and the upper bound (18) in
      // String order; e.g. lower "a", upper "c" passes "b" and rejects "c".
      if ((value != null) && (upper != null) && 
        (value.compareTo(upper) >= 0)) {
        return 2;
      }
      if ((value != null) && (lower != null) && 
        (value.compareTo(lower) <= 0)) {
        return 2;
      }
      if ((upper != null) && (lower != null) && 
        (lower.compareTo(upper) >= 0)) {
        return 2;
      }
      return 0;
    }
    default: 
      return 2;
    }
  }
  
  /**
   * Parses the operands as integers; codes 18 and 19 override bounds 16 and 17. Value 5 with lower
   * 5 gives 2 because the test is <=; any parse failure also gives 2.
   */
  private byte checkNumericRange()
  {
    if (isEmpty()) {
      return 1;
    }
    Object[] valueEntries = (Object[])values.get(new Integer(2));
    Object[] upperEntries = (Object[])values.get(new Integer(16));
    Object[] lowerEntries = (Object[])values.get(new Integer(17));
    Object[] upperOverrides = (Object[])values.get(new Integer(18));
    Object[] lowerOverrides = (Object[])values.get(new Integer(19));
    
    Integer value = null;
    Integer upper = null;
    Integer lower = null;
    try
    {
      if ((valueEntries != null) && (valueEntries.length > 0)) {
        value = Integer.valueOf((String)valueEntries[0]);
      }
      if ((upperEntries != null) && (upperEntries.length > 0)) {
        upper = Integer.valueOf((String)upperEntries[0]);
      }
      if ((lowerEntries != null) && (lowerEntries.length > 0)) {
        lower = Integer.valueOf((String)lowerEntries[0]);
      }
      if ((upperOverrides != null) && (upperOverrides.length > 0)) {
        upper = Integer.valueOf((String)upperOverrides[0]);
      }
      if ((lowerOverrides != null) && (lowerOverrides.length > 0)) {
        lower = Integer.valueOf((String)lowerOverrides[0]);
      }
      if ((value != null) && (upper != null) && 
        (value.intValue() >= upper.intValue())) {
        return 2;
      }
      if ((value != null) && (lower != null) && 
        (value.intValue() <= lower.intValue())) {
        return 2;
      }
      if ((upper != null) && (lower != null) && 
        (lower.intValue() >= upper.intValue())) {
        return 2;
      }
    }
    catch (Exception e)
    {
      return 2;
    }
    return 0;
  }
  
  /**
   * True only if no operand yields compare result 0 or 3. The field must have operands stored, or
   * entries is null. For type 3 the value is parsed as a long (0 on failure) and formatted with
   * time of day only if the operand contains a colon.
   */
  public final boolean matches(String value, int field)
  {
    Object[] entries = (Object[])values.get(new Integer(field));
    for (int i = 0; i < entries.length; i++)
    {
      String text = value;
      DateFormatter formatter;
      if (type == 3)
      {
        long l = 0L;
        try
        {
          l = Long.parseLong(value);
        }
        catch (Exception e) {}
        if (((String)entries[i]).indexOf(":") != -1) {
          formatter = new DateFormatter("yyyyMMdd:HH:mm:ss", l);
        } else {
          formatter = new DateFormatter("yyyyMMdd", l);
        }
        text = formatter.format();
      }
      byte b = StringOperators.compare(field, text, (String)entries[i]);
      if ((b == 0) || (b == 3)) {
        return false;
      }
    }
    return true;
  }
  
  private boolean isEmpty()
  {
    if (values.size() == 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Checks the flag, numeric, string and date tables in that order and returns -1 for an id found
   * in none of them.
   */
  public static byte typeOf(int field)
  {
    for (int i = 0; i < flagFieldIds.length; i++) {
      if (field == flagFieldIds[i]) {
        return 1;
      }
    }
    for (int i = 0; i < numericFieldIds.length; i++) {
      if (field == numericFieldIds[i]) {
        return 2;
      }
    }
    for (int i = 0; i < stringFieldIds.length; i++) {
      if (field == stringFieldIds[i]) {
        return 0;
      }
    }
    for (int i = 0; i < dateFieldIds.length; i++) {
      if (field == dateFieldIds[i]) {
        return 3;
      }
    }
    return -1;
  }
  
  /**
   * Exact, case-sensitive match; -1 when no name matches.
   */
  public static int indexOfField(String name)
  {
    for (int i = 0; i < fieldNames.length; i++) {
      if (name.equals(fieldNames[i])) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Returns null for an id at or past the end of fieldNames.
   */
  public static String nameOf(int field)
  {
    if (field < fieldNames.length) {
      return fieldNames[field];
    }
    return null;
  }
}
