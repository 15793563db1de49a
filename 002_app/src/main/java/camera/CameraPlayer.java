/*
 * Wraps a camera preview canvas around an MMAPI player and the optional AMMS camera controls that
 * player exposes. initPlayer builds the player from a configured locator, attaches its video to
 * this canvas and caches each AMMS control, leaving a field null when the device lacks it; the
 * methods that use a control check it for null first. startCamera initialises lazily and then
 * starts a CameraShower thread, while run performs either one capture or a timed capture loop
 * depending on the inherited running mode. The build*Form methods read the controls into LCDUI
 * forms, and some of them also change live camera settings as they do so.
 */
package camera;

import java.io.IOException;

import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.ExposureControl;
import javax.microedition.amms.control.camera.FlashControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.SnapshotControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

import app.config.Localization;
import app.util.Log;

/**
 * Autofocus and macro flags set through enableAutoFocus and enableMacro take effect at capture
 * time in takeSnapshot, not when they are enabled.
 */
public class CameraPlayer extends CameraCanvas2 {
	/**
	 * Each control field stays null until initPlayer finds the matching control, and stays null on
	 * devices that do not provide it.
	 */
	private CameraControl controlCamera;

	private ExposureControl controlExposure;

	private FlashControl controlFlash;

	private FocusControl controlFocus;

	private ZoomControl controlZoom;

	/**
	 * Checked before a non-zero quality capture is handed to SavePictureThread; package code reads
	 * it through getSnapshotControl.
	 */
	private SnapshotControl snapShotControl;

	private int state = 0;

	/**
	 * Becomes true only when autofocus is both requested and supported, so whenever it is true
	 * controlFocus is non-null.
	 */
	protected boolean autoFocusEnabled = false;

	protected boolean macroEnabled = false;

	protected boolean shutterFeedback = false;

	/**
	 * Pause passed to Log.sleep after requesting autofocus and before the shot; only updated when
	 * autofocus is actually enabled.
	 */
	private int autofocusdelay = 0;

	public CameraPlayer(int x, int y, int width, int height, String mediaType) {
		super(x, y, width, height, mediaType);
	}

