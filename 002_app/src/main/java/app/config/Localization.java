/*
 * Keeps one process-wide table of named settings and display strings in a static Vector, each with
 * a default and an optional override. registerDeviceParams appends the built-in entries and stores
 * some of their positions in the public index fields. loadFile then reads key and value lines from
 * a resource and passes each one to setOverride. Readers fetch values by key, through the linear
 * scan in findIndex, or by index. Entries must be registered before any override or read: an
 * unknown key is logged and ignored on write, and gives null, -9999999 or false on read.
 */
package app.config;

import app.action.Expression;
import app.util.Log;
import app.util.TagAttributes;
import app.util.TextFileReader;

import java.util.Vector;

public final class Localization {

    /**
     * Starts with room for 20 entries and grows 20 slots at a time; an entry's position here is
     * the index that register hands out and that the index fields below hold.
     */
    private static Vector entries = new Vector(20, 20);
    /**
     * Chooses which decoding path loadFile takes; the constructor sets it to true.
     */
    private static boolean utf8Enabled = true;

    /**
     * Positions returned by register inside registerDeviceParams, used with the index-based
     * getters to skip the key scan; they stay 0, the first entry, until that method has run.
     */
    public static int setDeviceIndex;
    public static int flickerIndex;
    public static int optionsIndex;
    public static int cancelIndex;
    public static int confirmIndex;
    public static int backIndex;
    public static int selectIndex;
    public static int loadingIndex;
    public static int camPlayerIndex;
    public static int forceGcCamIndex;

    public static int camPrefetchIndex;
    public static int camOffIndex;
    public static int camInitPlayerIndex;
    
    public static int bigFormatIndex;
    public static int cleanScreenIndex;
    
    public static int scrollSpeedIndex;
    public static int camEncodingIndex;

    /**
     * The override only takes effect if registerDeviceParams has already registered L_USE_UTF8;
     * otherwise setOverride logs it and drops it.
     */
    public Localization(boolean p_initDefaults) {
        utf8Enabled = true;
        setOverride("L_USE_UTF8", "true");
    }

    public static int count() {
        return entries.size();
    }

    public static LocalEntry getEntry(int p_index) {
        return (LocalEntry) entries.elementAt(p_index);
    }

    /**
     * register stores keys upper-cased and trimmed, and the query is normalised the same way, so a
     * lookup ignores case and surrounding spaces: "l_str_back " finds L_STR_BACK. The scan returns
     * the first match, so a key registered twice resolves to its earliest entry; -9999999 marks a
     * miss.
     */
    private static int findIndex(String p_key) {
        LocalEntry entry = null;
        int total = entries.size();
        for (int i = 0; i < total; i++) {
            entry = (LocalEntry) entries.elementAt(i);
            if (entry.key.compareTo(p_key.toUpperCase().trim()) == 0) {
                return i;
            }
        }
        return -9999999; // code for "NOT FOUND"
    }

    /**
     * Each line that does not start with !-- holds a key, one space, and a value that is trimmed
     * and unescaped. For example, "L_STR_BACK Retour" splits at position 10 into L_STR_BACK and
     * Retour. A line with no space, or with its first space before position 2, stops the load with
     * a logged error; overrides from earlier lines stay applied.
     */
    public static void loadFile(String P_path) {
        String line = null;
        int pos = -1;

        if (!utf8Enabled) {
            TextFileReader reader = new TextFileReader(P_path);
       
            while ((line = reader.readLine()) != "$") {
                if (!line.startsWith("!--")) {
                    pos = line.indexOf(' ');
                    if (pos < 2) {
                        Log.logForcedException("Malformed Localization file: "+P_path);
                        return;
                    }
                 
                    setOverride(line.substring(0, pos), 
                        TagAttributes.unescape(line.substring(pos).trim()));
                }
            }
        } else {
            // Reads the whole resource into a buffer as UTF-8 first, then takes lines from that
            // buffer one at a time.
            TextFileReader reader = new TextFileReader(P_path, "UTF-8");
        
            StringBuffer buffer = new StringBuffer();
            reader.readBytes(buffer);

            while ((line = TagAttributes.readLine(buffer))
                    != "$") {
                if (line.length() == 0) continue; // an empty line, skipped as readLine skips it in the other branch

                // strip a leading byte order mark
                char first = line.charAt(0);
                // The check runs on every line, so a byte order mark is removed wherever a line
                // begins with one, not only at the start of the file.
                if (first == '\uFEFF') {
                    line = line.substring(1);
                }

                if (!line.startsWith("!--")) {
                    pos = line.indexOf(' ');
                    if (pos < 2) {
                        Log.logForcedException("Malformed Localization file: "+P_path);
                        return;
                    }
                    setOverride(line.substring(0, pos), 
                        TagAttributes.unescape(line.substring(pos).trim()));
                }
            }
        }
    }

