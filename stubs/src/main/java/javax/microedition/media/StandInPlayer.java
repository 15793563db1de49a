/* Stand-in for the phone's media player (MicroEmulator 2.0.4's Manager returns null for locators and for the content
   types it cannot send to the host's sound device): plays the media silently in time, through the MMAPI states. */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

import com.sonyericsson.media.control.DisplayModeControl;

/**
 * A player of media content (given, or read at realize() from a file:// or http:// locator): UNREALIZED, REALIZED,
 * PREFETCHED, STARTED, CLOSED as MMAPI says; while started its media time runs with the clock, and at the media's
 * duration it sends END_OF_MEDIA (and loops as setLoopCount asks). Its own thread delivers the events in order. Controls:
 * VolumeControl (level, mute), MetaDataControl, and for a video VideoControl and DisplayModeControl; the video window
 * shows a dark frame with the media time (the stand-in renders no pictures of the content).
 */
class StandInPlayer implements Player, Runnable, VolumeControl, MetaDataControl {

	private final String locator;
	private byte[] content;
	private String type;
	MediaFile media;
	private int state = UNREALIZED;
	private final Vector listeners = new Vector();
	/** pending events, each {event, data} */
	private final Vector events = new Vector();
	/** media time in microseconds: while started, at the moment startedAt (ms) */
	private long position;
	private long startedAt;
	private int loopCount = 1;
	private int loopsDone;
	private int level = 100;
	private boolean muted;
	private final Hashtable controls = new Hashtable();
	VideoWindow video;

	StandInPlayer(String locator, byte[] content, String type) {
		this.locator = locator;
		this.content = content;
		this.type = type;
		Thread thread = new Thread(this, "player " + (locator != null ? locator : type));
		thread.setDaemon(true);
		thread.start();
	}

	/** Reads the content and registers the controls; called by realize(). */
	void open() throws MediaException {
		if (content == null) {
			try {
				InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
				try {
					String served = connection instanceof ContentConnection ? ((ContentConnection) connection).getType() : null;
					if (type == null && served != null && (served.startsWith("audio/") || served.startsWith("video/"))) {
						type = served;
					}
					content = readAll(connection.openInputStream());
				} finally {
					connection.close();
				}
			} catch (IOException e) {
				throw new MediaException("cannot read " + locator + ": " + e);
			}
		}
		media = new MediaFile(content, type);
		type = media.type;
		control(VolumeControl.class, this);
		control(MetaDataControl.class, this);
		if (media.video) {
			video = new VideoWindow(this, media.width, media.height);
			control(VideoControl.class, video);
			control(DisplayModeControl.class, displayModeControl());
		}
	}

