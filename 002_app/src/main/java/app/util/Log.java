package app.util;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import app.config.Localization;

/**
 * Static logger that keeps the last 100 messages in a ring buffer and shows severities of 0 and
 * below as alerts.
 */
public final class Log {

  /**
   * Indexed by severity + 1: -1 gives "dCRASH", 0 gives "dERROR" and 10 gives "dVERBOSE".
   */
  public static final String[] levelNames = {
    "dCRASH", "dERROR", "dWARN", 
    "dINFO", "dDEBUG", "dUNallocated",
    "dDEBUGv","dUNallocated","dUNallocated",
    "dUNallocated","dUNallocated","dVERBOSE" };

  
  
  static private Display display; 
  public static String[] logBuffer = new String[ 100 ];
  public static int logIndex = 0;
  private static long lastTimestamp = 0;
  private static int timestampLevel = 2;
  private static int alertTimeout = 3000; // milliseconds to display alerts

  private static int maxLevel = 2;
  private static boolean muted = false;

  /*
  * Set up the logging meachanism
  */
  public static void init( Display _display ) {
    display = _display;
    for ( int i = 0;i < 100;i++ ) {
      logBuffer[ i ] = null;
    }
    logIndex = 0;
  }

  /*
   * Return the display handle
   */
  public static Display getDisplay() {
    return display;
  }

  /*
   * Update current display
   */
  public static void setDisplay(Display disp) {
    display = disp;
  }

  /*
   * Suspend all messages ( SHOW and LOG )
   */
  public static void setMuted( boolean show ) {
    muted = show;
  }

  /*
   * Set the logging level, changes during run-time
   */
  public static void setLogLevel( int level ) {
    maxLevel = level;
  }

  /*
   * Get current log level
   */
  public static int getLogLevel() {
    return maxLevel;
  }

  /*
   * Invoke garbage collector
   */
  public static void collectGarbage() {
    Runtime lRuntime = Runtime.getRuntime( );

    lRuntime.gc( );
  }

  /*
   * Return the number in Kilobytes of the amount of mem. free
   */
  public static int freeMemoryKb() {
    Runtime lRuntime = Runtime.getRuntime( );

    lRuntime.gc();
    // Collects garbage first so freed objects count as free. The result is divided by 1000, not
    // 1024.
    return ( int ) ( lRuntime.freeMemory() / 1000 );
  }

  /*
   * Return the amount of memory used
   */
  public static int usedMemoryKb() {
    Runtime lRuntime = Runtime.getRuntime( );

    lRuntime.gc();

    return ( int ) ( ( lRuntime.totalMemory( ) - lRuntime.freeMemory( ) ) / 1000 );
  }

  /*
   * Write message to log and potentially display
   */
  public static void log( String msgText, int sev ) {
    // Nothing is logged or shown while muted
    if ( muted )
      return;

    // Detail msgs ( 10 ) are only kept when the log level is 10
    if ( sev == 10 && maxLevel != 10 )
      return;

    // Severities outside -1..10 have no entry in levelNames, so they are kept without a prefix.
    if ( sev >= -1 && sev <= 10 )
      msgText = levelNames[ sev + 1 ] + ": " + msgText;

    if ( sev <= maxLevel ) {
      // We track the log messages in java mem.
      logIndex++;
      if ( logIndex >= 100 )
        logIndex = 0;

      logBuffer[ logIndex ] = msgText;
    }

    // Alerts are shown whatever maxLevel is. The display must have been set by init or setDisplay
    // first.
    if ( sev <= 0 )
      showAlert( msgText );
  }

  /*
   * Set timeout in mils for displaying error msgs
   */
  public static void setAlertTimeout( int value ) {
    alertTimeout = value;
  }

  /*
   * Show Alert, overriding everything
   */
  public static void showAlert( String msg ) {


    Alert alert;

    alert = new Alert( "ALERT", msg, null, AlertType.INFO );
    alert.setTimeout( alertTimeout );
    display.setCurrent( alert );
  }

  /*
   * Log an exception and type of other info
   */
  public static void logException( String msgText, Exception theErr ) 
  {
    String msg = theErr.getClass().getName() + "|" + theErr.getMessage();
    log( "Java EXR: [" + msg + "] " + msgText, 0 );
    theErr.printStackTrace();
  }

  /*
   * Log a forced exception
   */
  public static void logForcedException( String msgText ) {
    AppException theErr = new AppException( "Forced EXC" );

    log( "Abx. Forced EXR: <> " + msgText, 0 );
    theErr.printStackTrace();
  }

  /*
   * Start timestamp timer
   */
  public static void startTimer() {
    lastTimestamp = System.currentTimeMillis();
  }

  /*
   * Stop timestamp timer and log
   */
  public static int stopTimer( String msg ) {
    long now = System.currentTimeMillis();

    long tstamp = now - lastTimestamp;
    lastTimestamp = now;

    // -9999999 acts as the value that turns timestamp logging off.
    if ( timestampLevel != -9999999 ) {
      log( "TSTAMP [" + msg + "]: " + tstamp + " mils", timestampLevel );
    }

    // The cast binds before the division, so this gives whole seconds: 2500 ms gives 2.
    return ( int ) tstamp / 1000;
  }

  /*
   * Sleep for specified # milseconds
   */
  public static void sleep( int msecs ) {
    try {
      Thread.sleep( msecs );
    } catch ( InterruptedException e ) {
      Log.logException( "Wait Interrupt", e );
    }
  }