    /**
     * Replaces only the override and keeps the default, so setting the override to null brings the
     * default back through the getters. An unknown key is logged and ignored.
     */
    public static void setOverride(String P_key, String P_override) {
        int pos = findIndex(P_key);
        
        if (pos == -9999999) {
            Log.log("Localization demand on Unregistered Variable: "+P_key,1);
            return;
        }
        LocalEntry entry = (LocalEntry) entries.elementAt(pos);
        entry.override = P_override;
        entries.setElementAt(entry, pos);
    }

    /**
     * Appends without checking for an existing key and returns the new entry's position, which
     * stays stable because this class only appends. Type 0 is string, 1 integer and 2 boolean;
     * getInt and getBoolean check it.
     */
    public static int register(String P_key, String P_default, int P_type) {

        LocalEntry entry = new LocalEntry();
        entry.key = P_key.toUpperCase().trim();
        entry.defaultValue = P_default;
        entry.type = P_type;
        entries.addElement(entry);
        return (entries.size() - 1);
    }
    
    public static int registerString(String P_key, String P_default) {
        return register(P_key, P_default, 0);
    }

    /**
     * Returns the override when set, else the default, which may itself be null; null also stands
     * for an unregistered key. There is no type check, so integer and boolean entries come back as
     * their raw text.
     */
    public static String getString(String P_key) {
        int pos = findIndex(P_key);
        
        if (pos == -9999999) {
            return null;
        }
        
        LocalEntry entry = (LocalEntry) entries.elementAt(pos);
      
        String val = entry.defaultValue;
        if (entry.override != null) {
            val = entry.override;
        }
       
        return val;
    }

    /**
     * An index outside 0 to count()-1 is logged as corrupt and gives null.
     */
    public static String getStringAt(int P_i) {
        if ((P_i < 0) || P_i >= entries.size()) {
            Log.logForcedException("Corrupt Local Variable Index:" + P_i);
            return null;
        }
        
        LocalEntry entry = (LocalEntry) entries.elementAt(P_i);
     
        
        String val = entry.defaultValue;
        if (entry.override != null) {
            val = entry.override;
        }
        
        return val;
    }

    /**
     * Returns -9999999 both for an unknown key and for an entry not registered with type 1,
     * logging only the second case; otherwise the chosen text goes to Expression.parseIntOrDefault
     * on every call.
     */
    public static int getInt(String P_key) {
        int pos = findIndex(P_key);
      
        if (pos == -9999999) {
            return -9999999;
        }
        
        LocalEntry entry = (LocalEntry) entries.elementAt(pos);

        if (entry.type != 1) {
            Log.logForcedException("Localized Variable not an Integer:"
                    + entry.key);
            return -9999999;
        }
        
        String val = entry.defaultValue;
        if (entry.override != null) {
            val = entry.override;
        }
       
        
        return Expression.parseIntOrDefault(val);
    }

    public static int getIntAt(int P_i) {
        if ((P_i < 0) || P_i >= entries.size()) {
            Log.logForcedException("Corrupt Local Variable Index:" + P_i);
            return -9999999;
        }
        
        LocalEntry entry = (LocalEntry) entries.elementAt(P_i);

        if (entry.type != 1) {
            Log.logForcedException("Local Variable not an Integer:"
                    + entry.key);
            return -9999999;
        }
      
        
        String val = entry.defaultValue;
        if (entry.override != null) {
            val = entry.override;
        }
        
        return Expression.parseIntOrDefault(val);
    }

    /** The value of the entry at this index (the callers' form of getStringAt). */
    public static String getString(int P_i) {
        return getStringAt(P_i);
    }

    public static int getInt(int P_i) {
        return getIntAt(P_i);
    }

    public static boolean getBoolean(int P_i) {
        return getBooleanAt(P_i);
    }

    /**
     * Gives false for an unknown key, for an entry not of type 2, or when parsing yields false, so
     * a false result alone does not show which of these happened.
     */
    public static boolean getBoolean(String P_key) {
        int pos = findIndex(P_key);
     
        if (pos == -9999999) {
            return false;
        }
        
        LocalEntry entry = (LocalEntry) entries.elementAt(pos);

        if (entry.type != 2) {
            Log.logForcedException("Localized Variable not a Boolean:"
                    + entry.key);
            return false;
        }
        
        String val = entry.defaultValue;
        if (entry.override != null) {
            val = entry.override;
        }
       
        
        return Expression.parseBoolean(val);
    }

