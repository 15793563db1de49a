import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Its Runnable side is the frame loop; the constructor is private, so create is the only way to
 * obtain one.
 */
public final class SceneController implements Runnable {
  /**
   * The device-side bridge given at construction; it supplies buffer sizes, pointer state, images,
   * resources and drawing, and receives screen refreshes.
   */
  private DeviceBridge document = null;
  private RichMedia mediaListener = null;
  /**
   * setPendingRate writes the pending rate and each frame copies it into currentRate; both fall
   * back to 5 afterwards, so a posted rate lasts for a single frame unless it is posted again.
   */
  private int pendingRate = 5, currentRate = 5;
  /**
   * Pointer positions pass between threads the same way as the rates: pendingPoint is taken once
   * per frame, and currentPoint is cleared to null after the pipe has ticked.
   */
  private Location pendingPoint = null, currentPoint = null;
  private FilterEffect hostListener;
  /**
   * Static, so every controller in the process shares this one lock for the pending and current
   * input fields.
   */
  private static final Object stateLock = new Object();
  private boolean enabled = true;
  /**
   * Set by setLayoutMode and read by setPendingPoint and the map methods; layoutMode selects case
   * 0, 1 or 2, and only case 0 computes clipSize.
   */
  private int offsetX, offsetY, clipSize, layoutMode;
  /**
   * bufferSize is the length of both scratch arrays; it starts at 128, only grows in
   * ensureCapacity, and returns to 128 when growing runs out of memory.
   */
  private int bufferSize = 128;
  /**
   * Two parallel int arrays that are always handed together to the document's drawPolygon and
   * drawPolyline.
   */
  private int[] bufferA = new int[bufferSize], bufferB = new int[bufferSize];
  public boolean debugMode = false;
  public boolean verbose = false;
  /**
   * Characters urlEncode copies unchanged; every other byte is escaped, except that encoding type
   * 0 also keeps the reserved set below.
   */
  private static String unreservedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789$-_.!*'(),";
  /**
   * urlEncode keeps these literally only for type 0; for other types apart from 2 they are
   * percent-escaped.
   */
  private static String reservedChars = ";/?:@=&";
  /**
   * One table reused by handleCommand for every command; parseCommand clears it first, so its
   * contents only describe the latest command.
   */
  private Hashtable commandParams = new Hashtable(4);
  private CommandDispatcher commandRouter = null;
  private String clientInfo = null;
  /**
   * Falls back to a fixed literal when the cache holds no stored key; setClientKey replaces it and
   * also writes the new key to the cache.
   */
  private byte[] clientKey = null;
  /**
   * Created on the first addUrlMapping; while it is null, rewriteUrl returns every URL unchanged.
   */
  private Vector urlMappings = null;
  /**
   * Static lock that serializes loadRecords and saveRecords across all controllers, because both
   * read and write the same CacheManager blocks.
   */
  private static final Object recordLock = new Object();
  /**
   * Static, so setFrameRate on any controller changes the pace of every frame loop; reset puts it
   * back to 40.
   */
  private static int frameIntervalMs = 40;
  private ContentPipe nodeTree;
  private RenderContext context;
  /**
   * One array reused every frame: the first four pointer-state values are copied into it before it
   * is sent with event 3, so a listener that keeps it must copy it.
   */
  private int[] viewportRect = {
    0, 0, 0, 0
  };
  /**
   * Start time and duration of the current frame, used to work out how long run sleeps.
   */
  private long frameStartTime = 0L, frameElapsed = 0L;
  /**
   * running keeps the loop in run alive; shutdown clears it, and the loop ends after the frame in
   * progress.
   */
  private boolean running, stopped;
  /**
   * Named integer values kept for getVariable and setVariable; a Hashtable accepts neither a null
   * key nor a null value.
   */
  private Hashtable variables = new Hashtable();
  /**
   * Encoding chosen from the byte order mark in the last setTextNode call, or null when none was
   * found.
   */
  private String encoding = null;
  /**
   * Whatever openResource opened last, either a byte array or a file connection; releaseResource
   * closes it through FileSystemHelper.
   */
  private Object cachedResource = null;
  /**
   * baseUrl comes from the document's locale at construction; reset clears referrer and lastUrl.
   */
  private String baseUrl = "", sessionId = "", referrer = "", lastUrl = "";
  /**
   * Static flag shared by all controllers, set and read only through the static accessors.
   */
  private static boolean soundEnabled = true;
  /**
   * adjustVolume keeps this in the range 0 to 100.
   */
  private int volume = 100;
  private boolean volumeChanged = false;
  private byte alpha = 0;
  private int backgroundColor = 0xFF180000;

  /**
   * Builds a controller and starts its frame loop on a new thread before returning it, so the loop
   * may already be running when the caller receives the object.
   */
  public static SceneController create(final DeviceBridge caller) {
    SceneController sceneController;
    new Thread(sceneController = new SceneController(caller)).start();
    return sceneController;
  }

  /**
   * Points the render context at this controller and the document before the ContentPipe is built
   * from it, then points the context back at the pipe. The registries, cache state, client key,
   * command router and base URL are all set up here, before create starts the thread.
   */
  private SceneController(final DeviceBridge callingDocument) {
    this.document = callingDocument;
    context       = new RenderContext();

    context.session = this;
    context.stats   = callingDocument;
    nodeTree  = new ContentPipe(context);
    context.stream  = nodeTree;
    ListenerRegistry.getInstance().register(this, document);
    PipeEventRegistry.getInstance().setPipeline(this);
    // A non-zero result from CacheManager.init leads to purging the files the cache does not
    // recognise.
    if(CacheManager.getInstance().init(document, nodeTree) != 0) {
      CacheManager.getInstance().purgeUnknownFiles();
    }

    byte[] clientKey;

    // A stored key wins; without one, the bytes of the fixed literal are used, the same fallback
    // that getDeviceKey returns.
    if((clientKey = CacheManager.getInstance().getStoredKey()) != null)
    {
        this.clientKey = clientKey;
    } else
    {
        this.clientKey = "52".getBytes();
    }
    // When the download headers load with result 3, the pending downloads are purged.
    if(CacheManager.getInstance().loadDownloadHeaders() == 3)
    {
        CacheManager.getInstance().purgeDownloads();
    }
    // The document's empty text is shown as the pipe's first message, before any content is
    // loaded.
    final String sMessage = document.getEmptyText();

    nodeTree.showMessage(sMessage);
    // commandRouter is still null at this point; the router comes from the document's settings and
    // is initialised once with this controller and the document.
    if(null == commandRouter) {
      commandRouter = callingDocument.getSettings();
      commandRouter.init(this, callingDocument);
    }
    // A null locale is stored as an empty base URL, so getBaseUrl does not hand out null.
    baseUrl = callingDocument.getLocale();
    if(null == baseUrl) {
      baseUrl = "";
    }
  }

  public final DeviceBridge getDocument() {
    return document;
  }

  /**
   * The next frame picks the value up. If several calls arrive before then, only the last one
   * counts, and the rate resets to 5 once that frame has started.
   */
  public final void setPendingRate(final int requestedRate) {
    synchronized(stateLock) {
      pendingRate = requestedRate;
    }
  }

  /**
   * Converts a screen position into the current layout's coordinates and posts it for the next
   * frame. setPosition changes the passed Location in place, and the same object is then kept as
   * pendingPoint, so the caller must not reuse it. For a layoutMode other than 0, 1 or 2, nothing
   * is posted.
   */
  public final void setPendingPoint(Location targetPoint) {
    switch(layoutMode) {
    case 0: {
      // Case 0 measures from the buffer's centre with y pointing up, then divides by clipSize.
      // With a 240 by 320 buffer, a point at (170, 60) becomes 170 - 120 = 50 and 160 - 60 = 100
      // before the fixed-point conversion and the division.
      final int nPointerSrcX = FixedMath.toFixed(targetPoint.left - (document.getBufferWidth() >> 1));
      final int nPointerSrcY = FixedMath.toFixed((document.getBufferHeight() >> 1) - targetPoint.top);
      final int nPointerDstX = FixedMath.divide(nPointerSrcX, clipSize);
      final int nPointerDstY = FixedMath.divide(nPointerSrcY, clipSize);

      synchronized(stateLock) {
        targetPoint.setPosition(nPointerDstX, nPointerDstY);
        pendingPoint = targetPoint;
      }
    }
      break;
    // Case 1 only converts the pixel coordinates to fixed point, with no offset and no scale.
    case 1: {
      synchronized(stateLock) {
        targetPoint.setPosition(FixedMath.toFixed(targetPoint.left), FixedMath.toFixed(targetPoint.top));
        pendingPoint = targetPoint;
      }
    }
      break;
    // Case 2 takes offsetX and offsetY from setLayoutMode as the origin and again flips y, without
    // any scaling.
    case 2: {
      final int nPointerSrcX = FixedMath.toFixed(targetPoint.left);
      final int nPointerDstX = nPointerSrcX - offsetX;
      final int nPointerSrcY = FixedMath.toFixed(targetPoint.top);
      final int nPointerDstY = offsetY - nPointerSrcY;

      synchronized(stateLock) {
        targetPoint.setPosition(nPointerDstX, nPointerDstY);
        pendingPoint = targetPoint;
      }
    }
      break;
    }
  }

  public final void navigate(final String sMediaSrc) {
    if(sMediaSrc.startsWith("cmd://")) {
      handleCommand(sMediaSrc);
      return;
    }
    nodeTree.setPendingSource(sMediaSrc);
  }

  public final void setMediaListener(final RichMedia newListener) {
    mediaListener = newListener;
  }

  public final RichMedia getMediaListener() {
    return mediaListener;
  }

  /**
   * The lock pairs with run, which writes the current values; outside a tick they hold 5 and null.
   */
  public final int getCurrentRate() {
    synchronized(stateLock) {
      return currentRate;
    }
  }

  public final Location getCurrentPoint() {
    synchronized(stateLock) {
      return currentPoint;
    }
  }

