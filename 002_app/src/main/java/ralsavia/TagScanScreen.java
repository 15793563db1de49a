/*
 * Drives the camera view that captures a tag image, decodes it and reacts to the result. In mode 0
 * the user starts a capture with the scan command, and beforePhoto and afterPhoto handle single
 * photos. In mode 1 capture starts as soon as the canvas shows, and beforeFrame and afterFrame
 * handle frames. Both paths store the image in TagDecodeMidlet.capturedImage and rotatedSnapshot,
 * then call releasePlayer, which decodes, parses a hit and gives feedback. The static
 * restartPending flag requests a teardown, which stopPlayer performs once and clears.
 */
package ralsavia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import app.action.Action;
import app.config.Localization;
import app.ui.AppImage;
import app.util.Log;
import camera.CameraCanvas;

public final class TagScanScreen extends CameraCanvas implements CommandListener
{
  /**
   * Counts failed decodes in mode 0; a successful decode resets it to zero.
   */
  private short failCount = 0;
  /**
   * Shared request to leave the camera screen; the back command and the error callbacks set it,
   * and stopPlayer consumes it.
   */
  public static boolean restartPending = false;
  /**
   * True from each showCanvas until the first beforeFrame, so the 30-second timer and the retry
   * pause happen once per showing.
   */
  private boolean timerIdle = true;
  private static int retryDelay = 0;
  /**
   * Incremented once per processed capture in afterPhoto and afterFrame; as a short, it wraps past
   * 32767.
   */
  public static short decodeCount = 0;
  private Command backCommand;
  private Command menuCommand;
  Timer timer = null;
  private boolean showSnapshot;

  public TagScanScreen()
  {
    super("ralsavia");
    this.showSnapshot = Localization.getBooleanAt(TagDecodeMidlet.keyShowSnapshot);

    super.setFrameDelay(Localization.getIntAt(TagDecodeMidlet.keyFrameDelay));
    retryDelay = Localization.getIntAt(TagDecodeMidlet.retryDelayIndex);

    // fullscreenMode takes precedence over altMode; with neither set, the mode is left as the
    // superclass set it.
    if (TagDecodeMidlet.fullscreenMode) {
      super.setMode((byte)0);
    } else if (TagDecodeMidlet.altMode) {
      super.setMode((byte)1);
    }

    this.backCommand = new Command(Localization.getStringAt(Localization.backIndex), Command.BACK, 1);
    addCommand(this.backCommand);

    new Command("", Command.SCREEN, 1);

    // Only mode 0 gets a scan command, since mode 1 starts capturing by itself in showCanvas.
    if (this.mode == 0) {
      this.menuCommand = new Command(Localization.getStringAt(TagDecodeMidlet.scanLabelIndex), Command.OK, 1);
      addCommand(this.menuCommand);
    }

    setCommandListener(this);
  }

  public final void refresh()
  {
    // Both commands are removed first so they are not added twice; mode 0 then gets scan and back,
    // and mode 1 only back.
    removeCommand(this.menuCommand);
    removeCommand(this.backCommand);

    if (this.mode == 0) {
      addCommand(this.menuCommand);
      addCommand(this.backCommand);
    }
    else if (this.mode == 1) {
      addCommand(this.backCommand);
    }
  }

  public final void showCanvas() {
    this.timerIdle = true;
    super.showCanvas();

    super.startPlayer();
    setTitle("ralsavia");

    if (this.mode == 1) {
      setTitle(Localization.getStringAt(TagDecodeMidlet.scanLabelIndex) + " " + Localization.getStringAt(TagDecodeMidlet.scanProgressIndex) + "..");

      super.startCapture();
    }
  }

  public final void beforePhoto()
  {
    System.gc();

    // When configured, a note screen is shown for keyNotePause milliseconds before the photo.
    if (Localization.getBooleanAt(TagDecodeMidlet.keyShowNote)) {
      MessageScreen.showMessage(MessageScreen.blankScreen, Localization.getStringAt(TagDecodeMidlet.keyNoteText));

      Log.sleep(Localization.getIntAt(TagDecodeMidlet.keyNotePause));
    }
  }