  /*
   *  Return date/time as dd/mm/yy  hh:mm:ss
   */
  public static String formatDateTime( int aFormat ) {
    Calendar cur = Calendar.getInstance();

    int hr = cur.get( Calendar.HOUR_OF_DAY );
    int min = cur.get( Calendar.MINUTE );
    int sec = cur.get( Calendar.SECOND );
    int day = cur.get( Calendar.DAY_OF_MONTH );
    int mon = cur.get( Calendar.MONTH );

    mon++; // Java months go 0-11, we use 1-12

    int yr = cur.get( Calendar.YEAR );

    String h, m, s, d, mo, y, x;

    h = Integer.toString( hr );
    m = Integer.toString( min );
    s = Integer.toString( sec );
    d = Integer.toString( day );
    mo = Integer.toString( mon );
    y = Integer.toString( yr );
    // Keeps the last two digits of a four-digit year: 2024 gives "24".
    x = y.substring( 2 );

    if ( hr < 10 ) {
      h = "0" + h;
    }
    if ( min < 10 ) {
      m = "0" + m;
    }
    if ( sec < 10 ) {
      s = "0" + s;
    }
    if ( day < 10 ) {
      d = "0" + d;
    }
    if ( mon < 10 ) {
      mo = "0" + mo;
    }

    cur.get( Calendar.DAY_OF_WEEK );

    return d + "/" + mo + 
      "/" + x + 
      "  " + h + ":" + m + ":" + s;
  }

  /*
   * Screen types of different dimensions and density 
   */
  private static int[][] screenLayouts = { {128, 128, 10, 1, 0, 0, 0},  
    {240, 320, 12, 2, 2, 3, 4}, {800, 600, 14, 3, 0, 0, 0 }      
  };

  private static int layoutCount = 3;
  /**
   * -9999999 means the setting is absent. Any other value must be 0..2 because it indexes
   * screenLayouts.
   */
  private static int layoutIndex = ( Localization.getInt( "L_STANDARD_TEXT_BEARER" ) == -9999999 ? 
	                                 1 : Localization.getInt( "L_STANDARD_TEXT_BEARER" ) );

  /**
   * Rows of screenLayouts are width, height, base size, margin, then the far, near and center
   * adjustments. x is first nudged by the configured layout toward the screen's layout, then
   * compared with the screen layout's base size plus or minus its margin. For a 240x320 screen
   * with layoutIndex 1, x <= 10 gives small, x >= 14 gives large, and anything else gives medium.
   */
  public static int computeFontSize( int x, int scrWidth, int scrHeight ) {
    int origx = x;
    // If no layout covers the screen, the last row (800x600) is used.
    int i = layoutCount - 1;

    // Lowest layout that is at least as large as the screen
    for ( int n = layoutCount - 1; n >= 0; n-- ) {

      if ( screenLayouts[ n ][ 0 ] >= scrWidth && 
           screenLayouts[ n ][ 1 ] >= scrHeight ) {
        i = n;
      }
    }
    // Rows 0 and 2 have zero adjustments, so with those configured x is never nudged.
    int _scrwidth = screenLayouts[ layoutIndex ][ 2 ];
    int _winMinSize = screenLayouts[ layoutIndex ][ 3 ];
    int _adjfar = screenLayouts[ layoutIndex ][ 4 ];
    int _adjnear = screenLayouts[ layoutIndex ][ 5 ];
    int _adjcenter = screenLayouts[ layoutIndex ][ 6 ];

    if ( x <= _scrwidth - _winMinSize ) {
      if ( i < layoutIndex ) {
        x -= _adjfar;
      } else if ( i > layoutIndex ) {
        x += _adjfar;
      }
    } else if ( x >= _scrwidth + origx ) {
      if ( i < layoutIndex ) {
        x -= _adjcenter;
      } else if ( i > layoutIndex ) {
        x += _adjcenter;
      }
    } else {
      if ( i < layoutIndex ) {
        x -= _adjnear;
      } else if ( i > layoutIndex ) {
        x += _adjnear;
      }
    }

    _scrwidth = screenLayouts[ i ][ 2 ];
    _winMinSize = screenLayouts[ i ][ 3 ];
    int _fontSize = Font.SIZE_MEDIUM;
    if ( x <= _scrwidth - _winMinSize ) {
      _fontSize = Font.SIZE_SMALL;
    }
    if ( x >= _scrwidth + _winMinSize ) {
      _fontSize = Font.SIZE_LARGE;
    }

    return _fontSize;
  }

  /*
   *  Return array of strings, split from Input based on delimeter d which
   * can be any char.
   */
  public static String[] split( String inStr, String delim ) {
    int index = 0;
    String[] lTempStrArr;
    int lCount = 0;
    int n = 0;

    String temp = inStr;

    while ( ( index = temp.indexOf( delim ) ) != -1 ) {
      ++lCount;
      temp = temp.substring( index + 1 );
    }
    lTempStrArr = new String[ lCount + 1 ];

    temp = inStr + delim;

    int index2 = 0;
    while ( ( index2 = temp.indexOf( delim ) ) != -1 ) {
      lTempStrArr[ n++ ] = temp.substring( 0, index2 );
      temp = temp.substring( index2 + delim.length() );
    }

    return lTempStrArr;
  }

  /**
   * Sorts the given array in place and returns that same array. Equal values keep their order.
   */
  public static int[] sortInts( int[] raw ) {
    int n = 1;
    // Insertion sort in place
    for ( int i = n; i < raw.length; i++ ) {
      int temp = raw[ i ];
      int j = i - 1;

      while ( ( j >= 0 ) && ( raw[ j ] > temp ) ) {
        raw[ j + 1 ] = raw[ j ];
        j--;
      }
      raw[ j + 1 ] = temp;
    }
    return raw;
  }
}