  public final FilterEffect getHostListener() {
    return hostListener;
  }

  public final void setHostListener(final FilterEffect newHostListener) {
    hostListener = newHostListener;
  }

  public final int getClipSize() {
    return clipSize;
  }

  /**
   * Stores the mode and precomputes the values the coordinate mapping uses. Case 0 divides by the
   * pipe's region size, so that size must be known before this is called. Case 1 keeps whatever
   * offsets and clipSize were there before.
   */
  public final void setLayoutMode(final int newLayoutMode) {
    layoutMode = newLayoutMode;
    switch(layoutMode) {
    case 0: {
      final int nBufferW = FixedMath.toFixed(document.getBufferWidth());
      final int nBufferH = FixedMath.toFixed(document.getBufferHeight());
      final int nRootW = FixedMath.toFixed(nodeTree.getRegionWidth());
      final int nRootH = FixedMath.toFixed(nodeTree.getRegionHeight());

      offsetX  = FixedMath.shift(nBufferW, 1);
      offsetY  = FixedMath.shift(nBufferH, 1);
      // clipSize is the smaller of the width and height ratios between the buffer and the root
      // region, so the whole region fits the buffer. A 240 by 320 buffer with a 480 by 480 region
      // gives ratios of 0.5 and about 0.67, and 0.5 is kept.
      clipSize     = FixedMath.divide(nBufferW, nRootW);
      final int rootH = FixedMath.divide(nBufferH, nRootH);

      if(clipSize > rootH) {
        clipSize = rootH;
      }
    }
      break;
    case 1: {
      return;
    }
    // Case 2 only sets the offsets; clipSize keeps its previous value.
    case 2: {
      final int nBufferW = FixedMath.toFixed(document.getBufferWidth());
      final int nBufferH = FixedMath.toFixed(document.getBufferHeight());

      offsetX = FixedMath.shift(nBufferW, 1);
      offsetY = FixedMath.shift(nBufferH, 1);
    }
    	break;
    }
  }

  /**
   * Converts a fixed-point value to whole pixels for the current layout. Mode 0 scales by clipSize
   * first, modes 1 and 2 only truncate, and any other mode gives 0.
   */
  public final int mapX(int value) {
    switch(layoutMode) {
    case 0:
      return FixedMath.toIntTruncate(FixedMath.multiply(value, clipSize));
    case 1:
    case 2:
      return FixedMath.toIntTruncate(value);
    }
    return 0;
  }

  /**
   * Like mapX, but mode 0 adds offsetX after scaling and mode 2 adds it to the raw value; mode 1
   * only truncates.
   */
  public final int mapY(int value) {
    switch(layoutMode) {
    case 0:
      return FixedMath.toIntTruncate(FixedMath.add(FixedMath.multiply(value, clipSize), offsetX));
    case 1:
      return FixedMath.toIntTruncate(value);
    case 2:
      return FixedMath.toIntTruncate(FixedMath.add(value, offsetX));
    }
    return 0;
  }

  /**
   * Negates the value before adding offsetY, mirroring the flipped y that setPendingPoint
   * produces; in mode 0 the value is scaled by clipSize first.
   */
  public final int mapDelta(final int value) {
    switch(layoutMode) {
    case 0:
      return FixedMath.toIntTruncate(FixedMath.add(FixedMath.negate(FixedMath.multiply(value, clipSize)), offsetY));
    case 1:
      return FixedMath.toIntTruncate(value);
    case 2:
      return FixedMath.toIntTruncate(FixedMath.add(-value, offsetY));
    }
    return 0;
  }

  /**
   * Grows both scratch arrays to at least requiredSize and keeps their old contents, returning
   * true when they are big enough. Because the arrays are replaced, callers must fetch them again
   * with getBufferA and getBufferB after this returns.
   */
  public final boolean ensureCapacity(final int requiredSize) {
    if(requiredSize <= bufferSize) {
      return true;
    }
    // The new arrays are allocated one at a time. If either allocation fails, both arrays go back
    // to 128 fresh entries, their contents are lost, and false is returned. Asking for 5000 while
    // 128 are held allocates two 5000-entry arrays and copies 128 values into each.
    try {
      final int[] newBufferA = new int[requiredSize];

      System.arraycopy(bufferA, 0, newBufferA, 0, bufferSize);
      bufferA = newBufferA;
      final int[] newBufferB = new int[requiredSize];

      System.arraycopy(bufferB, 0, newBufferB, 0, bufferSize);
      bufferB = newBufferB;
      bufferSize = requiredSize;
      return true;
    } catch(final OutOfMemoryError _ex) {
      bufferSize = 128;
      bufferA = new int[bufferSize];
      bufferB = new int[bufferSize];
    }
    return false;
  }

  public final int[] getBufferA() {
    return bufferA;
  }

  public final int[] getBufferB() {
    return bufferB;
  }

  /**
   * Hands both scratch arrays, as they currently are, to the document together with the row index.
   */
  public final void renderRow(final int rowIndex) {
    document.drawPolygon(bufferA, bufferB, rowIndex);
  }

  public final void renderRows(final int startRow, final int rowCount) {
    document.drawPolyline(bufferA, bufferB, startRow, rowCount);
  }

  public final void setDebugMode(final boolean debug) {
    debugMode = debug;
  }

  public final void setVerbose(final boolean newVerbose) {
    verbose = newVerbose;
  }

  /**
   * Percent-encodes a string for a URL; type 2 uses escapeParam instead. Otherwise the string is
   * turned into UTF-8 bytes, falling back to the platform default if UTF-8 is unsupported. Each
   * byte is then kept, turned into '+' for a space, or written as '%' plus two lowercase hex
   * digits. For "a b/c", type 0 gives "a+b/c" and type 1 gives "a+b%2fc".
   */
  public static String urlEncode(final String s, final int type) {
    String sResult = new String();

    if(type == 2) {
      return escapeParam(s);
    }
    String sOriginal = new String(s);
    byte[] bytes;

    try {
      bytes = sOriginal.getBytes("UTF-8");
    }
    catch(final UnsupportedEncodingException _ex) {
      bytes = sOriginal.getBytes();
    }
    for(int index = 0; index < bytes.length; index++) {
      char c;

      // A byte of 0x80 or above becomes a char outside both tables and is always escaped, so é,
      // which is C3 A9 in UTF-8, becomes "%c3%a9".
      if((unreservedChars.indexOf(c = (char)bytes[index]) == -1) && (0 != type || reservedChars.indexOf(c) == -1)) {
        if(c == ' ') {
          sResult += "+";
        } else {
          String sHex;

          // Values below 16 get a leading zero, so a tab byte becomes "%09".
          if((sHex = Integer.toHexString(0xFF & bytes[index])).length() == 1) {
            sHex = '0' + sHex;
          }
          sResult = sResult + '%' + sHex;
        }
      } else {
        sResult += c;
      }
    }
    return sResult;
  }

  /**
   * Parses the URL into commandParams and offers the lower-cased command name to the router. When
   * there is no router, or the router returns false, the listener gets event 1 with the raw URL.
   * Parameter names and values keep their case.
   */
  public final void handleCommand(final String cmdUrl) {
    if(cmdUrl.startsWith("cmd://")) {
      parseCommand(cmdUrl, commandParams);
      String command = (String)commandParams.get("cmd://");
      Object dummyArg = null;

      command = command.toLowerCase();
      if((commandRouter == null) || (!commandRouter.execute(command, commandParams))) {
        mediaListener.onEngineEvent(1, cmdUrl);
      }
    }
  }

  // Splits "cmd://name?key=value&..." into the command name (under "cmd://") and its parameters;
  // "&amp;" and "&#61;" inside a value stand for '&' and '='.
  private static void parseCommand(final String cmdUrl, final Hashtable result) {
    result.clear();
    if(!cmdUrl.startsWith("cmd://")) {
      return;
    }
    final int qmIndex = cmdUrl.indexOf(63);

    result.put("cmd://", cmdUrl.substring(6, qmIndex == -1 ? cmdUrl.length() : qmIndex));
    if(qmIndex != -1) {
      int pos = qmIndex + 1;

      for(int keyStart = pos; keyStart < cmdUrl.length(); keyStart = pos) {
        while((pos < cmdUrl.length()) && (cmdUrl.charAt(pos) != '=')) {
          pos++;
        }
        // A trailing key without '=' runs the scan to the end of the string and is not stored.
        if((pos < cmdUrl.length()) && (cmdUrl.charAt(pos) == '=')) {
          final String key = cmdUrl.substring(keyStart, pos);

          pos++;
          final int valStart = pos;

          while(true) {
            if((pos < cmdUrl.length()) && (cmdUrl.charAt(pos) != '&')) {
              pos++;
              continue;
            }
            // A '&' ends the value unless it starts one of the two escape sequences; in that case
            // the scan steps over the '&' and continues.
            if((pos >= cmdUrl.length()) || (cmdUrl.length() - pos < 5) || ((cmdUrl.substring(pos, pos + 5).compareTo("&amp;") != 0) && (cmdUrl.substring(pos, pos + 5).compareTo("&#61;") != 0))) {
              break;
            }
            pos++;
          }
          final String rawVal = cmdUrl.substring(valStart, pos);
          String decodedVal = "";

          int vp = 0;

          // A second pass over the raw value turns the two escape sequences back into '&' and '=';
          // any other '&' is kept as written.
          while(true) {
            if((vp < rawVal.length()) && (rawVal.charAt(vp) != '&')) {
              decodedVal += rawVal.charAt(vp);
              vp++;
              continue;
            }
            if(vp >= rawVal.length()) {
              break;
            }
            if((rawVal.length() - vp >= 5) && ((rawVal.substring(vp, vp + 5).compareTo("&amp;") == 0) || (rawVal.substring(vp, vp + 5).compareTo("&#61;") == 0))) {
              if(rawVal.substring(vp, vp + 5).compareTo("&amp;") == 0) {
                decodedVal += '&';}
              else if(rawVal.substring(vp, vp + 5).compareTo("&#61;") == 0) {
                decodedVal += '=';
              }
              vp += 5;
            } else {
              decodedVal += rawVal.charAt(vp);
              vp++;
            }
          }
          result.put(key, decodedVal);
        }
        // Steps over the '&' that ended the value, so the next key starts right after it.
        pos++;
      }
    }
  }

