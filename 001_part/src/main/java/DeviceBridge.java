/*
 * Connects the application's higher layers to the MIDP device through one shared object. It covers
 * HTTP/HTTPS, JAR and file input streams, multipart POST uploads, record-store persistence, an
 * off-screen image with drawing, font and image-resampling helpers, and forwarding of media,
 * recording, file, SMS and dialing requests. init must run first: it captures the MIDlet, reads
 * font offsets from the application descriptor, creates the off-screen buffer and its Graphics,
 * and builds the MediaPlayerController that the media methods forward to. openDataStream and
 * postData store their raw connection result in the shared connection field, which closeConnection
 * later closes. The connection-opening methods return either a connection or stream, or an Integer
 * status code, so callers must test the type before casting.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pki.CertificateException;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class DeviceBridge {
	/**
	 * Created on the first getInstance call and reused afterwards; the constructor is private, so
	 * this is the only instance.
	 */
	private static DeviceBridge instance = null;
	private MIDlet midlet;
	/**
	 * Built lazily by getSettings; setSetting, getSettingValue, launchUrl, addEntry and
	 * flushEntries all reach it through that method.
	 */
	private CommandDispatcher settings= null;
	/**
	 * When true, every refreshScreen call switches the backlight on at level 100.
	 */
	private boolean lightsEnabled = false;
	/**
	 * Created in init; every method that dereferences it without a null check needs init to have
	 * run.
	 */
	private   MediaPlayerController   engine = null;
	/**
	 * Off-screen image of the size given to init; all drawing helpers paint into it through
	 * graphics, so clip, colour and font set by one call persist for later calls.
	 */
	private    Image buffer  = null;
	private    Graphics graphics  = null;
	private  int height;
	private int width;
	private    Canvas canvas  = null;
	/**
	 * Cached copy of the script property; getDeviceInfo replaces null with "TRUE", so the
	 * descriptor is read at most until the first non-null value.
	 */
	private    String scriptFlag  = null;
	/**
	 * Holds whatever openConnection last returned through openDataStream or postData: an
	 * HttpConnection, an HttpsConnection or an Integer status code.
	 */
	private   Object connection   = null;
	/**
	 * Free record-store space measured by checkMemory; -1 before the first measurement or when it
	 * fails.
	 */
	private   int memoryFree = -1;
	/**
	 * Added to the y coordinate in drawText; setFont sets it from the draw offset that matches the
	 * font's size.
	 */
	private int fontOffset = 0;
	/**
	 * The six offsets below stay 0 unless init parses matching descriptor properties; height
	 * offsets feed getFontHeight, draw offsets feed setFont.
	 */
	private int smallFontHeightOffset = 0;
	private int mediumFontHeightOffset = 0;
	private int largeFontHeightOffset = 0;
	private int smallFontDrawOffset = 0;
	private int mediumFontDrawOffset = 0;
	private int largeFontDrawOffset = 0;
	/**
	 * Four ints handed to engine.attachCanvas on each refreshScreen; getPointerState returns this
	 * same array only while touchActive is true.
	 */
	private int [] pointerBuffer = {0, 0, 0, 0};
	private boolean touchActive = false;
	private   MediaPlayback task = null;
	/**
	 * Datagram connection opened before the first HTTP request and closed again by release.
	 */
	private  Connection datagramConnection = null;
	private  boolean flag = false;
	
	private DeviceBridge() {
	}

	public static DeviceBridge getInstance() {
		if (instance == null) {
			instance = new DeviceBridge();
		}
		return instance;
	}

	

	/**
	 * The six parses share one try block, so the first non-numeric value ends it and every
	 * property after it keeps its default of 0. The width and height become the off-screen buffer
	 * size used by clearScreen, setClipRect and the device info.
	 */
	public final void init(Object val, int width, int height) {
		 midlet = (MIDlet) val;
		try {
			String temp;
			if ((temp = midlet.getAppProperty("FONT_HEIGHT_OFFSET_SMALL")) != null) {
				smallFontHeightOffset = Integer.parseInt(temp);
			}
			if ((temp = midlet.getAppProperty("FONT_HEIGHT_OFFSET_MEDIUM")) != null) {
				mediumFontHeightOffset = Integer.parseInt(temp);
			}
			if ((temp = midlet.getAppProperty("FONT_HEIGHT_OFFSET_LARGE")) != null) {
				largeFontHeightOffset = Integer.parseInt(temp);
			}
			if ((temp = midlet.getAppProperty("FONT_DRAW_OFFSET_LARGE")) != null) {
				largeFontDrawOffset = Integer.parseInt(temp);
			}
			if ((temp = midlet.getAppProperty("FONT_DRAW_OFFSET_MEDIUM")) != null) {
				mediumFontDrawOffset = Integer.parseInt(temp);
			}
			if ((temp = midlet.getAppProperty("FONT_DRAW_OFFSET_SMALL")) != null) {
				smallFontDrawOffset = Integer.parseInt(temp);
			}
		} catch (Exception e) {
		}

		// Prepares LineFiller, which drawPolygon uses to fill polygons on this bridge.
		LineFiller.initPools();

		this.width = width;
		this.height = height;
		buffer = Image.createImage(width, height);
		graphics = buffer.getGraphics();

		// The controller receives both the MIDlet and this bridge, so it is built only after the
		// buffer and font offsets are ready.
		engine = new MediaPlayerController(midlet, this);
		// Calling both getInstance methods here creates those objects before getRenderer or
		// getScheduler are first used.
		FileSystemHelper.getInstance();
		PimManager.getInstance();
	}

	
	public final Object getRenderer() {
		return FileSystemHelper.getInstance();
	}

	
	public final Object getScheduler() {
		return PimManager.getInstance();
	}

	

	public final void setLightsEnabled(boolean val) {
		lightsEnabled = val;
	}

	
	public final CommandDispatcher getSettings() {
		if (settings == null) {
			settings = new CommandDispatcher();
		}
		return settings;
	}

	
	public final String getVersion() {
		return "6.01.00";
	}

	
	public final String getEmptyText() {
		return "";
	}

	

	/**
	 * Returns 11 strings: browser profile, hex capability mask, buffer width, buffer height,
	 * colour count, platform, profiles, locale, free heap, free record-store space and a constant
	 * "1". Absent system or descriptor values fall back to fixed defaults.
	 */
	public final String[] getDeviceInfo() {
		int deviceValues = 0;
		String values[] = new String[11];

		values[0] = midlet.getAppProperty("BROWSER-PROFILE");
		if (values[0] == null) {
			values[0] = "BG";
		}
		// capability flags
		deviceValues |= 1;
		Display display = Display.getDisplay(midlet);
		// Bit 2 marks at least two alpha levels and bit 4 more than two. Example: 256 alpha
		// levels, engine capabilities 0 and no script property give 1|2|4|0x200000|0x400000 =
		// 0x600007, sent as "600007".
		if (display.numAlphaLevels() >= 2) {
			deviceValues |= 2;
		}
		if (display.numAlphaLevels() > 2) {
			deviceValues |= 4;
		}
		deviceValues |= engine.getCapabilities();
		deviceValues |= 0x200000;
		// A missing property and "TRUE" both set the 0x400000 bit; any other value is kept as
		// read, so the bit stays clear on every later call.
		if (scriptFlag == null) {
			scriptFlag = midlet.getAppProperty("STZ-MIDlet-Script");
		}
		if (scriptFlag == null || (scriptFlag != null && scriptFlag.equals("TRUE"))) {
			scriptFlag = "TRUE";
			deviceValues |= 0x400000;
		}
		values[1] = Integer.toHexString(deviceValues);
		values[2] = "" + this.width;
		values[3] = "" + this.height;
		values[4] = "" + Display.getDisplay(midlet).numColors();
		values[5] = midlet.getAppProperty("stz-ua-platform");
		if (values[5] == null) {
			values[5] = System.getProperty("microedition.platform");
		}
		if (values[5] == null) {
			values[5] = "J2ME";
		}
		values[6] = System.getProperty("microedition.profiles");
		if (values[6] == null) {
			values[6] = "MIDP2";
		}
		values[7] = System.getProperty("microedition.locale");
		if (values[7] == null) {
			values[7] = "";
		}
		// Collecting first lets freeMemory count space held by unreachable objects as free.
		System.gc();
		values[8] = "" + Runtime.getRuntime().freeMemory();
		// getFreeMemory runs checkMemory, which opens a temporary record store, so this entry
		// costs record-store work on each call.
		values[9] = "" + getFreeMemory();
		values[10] = "1";
		return values;
	}

	
	public final InputStream openResource(String name) {
		return getClass().getResourceAsStream(name);
	}

	/**
	 * Measures a JAR resource by reading it to the end in 1 KB chunks and summing the counts, e.g.
	 * reads of 1024, 1024 and 452 give 2500. A missing resource and a read error both return 0.
	 */
	public final int getResourceSize(String path) {
		InputStream stream = getClass().getResourceAsStream(path);
		if (stream == null) {
			return 0;
		}
		byte rsWork[] = new byte[1024];
		int size = 0;
		int quantity = 0;
		try {
			while ((quantity = stream.read(rsWork)) != -1) {
				size += quantity;
			}
		} catch (IOException e) {
			return 0;
		}
		return size;
	}

	
	

	/**
	 * Opens an HTTP or HTTPS connection, sets the method and headers, and for GET requests loops
	 * through redirects until it reaches a final status. The result is the open connection or an
	 * Integer status code.
	 */
	private static Object openConnection(String url, 
			String userAgent, boolean output,
			String[] properties,
			String[] values) throws IOException {
		Connection conn = null;
		// follows redirects until a final response arrives
		while(true){
		try {
			if (url.startsWith("http://")) {
				conn = (HttpConnection) Connector.open(url);
			} else if (url.startsWith("https://")) {
				try {
					// Probes at runtime for HTTPS support; when the class is absent, code 23 is
					// returned and nothing is opened.
					Class.forName("javax.microedition.io.HttpsConnection");
					conn = (HttpsConnection) Connector.open(url);
				} catch (ClassNotFoundException e) {
					return new Integer(23);
				}
			}
		}
		catch (IllegalArgumentException ie) {
			// Open failures become codes 11, 14, 24 and 13. ConnectionNotFoundException and
			// CertificateException are IOException subclasses, so their clauses come before the
			// IOException clause that maps everything else to 13.
			return new Integer(11);
		}
		catch (ConnectionNotFoundException ce) {
			return new Integer(14);
		}
		catch (CertificateException ae) {
			return new Integer(24);
		}
		catch (IOException oe) {
			return new Integer(13);
		}

			
			// The method has to be set while the connection is still in setup state, before
			// anything reads the response.
			if (output) {
				((HttpConnection) conn).setRequestMethod("POST");
			}
			if (url.startsWith("http://")) {
				((HttpConnection) conn).setRequestProperty("HTTP-Version", "HTTP/1.1");
			}
			((HttpConnection) conn).setRequestProperty("User-Agent", userAgent);

			// Extra headers are applied only when both arrays exist and have equal length; a pair
			// with a null key or value is skipped.
			if (properties != null && values != null && properties.length == values.length) {
				for (int count = 0; count < properties.length; count++) {
					if (properties[count] != null && values[count] != null) {
						((HttpConnection) conn).setRequestProperty(properties[count], values[count]);
					}
				}
			}

			// A POST returns here without reading the status, because getResponseCode would send
			// the request before the caller had written a body. POSTs therefore never follow
			// redirects.
			if (output == true) {
			
				break;
			}

			int code;
			try {
				// Reading the status sends the request; certificate problems give 24 and any other
				// failure 18.
				code = ((HttpConnection) conn).getResponseCode();
			}
			catch (CertificateException ae) {
				return new Integer(24);
			}
			catch (Throwable m) {
				return new Integer(18);
			}

			switch (code) {
				case 200:
				case 206:
					NetworkActivity.getInstance().opened();
					return conn;
				case 301:
				case 302:
				case 307:
					url = ((HttpConnection) conn).getHeaderField("location");
					conn.close();
					break;

				case 500:
				case 501:
				case 502:
				case 504:
				case 505:
					if (conn != null) {
						conn.close();
					}
					return new Integer(code);

				default:
					conn.close();
					return new Integer(code);
			}

		
		}

		// Reached only from the POST break above, so the output connection is counted as opened as
		// well.
		NetworkActivity.getInstance().opened();
		return conn;
	}

		public final Object openDataStream(String url, String userAgent) {
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// The datagram connection is opened once before HTTP traffic; a failure is ignored
				// and leaves the field null, so the next request tries again.
				if (datagramConnection == null) {
					try {
						setConnection(Connector.open("datagram://:4711"));
					} catch (Throwable t) {
					}
				}
				try {
					// Stored in the shared field so closeConnection can later close it; an Integer
					// result is stored there too.
					connection = openConnection(url, userAgent, false, null, null);
					if (connection == null) {
						return new Integer(14);
					}
					if (connection instanceof Integer) {
						Integer result = (Integer) connection;

						// Codes above 24 are HTTP statuses and collapse to 14, while the small
						// internal codes pass through. For example, a 404 returns Integer(404)
						// from openConnection and 14 from here, but 23 stays 23.
						if (result.intValue() > 24) {
							return new Integer(14);
						}
						return result;
					}
					DataInputStream inputStream = null;
					// HttpsConnection extends HttpConnection, so both branches make the same call;
					// the check order only picks the cast.
					if (connection instanceof HttpsConnection) {
						inputStream = ((HttpsConnection) connection).openDataInputStream();
					} else if (connection instanceof HttpConnection) {
						inputStream = ((HttpConnection) connection).openDataInputStream();
					}

					return inputStream;
				} catch (Exception e) {
					return new Integer(13);
				}
			}
			if (url.startsWith("lres://") || url.startsWith("lres:\\\\")) {
				try {
					String resource = url.substring(6, url.length());

					InputStream stream = getClass().getResourceAsStream(resource);
					if (stream == null) {
						return new Integer(14);
					}

					return new DataInputStream(stream);
				} catch (Exception e) {
					return new Integer(14);
				}
			}
			Object fh = null;
			FileSystemHelper fSystem = FileSystemHelper.getInstance();

			// Mode 0 is passed to FileSystemHelper.openConnection. The file connection is closed
			// right after its input stream is opened, and only the stream is handed back.
			if ((fh = fSystem.openConnection(url, 0)) != null) {
				InputStream stream = fSystem.openInputStream(fh);
				fSystem.closeConnection(fh);

				if (stream == null) {
					return new Integer(14);
				}

				return new DataInputStream(stream);
			}
			return new Integer(14);
		} catch (Exception e) {
			return new Integer(1);
		}
	}

	

	/**
	 * Sends data as a multipart/form-data POST and returns the response stream, an Integer code,
	 * or null for a URL that is not http(s).
	 */
	public final Object postData(String url, String userAgent, String data) {
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				if (datagramConnection == null) {
					try {
						setConnection(Connector.open("datagram://:4711"));
					} catch (Throwable t) {
					}
				}
				try {
					InputConnection connect  = null;
					connection = openConnection(url, userAgent, true, null, null);
					if (connection == null) {
						return new Integer(14);
					}
					if (connection instanceof Integer) {
						Integer result = (Integer) connection;
						if (result.intValue() > 24) {
							return new Integer(14);
						}

						return result;
					}
					if (connection instanceof HttpsConnection) {
						connect = (HttpsConnection) connection;
					} else if (connection instanceof HttpConnection) {
						connect = (HttpConnection) connection;
					}

					// The boundary is "STZ" followed by the current millisecond count, e.g.
					// "STZ12345".
					String partition = new StringBuffer().append("STZ").append(System.currentTimeMillis()).toString();
					((HttpConnection) connect).setRequestProperty("Content-Type", new StringBuffer().append("multipart/form-data; boundary=").append(partition).toString());
					((HttpConnection) connect).setRequestProperty("Cache-Control", "no-cache");

					String first, second;

					// replace each "STZ" boundary placeholder with the generated boundary
					int index = data.indexOf("--STZ");
					// Each "--STZ" keeps its "--" and has "STZ" replaced by the full boundary, so
					// "--STZ\r\n" becomes "--STZ12345\r\n". The new text also starts with "--STZ",
					// so the search resumes five characters on to skip the marker just written and
					// cannot loop forever.
					while (index != -1) {
						first = data.substring(0, index + 2);
						second = data.substring(index + 5, data.length());
						data = new StringBuffer().append(first).append(partition).append(second).toString();

						index = data.indexOf("--STZ", index + 5);
					}

					// The body is fully written and the output stream closed before
					// openDataInputStream, which completes the request and gives the response.
					DataOutputStream dos = ((OutputConnection) connect).openDataOutputStream();
					byte[] bytes = data.getBytes();
					dos.write(bytes, 0, bytes.length);
					dos.close();

					return connect.openDataInputStream();
				} catch (Exception e) {
					return new Integer(13);
				}
			}
			return null;
		} catch (Exception e) {
			return new Integer(1);
		}
	}

	

	/**
	 * Closes only an HTTP(S) object held in the shared field; an Integer code left there stays.
	 * The field is cleared in finally even when close throws, but the activity counter drops only
	 * after a successful close.
	 */
	public final void closeConnection() {
		if (connection != null) {
			if (connection instanceof HttpsConnection) {
				try {
					((HttpsConnection) connection).close();
					NetworkActivity.getInstance().closed();
				} catch (Exception e) {
				} finally {
					connection = null;
				}
			} else if (connection instanceof HttpConnection) {
				try {
					((HttpConnection) connection).close();
					NetworkActivity.getInstance().closed();
				} catch (Exception e) {
				} finally {
					connection = null;
				}
			}
		}
	}

	/**
	 * Mode 1 opens a POST and any other mode a GET with the given extra headers. The raw
	 * connection is returned rather than a stream and is not kept in the shared field, so callers
	 * release it with closeHttp.
	 */
	public final Object openOutputStreamTask(String url, String userAgent, byte mode, String[] fields, String[] values) {
		Object conn = null;
		try {
			Object connection = openConnection(url, userAgent, (mode == 1), fields, values);
			if (connection != null) {
				conn = connection;
			} else {
				conn = new Integer(14);
			}
		} catch (Exception e) {
			conn = new Integer(13);
		}
		return conn;
	}

	

	/**
	 * HttpsConnection is a subtype of HttpConnection, so the first branch serves both; non-HTTP
	 * objects and failures give null.
	 */
	public final Object openInput(Object conn) {
		if (conn != null) {
			try {
				if (conn instanceof HttpConnection) {
					return ((HttpConnection) conn).openInputStream();
				} else if (conn instanceof HttpsConnection) {
					return ((HttpsConnection) conn).openInputStream();
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	

	public final Object openOutput(Object conn) {
		if (conn != null) {
			try {
				if (conn instanceof HttpConnection) {
					return ((HttpConnection) conn).openDataOutputStream();
				} else if (conn instanceof HttpsConnection) {
					return ((HttpsConnection) conn).openDataOutputStream();
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	

	/**
	 * type 0 gives the content type, 1 the length as a Long, 2 the status code and 3 the "message"
	 * header. Any other type, or a non-HTTP object, gives null.
	 */
	public final Object getConnectionInfo(Object conn, int type) {
		if (conn == null) {
			return null;
		} else if (!(conn instanceof HttpConnection || conn instanceof HttpsConnection)) {
			return null;
		}

		switch (type) {
			case 0:
				return ((HttpConnection) conn).getType();
			case 1:
				return new Long(((HttpConnection) conn).getLength());
			case 2: 
				try {
					int code = ((HttpConnection) conn).getResponseCode();
					return new Integer(code);
				} catch (Exception e) {
					// falls through to the status message
				}
			case 3: 
				try {
					return ((HttpConnection) conn).getHeaderField("message");
				} catch (Exception e) {
					return null;
				}
		}

		return null;
	}

	

	/**
	 * Decrements the activity count that openConnection incremented, but only when close succeeds.
	 */
	public final void closeHttp(Object conn) {
		if (conn != null && (conn instanceof HttpConnection || conn instanceof HttpsConnection)) {
			try {
				((HttpConnection) conn).close();
				NetworkActivity.getInstance().closed();
			} catch (Exception e) {
			}
		}
	}

	

	/**
	 * The object is cast without a type check. An IOException, which the API throws once the
	 * connection has left setup state, is ignored, so the header is silently not set.
	 */
	public final void setHeader(Object obj, String key, String value) {
		if (obj == null) {
			return;
		}

		HttpConnection httpConnection = (HttpConnection) obj;
		try {
			httpConnection.setRequestProperty(key, value);
		} catch (IOException io) {
		}
	}

	public final void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Opening without create throws when the store is missing, which is reported as false; a store
	 * that does open is closed again in finally.
	 */
	public final boolean hasRecordStore(String name) {
		RecordStore store = null;
		boolean exists = false;
		try {
			if ((store = RecordStore.openRecordStore(name, false)) != null) {
				exists = true;
			}
		} catch (Exception e) {
			exists = false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return exists;
	}

	/**
	 * Returns record 1 of the store as bytes, or null when the store is missing or reading fails.
	 * Integer(-1) is returned only when the exception's toString() equals that exact text, so
	 * callers must check the type.
	 */
	public final Object readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			if ((store = RecordStore.openRecordStore(name, false)) != null) {
				data = store.getRecord(1);
			}
		} catch (Exception e) {
			data = null;
			if (e.toString().equals("error reading record data")) {
				return new Integer(-1);
			}
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return data;
	}

	/**
	 * Creates the store if needed and writes record 1. The result is 1 when a record already
	 * existed and was overwritten, the id from addRecord when the store was empty, and -1 on
	 * failure or a null buffer; a null buffer still creates an empty store. Free space is measured
	 * again afterwards.
	 */
	public final int writeRecord(String name, byte[] buffer, int offset, int length) {
		int result = -1;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (buffer != null) {
				if (store.getNumRecords() > 0) {
					store.setRecord(1, buffer, offset, length);
					result = 1;
				} else {
					result = store.addRecord(buffer, offset, length);
				}
			}
		} catch (Exception e) {
			result = -1;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		checkMemory();
		return result;
	}

	public final boolean saveRecord(String name, byte[] buffer) {
		RecordStore store = null;
		boolean saved = false;
		try {
			if (buffer == null) {
				return saved;
			}
			if ((store = RecordStore.openRecordStore(name, true)) != null) {
				// Only an existing record 1 is overwritten. An empty store, which this call may
				// just have created, returns false; clearing store first keeps finally from
				// closing it a second time.
				if (store.getNumRecords() <= 0) {
					store.closeRecordStore();
					store = null;
					return saved;
				}
				store.setRecord(1, buffer, 0, buffer.length);
				saved = true;
			} else {
				return saved;
			}
		} catch (Exception e) {
			saved = false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		checkMemory();
		return saved;
	}

	public final void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		checkMemory();
	}

	/**
	 * All deletions share one try, so the first name that fails stops the rest from being deleted.
	 */
	public final void deleteRecordStores(Vector list) {
		try {
			for (int i = 0; i < list.size(); i++) {
				RecordStore.deleteRecordStore((String) list.elementAt(i));
			}
		} catch (Exception e) {
		}
	}

	public final int getFreeMemory() {
		checkMemory();
		return memoryFree;
	}

	// measures the free record store space using a temporary store
	private void checkMemory() {
		RecordStore store = null;
		memoryFree = -1;

		try {
			store = RecordStore.openRecordStore("CheckMemory", true);
			memoryFree = store.getSizeAvailable();
			RecordStore.deleteRecordStore("CheckMemory");
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the store's total size in bytes, or -1 when it cannot be opened; finally closes it
	 * after the return value is taken.
	 */
	public final int getRecordSize(String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			return store.getSize();
		} catch (Exception e) {
			return -1;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public final Vector listRecordStores() {
		Vector list = new Vector();

		try {
			// The API returns null when the MIDlet has no stores; the NullPointerException on
			// values.length is caught, so the result is an empty Vector.
			String[] values = RecordStore.listRecordStores();
			for (int count = 0; count < values.length; count++) {
				list.addElement(values[count]);
			}
		} catch (Exception e) {
		}
		return list;
	}

	public final void refreshScreen() {
		if (lightsEnabled == true) {
			DeviceControl.setLights(0, 100);
		}

		// Attaches the canvas remembered by startTask and keeps the result, which decides whether
		// getPointerState exposes pointerBuffer.
		touchActive = engine.attachCanvas(canvas, pointerBuffer);
	}

	public final Object getBuffer() {
		return buffer;
	}
	
	public final int getBufferWidth() {
		return width;
	}
	
	public final int getBufferHeight() {
		return height;
	}

	/**
	 * IntPair's width and height fields carry the clip x and y here, not a size.
	 */
	public final void saveClip(IntPair coordinates) {
		coordinates.width = graphics.getClipX();
		coordinates.height = graphics.getClipY();
	}
	public final void saveClipSize(IntPair dimensions) {
		dimensions.width = graphics.getClipWidth();
		dimensions.height = graphics.getClipHeight();
	}

	/**
	 * clipRect intersects with the current clip, so repeated calls can only shrink it; passing any
	 * null resets it to the whole buffer. endCoord carries a width and height, not an end point.
	 */
	public final void setClipRect(IntPair startCoord, IntPair endCoord) {
		if (startCoord != null && endCoord != null) {
			graphics.clipRect(startCoord.width, startCoord.height, endCoord.width, endCoord.height);
		} else {
			graphics.setClip(0, 0, width, height);
		}
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void drawText(String text, int x, int y) {
		graphics.drawString(text, x, y + fontOffset, Graphics.LEFT | Graphics.TOP);
	}

	public final void drawImage(Object image, int x, int y) {
		if (image instanceof Image) {
			graphics.drawImage((Image) image, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Connects consecutive points without closing the shape: three points give segments 0–1 and
	 * 1–2. Fewer than two points draw nothing.
	 */
	public final void drawPolyline(int[] x, int[] y, int pointCount, int flags) {
		if (pointCount < 2) {
			return;
		}		
		for (int count = pointCount - 1, index = 0; count > 0; count--, index++) {
			drawLine(x[index], y[index], x[index + 1], y[index + 1]);
		}
	}

	public final void drawPolygon(int[] x, int[] y, int pointCount) {
		LineFiller.fillPolygon(this, x, y, pointCount);
	}

	public final void clearScreen() {
		// Graphics.setColor uses only the low 24 bits, so this fills white and then leaves black
		// as the current colour.
		this.setColor(0xFFFFFFFF);
		fillRect(0, 0, width, height);
		this.setColor(0xFF000000);
	}

	/**
	 * Out-of-range face, size or style fall back to system, small and plain. Styles 0 to 7 cover
	 * every combination of the bold, italic and underlined bits 1, 2 and 4. The default font is
	 * used only when getFont still rejects the values.
	 */
	public final Object createFont(int face, int style, int size) {
		if ((face != Font.FACE_MONOSPACE) && (face != Font.FACE_PROPORTIONAL) && (face != Font.FACE_SYSTEM)) {
			face = Font.FACE_SYSTEM;
		}
		if (size != Font.SIZE_SMALL && size != Font.SIZE_MEDIUM && size != Font.SIZE_LARGE) {
			size = Font.SIZE_SMALL;
		}
		if (style < 0 || style > 7) {
			style = Font.STYLE_PLAIN;
		}

		try {
			return Font.getFont(face, style, size);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return Font.getDefaultFont();
	}

	public final void setFont(Object font) {
		Font textFont = null;

		// A non-Font argument changes neither the Graphics font nor fontOffset.
		if (font instanceof Font) {
			textFont = (Font) font;
			graphics.setFont(textFont);

			switch (textFont.getSize()) {
				case Font.SIZE_SMALL:
					fontOffset = smallFontDrawOffset;
					break;
				case Font.SIZE_MEDIUM:
					fontOffset = mediumFontDrawOffset;
					break;
				case Font.SIZE_LARGE:
					fontOffset = largeFontDrawOffset;
					break;
			}
		}
	}

	public final int getFontFace(Object obj) {
		return ((Font) obj).getFace();
	}

	public final int getFontStyle(Object obj) {
		return ((Font) obj).getStyle();
	}

	public final int getFontSize(Object obj) {
		return ((Font) obj).getSize();
	}

	/**
	 * Adds the descriptor's height offset for the font's size to the real height; -1 means the
	 * argument was not a Font.
	 */
	public final int getFontHeight(Object font) {
		if (font instanceof Font) {
			Font textFont = (Font) font;

			switch (textFont.getSize()) {
				case Font.SIZE_SMALL:
					return textFont.getHeight() + smallFontHeightOffset;
				case Font.SIZE_MEDIUM:
					return textFont.getHeight() + mediumFontHeightOffset;
				case Font.SIZE_LARGE:
					return textFont.getHeight() + largeFontHeightOffset;
				default:
					return textFont.getHeight();
			}
		}
		return -1;
	}

	public final int getStringWidth(Object font, String str) {
		if (font instanceof Font) {
			Font currentFont = (Font) font;
			return currentFont.stringWidth(str);
		}
		return -1;
	}

	public final Object createImage(byte[] array, int index, int length) {
		return Image.createImage(array, index, length);
	}

	public final int getImageWidth(Object image) {
		if (image instanceof Image) {
			return ((Image) image).getWidth();
		} else {
			return -1;
		}
	}

	public final int getImageHeight(Object image) {
		if (image instanceof Image) {
			return ((Image) image).getHeight();
		} else {
			return -1;
		}
	}

	/**
	 * Nearest-neighbour resize using fixed-point steps. Going from 4 to 2 columns gives a step of
	 * 2.0, sampling source columns 0 and 2. Going from 2 to 4 rows gives 0.5, sampling rows 0, 0,
	 * 1, 1. Non-positive sizes give null, and a non-Image or an unchanged size returns the input.
	 */
	public final Object scaleImage(Object image, int width, int height) {
		if (width <= 0 || height <= 0) {
			return null;
		}
		if (image == null || !(image instanceof Image)) {
			return image;
		}
		Image sourceImage = (Image) image;
		if (width == sourceImage.getWidth() && height == sourceImage.getHeight()) {
			return image;
		}

		// fixed-point steps through the source per destination pixel
		int xStride = FixedMath.divide(FixedMath.toFixed(sourceImage.getWidth()), FixedMath.toFixed(width));
		int yStride = FixedMath.divide(FixedMath.toFixed(sourceImage.getHeight()), FixedMath.toFixed(height));

		int destination = 0;
		int x = 0;
		int y = 0;
		int remainderX = 0;
		int result = -1;
		int remainingView = sourceImage.getWidth();
		int destIndex = 0;

		int[] sourceArr = new int[sourceImage.getWidth() * sourceImage.getHeight()];
		sourceImage.getRGB(sourceArr, 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight());

		int[] destArr = new int[width * height];

		
		for (int yCounter = 0, pos = 0; yCounter < height; yCounter++) {

			int oldResult = result;
			// result is the offset of the sampled source row; starting at -1 forces the first row
			// to be sampled, since real offsets are never negative.
			result = FixedMath.toIntTruncate(y) * remainingView;
			y += yStride;

			if (result != oldResult) {

				for (int xCounter = 0; xCounter < width; xCounter++, destIndex++) {
					destination = FixedMath.toIntTruncate(x);
					x += xStride;
					pos = result + destination;
					destArr[destIndex] = sourceArr[pos];
				}
				x = 0;
			} else {
				// same source row as before: repeat the previous destination row
				System.arraycopy(destArr, destIndex - width, destArr, destIndex, width);
				destIndex += width;
			}
		}

		return Image.createRGBImage(destArr, width, height, true);
	}

	/**
	 * Resamples to width by height like scaleImage and rotates by a quarter turn; the output image
	 * is height pixels wide and width pixels tall. Orientation 0 or above writes source column x
	 * into output row width-1-x (counter-clockwise). A negative orientation writes it into row x
	 * with pixels reversed (clockwise).
	 */
	public final Object flipImage(Object image, int width, int height, int orientation) {
		if (width <= 0 || height <= 0) {
			return null;
		}
		if (image == null || !(image instanceof Image)) {
			return image;
		}
		Image sourceImage = (Image) image;
		int yStride = FixedMath.divide(FixedMath.toFixed(sourceImage.getHeight()), FixedMath.toFixed(height));
		int xStride = FixedMath.divide(FixedMath.toFixed(sourceImage.getWidth()), FixedMath.toFixed(width));

		int destination = 0;
		int x = 0;
		int y = 0;
		int result = -1;
		int remainingView = 0;
		int oldResult = 0;
		int alignAt = 0;

		int[] sourceArr = new int[sourceImage.getWidth() * sourceImage.getHeight()];
		sourceImage.getRGB(sourceArr, 0, sourceImage.getWidth(), 0, 0, sourceImage.getWidth(), sourceImage.getHeight());

		int[] destArr = new int[width * height];
		remainingView = sourceImage.getWidth();

		// scales and rotates: source columns become destination rows
		int step;
		int rowDown;
		// wCount starts at the first pixel of the last output row, or the last pixel of the first
		// row when negative. Example: width 3, height 2, orientation 1 starts at 4, fills 4–5,
		// moves back to 2, then 0.
		if (orientation < 0) {
			alignAt = height - 1;
			step = -1;
			rowDown = -(height << 1);
		} else {
			step = 1;
			alignAt = (width - 1) * height;
			rowDown = height << 1;
		}

		
		for (int xCounter = 0, wCount = alignAt, pos = 0; xCounter < width; xCounter++) {

			oldResult = result;
			result = FixedMath.toIntTruncate(x);
			x += xStride;

			if (result != oldResult) {
				for (int yCounter = 0; yCounter < height; yCounter++, wCount += step) {
					destination = FixedMath.toIntTruncate(y);
					y += yStride;
					pos = result + destination * remainingView;
					destArr[wCount] = sourceArr[pos];
				}
				wCount -= rowDown;
			} else {
				// A repeated source column copies the neighbouring output row already written and
				// moves wCount one row on, in the direction of the current orientation.
				if (orientation < 0) {
					System.arraycopy(destArr, wCount - (height << 1) + 1, destArr, wCount - height + 1, height);
					wCount += height;
				} else {
					System.arraycopy(destArr, wCount + height, destArr, wCount, height);
					wCount -= height;
				}
			}
			y = 0;
		}

		return Image.createRGBImage(destArr, height, width, true);
	}

	
	/**
	 * Stops playback and closes the datagram connection; the field is cleared so the next HTTP
	 * request opens it again.
	 */
	public final void release() {
		engine.stopPlayback();

		try {
			DeviceBridge dInstance = DeviceBridge.getInstance();
			if (dInstance.datagramConnection != null) {
				try {
					dInstance.datagramConnection.close();
				} catch (Exception e) {
				}
				dInstance.setConnection(null);
			}
		} catch (Throwable t) {
		}
	}

	public final void registerTask(MediaPlayback val) {
		engine.resumeItem(val);
	}

	public final void scheduleTask(MediaPlayback val, byte cmd, long ms) {
		engine.sendCommand(val, cmd, ms);
	}

	public final long getTaskTime(MediaPlayback val) {
		return engine.getMediaTime(val);
	}

	public final long getTaskDuration(MediaPlayback val) {
		return engine.getDuration(val);
	}

	public final void setMuted(boolean val) {
		engine.setMuted(val);
	}

	public final void setVolume(int val) {
		engine.setVolume(val);
	}

	public final int getVolume() {
		return engine.getVolume();
	}

	public final void setMode(byte mode) {
		if (engine != null) {
			engine.recordStartupDelay(mode);
		}
	}

	/**
	 * The canvas is remembered for refreshScreen. A null or non-Canvas argument skips both storing
	 * and preparing the item.
	 */
	public final void startTask(MediaPlayback val, Object canvasObj, 
			boolean statusUI, int[] statusText, int x, int y, int w) {
		if (canvasObj != null && canvasObj instanceof Canvas) {
			canvas = (Canvas) canvasObj;
			engine.prepareItem(val, statusUI, statusText, x, y, w);
		}
	}

	public final void invokeTask(MediaPlayback val, int source, int target, 
			int destinationOffset, int offset, int f, int count, int burstReduction) {
		MediaPlayerController.setDisplayBounds(val, source, target, destinationOffset, offset, f, count, burstReduction);
	}

	public final void markChanged() {
		// Sets the controller's field directly instead of going through a method.
		engine.displayInitPending = true;
	}

	public final void setTaskFlag(MediaPlayback val, boolean flag) {
		MediaPlayerController.updateVisibility(val, flag);
	}

	public final void setActive(boolean state) {
		engine.setFullScreen(state);
	}

	/**
	 * Returns the same array that attachCanvas receives, not a copy, or null while touch is
	 * inactive.
	 */
	public final int[] getPointerState() {
		if (touchActive == true) {
			return pointerBuffer;
		}
		return null;
	}

	public final boolean isUnsupported() {
		return false;
	}

	public final void setTaskFocus(MediaPlayback val, boolean flag) {
		engine.queueItem(val, flag);
	}

	/**
	 * Probes for the FileConnection class at runtime; saveFile uses the answer to choose between a
	 * file and a record store.
	 */
	public final boolean isFileConnectionAvailable() {
		try {
			Class.forName("javax.microedition.io.file.FileConnection");
		} catch (ClassNotFoundException e) {
			return false;
		}
		return true;
	}

	public final byte[] readTaskData(MediaPlayback val) {
		return MediaPlayerController.getSnapshot(val);
	}

	public final boolean checkTask(MediaPlayback val, String type, Object field) {
		return engine.startRecording(val);
	}

	public final byte[] readBuffer(MediaPlayback val) {
		return engine.stopRecording();
	}

	/**
	 * With FileConnection support, writes media to a file created by FileSystemHelper and returns
	 * true only after a full write; the connection is closed in finally. Without it, destination
	 * becomes a record-store name and only a writeRecord result of 1 counts as saved.
	 */
	public final boolean saveFile(byte[] media, String destination) {
		if (isFileConnectionAvailable()) {
			if (media == null || destination == null) {
				return false;
			}
			Object object = FileSystemHelper.getInstance().createFile(destination);
			if (object instanceof FileConnection) {
				FileConnection file = (FileConnection) object;
				try {
					OutputStream stream = file.openOutputStream();
					stream.write(media);
					stream.close();
					return true;
				} catch (java.io.IOException ie) {
				} finally {
					try {
						file.close();
					} catch (java.io.IOException ie) {
					}
				}
			}
		} else {
			if (DeviceBridge.getInstance().writeRecord(destination, media, 0, media.length) == 1) {
				return true;
			}
		}
		return false;
	}

	public final String getPicturesDir() {
		String val = System.getProperty("fileconn.dir.graphics");
		if (val == null) {
			val = midlet.getAppProperty("PICTURES_DIR");
		}
		if (val != null) {
			if (val.startsWith("file:///")) {
				val = val.substring(8);
			}
		}
		return (val);
	}

	/**
	 * Same lookup and prefix stripping as getPicturesDir, for the videos directory.
	 */
	public final String getVideosDir() {
		String val = System.getProperty("fileconn.dir.videos");
		if (val == null) {
			val = midlet.getAppProperty("VIDEOS_DIR");
		}
		if (val != null) {
			if (val.startsWith("file:///")) {
				val = val.substring(8);
			}
		}
		return (val);
	}

	public final String getMusicDir() {
		String val = System.getProperty("fileconn.dir.music");
		if (val == null) {
			val = midlet.getAppProperty("AUDIO_DIR");
		}
		if (val != null) {
			if (val.startsWith("file:///")) {
				val = val.substring(8);
			}
		}
		return (val);
	}

	public final String getTonesDir() {
		String val = System.getProperty("fileconn.dir.tones");
		if (val == null) {
			val = midlet.getAppProperty("TONES_DIR");
		}
		if (val != null) {
			if (val.startsWith("file:///")) {
				val = val.substring(8);
			}
		}
		return (val);
	}

	public final String getOtherDir() {
		String val = System.getProperty("fileconn.dir.other");
		if (val == null) {
			val = midlet.getAppProperty("OTHER_DIR");
		}
		if (val != null) {
			if (val.startsWith("file:///")) {
				val = val.substring(8);
			}
		}
		return (val);
	}

	public final MediaPlayback getTask() {
		return task;
	}

	public final void setTask(MediaPlayback val) {
		task = val;
	}

	private void setConnection(Object val) {
		datagramConnection = (Connection) val;
	}

	public final boolean vibrate(int val) {
		// A negative duration is replaced by 86400000 ms (24 hours). The platform's own result is
		// not passed on, so this always returns true.
		if (val < 0) {
			val = 86400000;
		}
		Display.getDisplay(midlet).vibrate(val);
		return true;
	}

	/**
	 * Hands a tel: URI to the platform; false only when platformRequest throws.
	 */
	public final boolean dial(String num) {
		boolean success = false;
		try {
			midlet.platformRequest(new StringBuffer().append("tel:").append(num).toString());
			success = true;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	public final void sendSms(String number, String text) {
		try {
			// The class probe makes missing messaging support throw, and that throw, like every
			// other failure here, is silently caught.
			Class.forName("javax.wireless.messaging.TextMessage");
			MessageConnection conn;
			TextMessage message;
			conn = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(number).toString());
			message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			conn.send(message);
			conn.close();
		} catch (Throwable tFailed) {
		}
	}

	public final void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}
	public final String getLocale() {
		return System.getProperty("microedition.locale");
	}

	public final void setProperty(String key, String value) {
		if (engine != null) {
			engine.loadMetadata(key, value);
		}
	}

	
	public final void setSetting(String query) {
		getSettings().onMetadataRead(query);
	}

	public final int getSettingValue() {
		return getSettings().app.getVolume();
	}
	
	public final boolean launchUrl(String url, boolean startFlag) {
		try {
			if (!url.startsWith("http://")) {
				return false;
			}
			HttpConnection conn;
			if ((conn = (HttpConnection) Connector.open(url)) != null) {
				if (conn.getResponseCode() != 200) {
					conn.close();
					conn = null;
					return false;
				}
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}

			midlet.platformRequest(url);
			if (startFlag == true) {
				getSettings().app.shutdown();
				midlet.notifyDestroyed();
			}
			return true;
		} catch (ConnectionNotFoundException e) {
		} catch (Exception e) {
		}
		return false;
	}

	public final boolean isFlagSet() {
		return flag;
	}

	public final void setFlag(boolean val) {
		flag = val;
	}

	public final Object createHandle(String name, int value) {
		// Each call creates a new SensorReader from the name and the constant 1.
		return new SensorReader(name, 1);
	}

	/**
	 * Reads field with index 0 from the SensorReader; a null handle gives -1, and any other
	 * non-SensorReader object fails the cast.
	 */
	public final int readHandle(Object object, int field, int id) {
		if (object != null) {
			return ((SensorReader) object).getIntValue(field, 0);
		}
		return -1;
	}

	public final void addEntry(String row, String name, String initialValue, String defaultValue) {
		getSettings().app.startTextPrompt(row, name, initialValue, defaultValue);
	}

	public final void flushEntries() {
		getSettings().app.clearMedia();
	}
}
