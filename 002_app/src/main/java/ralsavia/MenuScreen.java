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

    super.setImageAligned(4, ImageUtil.createColorImage(ScreenLayout.innerWidth, ScreenLayout.innerHeight, -16777216, false, 255));

    super.addOption(1, -9999999, Localization.getString(TagDecodeMidlet.historyLabelKey), true);

    super.addOption(2, -9999999, Localization.getString(TagDecodeMidlet.settingsLabelKey), true);

    super.addOption(3, -9999999, Localization.getString(TagDecodeMidlet.helpLabelKey), true);
    super.addOption(4, 3, Localization.getString(TagDecodeMidlet.helpLabelKey), true);

    super.addOption(6, 3, Localization.getString(TagDecodeMidlet.updateLabelKey), true);

    super.addOption(7, 3, Localization.getString(TagDecodeMidlet.aboutLabelKey), true);

    super.addOption(5, -9999999, Localization.getString(TagDecodeMidlet.exitLabelKey), true);

    super.setCancelLabel("Annuler");
  }

  public final void getResponseCode()
  {
    keyPressed(BaseCanvas.keyMenuLeft);
    super.getResponseCode();
  }

  public final void onSelect(int action) {
    if (action == 7) {
      Registry.setText("back_screen", "Menu");
      MessageScreen.showMessage(MessageScreen.listId, "");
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
    super.getGameAction(i);

    return false;
  }

  public final void drawContent(Painter painter) {
    super.drawContent(painter);

    painter.setColor(-16777216);

    painter.fillRect(0, ScreenLayout.contentTop, ScreenLayout.innerWidth, ScreenLayout.innerHeight);
  }
}
