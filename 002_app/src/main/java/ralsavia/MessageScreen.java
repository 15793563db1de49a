/*
 * Provides one shared menu screen whose items act as separate message screens. The first
 * constructor call registers every item and keeps the returned ids in public static fields, which
 * callers such as CodeParser pass to showMessage. showMessage opens an item on the shared instance
 * and remembers its id in lastRequest. drawContent uses that id to paint extra content over the
 * base item: a subtitle, the info lines with the version filled in, or a framed and optionally
 * scaled snapshot. Because several item titles come from CodeParser fields at construction time,
 * they show whatever those fields held then.
 */
package ralsavia;

import app.action.Action;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.Painter;
import app.ui2.MenuScreen;
import app.ui2.ScreenLayout;
import app.util.ImageUtil;
import app.util.Log;
import app.util.TagAttributes;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public final class MessageScreen
  extends MenuScreen
{
  /**
   * The first constructed screen. Later constructions set their style and return early, so the
   * static ids are only assigned once. showMessage needs this set before it is first called.
   */
  private static MessageScreen instance;
  public static int errorId;
  public static int codeId;
  public static int alertScreen;
  public static int returnScreen;
  public static int backgroundScreen;
  public static int blankScreen;
  public static int blankAlertScreen;
  public static int cancelScreen;
  public static int detailsScreen;
  public static int simpleScreen;
  public static int textScreen;
  public static int snapshotScreen;
  public static int urlScreen;
  public static int vcardScreen;
  public static int smsScreen;
  public static int contactScreen;
  public static int encodedUrlScreen;
  public static int encodedVCardScreen;
  public static int encodedSmsScreen;
  public static int encodedContactScreen;
  /**
   * Stays -1 until the first showMessage, which matches no item, so drawContent adds nothing of
   * its own.
   */
  private static int lastRequest = -1;
  
  public MessageScreen()
  {
    super(true, "message", 1);
    
    super.setScreenStyle(TagDecodeMidlet.screenStyle);
    // Only the first instance registers items; a second object would have none.
    if (instance != null) {
      return;
    }
    instance = this;
    
    Action confirmAction = new Action(0, 21, null);
    Action sendAction = new Action(0, 22, null);
    Action contactAction = new Action(0, 23, null);
    Action backAction = new Action(6, "@back_screen");
    Action cancelAction = new Action(0, 3, null);
    Action codeAction = new Action(6, "code");
    Action detailsAction = new Action(0, 105, null);
    Action returnAction = new Action(0, 108, null);
    Action alertAction = new Action(5, null);
    Action snapshotAction = new Action(0, 109, null);
    String backLabel = Localization.getStringAt(Localization.backIndex);
    String confirmLabel = Localization.getStringAt(Localization.confirmIndex);
    String cancelLabel = Localization.getStringAt(Localization.cancelIndex);
    String contactLabel = Localization.getStringAt(TagDecodeMidlet.contactLabelIndex);
    String alertLabel = Localization.getStringAt(TagDecodeMidlet.alertLabelIndex);
    
    // The id returned by each addItem is stored for showMessage; the item added right after the
    // alert screen keeps no id.
    errorId = addItem("/attn.png", null, null, null, backLabel, backAction);
    alertScreen = addItem("/attn.png", null, null, null, alertLabel, alertAction);
    addItem("/attn.png", null, null, null, backLabel, returnAction);
    returnScreen = addItem("/ecran_fond.png", null, null, null, backLabel, returnAction);
    
    backgroundScreen = addItem("/ecran_fond.png", null, null, null, backLabel, backAction);
    blankScreen = addItem("/ecran_fond.png", null, null, null, null, null);
    blankAlertScreen = addItem("/attn.png", null, null, null, null, null);
    cancelScreen = addItem("/ecran_fond.png", Localization.getStringAt(TagDecodeMidlet.snapshotTitleIndex), null, null, cancelLabel, cancelAction);
    
    codeId = addItem("/ecran_fond.png", Localization.getStringAt(TagDecodeMidlet.codeTitleIndex), backLabel, backAction, Localization.getStringAt(TagDecodeMidlet.codeLabelIndex), codeAction);
    detailsScreen = addItem("/attn.png", null, "details", detailsAction, backLabel, backAction);
    simpleScreen = addItem("/ecran_fond.png", null, null, null, backLabel, backAction);
    textScreen = addItem("/ecran_fond.png", null, null, null, backLabel, backAction);
    snapshotScreen = addItem("/ecran_fond.png", null, null, null, backLabel, snapshotAction);
    
    // Titles for the plain URL, vCard, SMS and contact items are read from CodeParser once, here.
    // drawContent treats every id from urlScreen to encodedContactScreen as one range, so these
    // eight items need to stay added together in this order if addItem hands out increasing ids.
    urlScreen = addItem("/ecran_fond.png", CodeParser.payload, Localization.getStringAt(TagDecodeMidlet.urlConfirmIndex), confirmAction, Localization.getStringAt(TagDecodeMidlet.urlCancelIndex), cancelAction);
    
    vcardScreen = addItem("/ecran_fond.png", CodeParser.payload, confirmLabel, confirmAction, backLabel, cancelAction);
    
    smsScreen = addItem("/ecran_fond.png", CodeParser.payload, confirmLabel, sendAction, backLabel, cancelAction);
    
    contactScreen = addItem("/ecran_fond.png", CodeParser.service + "$" + CodeParser.payload, contactLabel, contactAction, backLabel, cancelAction);
    
    encodedUrlScreen = addItem("/ecran_fond.png", Localization.getStringAt(TagDecodeMidlet.encodedUrlTitleIndex), Localization.getStringAt(TagDecodeMidlet.urlConfirmIndex), confirmAction, Localization.getStringAt(TagDecodeMidlet.urlCancelIndex), cancelAction);
    
    encodedVCardScreen = addItem("/ecran_fond.png", Localization.getStringAt(TagDecodeMidlet.encodedVCardTitleIndex), confirmLabel, confirmAction, backLabel, cancelAction);
    
    encodedSmsScreen = addItem("/ecran_fond.png", Localization.getStringAt(TagDecodeMidlet.encodedSmsTitleIndex), confirmLabel, confirmAction, backLabel, cancelAction);
    
    encodedContactScreen = addItem("/ecran_fond.png", Localization.getStringAt(TagDecodeMidlet.encodedContactTitleIndex), confirmLabel, confirmAction, backLabel, cancelAction);
    
    AppImage iconImage = TagDecodeMidlet.loadImage("/attn.png");
    int iconHeight = iconImage.image.getHeight();
    // The content starts below the icon. For example, contentTop 20 with a 32-pixel icon gives a
    // top of 20 + 32 + 5 = 57.
    setMargins(5, ScreenLayout.contentTop + iconHeight + 5, 17);
    
    setForeColor(TagDecodeMidlet.textColor);
    addHeader("$");
    // Compact mode clears the aligned image and puts the top margin back at contentTop, without
    // the icon height.
    if (TagDecodeMidlet.compactMode)
    {
      setImageAligned(1, (AppImage) null);
      setMargins(5, ScreenLayout.contentTop, 17);
    }
    if (Localization.getBooleanAt(Localization.bigFormatIndex)) {
      onSelect(TagDecodeMidlet.bigFormatItem);
    }
  }
  
  /**
   * lastRequest is set before openItem so that any repaint already sees the new id. The gc call
   * follows each open.
   */
  public static void showMessage(int screen, String message)
  {
    lastRequest = screen;
    instance.openItem(screen, message);
    System.gc();
  }
  
  public final void drawContent(Painter painter)
  {
    super.drawContent(painter);
    // Extra painting applies only to the eight URL, vCard, SMS and contact ids, the text screen
    // and the snapshot screen.
    if (((lastRequest >= urlScreen) && (lastRequest <= encodedContactScreen)) || (lastRequest == textScreen) || (lastRequest == snapshotScreen))
    {
      String subtitle = "";
      
      String operator = Localization.getStringAt(TagDecodeMidlet.operatorIndex).trim();
      // Because of how the || tests group, the header image is drawn for the first operator name
      // on every screen except the encoded URL, and for the second name on every screen.
      if (((lastRequest != encodedUrlScreen) && (operator.compareTo("orange") == 0)) || (operator.compareTo("sfr") == 0)) {
        painter.drawImage(TagDecodeMidlet.headerImage, 0, ScreenLayout.contentTop, Graphics.TOP | Graphics.LEFT);
      }
      painter.setColor(TagDecodeMidlet.frameColor);
      painter.setFont(TagDecodeMidlet.textFont);
      // URL screens get an operator-specific subtitle only for the second operator name; for the
      // others the subtitle stays empty.
      if ((lastRequest == urlScreen) || (lastRequest == encodedUrlScreen))
      {
        if (operator.compareTo("sfr") == 0) {
          subtitle = Localization.getStringAt(TagDecodeMidlet.urlOperatorTextIndex);
        } else {
          subtitle = "";
        }
      }
      else if ((lastRequest == vcardScreen) || (lastRequest == encodedVCardScreen)) {
        subtitle = Localization.getStringAt(TagDecodeMidlet.vcardTextIndex);
      } else if ((lastRequest == smsScreen) || (lastRequest == encodedSmsScreen)) {
        subtitle = Localization.getStringAt(TagDecodeMidlet.smsTextIndex);
      } else if ((lastRequest == contactScreen) || (lastRequest == encodedContactScreen)) {
        subtitle = Localization.getStringAt(TagDecodeMidlet.contactTextIndex);
      } else if (lastRequest == textScreen) {
        subtitle = Localization.getStringAt(TagDecodeMidlet.infoTextIndex);
      } else if (lastRequest == snapshotScreen) {
        subtitle = Localization.getStringAt(TagDecodeMidlet.snapshotTitleIndex);
      }
      painter.drawString(subtitle, 5, TagDecodeMidlet.subtitleY, 0);
    }
    // The info text is split on '|'. A line holding "xx.xx.xx" is cut there and the version is
    // appended, so "Version xx.xx.xx beta" becomes "Version " + version and the text after the
    // placeholder is lost.
    if (lastRequest == textScreen)
    {
      painter.setColor(TagDecodeMidlet.textColor);
      String linesText = Localization.getStringAt(TagDecodeMidlet.infoLinesIndex);
      String[] lines = Log.split(linesText, "|");
      for (int i = 0; i < lines.length; i++)
      {
        String line = lines[i];
        int placeholderIndex = line.indexOf("xx.xx.xx");
        if (placeholderIndex != -1) {
          lines[i] = (line.substring(0, placeholderIndex) + TagDecodeMidlet.version);
        }
      }
      for (int k = 0; k < lines.length; k++) {
        // Line k is placed at contentTop + header height + k × lineFont height + 10. For example,
        // with 20, 30 and a 12-pixel line font, k = 2 lands at y = 84. The text is drawn with
        // textFont while the spacing uses lineFont.
        TagAttributes.drawSplitText(lines[k], "\n", ScreenLayout.screenWidth - 2, TagDecodeMidlet.textFont, ScreenLayout.topMargin + 2, ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + TagDecodeMidlet.lineFont.font.getHeight() * k + 10, 17, painter);
      }
    }
    if (lastRequest == snapshotScreen)
    {
      AppImage snapshot = TagDecodeMidlet.rotatedSnapshot;
      AppImage framed = null;
      try
      {
        // The frame image is smaller than the snapshot by the configured crop sizes. Drawing the
        // snapshot at 0,0 into it therefore cuts off the right and bottom edges.
        framed = AppImage.createEmpty(snapshot.image.getWidth() - Localization.getIntAt(TagDecodeMidlet.snapshotCropWidthIndex), snapshot.image.getHeight() - Localization.getIntAt(TagDecodeMidlet.snapshotCropHeightIndex));
        
        Painter framePainter = framed.createPainter();
        
        framePainter.drawImage(snapshot, 0, 0, 0);
        
        framePainter.setColor(TagDecodeMidlet.frameColor);
        
        int frameWidth = framed.image.getWidth();
        int frameHeight = framed.image.getHeight();
        // Two nested one-pixel rectangles give a two-pixel border inside the frame image.
        framePainter.drawRoundRect(0, 0, frameWidth - 1, frameHeight - 1, 0, 0);
        framePainter.drawRoundRect(1, 1, frameWidth - 3, frameHeight - 3, 0, 0);
      }
      catch (IOException e)
      {
        Log.log("doAfterSnashot : " + e.getMessage(), 2);
      }
      snapshot = new AppImage(framed.image);
      
      int width = snapshot.image.getWidth();
      int height = snapshot.image.getHeight();
      
      // Bounds leave 10 pixels of width, and the header image height plus 6 pixels of height, out
      // of the inner area.
      int maxWidth = ScreenLayout.innerWidth - 10;
      int maxHeight = ScreenLayout.innerHeight - (TagDecodeMidlet.headerImage.image.getHeight() + 6);
      
      int scaledWidth = 0;
      int scaledHeight = 0;
      int percent = 0;
      // A smaller image keeps its size here, but the height < maxHeight branch below then replaces
      // these values anyway. When height equals maxHeight, neither branch below runs, and an image
      // that is not narrower than maxWidth leaves both sizes at 0.
      if ((height < maxHeight) && (width < maxWidth))
      {
        scaledWidth = width;
        scaledHeight = height;
      }
      // fit the height first, then shrink both sides by a percentage when the width overflows
      if (height > maxHeight)
      {
        scaledHeight = maxHeight;
        // Integer steps run left to right. For example, width 300, height 400 and maxHeight 200
        // give 300 − (20000 / 400 × 300 / 100) = 300 − 150 = 150.
        scaledWidth = width - 100 * Math.abs(maxHeight - height) / height * width / 100;
        if (scaledWidth > maxWidth)
        {
          percent = 100 * Math.abs(maxWidth - width) / width;
          scaledWidth = width - percent * width / 100;
          scaledHeight = height - percent * height / 100;
        }
      }
      else if (height < maxHeight)
      {
        scaledHeight = maxHeight;
        // For example, width 100, height 50, maxHeight 150 and maxWidth 200 give 100 + 200 = 300.
        // That overflows, so percent = 100 × 100 / 100 = 100 and the size becomes 200 × 100.
        scaledWidth = width + 100 * Math.abs(maxHeight - height) / height * width / 100;
        if (scaledWidth > maxWidth)
        {
          percent = 100 * Math.abs(maxWidth - width) / width;
          scaledWidth = width + percent * width / 100;
          scaledHeight = height + percent * height / 100;
        }
      }
      // Without this flag, the framed image is drawn at its own size and the computed sizes go
      // unused.
      if (Localization.getBooleanAt(TagDecodeMidlet.scaleSnapshotIndex)) {
        snapshot = ImageUtil.scaleImage(snapshot, scaledWidth, scaledHeight);
      }
      // The image is centred horizontally; for example, a screen width of 240 and an image width
      // of 200 give x = 20. It sits 4 pixels below the header image.
      painter.drawImage(snapshot, (ScreenLayout.screenWidth - snapshot.image.getWidth()) / 2, ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + 4, 0);
    }
  }
}
