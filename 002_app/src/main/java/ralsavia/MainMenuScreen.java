/*
 * Builds the main menu list from localized labels, each entry tagged with a fixed key string, and
 * dispatches on that key when an entry is chosen. The constructor sizes a selection bar from the
 * item font height, using a generated colour image or a scaled picture, then widens the row pitch
 * by a configured spacing. drawContent adds the title and, when the list overflows, a proportional
 * scroll indicator in the right margin. refresh clears and rebuilds the entries, so labels and the
 * skin-dependent entry set follow the current settings.
 */
package ralsavia;

import app.action.Action;
import app.action.Registry;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.ui.menu.InputField;
import app.ui2.ScreenLayout;
import app.util.ImageUtil;
import app.util.Log;

public class MainMenuScreen extends InfoScreen
{
  /**
   * Width of the scroll indicator; it is also subtracted from the selection bar width so the bar
   * does not overlap the indicator.
   */
  private int margin = 6;
  private AppImage scrollBar;
  private int barHeight = 0;

  public MainMenuScreen(String str)
  {
    super(str);
    this.barHeight = (TagDecodeMidlet.itemFont.font.getHeight() + 5);

    if (Localization.getBoolean(TagDecodeMidlet.colorBannerKey)) {
      // Bar width is screenWidth minus 11: on a 240-pixel screen it is 229, which stops short of
      // the indicator drawn from x = 231.
      this.scrollBar = ImageUtil.createColorImage(ScreenLayout.screenWidth - this.margin - 3 - 2, this.barHeight + 2, TagDecodeMidlet.themeColor, true, Localization.getInt(TagDecodeMidlet.bannerAlphaKey));

    }
    else {
      this.scrollBar = TagDecodeMidlet.loadImage("/bandeau_select.png");
      this.scrollBar = ImageUtil.scaleImage(this.scrollBar, ScreenLayout.screenWidth - this.margin - 3 - 2, this.barHeight + 2);
    }

    super.setSelectionImage(this.scrollBar);
    // Spacing is added only after the image is made, so the highlight keeps its font-based height
    // while the rows get farther apart.
    this.barHeight += Localization.getInt(TagDecodeMidlet.rowSpacingKey);
    super.setRowHeight(this.barHeight);
    super.setTextX(10);
    super.resetItemOffset(0);

    super.setLeftLabel(Localization.getString(Localization.selectIndex));
    super.setRightLabel(Localization.getString(Localization.cancelIndex));

    buildMenu();
  }

  /**
   * The text is fetched with the third argument and drawn at the x given by the second, shifted
   * down by a localized offset; the passed font is ignored in favour of itemFont.
   */
  public final void paintItem(Painter painter, int index, int y, int selected, int alternate, FontWrapper currentFont) {
    String str = super.getText(selected);

    painter.setFont(TagDecodeMidlet.itemFont);

    painter.drawString(str, index, y + Localization.getInt(TagDecodeMidlet.itemTextOffsetKey), 0);
  }

  /**
   * The entry's key is matched against fixed strings, and a key with no match does nothing. Most
   * branches store "Menu" as back_screen before leaving, so the next screen can return here.
   */
  public void onItemSelected(int i) {
    String value = super.getValue(i);

    if (value.compareTo("code") == 0) {
      TagDecodeMidlet.captureMode = "code";
      Registry.setText("back_screen", "Menu");

      Action action;
      (action = new Action(6, "code")).execute();
    } else {
      if (value.compareTo("histo") == 0) {
        TagDecodeMidlet.captureMode = "video";

        HistoryList historyScreen = new HistoryList();
        historyScreen.listRecords();
        historyScreen.refresh();
      } else if (value.compareTo("send") == 0) {
        // back_screen is set before the network check, so it is recorded even when sending is
        // refused.
        Registry.setText("back_screen", "Menu");

        if (!TagDecodeMidlet.isNetworkAllowed()) {
          return;
        }
        String title = Localization.getString(TagDecodeMidlet.sendFormTitleKey);

        InputField form = new InputField(title, null, 20, 3, "iform");

        Action action;

        // Action codes 103 and 104 are attached to the form's submit and cancel; they run only
        // when the form triggers them.
        action = new Action(0, 103, "");
        form.submitAction = action;

        action = new Action(0, 104, "");
        form.cancelAction = action;

        form.show();
      } else if (value.compareTo("update") == 0) {
        // Unlike "send", back_screen is set only when the network is refused, before returning.
        if (!TagDecodeMidlet.isNetworkAllowed()) {
          Registry.setText("back_screen", "Menu");
          return;
        }
        String url = TagDecodeMidlet.buildUrl(Localization.getString(TagDecodeMidlet.updateUrlKey), null);

        Action action;
        action = new Action(1, url);
        action.execute();

        // After opening the update URL, the configured flag can also make the app run action 5
        // straight away.
        if (Localization.getBoolean(TagDecodeMidlet.exitAfterUpdateKey)) {
          action = new Action(5, "");
          action.execute();
        }
      } else if (value.compareTo("param") == 0) {
        Registry.setText("back_screen", "Menu");

        ParameterForm paramForm = new ParameterForm();
        Log.getDisplay().setCurrent(paramForm);
      } else if (value.compareTo("help") == 0) {
        SecondaryMenuForm secondaryForm = new SecondaryMenuForm(this, "Menu2");
        secondaryForm.refresh();
      } else if (value.compareTo("about") == 0) {
        Registry.setText("back_screen", "Menu");
        MessageScreen.showMessage(MessageScreen.textScreen, "");
      } else if (value.compareTo("exit") == 0) {
        MainActionHandler.sendCode(106);
      } else if (value.compareTo("user-agent") == 0) {
        new UserAgentThread(this).start();
      } else if (value.compareTo("info") == 0) {
        Action action;
        (action = new Action(0, 105, "")).execute();
      }

    }
  }

