/*
 * Runs the camera scanning screen. It places the viewfinder from configuration, starts the camera
 * and hands captured images to the shared tag decoder held in TagDecodeMidlet, then parses any
 * decoded result. afterCapture works on a snapshot and afterFrame on a live frame, and both go
 * through handleDecodeResult, whose behaviour depends on the state chosen in the constructor. In
 * state 1, restart also arms a 60 second cancel timer. The resultReady flag is shared: key
 * handlers and error callbacks set it, paint reads it, and finishCapture clears it while stopping
 * the camera and going back. An implicit options list opens four forms whose choices
 * itemStateChanged applies to the AMMS camera, exposure, focus and zoom controls, while arrow and
 * number keys change zoom, focus and macro directly.
 */
package ralsavia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.amms.control.camera.CameraControl;
import javax.microedition.amms.control.camera.ExposureControl;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import app.action.Action;
import app.action.Registry;
import app.codec.DataMatrixDecoder2;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.ui2.Renderable;
import app.ui2.ScreenLayout;
import app.util.Log;
import app.util.TagAttributes;
import camera.AutoSaveCanvas;
import camera.CameraCanvas2;

public final class CameraScreen extends AutoSaveCanvas implements Renderable, CommandListener, ItemStateListener {

    /**
     * Counts consecutive failed decodes in state 0 and goes back to zero after a successful
     * decode.
     */
    private int failCount = 0;
    /**
     * Static, so the count survives across screen instances. It is raised once per decoded image
     * in afterCapture and afterFrame, and reset by finishCapture and by a state 1 restart.
     */
    public static short decodeCount = 0;
    /**
     * Set by restart and cleared by the next onFrame, so only the first frame after a restart
     * waits 2000 ms.
     */
    private boolean pendingSleep = false;
    /**
     * When true, onFrame calls startCamera and afterFrame calls stopPlayer, so the camera is
     * brought up and down around each frame.
     */
    private boolean restartOnResume = Localization.getBooleanAt(TagDecodeMidlet.keyRestartOnResume);
    /**
     * Marks that scanning is over. finishCapture does nothing unless this is true, so anything
     * that wants the screen closed sets it first. paint also uses it to blank the viewfinder.
     */
    public boolean resultReady = false;
    private List optionsList;
    /**
     * The two Back commands are different objects, so commandAction can tell leaving the options
     * list apart from leaving one of the control forms.
     */
    private static final Command optionsBackCommand = new Command("Back", Command.BACK, 1);
    private static final Command subBackCommand = new Command("Back", Command.BACK, 2);
    private boolean spareFlag = false;
    private Form cameraForm;
    private Form exposureForm;
    private Form focusForm;
    /**
     * Rebuilt every time the zoom entry is picked, unlike the other three forms, which are built
     * once in the constructor.
     */
    private Form zoomForm;
    /**
     * Digital and optical zoom as a percentage of their maximum, shown in the zoom bar. 0 stands
     * for no zoom.
     */
    private int zoomPercent = 0;
    private int opticalZoomPercent = 0;
    private boolean showSnapshot = Localization.getBooleanAt(TagDecodeMidlet.keyShowSnapshot);
    private boolean showNoteAfter = Localization.getBooleanAt(TagDecodeMidlet.keyShowNoteAfter);
    /**
     * Guards requestExit so a repeated fire or soft key starts only one capture. It is cleared by
     * finishCapture and after a state 0 decode.
     */
    private boolean exitRequested = false;
    /**
     * Exists only while a state 1 scan is running. restart creates it, and a successful decode or
     * key -5001 cancels it.
     */
    private Timer timeoutTimer = null;
    /**
     * Macro value that the next key-9 press will apply. paint shows the "M" marker while it is
     * true.
     */
    private boolean macroOn = true;
    /**
     * Pixels reserved at the top of the content area for the zoom and focus indicator strip.
     */
    private int zoomBarHeight = 20;

