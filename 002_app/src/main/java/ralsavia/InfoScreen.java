/*
 * Sets up a screen whose look is driven by shared static settings: fonts, header, colours and
 * separator width from TagDecodeMidlet, and row height and format flags from Localization. All
 * styling is done once in the constructor. drawContent paints the header image and leaves the
 * theme colour and text font selected on the painter, ready for subclasses that draw after calling
 * it.
 */
package ralsavia;

import app.config.Localization;
import app.ui.Painter;
import app.ui2.Screen;
import app.ui2.ScreenLayout;
import app.util.Rect;
import javax.microedition.lcdui.Graphics;

public class InfoScreen extends Screen
{
  /**
   * Full screen width, starting at contentTop and innerHeight tall; the constructor passes it to
   * setArea.
   */
  private Rect titleStyle = new Rect(0, ScreenLayout.contentTop, ScreenLayout.screenWidth, ScreenLayout.innerHeight);

  public InfoScreen(String str) {
    super(true, null, null, str);

    super.setTitleFont(TagDecodeMidlet.titleFont);

    super.addHeader(TagDecodeMidlet.header);

    super.setArea(this.titleStyle);

    // The header height leaves room for the header image plus a 6-pixel gap; without an image,
    // only a 5-pixel gap is added below contentTop.
    if (TagDecodeMidlet.headerImage != null)
      super.setHeaderHeight(ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + 6);
    else {
      super.setHeaderHeight(ScreenLayout.contentTop + 5);
    }

    super.setRowHeight(Localization.getInt(TagDecodeMidlet.rowHeightKey));

    super.setLayoutMode(1);

    super.setMinWidth(64);

    super.setScrollBarWidth(8);
    // In big format the default 8-pixel scroll bar is removed by setting its width to 0.
    if (Localization.getBoolean(Localization.bigFormatIndex)) {
      super.setScrollBarWidth(0);
    }
    super.setSelectedColor(-1);

    super.setHighlightColor(TagDecodeMidlet.themeColor);
    super.disableHighlight(false);

    super.setScrollArrows(false);
    super.setSeparatorWidth(TagDecodeMidlet.separatorWidth);

    super.setTitleBackground(-1);
    super.setTextColor(-4473925);
    super.setShadowColor(-3355444);

    super.setWrapping(false);
    super.setLineSpacing(2);
    super.setHeaderColor(-4473925);

    super.setCircular(false);
    super.setScrollOffset(0);

    super.setBackgroundColor(-1);
    super.setTopOffset(82);
    super.setShowHeader(true);

    // The top offset defaults to 82 and becomes 78 for size 'S' or 104 for size 'L'; any other
    // letter keeps 82.
    char r = TagDecodeMidlet.getScreenSize();
    if (r == 'S') {
      super.setTopOffset(78);
    } else if (r == 'L') {
      super.setTopOffset(104);
    }
  }

  public void drawContent(Painter painter) {
    painter.drawImage(TagDecodeMidlet.headerImage, 0, ScreenLayout.contentTop, Graphics.TOP | Graphics.LEFT);
    painter.setColor(TagDecodeMidlet.themeColor);
    painter.setFont(TagDecodeMidlet.textFont);
  }
}