  public static String escapeParam(final String v) {
    String sResult = "";

    for(int pos = 0; pos < v.length();) {
      if((pos >= v.length()) || (v.charAt(pos) == '&') || (v.charAt(pos) == '=')) {
        if(v.charAt(pos) == '&') {
          sResult += "&amp;";
        } else if(v.charAt(pos) == '=') {
          sResult += "&#61;";
        }
        pos++;
      }
      else {
        sResult += v.charAt(pos);
        pos++;
      }
    }
    return sResult;
  }

  /**
   * Builds the client description from the document's version, the optional platform id, the
   * device key and the eleven device-info entries, stores it in clientInfo and returns it. When
   * the device info does not have exactly 11 entries, an empty string is returned and clientInfo
   * is left as it was.
   */
  public final String buildUserAgent(final String platformId) {
    String sResult = "";
    String[] siscoData;

    if(11 != (siscoData = document.getDeviceInfo()).length) {
      return sResult;
    }
    sResult = "STZ/" + document.getVersion();
    if(platformId != null) {
      sResult += " (snz=" + platformId;
      sResult += " kbz=" + new String(getDeviceKey());
    } else {
      sResult += " (kbz=" + new String(getDeviceKey());
    }
    // The entries are written in a fixed order that differs from their array order, starting with
    // index 10 and ending with index 9.
    sResult += " SES=" + siscoData[10];
    sResult += " w=" + siscoData[2];
    sResult += " h=" + siscoData[3];
    sResult += " d=[" + siscoData[5] + "]";
    sResult += " os=[" + siscoData[6] + "]";
    sResult += " m=" + siscoData[1];
    sResult += " c=" + siscoData[4];
    sResult += " p=" + siscoData[0];
    sResult += " l=" + siscoData[7];
    sResult += " ram=" + siscoData[8];
    sResult += " rms=" + siscoData[9];
    sResult += ')';
    return clientInfo = sResult;
  }

  /**
   * Reads the key from the cache on every call, so a key stored by setClientKey is seen here;
   * without one, the bytes of the fixed literal are returned.
   */
  public static byte[] getDeviceKey() {
    byte[] clientKey;

    if((clientKey = CacheManager.getInstance().getStoredKey()) != null) {
      return clientKey;
    }
    return "52".getBytes();
  }

  /**
   * Updates the field and stores the key in the cache, which is where getDeviceKey and the
   * constructor read it.
   */
  public final void setClientKey(final byte[] key) {
    clientKey = key;
    CacheManager.getInstance().setStoredKey(clientKey);
  }

  private UrlParts parseUrl(final String url) {
    final UrlParts pResult = new UrlParts();
    int nLeading, nTrailing;

    pResult.port = -1;

    if(-1 != (nLeading = url.indexOf("://"))) {
      pResult.scheme = url.substring(0, nLeading + 3);
      final String _sRemainder = url.substring(nLeading + 3);
      final String _sPath;

      if(-1 != (nTrailing = _sRemainder.indexOf('/'))) {
        pResult.host = _sRemainder.substring(0, nTrailing);
        _sPath = _sRemainder.substring(nTrailing);
      } else {
        pResult.host = _sRemainder;
        _sPath = _sRemainder.substring(_sRemainder.length());
      }
      // A non-numeric port makes Integer.parseInt throw NumberFormatException, which this method
      // does not catch.
      if(-1 != (nLeading = pResult.host.indexOf(':'))) {
        pResult.port = Integer.parseInt(pResult.host.substring(nLeading + 1));
        pResult.host = pResult.host.substring(0, nLeading);
      }
      if(0 == _sPath.length()) {
        return pResult;
      }
      // The query is cut off before params, so a ';' inside the query stays in the query.
      if(-1 != (nLeading = _sPath.indexOf('?'))) {
        pResult.query = _sPath.substring(nLeading);
        pResult.path = _sPath.substring(0, nLeading);
      } else {
        pResult.path = _sPath;
      }
      if(-1 != (nLeading = pResult.path.indexOf(';'))) {
        pResult.params = pResult.path.substring(nLeading);
        pResult.path = pResult.path.substring(0, nLeading);
      }
      // The path starts with '/' at this point, so this split always succeeds; file may be empty,
      // as for "/a/b/".
      if(-1 != (nTrailing = pResult.path.lastIndexOf('/'))) {
        pResult.file = pResult.path.substring(nTrailing + 1);
        pResult.path = pResult.path.substring(0, nTrailing + 1);
      }
      return pResult;
    }
    return null;
  }

  /**
   * Registers a replacement for URLs on the current page's host and port whose path starts with
   * prefix. prefix must begin and end with '/', as in "/img/" or "/"; "img/" and "/img" are
   * rejected. The pipe's URL must be http or https, and a missing port counts as 80. The
   * replacement is kept in the mapping's params field, and a mapping with the same host, port and
   * prefix is replaced.
   */
  public final boolean addUrlMapping(final String prefix, final String replacement) {
    int nLeading, nTrailing;

    if((-1 == (nLeading = prefix.indexOf('/'))) || (-1 == (nTrailing = prefix.lastIndexOf('/')))) {
      return false;
    }
    // For this length check to hold, the first '/' must be at index 0 and the last '/' at the
    // final index.
    if((nTrailing + 1 - nLeading) != prefix.length()) {
      return false;
    }
    final UrlParts _pRoot = parseUrl(nodeTree.url);

    if(null == _pRoot) {
      return false;
    }
    if((!_pRoot.scheme.equals("http://")) && (!_pRoot.scheme.equals("https://"))) {
      return false;
    }
    if(-1 == _pRoot.port) {
      _pRoot.port = 80;
    }
    final UrlParts mapping = new UrlParts();

    mapping.scheme = _pRoot.scheme;
    mapping.host = _pRoot.host;
    mapping.port = _pRoot.port;
    mapping.path = prefix;
    mapping.file = null;
    mapping.params = replacement;
    mapping.query = null;

    if(null == mapping) {
      return false;
    }
    if(null == urlMappings) {
      urlMappings = new Vector(1);
    }
    Object dummyArg = null;
    for(Enumeration enumeration = urlMappings.elements(); enumeration.hasMoreElements();) {
      final UrlParts existing = (UrlParts)enumeration.nextElement();

      if((mapping.host.equals(existing.host)) && (mapping.port == existing.port) && (mapping.path.equals(existing.path))) {
        urlMappings.removeElement(existing);
      }
    }
    urlMappings.addElement(mapping);
    return true;
  }

  public final String rewriteUrl(final String sourceUrl) {
    if(null == urlMappings) {
      return sourceUrl;
    }
    final UrlParts _pRoot = parseUrl(sourceUrl);

    if(null == _pRoot) {
      return sourceUrl;
    }
    if((!_pRoot.scheme.equals("http://")) && (!_pRoot.scheme.equals("https://"))) {
      return sourceUrl;
    }
    if((null != _pRoot.params) || (null == _pRoot.path)) {
      return sourceUrl;
    }
    UrlParts _pBest = null;

    // the mapping with the longest matching path prefix wins
    for(Enumeration enumeration = urlMappings.elements(); enumeration.hasMoreElements();) {
      final UrlParts _pCompare = (UrlParts)enumeration.nextElement();

      // A URL without a port matches mappings stored with port 80, which is the default
      // addUrlMapping gives to pages without one.
      if((_pRoot.host.equals(_pCompare.host)) && (((_pRoot.port == -1) && (80 == _pCompare.port)) || (_pRoot.port == _pCompare.port)) && (_pRoot.path.startsWith(_pCompare.path))) {
        if(null == _pBest) {
          _pBest = _pCompare;
        }
        else if(_pCompare.path.length() > _pBest.path.length()) {
          _pBest = _pCompare;
        }
      }
    }
    if(null != _pBest) {
      String sProtocol = "http://";

      if(_pRoot.scheme.equals("https://")) {
        sProtocol = "https://";
      }
      // The port is written only when it is not 80, and the scheme follows the source URL rather
      // than the mapping.
      String rewritten = sProtocol + _pBest.host;
      if(80 != _pBest.port) {
        rewritten = rewritten + ":" + _pBest.port;
      }
      rewritten += _pRoot.path;
      rewritten += _pRoot.file;
      rewritten += _pBest.params;
      if(null != _pRoot.query) {
        rewritten += _pRoot.query;
      }
      return rewritten;
    }
    return sourceUrl;
  }

  /**
   * Restores node state from the cache block for this variant and record index. The block must
   * start with the marker byte 173; otherwise nothing happens. The keys and state lengths are read
   * first, and then each node is resolved from its key and given its state bytes in the same
   * order. Any exception ends the load without being reported, and nodes restored before it keep
   * their new state.
   */
  public final void loadRecords(final int variantIndex, final int recordIndex) {
    synchronized(recordLock) {
      DataInputStream dataIn = null;
      try {
        int nVersion = 0;
        Object dummyA = null;
        Object dummyB = null;
        // A missing block (null) means there is nothing to restore.
        final byte[] recordData = CacheManager.getInstance().loadBlock(variantIndex, recordIndex);

        if(recordData != null) {
          dataIn = new DataInputStream(new ByteArrayInputStream(recordData));
          if((dataIn.readByte() & 0xFF) == 173) {
            nVersion = dataIn.readShort();
            final TypedValue[] refs = new TypedValue[nVersion];
            final int[] nLeafTypes = new int[nVersion];
            Object dummyC = null;
            for(int index = 0; index < nVersion; index++) {
              final byte[] keyBytes = new byte[dataIn.readInt()];

              dataIn.read(keyBytes);
              refs[index] = new TypedValue(keyBytes);
              nLeafTypes[index] = dataIn.readShort();
            }
            // The states follow all the keys, so this second loop reads them in key order using
            // the lengths collected by the first loop.
            for(int index = 0; index < refs.length; index++) {
              final Node leaf = RenderContext.elementOf(nodeTree.resolveRef(refs[index]));
              final byte[] payload = new byte[nLeafTypes[index]];

              dataIn.readFully(payload);
              leaf.loadState(payload);
            }
          }
        }
      } catch(final Exception e) {}
      finally {
        // Closing is attempted after both success and failure; a failure to close is ignored.
        if(dataIn != null) {
          try {
            dataIn.close();
          }
          catch(final Exception _2) {
          }
        }
      }
    }
  }