	final void control(Class type, Control control) {
		controls.put(type.getName(), control);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** The picture in the video window: a Motion JPEG's frame of the media time, else a dark frame with the time. */
	BufferedImage frame() {
		if (media.frames != null) {
			int at = media.frames[(int) Math.min(getMediaTime() / 1000000, media.frames.length - 1)];
			try {
				BufferedImage frame = ImageIO.read(new ByteArrayInputStream(content, at, content.length - at));
				if (frame != null) {
					return frame;
				}
			} catch (IOException e) {
				// a broken frame is shown as none
			}
		}
		BufferedImage frame = new BufferedImage(media.width, media.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, media.width, media.height);
		g.setColor(Color.WHITE);
		long seconds = getMediaTime() / 1000000;
		g.drawString((state == STARTED ? "> " : "|| ") + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60,
				4, media.height - 6);
		g.dispose();
		return frame;
	}

	/** The picture in the video window encoded as the type asks: "encoding=png|jpeg&width=W&height=H", null: PNG. */
	byte[] snapshot(String imageType) throws MediaException {
		return encode(frame(), imageType);
	}

	static byte[] encode(BufferedImage picture, String imageType) throws MediaException {
		String encoding = parameter(imageType, "encoding", "png");
		int width = Integer.parseInt(parameter(imageType, "width", String.valueOf(picture.getWidth())));
		int height = Integer.parseInt(parameter(imageType, "height", String.valueOf(picture.getHeight())));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(picture, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(scaled, encoding.equals("jpeg") ? "jpg" : encoding, out)) {
				throw new MediaException("unsupported snapshot encoding " + encoding);
			}
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	static String parameter(String imageType, String name, String otherwise) {
		String s = "&" + (imageType == null ? "" : imageType) + "&";
		int at = s.indexOf("&" + name + "=");
		return at < 0 ? otherwise : s.substring(at + name.length() + 2, s.indexOf('&', at + 1)).toLowerCase();
	}

	final synchronized void post(String event, Object data) {
		events.addElement(new Object[] { event, data });
		notifyAll();
	}

	/** The player's thread: delivers the events in order, ends (or loops) the media at its duration. */
	public void run() {
		try {
			while (true) {
				Object[] event = null;
				boolean waited = false;
				synchronized (this) {
					if (events.isEmpty()) {
						if (state == CLOSED) {
							return;
						}
						long left = state == STARTED && getDuration() != TIME_UNKNOWN ? getDuration() - getMediaTime() : -1;
						if (left == 0) {
							endOfMedia();
						} else {
							wait(left < 0 ? 1000 : Math.min((left + 999) / 1000, 1000));
							waited = true;
						}
					}
					if (!events.isEmpty()) {
						event = (Object[]) events.elementAt(0);
						events.removeElementAt(0);
					}
				}
				if (waited) {
					tick();
				}
				Object[] to = event == null ? new Object[0] : listeners.toArray();
				for (int i = 0; i < to.length; i++) {
					try {
						((PlayerListener) to[i]).playerUpdate(this, (String) event[0], event[1]);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (InterruptedException e) {
			// the JVM ends
		}
	}

	/** Once a second while open: the video window shows the new frame. */
	void tick() {
		if (video != null) {
			video.refresh();
		}
	}

	private void endOfMedia() {
		long end = getDuration();
		loopsDone++;
		post(PlayerListener.END_OF_MEDIA, new Long(end));
		if (loopCount < 0 || loopsDone < loopCount) {
			position = 0;
			startedAt = System.currentTimeMillis();
			post(PlayerListener.STARTED, new Long(0));
		} else {
			position = end;
			state = PREFETCHED;
		}
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player closed");
		}
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			open();
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			if (getDuration() != TIME_UNKNOWN && position >= getDuration()) {
				position = 0;
			}
			loopsDone = 0;
			startedAt = System.currentTimeMillis();
			state = STARTED;
			post(PlayerListener.STARTED, new Long(position));
		}
	}

	public synchronized void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			position = getMediaTime();
			state = PREFETCHED;
			post(PlayerListener.STOPPED, new Long(position));
		}
	}

	public synchronized void deallocate() {
		checkOpen();
		if (state == STARTED) {
			position = getMediaTime();
			state = PREFETCHED;
			post(PlayerListener.STOPPED, new Long(position));
		}
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state != CLOSED) {
			state = CLOSED;
			if (video != null) {
				video.setVisible(false);
			}
			post(PlayerListener.CLOSED, null);
		}
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkOpen();
		position = Math.max(0, getDuration() == TIME_UNKNOWN ? now : Math.min(now, getDuration()));
		startedAt = System.currentTimeMillis();
		notifyAll();
		return position;
	}

	public synchronized long getMediaTime() {
		if (state != STARTED) {
			return position;
		}
		long now = position + (System.currentTimeMillis() - startedAt) * 1000;
		return getDuration() == TIME_UNKNOWN ? now : Math.min(now, getDuration());
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return media == null ? TIME_UNKNOWN : media.duration;
	}

	public String getContentType() {
		return type;
	}

	public void setLoopCount(int count) {
		loopCount = count;
	}

	public void addPlayerListener(PlayerListener playerListener) {
		if (playerListener != null) {
			listeners.addElement(playerListener);
		}
	}

	public void removePlayerListener(PlayerListener playerListener) {
		listeners.removeElement(playerListener);
	}

	public Control[] getControls() {
		Vector distinct = new Vector();
		for (Enumeration e = controls.elements(); e.hasMoreElements();) {
			Object control = e.nextElement();
			if (!distinct.contains(control)) {
				distinct.addElement(control);
			}
		}
		Control[] all = new Control[distinct.size()];
		distinct.copyInto(all);
		return all;
	}

	/** By full interface name, or by the short name of any control package ("VideoControl", "DisplayModeControl"). */
	public Control getControl(String controlType) {
		for (Enumeration e = controls.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (name.equals(controlType) || name.endsWith("." + controlType)) {
				return (Control) controls.get(name);
			}
		}
		return null;
	}

	public synchronized int setLevel(int level) {
		level = Math.max(0, Math.min(100, level));
		if (level != this.level) {
			this.level = level;
			post(PlayerListener.VOLUME_CHANGED, this);
		}
		return level;
	}

	public int getLevel() {
		return level;
	}

	public synchronized void setMute(boolean mute) {
		if (mute != muted) {
			muted = mute;
			post(PlayerListener.VOLUME_CHANGED, this);
		}
	}

	public boolean isMuted() {
		return muted;
	}

	public String getKeyValue(String key) {
		return media == null ? null : (String) media.keys.get(key);
	}

	/**
	 * The Sony Ericsson display mode control (it logs the mode set), implementing the interface as the MIDlet's class
	 * loader has it: the emulator copies classes outside java.* and javax.* from the class path into that loader.
	 */
	private static Control displayModeControl() {
		ClassLoader midlet = MIDletBridge.getCurrentMIDlet() == null ? StandInPlayer.class.getClassLoader()
				: MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		try {
			Class type = Class.forName(DisplayModeControl.class.getName(), false, midlet);
			return (Control) Proxy.newProxyInstance(midlet, new Class[] { type }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					if (method.getName().equals("setDisplayMode")) {
						System.out.println("DisplayModeControl.setDisplayMode(" + args[0] + ")");
					} else if (method.getName().equals("equals")) {
						return Boolean.valueOf(proxy == args[0]);
					} else if (method.getName().equals("hashCode")) {
						return new Integer(System.identityHashCode(proxy));
					} else if (method.getName().equals("toString")) {
						return "DisplayModeControl";
					}
					return null;
				}
			});
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
