/* Stand-in for the phone's camera (MicroEmulator 2.0.4 has none; its Manager returns null for capture://): the picture
   in front of the lens is the image file named by -Dcamera.image=FILE (PNG, JPEG, GIF or BMP, read again whenever it
   changes); without it the lens sees a plain grey 320x240 scene. With -Dcamera.unavailable=true it cannot start. */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.ExposureControl;
import javax.microedition.amms.control.camera.FlashControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.SnapshotControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

/**
 * The capture:// player: VideoControl (viewfinder, snapshots), RecordControl (Motion JPEG, one frame of the picture a
 * second) and the JSR-234 camera controls, whose settings are kept and read back: digital zoom crops the picture, a
 * still resolution scales the snapshots; the exposure and focus settings change nothing in the picture.
 */
final class CapturePlayer extends StandInPlayer implements CameraControl, ExposureControl, FocusControl, ZoomControl,
		FlashControl, SnapshotControl, RecordControl {

	private static final int[] VIDEO_RESOLUTIONS = { 176, 144, 320, 240, 640, 480 };
	private static final int[] STILL_RESOLUTIONS = { 320, 240, 640, 480, 1280, 960 };
	private static final int[] ZOOMS = { 100, 200, 300, 400 };
	private static final int[] FOCUS_DISTANCES = { 100, 300, 1000, 3000, Integer.MAX_VALUE };
	private static final int[] FSTOPS = { 280, 400, 560, 800 };
	private static final int[] ISOS = { 100, 200, 400 };
	private static final int[] COMPENSATIONS = { -200, -100, 0, 100, 200 };

	private File pictureFile;
	private long pictureTime;
	private BufferedImage picture;
	private byte[] pictureBytes;

	private boolean shutterFeedback = true;
	private String exposureMode = "auto";
	private int videoResolution = -1;
	private int stillResolution = -1;
	private int fStop = 280;
	private int iso = 100;
	private int compensation;
	private String metering = "matrix";
	private int focus = AUTO;
	private boolean macro;
	private int digitalZoom = 100;
	private String filePrefix = "";
	private int shots;

	private OutputStream recordStream;
	private ByteArrayOutputStream recording;
	private boolean recordingOn;
	private long recordStart;
	private int framesRecorded;

	CapturePlayer(String locator) {
		super(locator, null, "video/x-mjpeg");
	}

	void open() throws MediaException {
		lens();
		video = new VideoWindow(this, picture.getWidth(), picture.getHeight());
		control(VideoControl.class, video);
		control(CameraControl.class, this);
		control(ExposureControl.class, this);
		control(FlashControl.class, this);
		control(FocusControl.class, this);
		control(ZoomControl.class, this);
		control(SnapshotControl.class, this);
		control(RecordControl.class, this);
	}

	/** With -Dcamera.unavailable=true another application holds the camera: the player says so and cannot start. */
	public synchronized void start() throws MediaException {
		if (Boolean.getBoolean("camera.unavailable")) {
			post(PlayerListener.DEVICE_UNAVAILABLE, null);
			throw new MediaException("camera unavailable");
		}
		super.start();
	}

	/** Reads the picture in front of the lens again if its file changed. */
	private synchronized void lens() {
		String name = System.getProperty("camera.image");
		File file = name == null ? null : new File(name);
		if (picture != null && (file == null ? pictureFile == null : file.equals(pictureFile) && file.lastModified() == pictureTime)) {
			return;
		}
		pictureFile = file;
		pictureBytes = null;
		picture = null;
		try {
			if (file != null) {
				pictureTime = file.lastModified();
				pictureBytes = readAll(new java.io.FileInputStream(file));
				picture = ImageIO.read(file);
			}
		} catch (IOException e) {
			System.out.println("camera: cannot read " + file + ": " + e);
		}
		if (picture == null) {
			pictureBytes = null;
			picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = picture.createGraphics();
			g.setColor(Color.GRAY);
			g.fillRect(0, 0, 320, 240);
			g.dispose();
		}
	}

	/** The picture, cropped around its centre by the digital zoom. */
	synchronized BufferedImage frame() {
		lens();
		if (digitalZoom == 100) {
			return picture;
		}
		int w = picture.getWidth() * 100 / digitalZoom;
		int h = picture.getHeight() * 100 / digitalZoom;
		BufferedImage zoomed = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = zoomed.createGraphics();
		int left = (picture.getWidth() - w) / 2;
		int top = (picture.getHeight() - h) / 2;
		g.drawImage(picture, 0, 0, zoomed.getWidth(), zoomed.getHeight(), left, top, left + w, top + h, null);
		g.dispose();
		return zoomed;
	}

	/** The picture file's own bytes when nothing has to change in it, else the picture encoded as asked. */
	synchronized byte[] snapshot(String imageType) throws MediaException {
		BufferedImage frame = frame();
		String encoding = parameter(imageType, "encoding", "png");
		boolean png = pictureBytes != null && pictureBytes.length > 1 && (pictureBytes[0] & 0xff) == 0x89;
		boolean jpeg = pictureBytes != null && pictureBytes.length > 1 && (pictureBytes[0] & 0xff) == 0xff;
		if (stillResolution >= 0 && imageType == null) {
			imageType = "encoding=png&width=" + STILL_RESOLUTIONS[stillResolution * 2] + "&height="
					+ STILL_RESOLUTIONS[stillResolution * 2 + 1];
		}
		if (frame == picture && parameter(imageType, "width", null) == null && parameter(imageType, "height", null) == null
				&& (encoding.equals("png") ? png : (encoding.equals("jpeg") || encoding.equals("jpg")) && jpeg)) {
			return pictureBytes;
		}
		return encode(frame, imageType);
	}

	void tick() {
		super.tick();
		synchronized (this) {
			while (recordingOn && framesRecorded <= (System.currentTimeMillis() - recordStart) / 1000) {
				recordFrame();
			}
		}
	}

	private void recordFrame() {
		try {
			recording.write(encode(frame(), "encoding=jpeg"));
			framesRecorded++;
		} catch (Exception e) {
			recordingOn = false;
			post("recordError", e.getMessage());
		}
	}

	// RecordControl

	public synchronized void setRecordStream(OutputStream stream) {
		recordStream = stream;
		recording = new ByteArrayOutputStream();
	}

	public synchronized void startRecord() {
		if (!recordingOn) {
			recordingOn = true;
			recordStart = System.currentTimeMillis();
			framesRecorded = 0;
			recordFrame();
			post("recordStarted", new Long(getMediaTime()));
		}
	}

	public synchronized void stopRecord() {
		if (recordingOn) {
			recordingOn = false;
			post("recordStopped", new Long(getMediaTime()));
		}
	}

	public synchronized void commit() throws IOException {
		stopRecord();
		recording.writeTo(recordStream);
		recordStream.flush();
		recording.reset();
	}

	// CameraControl

	public void enableShutterFeedback(boolean enable) throws MediaException {
		shutterFeedback = enable;
	}

	public boolean isShutterFeedbackEnabled() {
		return shutterFeedback;
	}

	public String[] getSupportedExposureModes() {
		return new String[] { "auto", "document", "landscape", "night", "portrait", "sports" };
	}

	/**
	 * Stores any string, even one missing from getSupportedExposureModes, whereas JSR-234 throws
	 * IllegalArgumentException for an unsupported mode.
	 */
	public void setExposureMode(String mode) {
		exposureMode = mode;
	}

	public String getExposureMode() {
		return exposureMode;
	}

	public int[] getSupportedVideoResolutions() {
		return (int[]) VIDEO_RESOLUTIONS.clone();
	}

	public int[] getSupportedStillResolutions() {
		return (int[]) STILL_RESOLUTIONS.clone();
	}

	public void setVideoResolution(int index) {
		videoResolution = index;
	}

	/**
	 * Stores any index unchecked, whereas JSR-234 throws IllegalArgumentException for an invalid
	 * resolution index.
	 */
	public void setStillResolution(int index) {
		stillResolution = index;
	}

	public int getVideoResolution() {
		return videoResolution;
	}

	public int getStillResolution() {
		return stillResolution;
	}

	// ExposureControl

	public int[] getSupportedFStops() {
		return (int[]) FSTOPS.clone();
	}

	public int getFStop() {
		return fStop;
	}

	public void setFStop(int aperture) throws MediaException {
		fStop = aperture;
	}

	/** 1/60 s at f/2.8, ISO 100 and no compensation, following the aperture, the ISO and the compensation. */
	public int getExposureTime() {
		return (int) (16667.0 * fStop * fStop / (280 * 280) * 100 / iso * Math.pow(2, compensation / 100.0));
	}

	public int[] getSupportedISOs() {
		return (int[]) ISOS.clone();
	}

	public int getISO() {
		return iso;
	}

	public void setISO(int iso) throws MediaException {
		this.iso = iso;
	}

	public int[] getSupportedExposureCompensations() {
		return (int[]) COMPENSATIONS.clone();
	}

	public int getExposureCompensation() {
		return compensation;
	}

	public void setExposureCompensation(int ec) throws MediaException {
		compensation = ec;
	}

	public String[] getSupportedLightMeterings() {
		return new String[] { "matrix", "center-weighted", "spot" };
	}

	public void setLightMetering(String metering) {
		// Stores any string, whereas JSR-234 throws IllegalArgumentException for a metering that
		// is not listed as supported.
		this.metering = metering;
	}

	public String getLightMetering() {
		return metering;
	}

	// FocusControl

	public int setFocus(int distance) throws MediaException {
		if (distance == -1001 || distance == -1002) {
			int at = 0;
			while (at < FOCUS_DISTANCES.length - 1 && FOCUS_DISTANCES[at] < focus) {
				at++;
			}
			at = distance == -1001 ? Math.min(at + 1, FOCUS_DISTANCES.length - 1) : Math.max(at - 1, 0);
			focus = FOCUS_DISTANCES[at];
		} else if (distance == -1005) {
			focus = focus == AUTO ? 1000 : focus;
		} else {
			focus = distance == AUTO ? AUTO : Math.max(distance, getMinFocus());
		}
		return focus;
	}

	public int getFocus() {
		return focus;
	}

	/** Macro mode focuses closer. */
	public int getMinFocus() {
		return macro ? 50 : FOCUS_DISTANCES[0];
	}

	public boolean isManualFocusSupported() {
		return true;
	}

	public boolean isAutoFocusSupported() {
		return true;
	}

	public boolean isMacroSupported() {
		return true;
	}

	public void setMacro(boolean enable) throws MediaException {
		macro = enable;
	}

	public boolean getMacro() {
		return macro;
	}

	// ZoomControl: the camera has no optical zoom

	public int setOpticalZoom(int level) {
		return 100;
	}

	public int getOpticalZoom() {
		return 100;
	}

	public int getMaxOpticalZoom() {
		return 100;
	}

	public int getOpticalZoomLevels() {
		return 1;
	}

	public synchronized int setDigitalZoom(int level) {
		int at = 0;
		while (at < ZOOMS.length - 1 && ZOOMS[at] < digitalZoom) {
			at++;
		}
		if (level == -1001 || level == -1002) {
			digitalZoom = ZOOMS[level == -1001 ? Math.min(at + 1, ZOOMS.length - 1) : Math.max(at - 1, 0)];
		} else {
			digitalZoom = Math.max(100, Math.min(level, getMaxDigitalZoom()));
		}
		return digitalZoom;
	}

	public int getDigitalZoom() {
		return digitalZoom;
	}

	public int getMaxDigitalZoom() {
		return ZOOMS[ZOOMS.length - 1];
	}

	public int getDigitalZoomLevels() {
		return ZOOMS.length;
	}

	// SnapshotControl

	public void setFilePrefix(String prefix) {
		filePrefix = prefix;
	}

	/** Stores the pictures through the emulator's file system (FileConnection). */
	public void start(int maxShots) throws SecurityException {
		String folder = System.getProperty("fileconn.dir.photos");
		folder = folder == null ? "file:///c/photos/" : folder;
		String url = folder;
		try {
			FileConnection directory = (FileConnection) Connector.open(folder, Connector.READ_WRITE);
			if (!directory.exists()) {
				directory.mkdir();
			}
			directory.close();
			for (int i = 0; i < Math.max(1, maxShots); i++) {
				url = folder + filePrefix + ++shots + ".png";
				FileConnection file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
				try {
					if (!file.exists()) {
						file.create();
					}
					OutputStream out = file.openOutputStream();
					out.write(snapshot(null));
					out.close();
				} finally {
					file.close();
				}
			}
			post("SHOOTING_STOPPED", url);
		} catch (Exception e) {
			post("STORAGE_ERROR", url + ": " + e);
		}
	}
}