  // Record layout: marker byte 173, node count, then per node its key and state length,
  // followed by all node states.
  public final void saveRecords(final int variantIndex, final int recordIndex, final TypedValue[] saveList) {
    // Writes the state of persistent nodes to the cache block for this variant and record index.
    // It keeps the keys already in that block and adds those in saveList, merging the keys before
    // taking states from the live nodes and dropping keys the pipe can no longer resolve. The
    // whole record is rebuilt and replaces any earlier block. A block whose first byte is not 173,
    // or any exception, ends the method without writing.
    synchronized(recordLock) {
      try {
        TypedValue.create();
        int nVersion = 0;
        Object dummyA = null;
        Object dummyB = null;
        int nSize = 0;
        final byte[] recordData = CacheManager.getInstance().loadBlock(variantIndex, recordIndex);
        TypedValue[] refs;

        if(recordData != null) {
          final DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recordData));
          if((dataIn.readByte() & 0xFF) != 173) {
            return;
          }
          // A present block must list at least one node; a count of zero or less is thrown and
          // then swallowed by the catch below.
          if((nVersion = dataIn.readShort()) <= 0) {
            throw new Exception("Record is not empty but number node is wrong : " + nVersion);
          }
          // The array leaves room for every saveList entry on top of the stored keys; nTargetSize
          // counts how much of it is in use.
          if(saveList != null) {
            refs = new TypedValue[nVersion + saveList.length];
          } else {
            refs = new TypedValue[nVersion];
          }
          Object dummyC = null;
          // Only keys are read back; each stored state length is discarded because every state is
          // taken afresh from the live node.
          for(int index = 0; index < nVersion; index++) {
            final byte[] keyBytes = new byte[dataIn.readInt()];

            dataIn.read(keyBytes);
            dataIn.readShort();
            refs[index] = new TypedValue(keyBytes);
          }
        } else if(saveList != null) {
          // With no block, saveList alone supplies the keys; with neither a block nor a saveList,
          // an exception ends the save.
          refs = new TypedValue[saveList.length];
        } else {
          throw new Exception("No Record and parameter is null");
        }
        int nTargetSize = nVersion;

        if(saveList != null) {
          for(int index = 0; index < saveList.length; index++) {
            boolean addNew = true;

            // A saveList entry equal to a stored key is not added again; a new entry must also
            // resolve to a persistent node.
            for(int i = 0; i < nVersion; i++) {
              if(saveList[index].equals(refs[i])) {
                addNew = false;
              }
            }
            Node leaf;

            if((addNew == true) && ((leaf = RenderContext.elementOf(saveList[index])) != null) && (leaf.isPersistent())) {
              refs[nTargetSize++] = saveList[index];
            }
          }
        }
        final ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
        final DataOutputStream dataOut = new DataOutputStream(streamOut);
        final ByteArrayOutputStream paramOut = new ByteArrayOutputStream();
        final DataOutputStream paramDataOut = new DataOutputStream(paramOut);

        dataOut.writeByte(173);
        final Vector targetList = new Vector();

        // Keys that still resolve against the pipe are compacted to the front of refs, and the
        // count is reset to their number.
        for(int index = 0; index < nTargetSize; index++) {
          final TypedValue resolvedRef = nodeTree.resolveRef(refs[index]);
          Object dummyC = null;

          if(resolvedRef != null) {
            targetList.addElement(refs[index]);
          }
        }
        nVersion = targetList.size();
        for(int index = 0; index < nVersion; index++) {
          refs[index] = (TypedValue)targetList.elementAt(index);
        }
        dataOut.writeShort(nVersion);
        for(int index = 0; index < nVersion; index++) {
          final TypedValue resolvedRef = nodeTree.resolveRef(refs[index]);
          Object dummyD = null;
          final Node leaf = RenderContext.elementOf(resolvedRef);

          if(leaf != null) {
            final byte[] leafData = leaf.saveState();
            byte[] keyBytes;
            // Each key starts with a type byte, followed either by the integer index in four
            // bytes, lowest first, or by the raw key bytes. Index 300 (0x012C) becomes 0, 0x2C,
            // 0x01, 0, 0.
            final byte bType = (byte)(refs[index].isDirect ? 1 : 0);
            if(!refs[index].isDirect) {
              final int nIndex = ((Integer)refs[index].value).intValue();

              keyBytes = new byte[5];
              keyBytes[1] = (byte)nIndex;
              keyBytes[2] = (byte)(nIndex >>> 8);
              keyBytes[3] = (byte)(nIndex >>> 16);
              keyBytes[4] = (byte)(nIndex >>> 24);
            }
            else
            {
              final byte[] arrayData = ((ByteKey)refs[index].value).bytes;
              keyBytes = new byte[arrayData.length + 1];
              System.arraycopy(arrayData, 0, keyBytes, 1, arrayData.length);
            }
            keyBytes[0] = bType;
            dataOut.writeInt(keyBytes.length);
            dataOut.write(keyBytes);
            // The state length is written as a short. The state itself goes to a separate buffer,
            // so all states can follow the complete header.
            dataOut.writeShort((short)leafData.length);
            paramDataOut.write(leafData);
          }
        }
        dataOut.write(paramOut.toByteArray());
        final byte[] result = streamOut.toByteArray();

        dataOut.close();
        paramDataOut.close();
        // Any existing block is deleted before the new one is saved.
        if(CacheManager.getInstance().loadBlock(variantIndex, recordIndex) != null) {
          CacheManager.getInstance().deleteBlock(variantIndex, recordIndex);
        }
        CacheManager.getInstance().saveBlock(variantIndex, recordIndex, result);
      }
      catch(final Exception e) {
      }
    }
  }

  /**
   * Deletes the block outright, so a later loadRecords for it finds nothing.
   */
  public static void clearRecords(final int variantIndex, final int recordIndex) {
    CacheManager.getInstance().deleteBlock(variantIndex, recordIndex);
  }

  /**
   * Asks the listener for text under the given key; without a listener, defaultText is returned.
   */
  public final String localize(final String key, final String defaultText) {
    if(mediaListener != null) {
      return mediaListener.promptForText(key, defaultText);
    }
    return defaultText;
  }

  public final Object getMediaState() {
    if(mediaListener != null) {
      return mediaListener.getCanvas();
    }
    return null;
  }

  /**
   * Sends event 2 with the error code only when the ErrorRegistry does not already hold that code
   * and a listener is set.
   */
  public final void reportError(final int errorCode) {
    if((!ErrorRegistry.getInstance(this).hasError(errorCode)) && (mediaListener != null)) {
      mediaListener.onEngineEvent(2, new Integer(errorCode));
    }
  }

  /**
   * mediaListener must be set before this is called.
   */
  public final void dispatchEvent(final int eventType) {
    mediaListener.onEngineEvent(eventType, null);
  }

  /**
   * The frame loop, run on the thread started by create until shutdown clears running. Each frame
   * takes the posted input, runs the router's periodic tasks, ticks the pipe and updates the
   * playback flags of pending media nodes. It then flushes pipe events, refreshes the screen,
   * reports pointer state and the frame buffer, and sleeps out the rest of frameIntervalMs. When
   * the loop ends, event 5 is dispatched.
   */
  public final void run() {
    frameStartTime = 0L;
    frameElapsed = 0L;
    running = true;
    stopped = false;
    while(running) {
      try {
        frameStartTime = System.currentTimeMillis();
        // Taking and clearing the pending values in one locked step means input posted during a
        // frame waits for the next frame instead of being overwritten by the reset.
        synchronized(stateLock) {
          currentRate  = pendingRate;
          pendingRate  = 5;
          currentPoint = pendingPoint;
          pendingPoint = null;
        }
        if(commandRouter != null) {
          commandRouter.runPeriodicTasks(frameStartTime);
        }
        nodeTree.tick();
        // After the tick, the current values go back to their defaults, so getCurrentRate and
        // getCurrentPoint report 5 and null outside the tick.
        synchronized(stateLock) {
          currentRate = 5;
        }
        synchronized(stateLock) {
          currentPoint = null;
        }
        // Each pending object or sprite node whose resource holds a MediaPlayback is handled here:
        // sprite nodes pass the playback's ready flag to the document, and the flag is then
        // cleared for both kinds. Other nodes are skipped.
        if(context.pending != null) {
          final Vector pending = context.pending;

          for(int index = 0; index < pending.size(); index++) {
            final Node candidate = (Node)pending.elementAt(index);
            TypedValue resource = null;

            if((candidate instanceof ObjectElement)) {
              resource = ((ObjectElement)candidate).getTarget();
            } else if((candidate instanceof SpriteLayer)) {
              resource = ((SpriteLayer)candidate).getSource();
            } else {
              continue;
            }
            if((resource != null) && (resource.reserved != null)) {
              final MediaPlayback activeObject = (MediaPlayback)resource.reserved;

              if((candidate instanceof SpriteLayer)) {
                document.setTaskFlag(activeObject, activeObject.ready);
              }
              activeObject.ready = false;
            }
          }
        }
        PipeEventRegistry.getInstance().flush();
        document.refreshScreen();

        int[] aPointerState;

        // Listener events are sent only when a listener is set and the document does not report
        // itself unsupported. Event 3 carries the pointer rectangle when pointer state exists, and
        // event 0 carries the frame buffer.
        if((mediaListener != null) && (!document.isUnsupported())) {
          if(null != (aPointerState = document.getPointerState())) {
            System.arraycopy(aPointerState, 0, viewportRect, 0, 4);
            mediaListener.onEngineEvent(3, viewportRect);
          }
          mediaListener.onEngineEvent(0, document.getBuffer());
        }
        // With the default 40 ms interval, a frame that took 15 ms sleeps for 25 ms; a frame
        // longer than the interval starts the next one at once.
        frameElapsed = System.currentTimeMillis() - frameStartTime;
        if(frameElapsed < frameIntervalMs) {
          try {
            Thread.sleep(frameIntervalMs - frameElapsed);
          }
          catch(final InterruptedException _ex) {}
        }
      } catch(final Throwable e) {
        // Any Throwable in a frame is reported as error 1, and the loop goes on with the next
        // frame.
        reportError(1);
      }
    }
    dispatchEvent(5);
  }

  /**
   * Resets command routing, the frame interval, pipe events, referrer and last URL, and clears the
   * media capture cache; the frame loop keeps running.
   */
  public final void reset() {
    if(commandRouter != null) {
      commandRouter.reset();
    }
    frameIntervalMs = 40;
    PipeEventRegistry.getInstance().reset();
    referrer = "";
    lastUrl  = "";
    MediaCapture.getInstance(this, document).clearCache();
  }

  public final String getClientInfo() {
    return clientInfo;
  }

  /**
   * Clears running so the loop stops after its current frame, but does not wait for it to finish.
   * It then tells the router to start, cleans up the cache, clears media capture, releases the
   * document and resets the search state.
   */
  public final void shutdown() {
    running = false;
    if(commandRouter != null) {
      commandRouter.start();
    }
    CacheManager.getInstance().reset();
    CacheManager.getInstance().removeOrphanFiles();
    CacheManager.getInstance().persistDownloadHeaders();
    CacheManager.getInstance().clearLcmData();
    MediaCapture.getInstance(this, document).clearCache();
    document.release();
    SearchManager.reset();
    SearchResultCache.clearInstance();
  }

  /**
   * Returns the pipe's elapsed value, the same value setNodeOffset adds its offset to.
   */
  public final int getNodeCount() {
    return nodeTree.elapsed;
  }

  public static long currentTime() {
    return System.currentTimeMillis();
  }

  public final Hashtable parseParams(final String cmdUrl) {
    final Hashtable params = new Hashtable(4);

    parseCommand(cmdUrl, params);
    return params;
  }

  /**
   * Looks the id up by its bytes in the platform's default charset and returns the node held by
   * the reference, or null when the id is unknown or holds no node. Many callers already hold
   * frameLock; Java monitors are reentrant, so taking it again here is allowed.
   */
  public final Node findNode(final String sId) {
    synchronized(nodeTree.frameLock) {
      final TypedValue ref = nodeTree.findByteRef(sId.getBytes());

      return ref != null && ref.reserved != null ? (Node)ref.reserved : null;
    }
  }

  /**
   * Uses lookupByteRef rather than findByteRef and returns the reference itself rather than its
   * node; a null key gives null.
   */
  private TypedValue findRecord(final String sKey) {
    if(sKey != null) {
      synchronized(nodeTree.frameLock) {
        return nodeTree.lookupByteRef(sKey.getBytes());
      }
    }
    return null;
  }

  public final void setNodeFlag(final boolean flag) {
    document.setMuted(flag);
  }

  /**
   * A null name is raised through rethrow; an unknown name returns null.
   */
  public final Integer getVariable(final String sKey) {
    if(sKey != null) {
      return (Integer)variables.get(sKey);
    }
    throw rethrow(new Exception("Variable name is null"));
  }

  /**
   * A Hashtable rejects null values, so a null sValue throws NullPointerException.
   */
  public final void setVariable(final String sKey,
                                final Integer sValue) {
    if(sKey != null) {
      variables.put(sKey, sValue);
    } else {
      throw rethrow(new Exception("Variable name is null"));
    }
  }

  /**
   * Builds a StatProbe with a fixed maximum of 100, an optional sensor handle, an interval when
   * nUpdateIntervalMs is zero or more, and the given mode. It then attaches the probe to a
   * sequence, keyframe or colour animation node. A null id, an unknown id (findNode gives null,
   * which matches no type) or any other node type is raised through rethrow.
   */
  public final void setProgress(final String sNodeID,
                                final String sVariant,
                                final byte nProgressMax,
                                final int _nUpdateThreshold,
                                final int nUpdateIntervalMs,
                                final byte _nProgressMode,
                                final Object _sbclSource) {
    if(sNodeID == null) {
      throw rethrow(new Exception("setProgressBar(): sNodeID cannot be null"));
    }
    final Node node = findNode(sNodeID);
    final StatProbe sc = new StatProbe(this, nProgressMax, null, sVariant);

    if((_sbclSource != null) && ((_sbclSource instanceof SensorReader))) {
      sc.setHandle((SensorReader)_sbclSource);
    }
    sc.setMaximum((long)100);
    if(nUpdateIntervalMs >= 0) {
      sc.setInterval(nUpdateIntervalMs);
    }
    sc.setMode(_nProgressMode);
    if((node instanceof SequenceNode)) {
      ((SequenceNode)node).setProgress(sc);
    } else if((node instanceof KeyframeTrack)) {
      ((KeyframeTrack)node).setCallback(sc);
    } else if((node instanceof ColorAnimator)) {
      ((ColorAnimator)node).setClock(sc);
    } else {
      throw rethrow(new Exception("setProgressBar(): sNodeID is not an animatable node"));
    }
  }

  private InputStream openResource(final String aSRC) {
    InputStream in = null;
    final String sFileName;

    if(aSRC.startsWith("lres://")) {
      sFileName = aSRC.substring(6, aSRC.length());
      in = document.openResource(sFileName);
    } else if((aSRC.endsWith(MediaCapture.PICTURE_EXTENSION)) || (aSRC.endsWith(MediaCapture.VIDEO_EXTENSION))) {
      cachedResource = document.readRecord(aSRC);
      in = new ByteArrayInputStream((byte[])cachedResource);
    } else {
      cachedResource = ((FileSystemHelper)document.getRenderer()).openConnection(aSRC, 0);
      in = ((FileSystemHelper)document.getRenderer()).openInputStream(cachedResource);
    }
    return in;
  }

  /**
   * Closes the last opened resource through FileSystemHelper; cachedResource is not cleared
   * afterwards.
   */
  private void releaseResource() {
    if(cachedResource != null) {
      ((FileSystemHelper)document.getRenderer()).closeConnection(cachedResource);
    }
  }

  /**
   * Reads a text source completely into a TextItem. Up to four bytes are read first to look for a
   * byte order mark, which picks the reader's charset, and CR LF pairs are folded into LF. It
   * returns true on success and throws in every other case, including a null stream or a node of
   * another type.
   */
  private boolean setTextNode(final Node targetNode, final String srcUrl) {
    if((targetNode != null) && ((targetNode instanceof TextItem))) {
      try {
        final InputStream inputStream = openResource(srcUrl);

        if(inputStream != null) {
          int nSkip;
          final byte[] aBom = new byte[4];
          // Only nBytesRead bytes are valid; after a short read, the rest of aBom stays at zero
          // for the checks below.
          final int nBytesRead = inputStream.read(aBom, 0, aBom.length);

          // detect the byte order mark to pick the reader's encoding
          if((aBom[0] == -17) && (aBom[1] == -69) && (aBom[2] == -65)) {
            encoding = "UTF-8";
            nSkip = 3;
          } else if((aBom[0] == -2) && (aBom[1] == -1)) {
            encoding = "UTF-16BE";
            nSkip = 2;
          } else if((aBom[0] == -1) && (aBom[1] == -2)) {
            encoding = "UTF-16LE";
            nSkip = 2;
          } else if((aBom[0] == 0) && (aBom[1] == 0) && (aBom[2] == -2) && (aBom[3] == -1)) {
            encoding = "UTF-32BE";
            nSkip = 4;
          } else if((aBom[0] == -1) && (aBom[1] == -2) && (aBom[2] == 0) && (aBom[3] == 0)) {
            encoding = "UTF-32LE";
            nSkip = 4;
          } else {
            encoding = null;
            nSkip = 0;
          }
          // Bytes read ahead that are not part of the mark are kept and placed at the front of the
          // text. With a UTF-8 mark (three bytes) and four bytes read, the fourth byte becomes the
          // first character.
          final int nByteOffset = nBytesRead - nSkip;
          final byte[] aByteResult = new byte[nBytesRead - nSkip];

          if(nByteOffset > 0) {
            System.arraycopy(aBom, nBytesRead - nByteOffset, aByteResult, 0, nByteOffset);
          }
          InputStreamReader r;
          if(encoding != null) {
            r = new InputStreamReader(inputStream, encoding);
          } else {
            r = new InputStreamReader(inputStream);
          }
          int c = 0, d = 0;
          // Those leading bytes are decoded with new String(byte[]), which uses the platform's
          // default charset rather than the detected one.
          final StringBuffer sb = new StringBuffer(new String(aByteResult));

          // CR LF pairs become a single LF
          while(c != -1) {
            if((c = r.read()) != -1) {
              // A CR followed by LF is stored as one LF; a CR followed by anything else is stored
              // as is, and the next character is appended after it.
              if(c == 13) {
                if((d = r.read()) == 10) {
                  c = 10;
                } else {
                  sb.append((char)c);
                  c = d;
                }
              }
              sb.append((char)c);
            }
          }
          final String sTextContent = sb.toString();

          ((TextItem)targetNode).setText(sTextContent);
          inputStream.close();
          r.close();
          releaseResource();
          return true;
        }
      } catch(final Exception e) {
        // Exceptions become a content error raised through rethrow; an OutOfMemoryError is
        // replaced by a new one with its own message.
        throw rethrow(new Exception("setTextNode(): Content error!"));
      } catch(final OutOfMemoryError _ex) {
        throw new OutOfMemoryError("setTextNode(): Memory error!");
      }
    }
    throw rethrow(new Exception("setTextNode(): Text node does not exist or Content error!"));
  }

  /**
   * Reads an image source fully and checks it with document.createImage, dispatching pipe event 29
   * for a non-null image and 30 otherwise. It then stores the raw bytes on the resource found for
   * imageUrl and makes that resource the ImageLayer's source. The bytes are kept even when
   * createImage returned null; the method returns true or throws.
   */
  private boolean setBitmapNode(final Node frameNode, final String imageUrl) {
    if((frameNode != null) && ((frameNode instanceof ImageLayer))) {
      try {
        final InputStream inputStream = openResource(imageUrl);
        final byte[] aReadBuffer = new byte[1024];
        int nReadCount = 0;

        if(inputStream != null) {
          final ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();

          // The source is copied in chunks of up to 1024 bytes until read returns -1.
          while((nReadCount = inputStream.read(aReadBuffer, 0, aReadBuffer.length)) != -1) {
            outByteStream.write(aReadBuffer, 0, nReadCount);
          }
          byte[] aByteResult = outByteStream.toByteArray();
          try {
            final Object Image = document.createImage(aByteResult, 0, aByteResult.length);

            if(Image != null) {
              PipeEventRegistry.getInstance().dispatch((byte)29, frameNode.getId());
            } else {
              PipeEventRegistry.getInstance().dispatch((byte)30, frameNode.getId());
            }
          }
          catch(final Exception e) {
            // A failing createImage also dispatches event 30 before the content error is raised;
            // in every case, the finally block closes the streams and releases the resource.
            PipeEventRegistry.getInstance().dispatch((byte)30, frameNode.getId());
            throw rethrow(new Exception("setBitmapMedia() : Content error"));
          }
          catch(final OutOfMemoryError _ex)
          {
            throw new OutOfMemoryError("setBitmapMedia() : Memory error");
          }
          finally {
            outByteStream.close();
            if(inputStream != null) {
              inputStream.close();
            }
            releaseResource();
          }
          if(aByteResult != null) {
            final TypedValue resource = findRecord(imageUrl);
            final RawData rawData = new RawData();

            // If no reference exists for imageUrl, the null resource throws here and the outer
            // catch turns that into a content error.
            resource.reserved = rawData;
            rawData.data = aByteResult;
            System.gc();
            ((ImageLayer)frameNode).setSource(resource);
            return true;
          }
        }
      } catch(final Exception e) {
        throw rethrow(new Exception("setBitmapMedia() : Content error"));
      }
    }
    throw rethrow(new Exception("setBitmapMedia(): Bitmap node does not exist or Content error!"));
  }

  /**
   * Hands the listener and the document to the media object and marks it active.
   */
  public final void createBrowserTool(final MediaBase mediaBase) {
    try {
      mediaBase.media = mediaListener;
      mediaBase.stats = document;
      mediaBase.active = true;
    } catch(final Exception e) {
      throw rethrow(new Exception("createBrowserToolInstance(): the requested tool does not exist! : " + e.toString()));
    }
  }

  public final ContentPipe getNodeTree() {
    return nodeTree;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(final boolean aEnabled) {
    enabled = aEnabled;
  }

  public final String getBaseUrl() {
    return baseUrl;
  }

  public final String getSessionId() {
    return sessionId;
  }

  public final void setSessionId(final String localeData) {
    sessionId = localeData;
  }

  public final void setReferrer(final String referrerData) {
    referrer = referrerData;
  }

  public final String getReferrer() {
    return referrer;
  }

  public final void setLastUrl(final String lastUrl) {
    this.lastUrl = lastUrl;
  }

  public final String getLastUrl() {
    return lastUrl;
  }

  /**
   * Appends each value to a UrlRequest node; an unknown id, another node type or a null array
   * changes nothing.
   */
  public final void setItems(final String nodeId,
                             final String[] values) {
    UrlRequest listNode = null;
    final Node node = findNode(nodeId);

    if(node == null) {
      return;
    }
    if((node instanceof UrlRequest)) {
      listNode = (UrlRequest)node;
    }
    if(values != null) {
      for(int n = 0; n < values.length; n++) {
        if(listNode != null) {
          listNode.addValue(values[n]);
        }
      }
    }
  }

  /**
   * Stores the frame interval as 1000 / nRate milliseconds using integer division, so 25 gives 40
   * and 30 gives 33. A rate of 0 is ignored, and the value is shared by all controllers.
   */
  public final void setFrameRate(final int nRate) {
    if(nRate != 0) {
      frameIntervalMs = 1000 / nRate;
    }
  }

  /**
   * The node accessors from here on share one pattern: the id is looked up under frameLock, and
   * the node's own state is read or changed. Methods like this one raise a null id, an unknown id
   * or a wrong node type through rethrow. The later boolean and Integer accessors report those
   * cases as false or null instead.
   */
  public final boolean isNodeActive(final String id) {
    if(id == null) {
      throw rethrow(new Exception("getNodeActivity(): sNodeID can't be null!"));
    }
    synchronized(nodeTree.frameLock) {
      final TypedValue ref = nodeTree.findByteRef(id.getBytes());

      if((ref != null) && (ref.reserved != null)) {
        final Node node = (Node)ref.reserved;

        return node.isActive();
      }
    }
    throw rethrow(new Exception("getNodeActivity(): the requested node ID does not exist!"));
  }

  /**
   * Starts the node with the fixed time value -17, whereas setNodeOffset passes the elapsed value
   * plus an offset.
   */
  public final void startNode(final String id) {
    if(id == null) {
      throw rethrow(new Exception("startNode(): sNodeID can't be null!"));
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if(node != null) {
        node.startAt(-17);
        return;
      }
    }
    throw rethrow(new Exception("startNode(): the requested node ID does not exist!"));
  }

  public final void setNodeActive(final String id,
                                  final boolean active) {
    if(id == null) {
      throw rethrow(new Exception("setNodeActivity(): sNodeID can't be null!"));
    }
    synchronized(nodeTree.frameLock) {
      final TypedValue ref = nodeTree.findByteRef(id.getBytes());

      if((ref != null) && (ref.reserved != null)) {
        final Node node = (Node)ref.reserved;

        node.setEnabled(active);
      } else {
        throw rethrow(new Exception("setNodeActivity(): the requested node ID does not exist!"));
      }
    }
  }

  public final String getTextContent(final String id) {
    if(id == null) {
      throw rethrow(new Exception("getTextContent(): sNodeID can't be null!"));
    }
    synchronized(nodeTree.frameLock) {
      final TypedValue ref = nodeTree.findByteRef(id.getBytes());

      if((ref != null) && (ref.reserved != null)) {
        final Node node = (Node)ref.reserved;

        if((node instanceof TextItem)) {
          return ((TextItem)node).getText();
        }
        throw rethrow(new Exception("getTextContent(): the targeted node is not a Text node!"));
      }
    }
    throw rethrow(new Exception("getTextContent(): the requested node ID does not exist!"));
  }

  /**
   * Both arguments must be non-null; if either is null, the final exception is raised.
   */
  public final void setTextContent(final String id,
                                    final String text) {
    if((id != null) && (text != null)) {
      synchronized(nodeTree.frameLock) {
        final TypedValue ref = nodeTree.findByteRef(id.getBytes());

        if((ref != null) && (ref.reserved != null)) {
          final Node node = (Node)ref.reserved;

          if((node instanceof TextItem)) {
            ((TextItem)node).setText(text);
            return;
          }
          throw rethrow(new Exception("setTextContent(): the targeted node is not a Text node!"));
        }
        throw rethrow(new Exception("setTextContent(): the requested node ID does not exist!"));
      }
    }
    throw rethrow(new Exception("setTextContent: sNodeID and sContent can't be null!"));
  }

  public final int getTextColor(final String id) {
    if(id == null) {
      throw rethrow(new Exception("getTextColor(): sNodeID can't be null!"));
    }
    synchronized(nodeTree.frameLock) {
      final TypedValue ref = nodeTree.findByteRef(id.getBytes());

      if((ref != null) && (ref.reserved != null)) {
        final Node node = (Node)ref.reserved;

        if((node instanceof TextItem)) {
          return ((TextItem)node).getTextColor();
        }
        throw rethrow(new Exception("getTextColor(): the targeted node is not a Text node!"));
      }
    }
    throw rethrow(new Exception("getTextColor(): the requested node ID does not exist!"));
  }

  public final void setTextColor(final String id,
                                  final int color) {
    if(id == null) {
      throw rethrow(new Exception("setTextColor(): sNodeID can't be null!"));
    }
    synchronized(nodeTree.frameLock) {
      final TypedValue ref = nodeTree.findByteRef(id.getBytes());

      if((ref != null) && (ref.reserved != null)) {
        final Node node = (Node)ref.reserved;

        if((node instanceof TextItem)) {
          ((TextItem)node).setTextColor(color);
        } else {
          throw rethrow(new Exception("setTextColor(): the targeted node is not a Text node!"));
        }
      } else {
        throw rethrow(new Exception("setTextColor(): the requested node ID does not exist!"));
      }
    }
  }

  /**
   * A shape's colour is the PathSegment's primary colour; getShapeOpacity reads its secondary
   * colour.
   */
  public final int getShapeColor(final String id) {
    if(id == null) {
      throw rethrow(new Exception("getShapeColor(): sNodeID can't be null!"));
    }
    synchronized(nodeTree.frameLock) {
      final TypedValue ref = nodeTree.findByteRef(id.getBytes());

      if((ref != null) && (ref.reserved != null)) {
        final Node node = (Node)ref.reserved;

        if((node instanceof PathSegment)) {
          return ((PathSegment)node).getPrimaryColor();
        }
        throw rethrow(new Exception("getShapeColor(): the targeted node is not a Shape node!"));
      }
    }
    throw rethrow(new Exception("getShapeColor(): the requested node ID does not exist!"));
  }

  public final void setShapeColor(final String id,
                                   final int color) {
    if(id == null) {
      throw rethrow(new Exception("setShapeColor(): sNodeID can't be null!"));
    }
    synchronized(nodeTree.frameLock) {
      final TypedValue ref = nodeTree.findByteRef(id.getBytes());

      if((ref != null) && (ref.reserved != null)) {
        final Node node = (Node)ref.reserved;

        if((node instanceof PathSegment)) {
          ((PathSegment)node).setPrimaryColor(color);
        } else {
          throw rethrow(new Exception("setShapeColor(): the targeted node is not a Shape node!"));
        }
      } else {
        throw rethrow(new Exception("setShapeColor(): the requested node ID does not exist!"));
      }
    }
  }

  /**
   * A null id is raised through rethrow, but an unknown id only returns false.
   */
  public final boolean triggerRepeat(final String id) {
    if(id != null) {
      final Node node = findNode(id);

      if(node != null) {
        node.repeat();
        return true;
      }
    } else {
      throw rethrow(new Exception("setRepeatEvent(): the requested node ID does not exist!"));
    }
    return false;
  }

  /**
   * Marks a text node's direction as dirty. Unknown ids and other node types are ignored, while a
   * null id is raised.
   */
  public final void triggerBbRepeat(final String id) {
    if(id != null) {
      final Node node = findNode(id);

      if((node instanceof TextItem)) {
        ((TextItem)node).markDirectionDirty();
      }
    } else {
      throw rethrow(new Exception("setRepeatBBEvent(): the requested node ID does not exist!"));
    }
  }

  /**
   * Sets the source of an image, audio-video or text node. After the work is done, every failure
   * is turned into one of three exceptions. A missing node or source gives NullPointerException.
   * Any exception, including the content errors from setTextNode and setBitmapNode, gives
   * IllegalArgumentException. Memory failures give OutOfMemoryError.
   */
  public final void setItemText(final String id,
                                final String sSource) {
    final Node targetNode = findNode(id);
    boolean isNullException = false;
    boolean isIllegalException = false;
    boolean isOOM = false;

    if((targetNode != null) && (sSource != null)) {
      try {
        if((targetNode instanceof ImageLayer)) {
          setBitmapNode(targetNode, sSource);
        } else if((targetNode instanceof ObjectElement) || (targetNode instanceof SpriteLayer)) {
          String sMediaURL = sSource;
          TypedValue resource;
          if((targetNode == null) || ((!(targetNode instanceof SpriteLayer)) && (!(targetNode instanceof ObjectElement)))) {
            throw new Exception("setAVMeida(): AV node does not exist!");
          }
          if((targetNode instanceof SpriteLayer)) {
            resource = ((SpriteLayer)targetNode).getSource();
          } else {
            resource = ((ObjectElement)targetNode).getTarget();
          }
          // The node's current resource is reused when it already holds a playback; otherwise the
          // reference registered for the URL is used.
          if(resource.reserved == null) {
            resource = findRecord(sMediaURL);
          }
          if((!sMediaURL.startsWith("lres://")) && (!sMediaURL.startsWith("http://")) && (!sMediaURL.startsWith("rtsp://")) && (!sMediaURL.startsWith("file:///"))) {
            sMediaURL = "file:///" + sMediaURL;
          }
          final MediaPlayback object = (MediaPlayback)resource.reserved;

          // An existing playback gets task code 3 scheduled before its locator changes.
          if(object != null) {
            document.scheduleTask(object, (byte)3, -1L);
          }
          // An existing MediaItem is reused with the new locator; anything else in the slot is
          // replaced by a new MediaItem bound to the resource.
          if((object instanceof MediaItem)) {
            ((MediaItem)object).locator = sMediaURL;
          } else {
            resource.reserved = new MediaItem(sMediaURL, resource);
          }
          if((targetNode instanceof SpriteLayer)) {
            ((SpriteLayer)targetNode).setSource(resource);
          } else {
            ((ObjectElement)targetNode).setTarget(resource);
          }
          ((MediaPlayback)resource.reserved).finish();
        } else if((targetNode instanceof TextItem)) {
          setTextNode(targetNode, sSource);
        } else {
          isIllegalException = true;
        }
      } catch(final Exception e) {
        isIllegalException = true;
      } catch(final OutOfMemoryError _ex) {
        isOOM = true;
      }
    } else {
      isNullException = true;
    }
    if(isNullException) {
      throw new NullPointerException("setSourceMedia(): Node or Source cannot be null");
    }
    if(isIllegalException) {
      throw new IllegalArgumentException("setSourceMedia(): content error (wrong node or wrong media)");
    }
    if(isOOM) {
      throw new OutOfMemoryError("setSourceMedia(): Not enough memory");
    }
  }

  /**
   * Static, so this changes the flag for every controller.
   */
  public static void setSoundEnabled(final boolean soundState) {
    soundEnabled = soundState;
  }

  public static boolean isSoundEnabled() {
    return soundEnabled;
  }

  /**
   * Returns the path node's segment list, or null for a null or unknown id or another node type.
   */
  public final Vector getSegments(final String id) {
    if(id == null) {
      return null;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof PathSegment)) {
        return ((PathSegment)node).getSegments();
      }
      return null;
    }
  }

  public final boolean setShapePoints(final String id,
                                      final Vector vPoints) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof PathSegment)) {
        ((PathSegment)node).setSegments(vPoints);
        return true;
      }
      return false;
    }
  }

  /**
   * Writes the root region's width and height, in fixed point, into buffer[0] and buffer[1], so
   * buffer needs at least two entries; getViewSize does the same with the document's buffer size.
   */
  public final void getRootSize(final int[] buffer) {
    buffer[0] = FixedMath.toFixed(nodeTree.getRegionWidth());
    buffer[1] = FixedMath.toFixed(nodeTree.getRegionHeight());
  }

  public final void getViewSize(final int[] buffer) {
    buffer[0] = FixedMath.toFixed(document.getBufferWidth());
    buffer[1] = FixedMath.toFixed(document.getBufferHeight());
  }

  /**
   * The start time is the pipe's elapsed value plus offsetMs, so an offset of 500 asks for a start
   * 500 past the current elapsed value.
   */
  public final boolean setNodeOffset(final String id,
                                     final int offsetMs) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if(node != null) {
        node.startAt(nodeTree.elapsed + offsetMs);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a number from 1 to 15 for the node's type. The checks run in the order below and the
   * first match decides, so a node that is an instance of several of these types gets the lowest
   * number. A null id, an unknown id or a node of none of these types gives -1.
   */
  public final int getNodeType(final String id) {
    if(id == null) {
      return -1;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if(node != null) {
        int result = -1;

        if((node instanceof TextItem)) {
          result = 1;
        } else if((node instanceof PathSegment)) {
          result = 2;
        } else if((node instanceof UrlRequest)) {
          result = 3;
        } else if((node instanceof GroupLayer)) {
          result = 4;
        } else if((node instanceof SpriteLayer)) {
          result = 5;
        } else if((node instanceof ImageLayer)) {
          result = 6;
        } else if((node instanceof ObjectElement)) {
          result = 7;
        } else if((node instanceof KeyframeTrack)) {
          result = 8;
        } else if((node instanceof SequenceNode)) {
          result = 9;
        } else if((node instanceof ColorAnimator)) {
          result = 10;
        } else if((node instanceof BlockNode)) {
          result = 11;
        } else if((node instanceof TimedElement)) {
          result = 12;
        } else if((node instanceof FilterEffect)) {
          result = 13;
        } else if((node instanceof StringOverride)) {
          result = 14;
        } else if((node instanceof AutoScroller)) {
          result = 15;
        }
        return result;
      }
    }
    return -1;
  }

  public final boolean hasNode(final String id) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      return findNode(id) != null;
    }
  }

  /**
   * Box width and height are returned in fixed point through FixedMath.toFixed.
   */
  public final boolean getTextBounds(final String id,
                                     final int[] values) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof TextItem)) {
        values[0] = FixedMath.toFixed(((TextItem)node).boxWidth);
        values[1] = FixedMath.toFixed(((TextItem)node).boxHeight);
        return true;
      }
    }
    return false;
  }

  public final boolean setTextBounds(final String id,
                                     final int[] values) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      // Incoming values are divided by 4096 using integer division, which drops any fraction, so
      // 10240 sets 2.
      if((node instanceof TextItem)) {
        ((TextItem)node).boxWidth = values[0] / 4096;
        ((TextItem)node).boxHeight = values[1] / 4096;
        return true;
      }
    }
    return false;
  }

  /**
   * Wraps the PathSegment's secondary colour, or returns null for a null or unknown id or another
   * node type.
   */
  public final Integer getShapeOpacity(final String id) {
    if(id == null) {
      return null;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof PathSegment)) {
        return new Integer(((PathSegment)node).getSecondaryColor());
      }
    }
    return null;
  }

  public final boolean setShapeOpacity(final String id,
                                       final int opacity) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof PathSegment)) {
        ((PathSegment)node).setSecondaryColor(opacity);
        return true;
      }
    }
    return false;
  }

  public final Integer getShapeStroke(final String id) {
    if(id == null) {
      return null;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof PathSegment)) {
        return new Integer(((PathSegment)node).weight);
      }
    }
    return null;
  }

  public final boolean setShapeStroke(final String id,
                                      final int value) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof PathSegment)) {
        ((PathSegment)node).weight = value;
        return true;
      }
    }
    return false;
  }

  /**
   * A shape's fill state is the PathSegment's closed flag.
   */
  public final boolean isShapeFilled(final String id) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof PathSegment)) {
        return ((PathSegment)node).closed;
      }
    }
    return false;
  }

  public final boolean setShapeFilled(final String id,
                                      final boolean filled) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof PathSegment)) {
        ((PathSegment)node).closed = filled;
        return true;
      }
    }
    return false;
  }

  public final String getMediaUrl(final String id) {
    if(id == null) {
      return null;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof UrlRequest)) {
        return ((UrlRequest)node).url;
      }
    }
    return null;
  }

  public final boolean setMediaUrl(final String id,
                                    final String newUrl) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof UrlRequest)) {
        ((UrlRequest)node).setUrl(newUrl);
        return true;
      }
    }
    return false;
  }

  /**
   * Copies the UrlRequest's codes into a new int array, so later changes to the array do not reach
   * the node.
   */
  public final int[] getItemIndices(final String id) {
    if(id == null) {
      return null;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof UrlRequest)) {
        final Vector vCodes = ((UrlRequest)node).codes;
        final int[] aResult = new int[vCodes.size()];

        for(int n = 0; n < vCodes.size(); n++) {
          aResult[n] = ((Integer)vCodes.elementAt(n)).intValue();
        }
        return aResult;
      }
    }
    return null;
  }

  /**
   * Replaces the node's codes with a new Vector built from indices.
   */
  public final boolean setItemIndices(final String id,
                                      final int[] indices) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof UrlRequest)) {
        final Vector vCodes = new Vector();

        for(int n = 0; n < indices.length; n++) {
          vCodes.addElement(new Integer(indices[n]));
        }
        ((UrlRequest)node).codes = vCodes;
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the GroupLayer's selection, wrapped in an Integer.
   */
  public final Integer getSliderValue(final String id) {
    if(id == null) {
      return null;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof GroupLayer)) {
        return new Integer(((GroupLayer)node).selection);
      }
    }
    return null;
  }

  public final boolean setSliderValue(final String id,
                                      final int value) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof GroupLayer)) {
        ((GroupLayer)node).setSelection(value);
        return true;
      }
    }
    return false;
  }

  /**
   * An unset origin is reported as (0, 0), and the method still returns true.
   */
  public final boolean getSliderPosition(final String id,
                                         final int[] position) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof GroupLayer)) {
        if(((GroupLayer)node).origin != null) {
          position[0] = ((GroupLayer)node).origin.width;
          position[1] = ((GroupLayer)node).origin.height;
        } else {
          position[0] = 0;
          position[1] = 0;
        }
        return true;
      }
    }
    return false;
  }

  public final boolean setSliderPosition(final String id,
                                         final int[] position) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof GroupLayer)) {
        ((GroupLayer)node).setOriginPoint(new IntPair(position[0], position[1]));
        return true;
      }
    }
    return false;
  }

  /**
   * sliderMin is applied as the group's translation.
   */
  public final boolean setSliderMin(final String id,
                                    final int[] sliderMin) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof GroupLayer)) {
        ((GroupLayer)node).setTranslation(new IntPair(sliderMin[0], sliderMin[1]));
        return true;
      }
    }
    return false;
  }

  /**
   * sliderMax is applied as the group's scale.
   */
  public final boolean setSliderMax(final String id,
                                    final int[] sliderMax) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof GroupLayer)) {
        ((GroupLayer)node).setScale(new IntPair(sliderMax[0], sliderMax[1]));
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the group's transform as xx, xy, yx, yy, xz, yz.
   */
  public final int[] getSliderBounds(final String id) {
    if(id == null) {
      return null;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof GroupLayer)) {
        final Matrix _tfmRegion = ((GroupLayer)node).getTransform();
        final int[] aSliderBounds = {
          _tfmRegion.xx, _tfmRegion.xy, _tfmRegion.yx, _tfmRegion.yy, _tfmRegion.xz, _tfmRegion.yz
        };

        return aSliderBounds;
      }
    }
    return null;
  }

  public final boolean setSliderBounds(final String id,
                                       final int[] bounds) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof GroupLayer)) {
        // bounds uses the order getSliderBounds returns, and its entries go to the Matrix
        // constructor as bounds 0, 1, 4, 2, 3, 5. The result is passed to concatenateTransform
        // rather than set directly.
        final Matrix _tfmRegion = new Matrix(bounds[0], bounds[1], bounds[4], bounds[2], bounds[3], bounds[5]);

        ((GroupLayer)node).concatenateTransform(_tfmRegion);
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the sprite's scaleX and scaleY into position.
   */
  public final boolean getCursorPosition(final String id,
                                         final int[] position) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof SpriteLayer)) {
        position[0] = ((SpriteLayer)node).scaleX;
        position[1] = ((SpriteLayer)node).scaleY;
        return true;
      }
    }
    return false;
  }

  /**
   * The two values become the sprite's scale.
   */
  public final boolean setDragOffset(final String id,
                                     final int[] dragOffset) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof SpriteLayer)) {
        ((SpriteLayer)node).setScale(new IntPair(dragOffset[0], dragOffset[1]));
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the sprite's rotation, wrapped in an Integer.
   */
  public final Integer getDragStep(final String id) {
    if(id == null) {
      return null;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof SpriteLayer)) {
        return new Integer(((SpriteLayer)node).rotation);
      }
    }
    return null;
  }

  public final boolean setDragStep(final String id,
                                   final int dragStep) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof SpriteLayer)) {
        ((SpriteLayer)node).setRotation(dragStep);
        return true;
      }
    }
    return false;
  }

  /**
   * Offsets are returned in fixed point through FixedMath.toFixed.
   */
  public final boolean getDragOffset(final String id,
                                     final int[] offset) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof SpriteLayer)) {
        offset[0] = FixedMath.toFixed(((SpriteLayer)node).offsetX);
        offset[1] = FixedMath.toFixed(((SpriteLayer)node).offsetY);
        return true;
      }
    }
    return false;
  }

  public final boolean setPosition(final String id,
                                   final int[] position) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      // Both values are divided by 4096 using integer division before being set, so 8192 becomes
      // 2.
      if((node instanceof SpriteLayer)) {
        ((SpriteLayer)node).setOffset(position[0] / 4096, position[1] / 4096);
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the ImageLayer's zoomX and zoomY into position.
   */
  public final boolean getPosition(final String id,
                                   final int[] position) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof ImageLayer)) {
        position[0] = ((ImageLayer)node).zoomX;
        position[1] = ((ImageLayer)node).zoomY;
        return true;
      }
    }
    return false;
  }

  public final boolean setCursorPosition(final String id,
                                         final int[] position) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof ImageLayer)) {
        ((ImageLayer)node).setZoom(new IntPair(position[0], position[1]));
        return true;
      }
    }
    return false;
  }

  /**
   * The image rotation is returned through FixedMath.toFixed, while setCursorRadius passes its
   * value to setRotation unchanged.
   */
  public final Integer getCursorRadius(final String id) {
    if(id == null) {
      return null;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof ImageLayer)) {
        return new Integer(FixedMath.toFixed(((ImageLayer)node).rotation));
      }
    }
    return null;
  }

  public final boolean setCursorRadius(final String id,
                                       final int radius) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof ImageLayer)) {
        ((ImageLayer)node).setRotation(radius);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the StringOverride's name, or null for any other case.
   */
  public final String getItemText(final String id) {
    if(id == null) {
      return null;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof StringOverride)) {
        return ((StringOverride)node).name;
      }
    }
    return null;
  }

  /**
   * Returns applyStyleFlags of a text node, or false for a null or unknown id or another node
   * type.
   */
  public final boolean checkTextFit(final String id,
                                    final int flags) {
    if(id == null) {
      return false;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof TextItem)) {
        return ((TextItem)node).applyStyleFlags(flags);
      }
    }
    return false;
  }

  /**
   * Returns encodeStyleFlags of a text node, or 0 for any other case.
   */
  public final int getTextLength(final String id) {
    if(id == null) {
      return 0;
    }
    synchronized(nodeTree.frameLock) {
      final Node node = findNode(id);

      if((node instanceof TextItem)) {
        return ((TextItem)node).encodeStyleFlags();
      }
    }
    return 0;
  }

  /**
   * "VALUE" sets the volume, "DELTA" adds to it, and any other command leaves it as it is. The
   * result is clamped to 0..100, and volumeChanged is set in every case. Starting from 90, DELTA
   * 25 gives 115, which is stored as 100.
   */
  public final void adjustVolume(final String command,
                                 final int value) {
    volumeChanged = true;
    if(command.equals("VALUE")) {
      volume = value;
    } else if(command.equals("DELTA")) {
      volume += value;
    }
    if(volume < 0) {
      volume = 0;
    }
    if(volume > 100) {
      volume = 100;
    }
  }

  public final int getVolume() {
    return volume;
  }

  /**
   * Stores the byte and passes it to document.setMode when a document is present.
   */
  public final void setAlpha(final byte alpha) {
    this.alpha = alpha;
    if(document != null) {
      document.setMode(alpha);
    }
  }

  public final byte getAlpha() {
    return alpha;
  }

  public final void setBackgroundColor(final int color) {
    backgroundColor = color;
  }

  public final int getBackgroundColor() {
    return backgroundColor;
  }

  // non-zero while the video overlay is keyed by the background colour
  public final byte getBlendMode() {
    return (byte)(document.isFlagSet() ? 1 : 0);
  }

  // the frame buffer is an ARGB image (format 6 would keep the colour key pixels)
  public final int getPixelFormat() {
    return 0;
  }

  // video sizes are mapped with the scene scale (mapX); there is no other scale to select
  public final void setScale(final int mode) {
  }

  /**
   * Returns whatever the document reports for the launch.
   */
  public final boolean launchUrl(final String url,
                                 final boolean newWindow) {
    return document.launchUrl(url, newWindow);
  }

  /**
   * Asks the pipe to stop reading.
   */
  public final void flush() {
    nodeTree.stopReading();
  }

  /**
   * Passes key, callback and change to the listener, which must be set.
   */
  public final void startTextPrompt(final String key,
                                    final String callback,
                                    final String change,
                                    final String sFormat) {
    mediaListener.startTextPrompt(key, callback, change);
  }

  /**
   * Ends the listener's text prompt; the listener must be set.
   */
  public final void clearMedia() {
    mediaListener.finishTextPrompt();
  }

  // lets a checked exception pass through methods that do not declare it
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown)
    throws T {
    // Type erasure makes this cast unchecked, so the original throwable, checked or not, leaves
    // this method as it is. Callers write "throw rethrow(...)" only so the compiler treats the
    // statement as the end of the path.
    throw (T)thrown;
  }
}
