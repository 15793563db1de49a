/* Stand-in for the phone's video window (JSR-135 VideoControl, absent from MicroEmulator 2.0.4): shows a stand-in
   player's picture in an lcdui Item (USE_GUI_PRIMITIVE) or over the Canvas it is given (USE_DIRECT_VIDEO). */
package javax.microedition.media;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Direct video is drawn into the emulator's screen image after each repaint of the Canvas, while the Canvas is the
 * current screen and the window is visible, at the display location and size (in the Canvas's coordinates); the
 * window is refreshed once a second.
 */
final class VideoWindow implements VideoControl {

	/** The visible direct-video windows; one repaint listener of the emulator's display draws them all. */
	private static final Vector shown = new Vector();
	/** the emulator's display that draws them */
	private static DisplayComponent listened;

	private final StandInPlayer player;
	private final int sourceWidth;
	private final int sourceHeight;
	private int x;
	private int y;
	private int width;
	private int height;
	private boolean visible;
	private Canvas canvas;
	private ImageItem item;

	VideoWindow(StandInPlayer player, int sourceWidth, int sourceHeight) {
		this.player = player;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		width = sourceWidth;
		height = sourceHeight;
	}

	/** USE_GUI_PRIMITIVE (0): an ImageItem; USE_DIRECT_VIDEO (1, also with the phone's flags above 0xff): over the Canvas arg. */
	public Object initDisplayMode(int mode, Object arg) {
		if ((mode & 0xff) == USE_DIRECT_VIDEO) {
			canvas = (Canvas) arg;
			listen();
			setVisible(visible);
			return null;
		}
		item = new ImageItem(null, null, Item.LAYOUT_CENTER, "camera");
		refresh();
		return item;
	}

	public void setDisplayLocation(int x, int y) {
		this.x = x;
		this.y = y;
		refresh();
	}

	public int getDisplayX() {
		return x;
	}

	public int getDisplayY() {
		return y;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (visible && canvas != null && !shown.contains(this)) {
			shown.addElement(this);
		} else if (!visible) {
			shown.removeElement(this);
		}
		refresh();
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		this.width = width;
		this.height = height;
		refresh();
	}

	public int getSourceWidth() {
		return sourceWidth;
	}

	public int getSourceHeight() {
		return sourceHeight;
	}

	public int getDisplayWidth() {
		return width;
	}

	public int getDisplayHeight() {
		return height;
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		return player.snapshot(imageType);
	}

	/** Shows the current frame: a new image in the item, or a repaint of the canvas. */
	void refresh() {
		if (item != null && width > 0 && height > 0) {
			BufferedImage frame = scaled(player.frame(), width, height);
			int[] rgb = frame.getRGB(0, 0, width, height, null, 0, width);
			item.setImage(Image.createRGBImage(rgb, width, height, false));
		}
		if (canvas != null && visible) {
			canvas.repaint();
		}
	}

	private static BufferedImage scaled(BufferedImage picture, int width, int height) {
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = scaled.getGraphics();
		g.drawImage(picture, 0, 0, width, height, null);
		g.dispose();
		return scaled;
	}

	private static synchronized void listen() {
		if (DeviceImpl.getEmulatorContext() == null || DeviceImpl.getEmulatorContext().getDisplayComponent() == listened) {
			return;
		}
		listened = DeviceImpl.getEmulatorContext().getDisplayComponent();
		listened.addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image) {
				drawShown(image);
			}
		});
	}

	/** Draws the visible windows of the current Canvas over the screen image, as the emulator placed the Canvas. */
	private static void drawShown(MutableImage screen) {
		DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
		if (display == null || !(screen instanceof J2SEMutableImage) || shown.isEmpty()) {
			return;
		}
		J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		Rectangle area = device.getDisplayRectangle();
		Object[] windows = shown.toArray();
		Graphics g = ((J2SEMutableImage) screen).getImage().getGraphics();
		for (int i = 0; i < windows.length; i++) {
			VideoWindow w = (VideoWindow) windows[i];
			if (w.canvas == display.getCurrent() && w.width > 0 && w.height > 0) {
				boolean placed = w.canvas.getWidth() != area.width || w.canvas.getHeight() != area.height;
				int left = placed ? device.getDisplayPaintable().x : 0;
				int top = placed ? device.getDisplayPaintable().y : 0;
				synchronized (screen) {
					g.drawImage(w.player.frame(), left + w.x, top + w.y, w.width, w.height, null);
				}
			}
		}
		g.dispose();
	}
}