  public final void afterPhoto()
  {
    TagDecodeMidlet.capturedImage = TagDecodeMidlet.tagDecoder.getImageToDecode(true);

    // Without an image, nothing is decoded and decodeCount stays unchanged.
    if (TagDecodeMidlet.capturedImage == null) {
      return;
    }
    // rotatedSnapshot copies the unrotated image, while capturedImage may be replaced by the
    // configured transform below. Width and height are read before that transform, so the portrait
    // test uses the image as captured.
    TagDecodeMidlet.rotatedSnapshot = new AppImage(TagDecodeMidlet.capturedImage.image);

    int imageWidth = TagDecodeMidlet.capturedImage.image.getWidth();
    int imageHeight = TagDecodeMidlet.capturedImage.image.getHeight();

    // keyRotation is passed as the MIDP image transform, e.g. 3 (Sprite.TRANS_ROT180) turns the
    // image upside down.
    if (Localization.getIntAt(TagDecodeMidlet.keyRotation) != 0)
    {
      Image tmp = Image.createImage(TagDecodeMidlet.capturedImage.image, 0, 0, imageWidth, imageHeight, Localization.getIntAt(TagDecodeMidlet.keyRotation));

      TagDecodeMidlet.capturedImage = new AppImage(tmp);
      tmp = null;
    }

    if (this.showSnapshot) {
      MessageScreen.showMessage(MessageScreen.snapshotScreen, null);
      Log.sleep(Localization.getIntAt(TagDecodeMidlet.keyNextPause));
    }

    // Portrait frames are turned a quarter turn before decoding.
    if (imageWidth < imageHeight)
    {
      Log.log("-> rotation de 90°", 2);

      // Transform 6 is Sprite.TRANS_ROT270; e.g. a 240x320 frame becomes 320x240.
      Image rotatedImage = Image.createImage(TagDecodeMidlet.rotatedSnapshot.image, 0, 0, imageWidth, imageHeight, 6);

      TagDecodeMidlet.rotatedSnapshot = new AppImage(rotatedImage);
      rotatedImage = null;
    }

    // releasePlayer runs the decode, so decodeCount counts attempts, not successes.
    decodeCount = (short)(decodeCount + 1);
    Log.sleep(Localization.getIntAt(TagDecodeMidlet.keyDecodePause));
    releasePlayer();
    System.gc();
  }

  public final void beforeFrame()
  {
    stopPlayer();
    Log.collectGarbage();

    // A TimerCancelTask is scheduled 30 seconds after the first frame; the back command and a
    // mode-1 decode cancel the timer.
    if (this.timerIdle) {
      setTitle(Localization.getStringAt(TagDecodeMidlet.scanLabelIndex) + " " + Localization.getStringAt(TagDecodeMidlet.scanProgressIndex) + "..");

      this.timerIdle = false;

      this.timer = new Timer();

      TimerCancelTask tt = new TimerCancelTask(this);

      this.timer.schedule(tt, 30000L);

      Log.sleep(retryDelay);
    }
  }

  public final void afterFrame()
  {
    // releasePlayer runs even when no image was obtained; the stopPlayer call after it lets an
    // exit requested during decoding take effect at once.
    Log.sleep(30);
    // the new frame is the image to decode
    if ((TagDecodeMidlet.capturedImage = TagDecodeMidlet.tagDecoder.getImageToDecode(true)) != null)
      TagDecodeMidlet.rotatedSnapshot = new AppImage(TagDecodeMidlet.capturedImage.image);

    releasePlayer();
    stopPlayer();

    decodeCount = (short)(decodeCount + 1);
  }

  public final void stopPlayer()
  {
    // Clearing the flag first makes the teardown run once per request, even though stopPlayer is
    // called from several places.
    if (restartPending) {
      restartPending = false;
      super.pauseCapture();
      super.stopCapture();

      Action backAction = new Action(6, "@back_screen");
      backAction.execute();
      Log.collectGarbage();
    }
  }

  public final void onDeviceUnavailable()
  {
    // Unless events are suppressed, the exit is requested and carried out at once.
    if (!TagDecodeMidlet.suppressEvents) {
      restartPending = true;
      stopPlayer();
    }
  }

  public final void onPlayerError()
  {
    MessageScreen.showMessage(MessageScreen.errorId, Localization.getStringAt(TagDecodeMidlet.keyInitError));

    Log.sleep(2000);
  }

  public final void onSnapshotError()
  {
    // If the camera is still available, the canvas is suspended rather than marked restarting.
    // Either way, a three-second warning is shown and then this canvas returns.
    super.restarting = (!TagDecodeMidlet.isCameraAvailable());
    if (!super.restarting) {
      super.suspended = true;
    }
    Alert dialog = new Alert(Localization.getStringAt(TagDecodeMidlet.keyTitle1), Localization.getStringAt(TagDecodeMidlet.keyTitle1) + " " + Localization.getStringAt(TagDecodeMidlet.keyTitle2), null, AlertType.WARNING);

    dialog.setTimeout(3000);
    Log.getDisplay().setCurrent(dialog, this);
  }

  public final void onSnapshotDenied()
  {
    // Marking the canvas as restarting makes a later failed mode-0 decode show the camera error
    // instead of the no-tag message.
    super.restarting = true;
    super.suspended = false;
    restartPending = true;
    stopPlayer();

    MessageScreen.showMessage(MessageScreen.alertScreen, Localization.getStringAt(TagDecodeMidlet.keyCameraError));
  }

  public final void commandAction(Command c, Displayable d)
  {
    // A null command starts capture just as the scan command does.
    if (c == this.backCommand) {
      setTitle(Localization.getStringAt(TagDecodeMidlet.exitLabelKey) + "..");
      restartPending = true;

      if (this.timer != null) {
        this.timer.cancel();
      }

      // In mode 0 the teardown happens now; in mode 1 the next stopPlayer call from beforeFrame or
      // afterFrame picks up the pending flag.
      if (this.mode == 0)
        stopPlayer();
    }
    else if ((c == this.menuCommand) || (c == null))
      super.startCapture();
  }

