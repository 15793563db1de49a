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
  private short failCount = 0;
  public static boolean restartPending = false;
  private boolean timerIdle = true;
  private static int retryDelay = 0;
  public static short decodeCount = 0;
  private Command backCommand;
  private Command menuCommand;
  Timer timer = null;
  private boolean notifyEnabled;

  public TagScanScreen()
  {
    super("ralsavia");
    this.notifyEnabled = Localization.getBooleanAt(TagDecodeMidlet.notifyIndex);

    super.setFrameDelay(Localization.getIntAt(TagDecodeMidlet.frameDelayIndex));
    retryDelay = Localization.getIntAt(TagDecodeMidlet.retryDelayIndex);

    if (TagDecodeMidlet.manualCapture) {
      super.setMode((byte)0);
    } else if (TagDecodeMidlet.autoCapture) {
      super.setMode((byte)1);
    }

    this.backCommand = new Command(Localization.getStringAt(Localization.backIndex), 2, 1);
    addCommand(this.backCommand);

    new Command("", 1, 1);

    if (this.mode == 0) {
      this.menuCommand = new Command(Localization.getStringAt(TagDecodeMidlet.scanLabelIndex), 4, 1);
      addCommand(this.menuCommand);
    }

    setCommandListener(this);
  }

  public final void logEnvironment()
  {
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

    if (Localization.getBooleanAt(TagDecodeMidlet.showHintIndex)) {
      MessageScreen.showMessage(MessageScreen.notesId, Localization.getStringAt(TagDecodeMidlet.hintTextIndex));

      Log.sleep(Localization.getIntAt(TagDecodeMidlet.hintDelayIndex));
    }
  }

  public final void afterPhoto()
  {
    TagDecodeMidlet.capturedImage = TagDecodeMidlet.decoder.captureImage(true);

    if (TagDecodeMidlet.capturedImage == null) {
      return;
    }
    TagDecodeMidlet.decodeImage = new AppImage(TagDecodeMidlet.capturedImage.image);

    int imageWidth = TagDecodeMidlet.capturedImage.image.getWidth();
    int imageHeight = TagDecodeMidlet.capturedImage.image.getHeight();

    if (Localization.getIntAt(TagDecodeMidlet.transformIndex) != 0)
    {
      Image tmp = Image.createImage(TagDecodeMidlet.capturedImage.image, 0, 0, imageWidth, imageHeight, Localization.getIntAt(TagDecodeMidlet.transformIndex));

      TagDecodeMidlet.capturedImage = new AppImage(tmp);
      tmp = null;
    }

    if (this.notifyEnabled) {
      MessageScreen.showMessage(MessageScreen.snapshotId, null);
      Log.sleep(Localization.getIntAt(TagDecodeMidlet.notifyDelayIndex));
    }

    // Portrait frames are turned a quarter turn before decoding.
    if (imageWidth < imageHeight)
    {
      Log.log("-> rotation de 90°", 2);

      Image rotatedImage = Image.createImage(TagDecodeMidlet.decodeImage.image, 0, 0, imageWidth, imageHeight, 6);

      TagDecodeMidlet.decodeImage = new AppImage(rotatedImage);
      rotatedImage = null;
    }

    decodeCount = (short)(decodeCount + 1);
    Log.sleep(Localization.getIntAt(TagDecodeMidlet.captureDelayIndex));
    releasePlayer();
    System.gc();
  }

  public final void beforeFrame()
  {
    stopPlayer();
    Log.collectGarbage();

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
    Log.sleep(30);

    releasePlayer();
    stopPlayer();

    decodeCount = (short)(decodeCount + 1);
  }

  public final void stopPlayer()
  {
    if (restartPending) {
      restartPending = false;
      super.pauseCapture();
      super.stopCapture();

      Action demarreApplication_1 = new Action(6, "@back_screen");
      demarreApplication_1.execute();
      Log.collectGarbage();
    }
  }

  public final void onDeviceUnavailable()
  {
    if (!TagDecodeMidlet.closing) {
      restartPending = true;
      stopPlayer();
    }
  }

  public final void onPlayerError()
  {
    MessageScreen.showMessage(MessageScreen.errorId, Localization.getStringAt(TagDecodeMidlet.playerErrorIndex));

    Log.sleep(2000);
  }

  public final void onSnapshotError()
  {
    super.restarting = (!TagDecodeMidlet.checkPermission());
    if (!super.restarting) {
      super.suspended = true;
    }
    Alert dialog = new Alert(Localization.getStringAt(TagDecodeMidlet.warningTitleIndex), Localization.getStringAt(TagDecodeMidlet.warningTitleIndex) + " " + Localization.getStringAt(TagDecodeMidlet.warningTextIndex), null, AlertType.WARNING);

    dialog.setTimeout(3000);
    Log.getDisplay().setCurrent(dialog, this);
  }

  public final void onSnapshotDenied()
  {
    super.restarting = true;
    super.suspended = false;
    restartPending = true;
    stopPlayer();

    MessageScreen.showMessage(MessageScreen.warningId, Localization.getStringAt(TagDecodeMidlet.restartNoticeIndex));
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (c == this.backCommand) {
      setTitle(Localization.getStringAt(TagDecodeMidlet.exitLabelIndex) + "..");
      restartPending = true;

      if (this.timer != null) {
        this.timer.cancel();
      }

      if (this.mode == 0)
        stopPlayer();
    }
    else if ((c == this.menuCommand) || (c == null))
      super.startCapture();
  }

  private void releasePlayer()
  {
    boolean isDecode = TagDecodeMidlet.decoder.decode(false);

    switch (super.getMode())
    {
    case 0:
      if (!isDecode) {
        this.failCount = (short)(this.failCount + 1);

        if (!super.restarting) {
          if (!TagDecodeMidlet.stayOnFailure) {
            MessageScreen.showMessage(MessageScreen.titleId, Localization.getStringAt(TagDecodeMidlet.notDecodedIndex));
            Log.sleep(1200);
            MainActionHandler.sendCode(108);
          } else {
            MessageScreen.showMessage(MessageScreen.infoId, Localization.getStringAt(TagDecodeMidlet.notDecodedIndex));
          }
        }
        else MessageScreen.showMessage(MessageScreen.warningId, Localization.getStringAt(TagDecodeMidlet.restartNoticeIndex));
      }
      else
      {
        this.failCount = 0;
        TagDecodeMidlet.resultHandler.handle(TagDecodeMidlet.decoder.result);

        takeSnapshot();
        playSound("/lazer.wav");
        Log.collectGarbage();
      }

      if (TagDecodeMidlet.openMenuAfterScan) {
        TagDecodeMidlet.openMenuAfterScan = false;
        Action demarreApplication = new Action(6, "Menu");
        demarreApplication.execute();
      }
      break;
    case 1:
      if (!super.isRecording())
        break;
      if (isDecode) {
        super.stopCapture();
        takeSnapshot();
        playSound("/lazer.wav");

        if (this.timer != null) {
          this.timer.cancel();
        }
        TagDecodeMidlet.resultHandler.handle(TagDecodeMidlet.decoder.result);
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

    if (TagDecodeMidlet.soundSetting.compareTo(Localization.getStringAt(TagDecodeMidlet.noLabelIndex)) == 0) {
      return false;
    }
    if (Localization.getIntAt(TagDecodeMidlet.systemSoundIndex) == 1) {
      AlertType.CONFIRMATION.playSound(Log.getDisplay());
      return true;
    }
    try
    {
      String[] contentTypes = Manager.getSupportedContentTypes(null);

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
    if (TagDecodeMidlet.vibrationSetting.compareTo(Localization.getStringAt(TagDecodeMidlet.noLabelIndex)) == 0) {
      return false;
    }
    return Log.getDisplay().vibrate(150);
  }
}
