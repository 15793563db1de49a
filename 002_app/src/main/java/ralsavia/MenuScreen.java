/*
 * Builds the main menu screen on top of BaseScreen, painting its content area black and adding
 * entries for history, settings, help, update, about and exit. The entries for ids 4, 6 and 7 are
 * passed 3 as their second argument, while the other entries pass -9999999. Commands then come
 * back through onCommand, which opens the text screen, logs, or sends code 1.
 */
package ralsavia;

import app.action.Registry;
import app.config.Localization;
import app.ui.BaseCanvas;
import app.ui.Painter;
import app.ui2.ScreenLayout;
import app.util.ImageUtil;
import app.util.Log;

public final class MenuScreen extends BaseScreen
{
  public MenuScreen()
  {
    super("Menu");

    // -16777216 is 0xFF000000, which is opaque black in ARGB.
    super.setImageAligned(4, ImageUtil.createColorImage(ScreenLayout.innerWidth, ScreenLayout.innerHeight, -16777216, false, 255));

    super.addMenuItem(1, -9999999, Localization.getString(TagDecodeMidlet.historyLabelKey), true);

    super.addMenuItem(2, -9999999, Localization.getString(TagDecodeMidlet.settingsLabelKey), true);

    super.addMenuItem(3, -9999999, Localization.getString(TagDecodeMidlet.helpLabelKey), true);
    super.addMenuItem(4, 3, Localization.getString(TagDecodeMidlet.helpLabelKey), true);

    super.addMenuItem(6, 3, Localization.getString(TagDecodeMidlet.updateLabelKey), true);

    super.addMenuItem(7, 3, Localization.getString(TagDecodeMidlet.aboutLabelKey), true);

    super.addMenuItem(5, -9999999, Localization.getString(TagDecodeMidlet.exitLabelKey), true);

    super.setRightLabel("Annuler");
  }

  public final void show()
  {
    // Sends a synthetic left soft-key press before the base screen is shown.
    keyPressed(BaseCanvas.keyMenuLeft);
    super.show();
  }

  public final void onCommand(int action) {
    // 7 is the id given to the about entry, and back_screen is set first so that the text screen
    // knows where to return.
    if (action == 7) {
      Registry.setText("back_screen", "Menu");
      MessageScreen.showMessage(MessageScreen.textScreen, "");
    } else if (action == -5001) {
      Log.log("CMD_RIGHT!!", 2);
    } else if (action == -5000) {
      Log.log("CMD_EXIT!!", 2);
      MainActionHandler.sendCode(1);
    }
  }

  public final boolean handleSoftKey(int i)
  {
    Log.log(new StringBuffer().append("keyPressedUser i=").append(i).toString(), 2);
    // The game action is looked up but discarded, and returning false reports the key as not
    // handled.
    super.getGameAction(i);

    return false;
  }

  public final void drawContent(Painter painter) {
    super.drawContent(painter);

    painter.setColor(-16777216);

    // Drawn after the base content, so it covers whatever the base screen painted in this area.
    painter.fillRect(0, ScreenLayout.contentTop, ScreenLayout.innerWidth, ScreenLayout.innerHeight);
  }
}