  private void releasePlayer()
  {
    // decodeImage(false) runs the decoder; tagDecoder.result is read only after a success.
    boolean isDecode = TagDecodeMidlet.tagDecoder.decodeImage(false);

    switch (super.getMode())
    {
    case 0:
      // On failure with options disabled, a blank alert shows for 1.2 seconds before code 108 is
      // sent; with options enabled, the details screen shows instead. While restarting, the camera
      // error is shown.
      if (!isDecode) {
        this.failCount = (short)(this.failCount + 1);

        if (!super.restarting) {
          if (!TagDecodeMidlet.optionsEnabled) {
            MessageScreen.showMessage(MessageScreen.blankAlertScreen, Localization.getStringAt(TagDecodeMidlet.keyNoTagText));
            Log.sleep(1200);
            MainActionHandler.sendCode(108);
          } else {
            MessageScreen.showMessage(MessageScreen.detailsScreen, Localization.getStringAt(TagDecodeMidlet.keyNoTagText));
          }
        }
        else MessageScreen.showMessage(MessageScreen.alertScreen, Localization.getStringAt(TagDecodeMidlet.keyCameraError));
      }
      else
      {
        this.failCount = 0;
        // In mode 0 the result is parsed before the vibration and sound; in mode 1 it is parsed
        // after them.
        TagDecodeMidlet.codeParser.parse(TagDecodeMidlet.tagDecoder.result);

        takeSnapshot();
        playSound("/lazer.wav");
        Log.collectGarbage();
      }

      // showMenuOnReturn is one-shot: it is cleared before the Menu action runs.
      if (TagDecodeMidlet.showMenuOnReturn) {
        TagDecodeMidlet.showMenuOnReturn = false;
        Action backAction = new Action(6, "Menu");
        backAction.execute();
      }
      break;
    case 1:
      // Frames decoded after recording has stopped are ignored.
      if (!super.isRecording())
        break;
      if (isDecode) {
        super.stopCapture();
        takeSnapshot();
        playSound("/lazer.wav");

        if (this.timer != null) {
          this.timer.cancel();
        }
        TagDecodeMidlet.codeParser.parse(TagDecodeMidlet.tagDecoder.result);
      }
      else {
        Log.log("EcranwCamera.decodeMatrix(): TAG NON DECODE !!", 2);
      }
      break;
    }
  }

  private boolean playSound(String filename)
  {
    Player soundPlayer = null;
    String usedContentType = null;

    // Sound is off when soundState equals the no label; sound mode 1 plays the system confirmation
    // tone instead of the file.
    if (TagDecodeMidlet.soundState.compareTo(Localization.getStringAt(TagDecodeMidlet.noLabelIndex)) == 0) {
      return false;
    }
    if (Localization.getIntAt(TagDecodeMidlet.keySoundMode) == 1) {
      AlertType.CONFIRMATION.playSound(Log.getDisplay());
      return true;
    }
    try
    {
      String[] contentTypes = Manager.getSupportedContentTypes(null);

      // The extension is everything after the first dot, e.g. "/lazer.wav" gives "wav". The last
      // supported type containing it, such as "audio/x-wav", is used; if none matches, no sound
      // plays.
      int dotIndex = filename.indexOf(".");
      String fileExt = filename.substring(dotIndex + 1, filename.length());

      for (int i = 0; i < contentTypes.length; i++) {
        if (contentTypes[i].toLowerCase().indexOf(fileExt) != -1) {
          usedContentType = contentTypes[i];
        }
      }

      if (usedContentType == null) {
        return false;
      }
      // The player is started without waiting for it to finish, and SoundEndListener receives its
      // events.
      InputStream inputStream = getClass().getResourceAsStream(filename);
      soundPlayer = Manager.createPlayer(inputStream, usedContentType);
      soundPlayer.addPlayerListener(new SoundEndListener());
      soundPlayer.realize();
      soundPlayer.start();
    } catch (SecurityException e) {
      Log.log("EcranwCamera.playSound() SecurityException:" + e.getMessage(), 2);
      return false;
    }
    catch (MediaException e) {
      Log.log("EcranwCamera.playSound() MediaException:" + e.getMessage(), 2);
      return false;
    }
    catch (IOException e) {
      Log.log("EcranwCamera.playSound() IOException:" + e.getMessage(), 2);
      return false;
    }return true;
  }

  private static boolean takeSnapshot()
  {
    // Vibrates for 150 ms unless vibrationState equals the no label, and returns Display.vibrate's
    // result, which is false when the device cannot vibrate.
    if (TagDecodeMidlet.vibrationState.compareTo(Localization.getStringAt(TagDecodeMidlet.noLabelIndex)) == 0) {
      return false;
    }
    return Log.getDisplay().vibrate(150);
  }
}