    /**
     * BaseCanvas.paint calls this with flickerIndex on every repaint.
     */
    public static boolean getBooleanAt(int P_i) {
        if ((P_i < 0) || P_i >= entries.size()) {
            Log.logForcedException("Corrupt Local Variable Index:" + P_i);
            return false;
        }
       
        LocalEntry entry = (LocalEntry) entries.elementAt(P_i);
     
        if (entry.type != 2) {
            Log.logForcedException("Local Variable not a Boolean:" + entry.key);
            return false;
        }
  
        String val = entry.defaultValue;
        if (entry.override != null) {
            val = entry.override;
        }
        
        return Expression.parseBoolean(val);
    }

    /**
     * Registration order fixes each entry's index. Calling this method twice appends a second copy
     * of every entry: key lookups and setOverride keep reaching the first copies, while the index
     * fields point at the second copies.
     */
    public static void registerDeviceParams() {
        try {
          register("L_DEV_MIDP2", "False", 2);
      
          setDeviceIndex = register("L_SET_DEVICE", "No_Device", 0);
          register("L_SET_IMEI", null, 0);
          register("L_DEV_DEBUG", "False", 2);
          register("L_USE_JSR75", "false", 2);
          register("L_JSR75_ROOT", "file:///e:/brightwave", 0);
      
          flickerIndex = register("L_BOOL_FLUCKERING", "false", 2);
      
          register("L_MAX_SCREEN_WIDTH", "NULL", 1);
          register("L_MAX_SCREEN_HEIGHT", "NULL", 1);
          
          // BaseCanvas reads the two menu key codes and the center key code once, when its class
          // initialises, so overrides loaded after that do not reach it.
          register("L_KEY_MENU_RIGHT", "-7", 1);
          register("L_KEY_MENU_LEFT", "-6", 1);
          register("L_KEY_CENTER_BUTTON", "48", 1);
          register("L_KEY_EXIT_BUTTON", "49", 1);
          
          register("L_STR_TITLE", "Brightwave", 0);
          optionsIndex = register("L_STR_OPTIONS", "Options", 0);
          register("L_STR_ABOUT", "About", 0);
          register("L_STR_QUIT", "Exit", 0);
          
          cancelIndex = register("L_STR_CANCEL", "Cancel", 0);
          register("L_STR_ENTER", "OK", 0);
          confirmIndex = register("L_STR_CONFIRM", "Confirm", 0);
          backIndex = register("L_STR_BACK", "Back", 0);
          register("L_STR_RENAME", "Rename", 0);
          register("L_STR_DELETE", "Delete", 0);
          selectIndex = register("L_STR_SELECT", "Select", 0);
          loadingIndex = register("L_STR_LOADING", "Loading", 0);
      
          register("L_DEFAULT_RENDER_INDENT", "1", 1);
          register("L_DEFAULT_RENDER_TABSPACING", "20", 1);
          register("L_DEFAULT_RENDER_BACKGROUND_COLOR", "0", 1);
          scrollSpeedIndex = register("L_DEFAULT_SCROLL_SPEED", "20", 1);
      
          register("L_MSG_UNAVAILABLE", "Unavaiable on this Device", 2);
          camEncodingIndex = register("L_CAM_ENCODING", null, 0);
          register("L_REPEAT_STOP_NEEDED", "false", 2);
          register("L_TYPE_DELAY_FEEDBACK", "false", 2);
          
          register("L_PLATFORM_ACTION_QUIT_ANYWAY", "false", 2);
          register("L_PLATFORM_ACTION_MUST_NEVER_QUIT", "true", 2);
     
          register("L_STYLUS_NORMAL_PIXEL_RADIUS", "20", 1);
      
          register("L_INDICATIVE_FONT_TYPE", "-1", 1);
          
          register("L_XML_EOL_FORCE_SPACE", "true", 2);

          register("L_TEXTREAD_BUFFER_SIZE", "1000", 1);

          register("L_STANDARD_TEXT_BEARER", null, 1);
          
          camPlayerIndex = register("L_CAM_CREATE_PLAYER", null, 0);
          forceGcCamIndex = register("L_STR_FORCE_GC_CAM", "false", 2);
          camPrefetchIndex = register("L_STR_CAM_PREFETCH", "false", 2);
          camOffIndex = register("L_STR_CAM_OFF", "true", 2);
          camInitPlayerIndex = register("L_STR_CAM_INITPLAYER", "true", 2);
          bigFormatIndex = register("L_STR_BIG_FORMAT", "false", 2);
          cleanScreenIndex = register("L_STR_CLEAN_ECRAN", "true", 2);
      
          // Registered last; the constructor's override of this key depends on this call having
          // run.
          register("L_USE_UTF8", "false", 2);
          
        } catch (Exception e) {
        	// Any exception ends registration early; entries added before it remain, and index
        	// fields not yet assigned keep their earlier values.
        	Log.logException("registerDeviceParams", e);
        }
    }
}