    public CameraScreen() {
        super(true, "camera");
        setMode(TagDecodeMidlet.cameraMode);
        Localization.getIntAt(TagDecodeMidlet.keyWarmup);
        // The viewfinder is pushed down by the status font height plus 6 plus the configured
        // bottom gap. For example, a 14 px font and a 4 px gap give an offset of 24.
        int bottomGap = Localization.getIntAt(TagDecodeMidlet.keyBottomGap);
        int titleHeight = TagDecodeMidlet.statusFont.font.getHeight();
        int offset = titleHeight + 6 + bottomGap;
        // Fullscreen placement fills the inner width and starts offset pixels below contentTop,
        // with the height reduced by the same amount. In fullscreenMode the offset is forced to 0.
        if (Localization.getBooleanAt(TagDecodeMidlet.keyFullscreen)) {
            if (TagDecodeMidlet.fullscreenMode) {
                offset = 0;
            }
            setDisplayX(0);
            setDisplayY(ScreenLayout.contentTop + offset);
            setDisplayWidth(ScreenLayout.innerWidth);
            setDisplayHeight(ScreenLayout.innerHeight - offset);

            Log.log("-> CAM FULLSCREEN", 2);
            Log.log(new StringBuffer().append("CAM WIDTH = ").append(ScreenLayout.innerWidth).toString(), 2);
            Log.log(new StringBuffer().append("CAM HEIGHT = ").append(ScreenLayout.innerHeight - offset).toString(), 2);
        } else {
            // Centres the configured camera width horizontally. For example, a 240 px screen and a
            // 176 px camera give x = 32.
            int camX = (ScreenLayout.screenWidth - Localization.getIntAt(TagDecodeMidlet.keyCamWidth)) / 2;
            int camY = 0;
            setDisplayX(camX);
            setDisplayWidth(Localization.getIntAt(TagDecodeMidlet.keyCamWidth));
            setDisplayY(ScreenLayout.contentTop);
            setDisplayHeight(Localization.getIntAt(TagDecodeMidlet.keyCamHeight));

            // A configured X or Y of 0 keeps the computed position, so only nonzero values
            // override it.
            if ((camX = Localization.getIntAt(TagDecodeMidlet.keyCamX)) != 0) {
                setDisplayX(camX);
            }
            if ((camY = Localization.getIntAt(TagDecodeMidlet.keyCamY)) != 0) {
                setDisplayY(camY);
            }
            Log.log("-> CAM NOT_FULLSCREEN", 2);
            Log.log(new StringBuffer().append("CAM_X = ").append(camX).toString(), 2);
            Log.log(new StringBuffer().append("CAM_Y = ").append(ScreenLayout.contentTop).toString(), 2);
            Log.log(new StringBuffer().append("CAM WIDTH = ").append(Localization.getIntAt(TagDecodeMidlet.keyCamWidth)).toString(), 2);
            Log.log(new StringBuffer().append("CAM HEIGHT = ").append(Localization.getIntAt(TagDecodeMidlet.keyCamHeight)).toString(), 2);
        }

        // Pushes the configured snapshot encoding to the camera canvas before any capture.
        CameraCanvas2.setSnapshotType(Localization.getStringAt(Localization.camEncodingIndex));
        setFrameDelay(Localization.getIntAt(TagDecodeMidlet.keyFrameDelay));
        Localization.getIntAt(TagDecodeMidlet.keyIdleDelay);
        // fullscreenMode is checked first, so if both flags are set the screen works in state 0
        // (snapshot mode). If neither is set, the inherited state is left alone.
        if (TagDecodeMidlet.fullscreenMode) {
            setState((byte) 0);
        } else if (TagDecodeMidlet.altMode) {
            setState((byte) 1);
        }
        refreshScreen();
        enableAutoFocus(Localization.getBooleanAt(TagDecodeMidlet.keyAutoFocus), Localization.getIntAt(TagDecodeMidlet.keyAutoFocusMode));
        boolean macro = Localization.getBooleanAt(TagDecodeMidlet.keyMacroEnabled);
        Localization.getIntAt(TagDecodeMidlet.keyAutoFocusMode);
        enableMacro(macro);
        setShutterFeedback(Localization.getBooleanAt(TagDecodeMidlet.keyShutterFeedback));
        // Whenever a zoom bar will be painted, the viewfinder is moved below the zoom strip. This
        // replaces the position and height chosen above, including the fullscreen ones.
        if (shutterFeedback && (isOpticalZoomSupported() || isDigitalZoomSupported())) {
            setDisplayY(ScreenLayout.contentTop + zoomBarHeight);
            setDisplayHeight(ScreenLayout.innerHeight - zoomBarHeight);
        }

        // The autofocus and macro markers are drawn in the same top strip, so this case reserves
        // it as well.
        if (macroEnabled && TagDecodeMidlet.optionsEnabled) {
            setDisplayY(ScreenLayout.contentTop + zoomBarHeight);
            setDisplayHeight(ScreenLayout.innerHeight - zoomBarHeight);
        }

        String[] optionsNames = new String[4];
        optionsNames[0] = "Camera Control";
        optionsNames[1] = "Exposure Control";
        optionsNames[2] = "Focus Control";
        optionsNames[3] = "Zoom Control";
        // List type 3 is List.IMPLICIT. Choosing an entry fires List.SELECT_COMMAND, and
        // commandAction maps indices 0 to 3 to the four forms in this array order.
        optionsList = new List("Choose Options", 3, optionsNames, null);
        optionsList.addCommand(optionsBackCommand);
        optionsList.setCommandListener(this);

        // Each control form gets the shared subBackCommand and this screen as both command and
        // item listener, so its changes reach itemStateChanged.
        cameraForm = buildCameraForm();
        cameraForm.addCommand(subBackCommand);
        cameraForm.setCommandListener(this);
        cameraForm.setItemStateListener(this);

        exposureForm = buildSensitivityForm();
        exposureForm.addCommand(subBackCommand);
        exposureForm.setCommandListener(this);
        exposureForm.setItemStateListener(this);

        focusForm = buildFocusForm();
        focusForm.addCommand(subBackCommand);
        focusForm.setCommandListener(this);
        focusForm.setItemStateListener(this);
    }

    public final void onShow() {
        restart();
    }

    public final void restart() {
        // Clears the previous outcome before the camera starts, so finishCapture won't close the
        // new scan at once.
        resultReady = false;
        pendingSleep = true;

        // Stores "camera" under back_screen, the name that finishCapture resolves through
        // "@back_screen" when it navigates back.
        Registry.setText("back_screen", "camera");
        requestRedraw();
        startCamera();
        repaint();
        super.restart();

        // Only the continuous mode gets a deadline. CameraCancelTask runs after 60000 ms (one
        // minute) unless a decode or key -5001 cancels the timer first.
        if (getState() == 1) {
            decodeCount = 0;
            timeoutTimer = new Timer();
            CameraCancelTask cancelTask = new CameraCancelTask(this);
            timeoutTimer.schedule(cancelTask, 60000L);
            startCapture();
        }
    }