	/**
	 * Any exception during creation, realize or prefetch releases the player and calls
	 * onInitFailed; a missing VideoControl takes the same path. Missing AMMS controls are only
	 * logged, so the preview can still run without them. logSupportedTypes runs after the try
	 * block on success and failure alike.
	 */
	public final void initPlayer() {
		try {
			player = Manager.createPlayer(Localization
					.getStringAt(Localization.camPlayerIndex));
			player.addPlayerListener(this);
			player.realize();
			// Prefetch is optional and driven by configuration; when skipped the player is left
			// realized until it is started.
			if (Localization.getBooleanAt(Localization.camPrefetchIndex))
				player.prefetch();

			videoControl = (VideoControl) ((Controllable) player)
					.getControl("VideoControl");

			if (videoControl == null) {
				releasePlayer();
				onInitFailed();
			} else {
				// Direct video draws the preview onto this canvas at the position and size
				// inherited from the parent class.
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
						this);
				videoControl.setDisplayLocation(displayX, displayY);
				videoControl.setDisplaySize(displayWidth, displayHeight);
			}

			controlCamera = (CameraControl) ((Controllable) player)
					.getControl("javax.microedition.amms.control.camera.CameraControl");
			if (controlCamera == null)
				Log.log("CameraControl is null", 2);

			controlExposure = (ExposureControl) ((Controllable) player)
					.getControl("javax.microedition.amms.control.camera.ExposureControl");
			if (controlExposure == null)
				Log.log("ExposureControl is null", 2);

			controlFlash = (FlashControl) ((Controllable) player)
					.getControl("javax.microedition.amms.control.camera.FlashControl");
			if (controlFlash == null)
				Log.log("FlashControl is null", 2);

			controlFocus = (FocusControl) ((Controllable) player)
					.getControl("javax.microedition.amms.control.camera.FocusControl");
			if (controlFocus == null)
				Log.log("focusControl is null", 2);

			controlZoom = (ZoomControl) ((Controllable) player)
					.getControl("javax.microedition.amms.control.camera.ZoomControl");
			if (controlZoom == null)
				Log.log("ZoomControl is null", 2);

			snapShotControl = (SnapshotControl) ((Controllable) player)
					.getControl("javax.microedition.amms.control.camera.SnapshotControl");
			if (snapShotControl == null)
				Log.log("SnapshotControl is null", 2);
		}
		catch(java.lang.SecurityException e)
		{
			Log.log("initPlayer SecurityException : " + e , 0);
			e.printStackTrace();
			releasePlayer();
			onInitFailed();
		}
		catch (MediaException e) {
			Log.log("initPlayer MediaException : " + e , 0);
			e.printStackTrace();
			releasePlayer();
			onInitFailed();
		} catch (IOException e) {
			Log.log("initPlayer IOException : " + e , 0);
			e.printStackTrace();
			releasePlayer();
			onInitFailed();
		} catch (Exception e) {
			Log.logException("initPlayer() : ", e);
			releasePlayer();
			onInitFailed();
		}
		logSupportedTypes();
	}

	/**
	 * Returns the cached control, or null when the device has none; the other getters below follow
	 * the same rule.
	 */
	public final CameraControl getCameraControl() {
		if (controlCamera != null) {
			return controlCamera;
		}
		return null;
	}

	public final ExposureControl getExposureControl() {
		if (controlExposure != null) {
			return controlExposure;
		}
		return null;
	}

	public final FocusControl getFocusControl() {
		if (controlFocus != null) {
			return controlFocus;
		}
		return null;
	}

	public final ZoomControl getZoomControl() {
		if (controlZoom != null) {
			return controlZoom;
		}
		return null;
	}

	/**
	 * A control reporting exactly one level has nothing beyond the base zoom: for example 4 levels
	 * returns true and 1 returns false. Without a ZoomControl the answer is false.
	 * isOpticalZoomSupported applies the same rule to optical levels.
	 */
	public final boolean isDigitalZoomSupported() {
		if (controlZoom != null) {
			if (controlZoom.getDigitalZoomLevels() == 1) {
				return false;
			} else {
				return true;
			}

		}
		return false;
	}

	public final boolean isOpticalZoomSupported() {
		if (controlZoom != null) {
			if (controlZoom.getOpticalZoomLevels() == 1) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * The focus queries here answer false when no FocusControl exists instead of throwing.
	 */
	public final boolean isAutoFocusSupported() {
		if (controlFocus != null) {
			return controlFocus.isAutoFocusSupported();
		}

		return false;
	}

	public final boolean isManualFocusSupported() {
		if (controlFocus != null) {
			return controlFocus.isManualFocusSupported();
		}

		return false;
	}

	public final boolean isMacroSupported() {
		if (controlFocus != null) 
			return controlFocus.isMacroSupported();

		return false;
	}

	/**
	 * The unsupported warning is logged even when the caller is disabling autofocus. Example:
	 * enableAutoFocus(true, 500) on a device without autofocus leaves autoFocusEnabled false and
	 * autofocusdelay at its previous value.
	 */
	public final void enableAutoFocus(boolean enable, int delay) {
		boolean autoFocusSupported = isAutoFocusSupported();
		if (!autoFocusSupported) {
			Log.log("AUTO FOCUS non support\u00e9!", 2);
		}
		if (enable && autoFocusSupported) {
			autoFocusEnabled = true;
			autofocusdelay = delay;
		}	
		else {
			autoFocusEnabled = false;
		}

	}

	/**
	 * Same rule as enableAutoFocus: macroEnabled ends true only when macro is both requested and
	 * supported.
	 */
	public final void enableMacro(boolean enable) {
		boolean enableMacro = isMacroSupported();
		if (!enableMacro) {
			Log.log("MODE MACRO non support\u00e9!", 2);
		}
		if (enable && enableMacro) {
			this.macroEnabled = true;
		}
		else {
			this.macroEnabled = false;
		}
	}

	public final void setShutterFeedback(boolean enable) {
		shutterFeedback = enable;
	}

	/**
	 * Synchronized so concurrent calls cannot both see a null player and both run initPlayer.
	 * Clearing paused and ignoreDeviceErrors first means a restart after a pause reports device
	 * errors again.
	 */
	public final synchronized void startCamera() {
		ignoreDeviceErrors = false;
		paused = false;
		if (player == null)
			initPlayer();
		if (!started && player != null) {
			// 400 is the value of the MMAPI Player.STARTED state; a player already in that state
			// is only logged, not started a second time.
			if (player.getState() != 400)
				(new CameraShower(this)).start();
			else
				Log.log("camera d\u00e9j\u00e0 d\u00e9marr\u00e9 !!", 2);
		}
	}

	/**
	 * Current macro setting used when macro is alternated; it flips before each autofocus capture,
	 * so with macro enabled consecutive shots go true, false, true.
	 */
	private boolean toggle = false;

	/**
	 * Focus problems never cancel the shot: a MediaException while setting focus or macro is
	 * logged and capture still proceeds. Quality 0 captures through the parent's takeSnapshot; any
	 * other value is saved on a separate SavePictureThread, and nothing happens when the device
	 * has no SnapshotControl.
	 */
	public final void takeSnapshot(int picturequality) {
		if(autoFocusEnabled) {
		     try
		     {
		      controlFocus.setFocus(FocusControl.AUTO);
		      // alternate macro mode on each autofocus shot
		      if(macroEnabled) {
		       toggle=!toggle;
		       controlFocus.setMacro(toggle);
		      }
		      // The wait runs on the calling thread, so with autofocus on, every capture,
		      // including each frame of the loop in run, is delayed by autofocusdelay.
		      Log.sleep(autofocusdelay);
		     }
		     catch (MediaException e) {
		    	 Log.log("setAutofocus:"+e.getMessage(),2);

		     }
		    }
		    if(picturequality==0)
		    {
		     super.takeSnapshot(0);	
		    }
		    else
		    {
		     if(snapShotControl != null)
		     {
		      Thread th=new SavePictureThread(this, picturequality);
		      th.start();			
		     }
		    }
	}

	public final void logSupportedTypes() {
		super.logSupportedTypes();
	}
	
	/**
	 * Without a CameraControl a placeholder form is returned. Otherwise the form shows shutter
	 * feedback, exposure modes and the video and still resolution lists, each as an exclusive
	 * choice group preselected from the control's current state.
	 */
	public final Form buildCameraForm() {
		if (controlCamera != null) {
			Form myForm = new Form("Camera Control:");
			myForm.append("ShutterFeedback:");
			boolean isInludeSF = controlCamera.isShutterFeedbackEnabled();
			String choiceText[] = { "true", "false" };
			ChoiceGroup myChoiceGroup = new ChoiceGroup(null,
					ChoiceGroup.EXCLUSIVE, choiceText, null);
			// Index 0 is "true" and index 1 is "false", matching choiceText.
			if (isInludeSF)
				myChoiceGroup.setSelectedIndex(0, true);
			else
				myChoiceGroup.setSelectedIndex(1, true);
			myForm.append(myChoiceGroup);

			myForm.append("\nExposure:");
			String exposuremodes[] = controlCamera.getSupportedExposureModes();
			ChoiceGroup exposureGroup = new ChoiceGroup(null,
					ChoiceGroup.EXCLUSIVE, exposuremodes, null);

			controlCamera.getExposureMode();

			// If "document" is among the supported modes it is both preselected and applied to the
			// camera, so opening this form changes the exposure mode; otherwise this loop selects
			// nothing.
			for (int i = 0; i < exposuremodes.length; i++) {
				if (exposuremodes[i].compareTo("document") == 0) {
					exposureGroup.setSelectedIndex(i, true);
					controlCamera.setExposureMode("document");
					break;
				}
			}
			myForm.append(exposureGroup);

			myForm.append("\nVideo Resolutions:");
			// resolutions come as consecutive width/height pairs
			int videoResolutions[] = controlCamera.getSupportedVideoResolutions();
			// Example: {640, 480, 320, 240} gives 2 pairs; even indices fill videoWidths and odd
			// ones videoHeights, producing the labels "640x480" and "320x240".
			int videoResolutionsnumber = videoResolutions.length / 2;
			String videoResolutionValues[] = new String[videoResolutions.length];
			for (int i = 0; i < videoResolutions.length; i++)
				videoResolutionValues[i] = Integer.toString(videoResolutions[i]);

			String videoWidths[] = new String[videoResolutionsnumber];
			String videoHeights[] = new String[videoResolutionsnumber];
			int videoWidthCount = 0;
			int videoHeightCount = 0;
			for (int i = 0; i < videoResolutionValues.length; i++)
				if (i % 2 == 0)
					videoWidths[videoWidthCount++] = videoResolutionValues[i];
				else
					videoHeights[videoHeightCount++] = videoResolutionValues[i];

			String videoResolutionLabels[] = new String[videoResolutionsnumber];
			for (int i = 0; i < videoResolutionLabels.length; i++)
				videoResolutionLabels[i] = videoWidths[i] + "x" + videoHeights[i];

			ChoiceGroup videoResolutionGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE,
					videoResolutionLabels, null);
			// A value outside 0 to videoResolutionsnumber - 1 matches no index, so the group gets
			// no explicit selection.
			int currentVideoResolution = controlCamera.getVideoResolution();
			// the current resolution is the index of its pair
			for (int i = 0; i < videoResolutionsnumber; i++) {
				if (i == currentVideoResolution) {
					videoResolutionGroup.setSelectedIndex(i, true);
					break;
				}
			}
			myForm.append(videoResolutionGroup);

			myForm.append("\nStill image resolutions:");
			// Still resolutions use the same width/height pair layout and index-based selection as
			// the video list above.
			int stillResolutions[] = controlCamera.getSupportedStillResolutions();
			int stillResolutionsNumber = stillResolutions.length / 2;
			String stillResolutionValues[] = new String[stillResolutions.length];
			for (int i = 0; i < stillResolutions.length; i++) {
				stillResolutionValues[i] = Integer.toString(stillResolutions[i]);
			}
			String stillWidths[] = new String[stillResolutionsNumber];
			String stillHeights[] = new String[stillResolutionsNumber];
			int stillWidthCount = 0;
			int stillHeightCount = 0;
			for (int i = 0; i < stillResolutionValues.length; i++)
				if (i % 2 == 0)
					stillWidths[stillWidthCount++] = stillResolutionValues[i];
				else
					stillHeights[stillHeightCount++] = stillResolutionValues[i];

			String stillResolutionLabels[] = new String[stillResolutionsNumber];
			for (int i = 0; i < stillResolutionLabels.length; i++) {
				stillResolutionLabels[i] = stillWidths[i] + "x" + stillHeights[i];
			}
			ChoiceGroup stillResolutionGroup = new ChoiceGroup(null,
					ChoiceGroup.EXCLUSIVE, stillResolutionLabels, null);

			int currentStillResolution = controlCamera.getStillResolution();
			for (int i = 0; i < stillResolutionsNumber; i++) {
				if (i == currentStillResolution) {
					stillResolutionGroup.setSelectedIndex(i, true);
					break;
				}
			}
			myForm.append(stillResolutionGroup);
			return myForm;
		} else {
			Form form = new Form("Camera Control");
			form.append("camera control is not implemented!");
			return form;
		}
	}

	/**
	 * Without an ExposureControl a placeholder form is returned. Each list (f-stops, exposure
	 * compensations, ISOs, light meterings) is shown as text labels and preselected by matching
	 * the control's current value; when no entry matches, nothing is explicitly selected.
	 */
	public final Form buildSensitivityForm() {
		if (controlExposure != null) {
			Form form = new Form("Sensitives");
			form.append("Supported apertures:");
			int i = 0;
			final int fStops[] = controlExposure.getSupportedFStops();
			String fStopLabels[] = new String[fStops.length];
			for (i = 0; i < fStops.length; i++) {
				fStopLabels[i] = Integer.toString(fStops[i]);
			}
			ChoiceGroup fStopGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE,
					fStopLabels, null);
			final int currentFStop = controlExposure.getFStop();
			for (i = 0; i < fStops.length; i++) {
				if (fStops[i] == currentFStop) {
					fStopGroup.setSelectedIndex(i, true);
					break;
				}
			}
			form.append(fStopGroup);

			form.append("\nSupported Exposure Compensations:");
			final int compensations[] = controlExposure
					.getSupportedExposureCompensations();
			String compensationLabels[] = new String[compensations.length];
			for (i = 0; i < compensations.length; i++)
				compensationLabels[i] = Integer.toString(compensations[i]);

			ChoiceGroup compensationGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE,
					compensationLabels, null);

			final int currentCompensation = controlExposure.getExposureCompensation();

			for (i = 0; i < compensations.length; i++)
				if (compensations[i] == currentCompensation) {
					compensationGroup.setSelectedIndex(i, true);
					break;
				}
			form.append(compensationGroup);

			form.append("\nISO:");
			final int isos[] = controlExposure.getSupportedISOs();
			String isoLabels[] = new String[isos.length];
			for (i = 0; i < isos.length; i++)
				isoLabels[i] = Integer.toString(isos[i]);

			ChoiceGroup isoGroup = new ChoiceGroup(null,
					ChoiceGroup.EXCLUSIVE, isoLabels, null);
			final int currentIso = controlExposure.getISO();
			for (i = 0; i < isos.length; i++) {
				if (isos[i] == currentIso) {
					isoGroup.setSelectedIndex(i, true);
					break;
				}
			}
			form.append(isoGroup);

			form.append("\nLightMeterings:");

			final String lightMeterings[] = controlExposure
					.getSupportedLightMeterings();
			final ChoiceGroup lightMeteringGroup = new ChoiceGroup(null,
					ChoiceGroup.EXCLUSIVE, lightMeterings, null);

			final String currentLightMetering = controlExposure.getLightMetering();
			for (i = 0; i < lightMeterings.length; i++) {
				if (lightMeterings[i].compareTo(currentLightMetering) == 0) {
					lightMeteringGroup.setSelectedIndex(i, true);
					break;
				}
			}
			form.append(lightMeteringGroup);

			// Exposure time is shown as read-only text, with no choice group.
			form.append("shutter speed:"
					+ Integer.toString(controlExposure.getExposureTime())
					+ " microseconds\n");
			return form;
		} else {
			Form form = new Form("Camera Control");
			form.append("camera control is not implemented!");
			return form;
		}
	}

	/**
	 * Macro and autofocus groups appear only when supported and always start on "false" at index
	 * 1, whatever the current focus state is; the text lines after them report the actual values.
	 */
	public final Form buildFocusForm() {
		Form form;
		if (controlFocus != null) {
			form = new Form("Focus:");
			ChoiceGroup autoFocusGroup = null;
			if (controlFocus.isMacroSupported()) {
				form.append("Macro Settings:");
				String macroChoices[] = { "true", "false" };
				final ChoiceGroup macroGroup = new ChoiceGroup(null,
						ChoiceGroup.EXCLUSIVE, macroChoices, null);
				macroGroup.setSelectedIndex(1, true);
				form.append(macroGroup);
			}
			if (controlFocus.isAutoFocusSupported()) {
				form.append("Auto Focus Settings:");
				String autoFocusChoices[] = { "true", "false" };
				autoFocusGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE,
						autoFocusChoices, null);
				autoFocusGroup.setSelectedIndex(1, true);
				form.append(autoFocusGroup);
			}
			// FocusControl.AUTO is shown by name; any other focus value is printed as the raw
			// number.
			form.append("Current Focus:"
					+ (controlFocus.getFocus() == FocusControl.AUTO ? "AUTO FOCUS"
							: Integer.toString(controlFocus.getFocus())));
			form.append("Current Macro:" + controlFocus.getMacro() + "\n");
			form.append("Minimum focus:" + controlFocus.getMinFocus() + "\n");
			form.append("AutoFocusSupported:"
					+ controlFocus.isAutoFocusSupported() + "\n");
			form.append("MacroSupported:" + controlFocus.isMacroSupported()
					+ "\n");
			form.append("isManualFocusSupported():"
					+ controlFocus.isManualFocusSupported() + "\n");
			return form;
		} else {
			form = new Form("supported focus");
			form.append("focus control is not implemented!");
			return form;
		}
	}

	/**
	 * Reading the zoom values moves the live camera: each loop walks the zoom through its levels,
	 * and the camera ends at setDigitalZoom(100) and setOpticalZoom(100), the setting the first
	 * entry was read at. Without a ZoomControl a placeholder form is returned.
	 */
	public final Form buildZoomForm() {
		if (this.controlZoom != null) {
			Form form = new Form("Zoom settings");
			final int digitalZoomLevels = controlZoom.getDigitalZoomLevels();
			form.append("Digital zoom: " + digitalZoomLevels + "x");
			String digitalZoomLabels[] = new String[digitalZoomLevels];
			int digitalZooms[] = new int[digitalZoomLabels.length];
			// step from the base zoom through each level to collect its value
			controlZoom.setDigitalZoom(100);
			// One label per reported level; each pass records the current zoom, then calls
			// setDigitalZoom with -1001 before the next read. Example: 3 levels yields three reads
			// and three set calls, then the reset to 100.
			for (int i = 0; i < digitalZoomLabels.length; i++) {
				digitalZooms[i] = controlZoom.getDigitalZoom();
				digitalZoomLabels[i] = Integer.toString(digitalZooms[i]);
				for (int j = 0; j < 1; j++)
					controlZoom.setDigitalZoom(-1001);
			}
			controlZoom.setDigitalZoom(100);
			ChoiceGroup digitalGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE,
					digitalZoomLabels, null);
			// Index 0 holds the value read right after setting 100, so preselecting it matches the
			// zoom left on the camera by the reset.
			digitalGroup.setSelectedIndex(0, true);
			form.append(digitalGroup);

			final int opticalZoomLevels = controlZoom.getOpticalZoomLevels();
			form.append("Optical zoom: " + opticalZoomLevels + "x");
			String opticalZoomLabels[] = new String[opticalZoomLevels];
			final int opticalZooms[] = new int[opticalZoomLabels.length];
			// Optical zoom is walked the same way as digital zoom and also left at 100.
			controlZoom.setOpticalZoom(100);
			for (int i = 0; i < opticalZoomLabels.length; i++) {
				opticalZooms[i] = controlZoom.getOpticalZoom();
				opticalZoomLabels[i] = Integer.toString(opticalZooms[i]);
				for (int j = 0; j < 1; j++)
					controlZoom.setOpticalZoom(-1001);
			}
			controlZoom.setOpticalZoom(100);
			final ChoiceGroup opticalGroup = new ChoiceGroup(null,
					ChoiceGroup.EXCLUSIVE, opticalZoomLabels, null);
			opticalGroup.setSelectedIndex(0, true);
			form.append(opticalGroup);
			return form;
		} else {
			final Form form = new Form("supported zoom");
			form.append("zoom control is not implemented!");
			return form;
		}
	}

	/**
	 * Mode 0 takes one picture between the beforeCapture and afterCapture hooks; mode 1 repeats
	 * until running turns false; any other mode returns at once. Both modes pass quality 0, so
	 * capture goes through the parent's takeSnapshot and never through SavePictureThread.
	 */
	public void run() {
		switch (super.runningMode) {
		case 0:
			Log.log("cam_running_mode_photo_amms", 2);
			beforeCapture();
			takeSnapshot(0);
			afterCapture();
			break;
		case 1:
			// Reset before the loop so a flag left over from an earlier run does not skip frames;
			// inside the loop it is read after onFrame on every pass.
			captureSuppressed = false;
			while (running) {
				Log.sleep(frameDelay);
				onFrame();
				if (!captureSuppressed)
					takeSnapshot(0);
				afterFrame();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Static package-level accessor to the private snapshot control; returns null when initPlayer
	 * found none.
	 */
	static SnapshotControl getSnapshotControl(CameraPlayer camera) {
		return camera.snapShotControl;
	}

}