  /**
   * Command -5001 sends code 108 when the confirm-exit setting is on, otherwise 107. Command -5002
   * selects the current item only when the list is non-empty.
   */
  public void onCommand(int i) {
    if (i == -5001) {
      if (Localization.getBoolean(TagDecodeMidlet.confirmExitKey))
        MainActionHandler.sendCode(108);
      else
        MainActionHandler.sendCode(107);
    }
    else if ((i == -5002) && 
      (super.size() != 0))
      onItemSelected(super.getSelectedIndex());
  }

  public final void drawContent(Painter painter)
  {
    super.drawContent(painter);

    painter.drawString(Localization.getString(TagDecodeMidlet.titleKey), 5, TagDecodeMidlet.titleY, 0);

    painter.setColor(-16777216);
    int visibleRows = getVisibleRows();
    int numItems = 0;

    // Scroll indicator, only when not all items fit on screen
    if (((numItems = size()) != 0) && (visibleRows < numItems))
    {
      // The track is one row per visible row, and the thumb is one equal share per item. Example:
      // barHeight 25 and 4 visible rows give a 100-pixel track; with 7 items the share is 14 and
      // 98 pixels are covered, so extra is 2. The thumb is always 2 pixels taller, so at index 6
      // it spans from 84 to 100 and ends flush with the bottom.
      int allLinesHeight = barHeight * visibleRows;
      int segmentHeight = allLinesHeight / numItems;
      int offset = getSelectedIndex() * segmentHeight;

      int covered = segmentHeight * size();
      int extra = 0;
      if (covered != allLinesHeight) {
        extra = allLinesHeight - covered;
      }
      painter.setColor(TagDecodeMidlet.themeColor);

      // The track starts 5 pixels below the header image, in the right margin at screenWidth minus
      // 9.
      int scrollY = ScreenLayout.contentTop + TagDecodeMidlet.headerImage.image.getHeight() + 5;
      painter.drawRect(ScreenLayout.screenWidth - (margin + 3), scrollY, margin, allLinesHeight);
      painter.fillRect(ScreenLayout.screenWidth - (margin + 3), scrollY + offset, margin, segmentHeight + extra);
    }
  }

  /**
   * Entries are cleared before buildMenu, so the list is rebuilt rather than appended to.
   */
  public final void refresh()
  {
    super.refresh();
    super.clearEntries();
    buildMenu();
  }

  /**
   * "code" is always first. The trimmed skin name then picks the rest: one name adds all seven
   * further entries, another drops send, update and about, and any other name gets the full seven.
   * Debug mode appends two unlocalized entries.
   */
  protected void buildMenu()
  {
    String skin = Localization.getString(TagDecodeMidlet.operatorIndex).trim();
    super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.codeLabelIndex), "code");
    if (skin.compareTo("orange") == 0)
    {
      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.historyLabelKey), "histo");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.sendLabelKey), "send");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.updateLabelKey), "update");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.settingsLabelKey), "param");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.helpLabelKey), "help");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.aboutLabelKey), "about");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.exitLabelKey), "exit");
    }
    else if (skin.compareTo("sfr") == 0)
    {
      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.historyLabelKey), "histo");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.settingsLabelKey), "param");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.helpLabelKey), "help");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.exitLabelKey), "exit");
    }
    else
    {
      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.historyLabelKey), "histo");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.sendLabelKey), "send");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.updateLabelKey), "update");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.settingsLabelKey), "param");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.helpLabelKey), "help");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.aboutLabelKey), "about");

      super.addEntryWithDescription(null, Localization.getString(TagDecodeMidlet.exitLabelKey), "exit");
    }

    if (TagDecodeMidlet.debugMode) {
      super.addEntryWithDescription(null, "User-Agent", "user-agent");
      super.addEntryWithDescription(null, "Image & Info", "info");
    }
  }
}