    public final void refreshScreen() {
        // With options enabled, both states show "Options" and a back label. Otherwise state 0
        // shows the configured left label with an Options key, and other states show an empty
        // title with a back key.
        if (getState() == 0) {
            if (TagDecodeMidlet.optionsEnabled) {
                setTitle("Options");
                setRightLabel(Localization.getStringAt(Localization.backIndex));
            } else {
                setTitle(Localization.getStringAt(TagDecodeMidlet.keyLeftLabel));
                setRightLabel(Localization.getStringAt(Localization.optionsIndex));
            }
        } else if (TagDecodeMidlet.optionsEnabled) {
            setTitle("Options");
            setRightLabel(Localization.getStringAt(Localization.backIndex));
        } else {
            setTitle("");
            setRightLabel(Localization.getStringAt(Localization.backIndex));
        }
    }

    public final void handleKeyPress(int i) {
        // altMode is checked before fullscreenMode, so when both are set only the first block's
        // key handling applies.
        if (TagDecodeMidlet.altMode) {
            if (i == -5002) {
                return;
            }
            // Key -5001 ends a continuous scan: it stops the timeout, sets resultReady so the next
            // finishCapture closes the camera, and repaints so paint blanks the viewfinder.
            if (i == -5001) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                resultReady = true;
                repaint();
            }
        } else if (TagDecodeMidlet.fullscreenMode) {
            // Key -5002 opens the options list after stopping the camera when options are enabled.
            // Otherwise it starts a capture through requestExit.
            if (i == -5002) {
                if (TagDecodeMidlet.optionsEnabled) {
                    stopPlaying();
                    Log.getDisplay().setCurrent(optionsList);
                } else {
                    requestExit();
                }
            } else if (i == -5001) {
                // Key -5001 stops the camera and refreshes whichever menu type is current. Any
                // other screen type is left as it is.
                stopPlaying();

                if (TagDecodeMidlet.currentScreen instanceof MenuScreen) {
                    MenuScreen menu = (MenuScreen) TagDecodeMidlet.currentScreen;
                    menu.show();
                } else if (TagDecodeMidlet.currentScreen instanceof MainMenuScreen) {
                    MainMenuScreen mainMenu = (MainMenuScreen) TagDecodeMidlet.currentScreen;
                    mainMenu.refresh();
                } else if (TagDecodeMidlet.currentScreen instanceof MenuForm) {
                    MenuForm menuForm = (MenuForm) TagDecodeMidlet.currentScreen;
                    menuForm.refresh();
                }
            }
        }
    }

    /**
     * Despite its name, this starts a capture rather than leaving. exitRequested makes repeated
     * presses a no-op until the flag is cleared.
     */
    private void requestExit() {
        if (!exitRequested) {
            exitRequested = true;
            startCapture();
        }
    }

    public final void beforeCapture() {
        // Asks for garbage collection before a snapshot is taken, since a full camera image needs
        // a large block of memory.
        System.gc();

        if (Localization.getBooleanAt(TagDecodeMidlet.keyShowNote)) {
            MessageScreen.showMessage(MessageScreen.blankScreen, Localization.getStringAt(TagDecodeMidlet.keyNoteText));
            int notePause = Localization.getIntAt(TagDecodeMidlet.keyNotePause);
            Log.sleep(notePause);
        }
    }

    public final void afterCapture() {
        // Passing true asks the decoder for its image to decode. A null result means there is
        // nothing to decode, so the method returns without counting or decoding.
        TagDecodeMidlet.capturedImage = TagDecodeMidlet.tagDecoder.getImageToDecode(true);

        if (TagDecodeMidlet.capturedImage == null) {
            return;
        }

        // rotatedSnapshot keeps a wrapper around the unrotated capture. Only capturedImage takes
        // the configured rotation, which is passed to Image.createImage as its MIDP transform
        // argument.
        TagDecodeMidlet.rotatedSnapshot = new AppImage(TagDecodeMidlet.capturedImage.image);
        int imageWidth = TagDecodeMidlet.capturedImage.image.getWidth();
        int imageHeight = TagDecodeMidlet.capturedImage.image.getHeight();
        int rotation;
        Image rotatedImage;
        if ((rotation = Localization.getIntAt(TagDecodeMidlet.keyRotation)) != 0) {
            rotatedImage = Image.createImage(TagDecodeMidlet.capturedImage.image, 0, 0, imageWidth, imageHeight, rotation);
            TagDecodeMidlet.capturedImage = new AppImage(rotatedImage);
        }
        // Showing the snapshot takes priority over the after-capture note. Either one then waits
        // for the configured next pause.
        if (showSnapshot) {
            MessageScreen.showMessage(MessageScreen.snapshotScreen, null);
            Log.sleep(Localization.getIntAt(TagDecodeMidlet.keyNextPause));
        } else if (showNoteAfter) {
            MessageScreen.showMessage(MessageScreen.blankScreen, Localization.getStringAt(TagDecodeMidlet.keyNoteText));
            Log.sleep(Localization.getIntAt(TagDecodeMidlet.keyNextPause));
        }

        // The width and height read before any rotation decide this. For example, a 240x320
        // capture is portrait, so the kept snapshot is transformed with code 6, while a 320x240
        // capture is left as it was.
        if (imageWidth < imageHeight) {
            Log.log("-> rotation de 90°", 2);
            rotatedImage = Image.createImage(TagDecodeMidlet.rotatedSnapshot.image, 0, 0, imageWidth, imageHeight, 6);
            TagDecodeMidlet.rotatedSnapshot = new AppImage(rotatedImage);
        }
        decodeCount++;

        // Waits for the configured decode pause before handleDecodeResult decodes capturedImage.
        int decodePause = Localization.getIntAt(TagDecodeMidlet.keyDecodePause);
        Log.sleep(decodePause);
        handleDecodeResult();
    }

    public final void finishCapture(boolean returnToBack) {
        // Only acts once a result or an error has set resultReady. That makes the calls from
        // onFrame and afterFrame, which happen for every frame, cheap no-ops the rest of the time.
        if (resultReady) {
            decodeCount = 0;
            resultReady = false;
            exitRequested = false;

            // Clears the flags first and then skips the pending snapshot and stops the camera, so
            // a new restart begins from a clean state.
            skipNextSnapshot();
            stopPlaying();
            if (returnToBack) {
                // Action code 6 with "@back_screen" is only run when the caller asks to go back.
                // Error handlers pass false when they show their own message instead.
                Action backAction = new Action(6, "@back_screen");
                backAction.execute();
            }
            System.gc();
        }
    }

    public final void onFrame() {
        finishCapture(true);
        // Consumes the one-time pause that restart arms, giving the camera 2000 ms after it
        // starts.
        if (pendingSleep) {
            pendingSleep = false;
            Log.sleep(2000);
        }

        Log.collectGarbage();
        if (restartOnResume) {
            startCamera();
        }
    }

    public final void afterFrame() {
        Log.sleep(30);
        // the new frame is the image to decode
        if ((TagDecodeMidlet.capturedImage = TagDecodeMidlet.tagDecoder.getImageToDecode(true)) != null)
            TagDecodeMidlet.rotatedSnapshot = new AppImage(TagDecodeMidlet.capturedImage.image);
        handleDecodeResult();
        // finishCapture runs after the decode, so a result flagged during this frame closes the
        // camera before the count rises.
        finishCapture(true);
        decodeCount++;
        if (restartOnResume) {
            stopPlayer();
        }
    }

    public final void paint(Painter painter) {
        // After a snapshot error on an available camera, the viewfinder is replaced by the two
        // configured title strings. The second is drawn one font height below the first, and both
        // are split on newlines within screenWidth minus 5.
        if (ignoreDeviceErrors) {
            painter.setColor(-1);
            painter.fillRect(ScreenLayout.leftMargin, ScreenLayout.contentTop, ScreenLayout.innerWidth, ScreenLayout.innerHeight);
            painter.setColor(-16777216);
            String title1 = Localization.getStringAt(TagDecodeMidlet.keyTitle1);
            String title2 = Localization.getStringAt(TagDecodeMidlet.keyTitle2);
            FontWrapper titleFont = FontWrapper.create(0, 0, 0);

            int textX = ScreenLayout.leftMargin + 4;
            int textY = ScreenLayout.contentTop;

            TagAttributes.drawSplitText(title1, "\n", ScreenLayout.screenWidth - 5, titleFont, textX, textY + 10, 20, painter);

            TagAttributes.drawSplitText(title2, "\n", ScreenLayout.screenWidth - 5, titleFont, textX, textY + 10 + titleFont.font.getHeight(), 20, painter);
            return;
        }
        // Once a result is ready, the content area is filled and the text colour is set, but no
        // text is drawn.
        if (resultReady) {
            painter.setColor(-16777216);
            painter.setFont(TagDecodeMidlet.statusFont);
            painter.fillRect(ScreenLayout.leftMargin, ScreenLayout.contentTop, ScreenLayout.innerWidth, ScreenLayout.innerHeight);
            painter.setColor(TagDecodeMidlet.textColor);
        } else {
            painter.setColor(-16777216);
            painter.fillRect(0, ScreenLayout.contentTop, ScreenLayout.innerWidth, ScreenLayout.innerHeight);
            painter.setFont(TagDecodeMidlet.statusFont);

            // The label starts empty and builds up. With both zooms it reads like "Zoom : 50%
            // Optical:0%", and with optical zoom alone it begins with " Optical:".
            String zoomLabel = "";
            if (shutterFeedback && (isDigitalZoomSupported() || isOpticalZoomSupported())) {
                painter.setColor(-1447447);
                painter.fillRect(0, ScreenLayout.contentTop, ScreenLayout.innerWidth, zoomBarHeight);
                painter.setColor(-1);
                painter.drawRoundRect(1, ScreenLayout.contentTop + 1, ScreenLayout.innerWidth - 2, zoomBarHeight - 3, 5, 5);

                if (isDigitalZoomSupported()) {
                    zoomLabel = new StringBuffer().append("Zoom : ").append(zoomPercent).append("%").toString();
                }

                if (isOpticalZoomSupported()) {
                    zoomLabel = new StringBuffer().append(zoomLabel).append(" Optical:").append(opticalZoomPercent).append("%").toString();
                }
            }

            // The status markers sit 30, 20 and 10 px from the right edge for autofocus "A", macro
            // "M" and manual focus "*". Each shows only when its option and device support allow
            // it.
            if (autoFocusEnabled && TagDecodeMidlet.optionsEnabled && isAutoFocusSupported()) {
                painter.setColor(-16711936);
                painter.drawString("A", ScreenLayout.screenWidth - 30, ScreenLayout.contentTop + 3, 0);
            }
            if (macroEnabled && TagDecodeMidlet.optionsEnabled) {
                if (isMacroSupported() && macroOn) {
                    painter.setColor(-16776961);
                    painter.drawString("M", ScreenLayout.screenWidth - 20, ScreenLayout.contentTop + 3, 0);
                }
                if (isManualFocusSupported()) {
                    painter.setColor(-39169);
                    painter.drawString("*", ScreenLayout.screenWidth - 10, ScreenLayout.contentTop + 3, 0);
                }
            }
            painter.setColor(TagDecodeMidlet.textColor);
            painter.drawString(zoomLabel, ScreenLayout.labelLeft + 5, ScreenLayout.contentTop + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void onDeviceUnavailable(String event) {
        Log.log(new StringBuffer().append("onEventCall-").append(event).toString(), 2);
        // suppressEvents makes this callback only log the event.
        if (TagDecodeMidlet.suppressEvents) {
            return;
        }
        // Set before any finishCapture call, because finishCapture ignores calls while resultReady
        // is false.
        resultReady = true;
        boolean retryEnabled = Localization.getBooleanAt(TagDecodeMidlet.keyRetry);
        if (!retryEnabled) {
            finishCapture(true);
            return;
        }
        boolean retryOnFailure = Localization.getBooleanAt(TagDecodeMidlet.keyRetryOnFail);
        // startPending lets only the first such event continue into a retry. Later events return
        // until something clears the flag.
        if (retryOnFailure) {
            if (startPending) {
                return;
            }
            startPending = true;
        } else {
            // Without retry-on-fail the camera is stopped without going back, and code 110 is sent
            // with the retry message. The player is not released on this path.
            finishCapture(false);
            MainActionHandler.sendCodeWithText(110, Localization.getStringAt(TagDecodeMidlet.keyRetryMsg));
            return;
        }
        // The retry path also releases the player after stopping, before sending code 110.
        finishCapture(false);
        releasePlayer();

        MainActionHandler.sendCodeWithText(110, Localization.getStringAt(TagDecodeMidlet.keyRetryMsg));
    }

    public final void onInitFailed() {
        // Shows the init error and holds it on screen for 2000 ms.
        MessageScreen.showMessage(MessageScreen.errorId, Localization.getStringAt(TagDecodeMidlet.keyInitError));
        Log.sleep(2000);
    }

    public final void onSnapshotError(String msg) {
        Log.log(new StringBuffer().append("onError-").append((String) null).toString(), 2);
        // paused records whether the camera is unavailable. If it is available, ignoreDeviceErrors
        // switches paint to the text view and handleDecodeResult won't show the camera error.
        paused = !TagDecodeMidlet.isCameraAvailable();
        if (!paused) {
            ignoreDeviceErrors = true;
        }
        String titleText = Localization.getStringAt(TagDecodeMidlet.keyTitle1);
        String subTitle = Localization.getStringAt(TagDecodeMidlet.keyTitle2);
        // The incoming msg is replaced by the two configured titles joined with "!!".
        msg = new StringBuffer().append(titleText).append("!!").append(subTitle).toString();
        MessageScreen.showMessage(MessageScreen.alertScreen, msg);
    }

    public final void onSnapshotFailed() {
        // resultReady is set first so that finishCapture really stops the camera and navigates
        // back.
        resultReady = true;
        finishCapture(true);
        MessageScreen.showMessage(MessageScreen.alertScreen, Localization.getStringAt(TagDecodeMidlet.keyNoPictureMsg));
    }

    public final void onPermissionDenied() {
        // A denied permission marks the camera as paused, which makes later state 0 decode
        // failures show the camera error text.
        paused = true;
        ignoreDeviceErrors = false;
        resultReady = true;
        finishCapture(true);
        MessageScreen.showMessage(MessageScreen.alertScreen, Localization.getStringAt(TagDecodeMidlet.keyCameraError));
    }

    public final void onFire() {
        requestExit();
    }

    public final void onUp() {
        // Zoom keys only work when shutter feedback is on, the same flag that makes paint draw the
        // zoom bar.
        if (shutterFeedback) {
            ZoomControl zoomControl;
            if ((zoomControl = getZoomControl()) != null) {
                int maxDigitalZoom = zoomControl.getMaxDigitalZoom();
                int digitalZoom;
                if ((digitalZoom = zoomControl.getDigitalZoom()) <= zoomControl.getMaxDigitalZoom()) {
                    // -1001 is ZoomControl.NEXT, one step up. The percent comes from the new
                    // value, so with a maximum of 400 a value of 200 gives 50.
                    zoomControl.setDigitalZoom(-1001);
                    digitalZoom = zoomControl.getDigitalZoom();
                    zoomPercent = digitalZoom * 100 / maxDigitalZoom;
                }
            }

            repaint();
            serviceRepaints();
        }
    }

    public final void onDown() {
        if (shutterFeedback) {
            ZoomControl zoomControl;
            if ((zoomControl = getZoomControl()) != null) {
                int maxDigitalZoom = zoomControl.getMaxDigitalZoom();
                int digitalZoom;
                // -1002 is ZoomControl.PREVIOUS, one step down. It is only sent while the zoom is
                // at least 100.
                if ((digitalZoom = zoomControl.getDigitalZoom()) >= 100) {
                    zoomControl.setDigitalZoom(-1002);
                    digitalZoom = zoomControl.getDigitalZoom();
                    zoomPercent = digitalZoom * 100 / maxDigitalZoom;
                    // A zoom of 100 is shown as 0 percent and not as 100*100/max. For example,
                    // with a maximum of 400 it would otherwise read 25.
                    if (digitalZoom == 100) {
                        zoomPercent = 0;
                    }
                }
            }

            repaint();
            serviceRepaints();
        }
    }

    public final void onLeft() {
        if (shutterFeedback) {
            ZoomControl zoomControl;
            if ((zoomControl = getZoomControl()) != null) {
                int maxOpticalZoom = zoomControl.getMaxOpticalZoom();
                int opticalZoom;
                // Optical zoom is lowered the same way as onDown does for digital zoom, with 100
                // shown as 0 percent.
                if ((opticalZoom = zoomControl.getOpticalZoom()) >= 100) {
                    zoomControl.setOpticalZoom(-1002);
                    opticalZoom = zoomControl.getOpticalZoom();
                    opticalZoomPercent = opticalZoom * 100 / maxOpticalZoom;
                    if (opticalZoom == 100) {
                        opticalZoomPercent = 0;
                    }
                }
            }

            repaint();
            serviceRepaints();
        }
    }

    public final void onRight() {
        if (shutterFeedback) {
            ZoomControl zoomControl;
            if ((zoomControl = getZoomControl()) != null) {
                int maxOpticalZoom = zoomControl.getMaxOpticalZoom();
                int opticalZoom;
                if ((opticalZoom = zoomControl.getOpticalZoom()) <= zoomControl.getMaxOpticalZoom()) {
                    // Optical zoom is raised one NEXT step, and the percent is computed as in
                    // onUp.
                    zoomControl.setOpticalZoom(-1001);
                    opticalZoom = zoomControl.getOpticalZoom();
                    opticalZoomPercent = opticalZoom * 100 / maxOpticalZoom;
                }
            }

            repaint();
            serviceRepaints();
        }
    }

    public final void onKey2() {
        // Key 2 moves focus one FocusControl.NEXT step (-1001) while focus is at least the
        // minimum. A MediaException is logged and the key is ignored.
        if (autoFocusEnabled && TagDecodeMidlet.optionsEnabled) {
            Log.log("doKey_KEYNUM2", 2);
            FocusControl focusControl;
            if ((focusControl = getFocusControl()) != null) {
                int minFocus = focusControl.getMinFocus();
                int focus;
                if ((focus = focusControl.getFocus()) >= minFocus) {
                    try {
                        focusControl.setFocus(-1001);
                        focus = focusControl.getFocus();
                    } catch (MediaException e2) {
                        Log.log(new StringBuffer().append("doKey_KEYNUM2: ").append(e2.getMessage()).toString(), 2);
                        return;
                    }
                }
            }
        }
    }

    public final void onKey7() {
        FocusControl focusControl;
        if (autoFocusEnabled && TagDecodeMidlet.optionsEnabled && (focusControl = getFocusControl()) != null) {
            try {
                // -1000 is FocusControl.AUTO, so key 7 turns autofocus back on.
                focusControl.setFocus(-1000);
            } catch (MediaException e1) {
                Log.log(new StringBuffer().append("doKey_KEYNUM7: ").append(e1.getMessage()).toString(), 2);
            }
        }
    }

    public final void onKey9() {
        FocusControl focusControl;
        if (autoFocusEnabled && TagDecodeMidlet.optionsEnabled && (focusControl = getFocusControl()) != null) {
            try {
                // The current macroOn value is applied and then flipped, so the "M" marker shows
                // the value the next press will apply.
                focusControl.setMacro(macroOn);
            } catch (MediaException e1) {
                Log.log(new StringBuffer().append("doKey_KEYNUM7: ").append(e1.getMessage()).toString(), 2);
            }
            macroOn = !macroOn;
            repaint();
            serviceRepaints();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Picking one of the four options shows its form. The zoom form is rebuilt each time, so
        // it is created against the current zoom control.
        if (displayable.equals(optionsList)) {
            if (command == List.SELECT_COMMAND) {
                if (displayable.equals(optionsList)) {
                    switch (((List) displayable).getSelectedIndex()) {
                        case 0:
                            Log.getDisplay().setCurrent(cameraForm);
                            return;
                        case 1:
                            Log.getDisplay().setCurrent(exposureForm);
                            return;
                        case 2:
                            Log.getDisplay().setCurrent(focusForm);
                            return;
                        case 3:
                            zoomForm = buildZoomForm();
                            zoomForm.addCommand(subBackCommand);
                            zoomForm.setCommandListener(this);
                            zoomForm.setItemStateListener(this);
                            Log.getDisplay().setCurrent(zoomForm);
                            return;
                    }
                }
            } else if (command == optionsBackCommand) {
                refreshScreen();
                restart();
            }
        } else if (command == subBackCommand) {
            stopPlaying();
            Log.getDisplay().setCurrent(optionsList);
        }
    }

    public final void itemStateChanged(Item item) {
        try {
            // Ignores a null item.
            if (item == null) {
                return;
            }
            ChoiceGroup choiceGroupShutter = null;
            ChoiceGroup choiceGroupExposure = null;
            ChoiceGroup choiceGroupVideoResolution = null;
            ChoiceGroup choiceGroupImageResolution = null;

            ChoiceGroup choiceGroupAperture = null;
            ChoiceGroup choiceGroupCompensation = null;
            ChoiceGroup choiceGroupIso = null;
            ChoiceGroup choiceGroupLightMetering = null;

            ChoiceGroup choiceGroupMacro = null;
            ChoiceGroup choiceGroupFocus = null;

            ChoiceGroup choiceGroupZoom = null;

            // The casts assume each form keeps its ChoiceGroups at fixed odd positions 1, 3, 5 and
            // 7. If the builders reorder their items, this method throws ClassCastException or
            // reaches the wrong control.
            if (cameraForm != null) {
                choiceGroupShutter = (ChoiceGroup) cameraForm.get(1);
                choiceGroupExposure = (ChoiceGroup) cameraForm.get(3);
                choiceGroupVideoResolution = (ChoiceGroup) cameraForm.get(5);
                choiceGroupImageResolution = (ChoiceGroup) cameraForm.get(7);
            }

            if (exposureForm != null) {
                choiceGroupAperture = (ChoiceGroup) exposureForm.get(1);
                choiceGroupCompensation = (ChoiceGroup) exposureForm.get(3);
                choiceGroupIso = (ChoiceGroup) exposureForm.get(5);
                choiceGroupLightMetering = (ChoiceGroup) exposureForm.get(7);
            }

            if (focusForm != null) {
                choiceGroupMacro = (ChoiceGroup) focusForm.get(1);
                choiceGroupFocus = (ChoiceGroup) focusForm.get(3);
            }

            if (zoomForm != null) {
                choiceGroupZoom = (ChoiceGroup) zoomForm.get(1);
            }

            // The changed item is found by identity against each known ChoiceGroup. The null
            // checks cover forms that have not been built yet, such as the zoom form before it is
            // first opened.
            if (choiceGroupShutter != null && item == choiceGroupShutter) {
                String shutterChoice = choiceGroupShutter.getString(choiceGroupShutter.getSelectedIndex());
                // Boolean choices are read by comparing the shown string with "true", so any other
                // text counts as false.
                boolean shutterOn = shutterChoice.compareTo("true") == 0;
                CameraControl cam = getCameraControl();
                cam.enableShutterFeedback(shutterOn);
                Log.log(new StringBuffer().append("param shutter:").append(shutterOn).toString(), 2);
            } else if (choiceGroupExposure != null && item == choiceGroupExposure) {
                String mode = choiceGroupExposure.getString(choiceGroupExposure.getSelectedIndex());
                CameraControl cam = getCameraControl();
                cam.setExposureMode(mode);
                Log.log(new StringBuffer().append("param exposition:").append(mode).toString(), 2);
            } else if (choiceGroupVideoResolution != null && item == choiceGroupVideoResolution) {
                // The selected index itself is passed on as the resolution index, so the list
                // order has to match the order the camera control uses.
                int index = choiceGroupVideoResolution.getSelectedIndex();
                CameraControl cam = getCameraControl();
                cam.setVideoResolution(index);
                Log.log(new StringBuffer().append("param video resolution:").append(index).toString(), 2);
            } else if (choiceGroupImageResolution != null && item == choiceGroupImageResolution) {
                int index = choiceGroupImageResolution.getSelectedIndex();
                CameraControl cam = getCameraControl();
                cam.setStillResolution(index);
                Log.log(new StringBuffer().append("param image resolution:").append(index).toString(), 2);
            } else if (choiceGroupAperture != null && item == choiceGroupAperture) {
                // Aperture, compensation and ISO parse the shown string with Integer.parseInt, so
                // those choices have to be plain decimal integers.
                int fStop = Integer.parseInt(choiceGroupAperture.getString(choiceGroupAperture.getSelectedIndex()));
                ExposureControl exposureControl = getExposureControl();
                exposureControl.setFStop(fStop);
                Log.log(new StringBuffer().append("param aperture:").append(fStop).toString(), 2);
            } else if (choiceGroupCompensation != null && item == choiceGroupCompensation) {
                int compensation = Integer.parseInt(choiceGroupCompensation.getString(choiceGroupCompensation.getSelectedIndex()));
                ExposureControl exposureControl = getExposureControl();
                exposureControl.setExposureCompensation(compensation);
                Log.log(new StringBuffer().append("param exposure compensation:").append(compensation).toString(), 2);
            } else if (choiceGroupIso != null && item == choiceGroupIso) {
                int iso = Integer.parseInt(choiceGroupIso.getString(choiceGroupIso.getSelectedIndex()));
                ExposureControl exposureControl = getExposureControl();
                exposureControl.setISO(iso);
                Log.log(new StringBuffer().append("param ISO:").append(iso).toString(), 2);
            } else if (choiceGroupLightMetering != null && item == choiceGroupLightMetering) {
                String weighting = choiceGroupLightMetering.getString(choiceGroupLightMetering.getSelectedIndex());
                ExposureControl exposureControl = getExposureControl();
                exposureControl.setLightMetering(weighting);
                Log.log(new StringBuffer().append("param LightMetering:").append(weighting).toString(), 2);
            } else if (choiceGroupMacro != null && item == choiceGroupMacro) {
                String macroChoice = choiceGroupMacro.getString(choiceGroupMacro.getSelectedIndex());
                boolean macroSelected = macroChoice.compareTo("true") == 0;
                FocusControl focusControl = getFocusControl();
                focusControl.setMacro(macroSelected);
                Log.log(new StringBuffer().append("macro:").append(macroSelected).toString(), 2);
            } else if (choiceGroupFocus != null && item == choiceGroupFocus) {
                String focusChoice = choiceGroupFocus.getString(choiceGroupFocus.getSelectedIndex());
                boolean focusOn = focusChoice.compareTo("true") == 0;
                FocusControl focusControl = getFocusControl();
                // "true" selects FocusControl.AUTO (-1000), and anything else selects AUTO_LOCK
                // (-1005), which keeps the current focus fixed.
                if (focusOn) {
                    focusControl.setFocus(-1000);
                } else {
                    focusControl.setFocus(-1005);
                }
                Log.log(new StringBuffer().append("focus:").append(focusOn).toString(), 2);
            } else if (choiceGroupZoom != null && item == choiceGroupZoom) {
                // The chosen string is parsed as an integer and passed straight to setDigitalZoom.
                // zoomPercent is not updated here.
                String zoom = choiceGroupZoom.getString(choiceGroupZoom.getSelectedIndex());
                int zoomLevel = Integer.parseInt(zoom);
                ZoomControl zoomControl = getZoomControl();
                zoomControl.setDigitalZoom(zoomLevel);
            }
        } catch (MediaException e1) {
            Log.logException("MediaException from itemStateChanged ", e1);
        }
    }

    private void handleDecodeResult() {
        // Decodes whatever image TagDecodeMidlet.capturedImage holds and logs the decoder's trial
        // count.
        boolean decoded = TagDecodeMidlet.tagDecoder.decodeImage(false);
        Log.log(new StringBuffer().append("---> ").append(DataMatrixDecoder2.trialIndex).append(" x decodage(s)").toString(), 2);
        switch (getState()) {
            case 0:
                // In snapshot mode a failure shows the no-tag text. With options disabled this is
                // a blank alert followed by a 1000 ms pause and code 108. With options enabled it
                // is the details screen. While the camera is paused, the camera error is shown
                // instead.
                if (!decoded) {
                    ++failCount;
                    if (!paused) {
                        if (!TagDecodeMidlet.optionsEnabled) {
                            MessageScreen.showMessage(MessageScreen.blankAlertScreen, Localization.getStringAt(TagDecodeMidlet.keyNoTagText));
                            Log.sleep(1000);
                            MainActionHandler.sendCode(108);
                        } else {
                            MessageScreen.showMessage(MessageScreen.detailsScreen, Localization.getStringAt(TagDecodeMidlet.keyNoTagText));
                        }
                    } else {
                        MessageScreen.showMessage(MessageScreen.alertScreen, Localization.getStringAt(TagDecodeMidlet.keyCameraError));
                    }
                } else {
                    failCount = 0;

                    // On success the decoder's result is parsed, then the phone vibrates and plays
                    // the sound in that order.
                    TagDecodeMidlet.codeParser.parse(TagDecodeMidlet.tagDecoder.result);
                    vibrateIfEnabled();
                    playSound("/lazer.wav");
                    System.gc();
                }
                // showMenuOnReturn is a one-shot flag. It is cleared before the Menu action runs,
                // so the jump happens only once.
                if (TagDecodeMidlet.showMenuOnReturn) {
                    TagDecodeMidlet.showMenuOnReturn = false;
                    Action backAction = new Action(6, "Menu");
                    backAction.execute();
                }
                // Clears the capture guard so the next fire or soft key press can take another
                // snapshot.
                exitRequested = false;
                break;
            case 1:
                // Frames that arrive after the player has stopped are ignored.
                if (!isRunning()) {
                    break;
                }

                // On success the camera stops and the timeout is cancelled before parsing, so
                // CameraCancelTask won't also end the scan. A failure only logs, and the next
                // frame tries again.
                if (decoded) {
                    stopPlaying();
                    vibrateIfEnabled();
                    playSound("/lazer.wav");

                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    TagDecodeMidlet.codeParser.parse(TagDecodeMidlet.tagDecoder.result);
                } else {
                    Log.log("TAG NON DECODE !!", 2);
                }
                break;
        }
    }

    private boolean playSound(String url) {
        String mediaType = null;

        // A sound state equal to the "no" label turns all feedback sound off.
        if (TagDecodeMidlet.soundState.compareTo(Localization.getStringAt(TagDecodeMidlet.noLabelIndex)) == 0) {
            return false;
        }

        // Sound mode 1 uses the device's confirmation alert sound and does not load the resource.
        if (Localization.getIntAt(TagDecodeMidlet.keySoundMode) == 1) {
            AlertType.CONFIRMATION.playSound(Log.getDisplay());
            return true;
        }

        try {
            String[] mediaTypes = Manager.getSupportedContentTypes(null);
            // The extension is the text after the first dot, so "/lazer.wav" gives "wav". The loop
            // does not break, so the last supported content type containing it is the one used.
            int dot = url.indexOf(".");
            int end = url.length();
            String ext = url.substring(dot + 1, end);
            int found;
            for (int i = 0; i < mediaTypes.length; i++) {
                found = mediaTypes[i].toLowerCase().indexOf(ext);
                if (found != -1) {
                    mediaType = mediaTypes[i];
                    Log.log(new StringBuffer().append("contentType = ").append(mediaType).toString(), 2);
                }
            }
            // If the device supports no matching content type, nothing is played.
            if (mediaType == null) {
                return false;
            }

            InputStream is = this.getClass().getResourceAsStream(url);
            // The player is realized and started here. Its SoundEndListener is attached before
            // that so it receives the player's events.
            Player p = Manager.createPlayer(is, mediaType);
            p.addPlayerListener(new SoundEndListener());
            p.realize();
            p.start();
            return true;
        } catch (SecurityException e1) {
            Log.log(new StringBuffer().append("EcranwCamera.playSound() SecurityException:").append(e1.getMessage()).toString(), 2);
        } catch (MediaException e) {
            Log.log(new StringBuffer().append("EcranwCamera.playSound() MediaException:").append(e.getMessage()).toString(), 2);
        } catch (IOException e2) {
            Log.log(new StringBuffer().append("EcranwCamera.playSound() IOException:").append(e2.getMessage()).toString(), 2);
        }
        return false;
    }

    private static boolean vibrateIfEnabled() {
        // Vibrates for 150 ms unless the vibration setting equals the "no" label, and returns what
        // Display.vibrate returns.
        if (TagDecodeMidlet.vibrationState.compareTo(Localization.getStringAt(TagDecodeMidlet.noLabelIndex)) == 0) {
            return false;
        }
        return Log.getDisplay().vibrate(150);
    }

    /**
     * Gives package code the timer that restart creates, which is null until the first state 1
     * restart.
     */
    static Timer getTimeoutTimer(CameraScreen screen) {
        return screen.timeoutTimer;
    }
}
